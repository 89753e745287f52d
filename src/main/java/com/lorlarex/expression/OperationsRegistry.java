/*
 * Builds one fixed table of every operator and function an expression can use, then answers
 * lookups on it by name, by signature symbol and by operator priority. The constructor stores the
 * decimal and digit-grouping symbols, and registerOperations turns each entry into an Operation
 * with its own calculator and appends it to operationsList. The constructor then indexes that list
 * into a lowercased name map and a lowercased signature map and builds a sorted array of distinct
 * signature lengths. Each optional group of functions is added only when its Features flag is true
 * during construction. The JQL executor is the one mutable part and is set after construction
 * through its setter.
 */
package com.lorlarex.expression;

import com.lorlarex.expression.calculators.IOperationCalculator;
import com.lorlarex.expression.calculators.arrays.CalculatorIn;
import com.lorlarex.expression.calculators.arrays.CalculatorMakeArray;
import com.lorlarex.expression.calculators.dataaccess.CalculatorGetConfluencePageData;
import com.lorlarex.expression.calculators.dataaccess.CalculatorGetConfluencePageDataAsHtml;
import com.lorlarex.expression.calculators.dataaccess.CalculatorGetConfluencePageElementCount;
import com.lorlarex.expression.calculators.dataaccess.CalculatorGetConfluencePageElementData;
import com.lorlarex.expression.calculators.dataaccess.CalculatorGetConfluencePageElementDataAsHtml;
import com.lorlarex.expression.calculators.dateandtime.CalculatorDate;
import com.lorlarex.expression.calculators.dateandtime.CalculatorDateDif;
import com.lorlarex.expression.calculators.dateandtime.CalculatorDateValue;
import com.lorlarex.expression.calculators.dateandtime.CalculatorDay;
import com.lorlarex.expression.calculators.dateandtime.CalculatorDays;
import com.lorlarex.expression.calculators.dateandtime.CalculatorHour;
import com.lorlarex.expression.calculators.dateandtime.CalculatorHours;
import com.lorlarex.expression.calculators.dateandtime.CalculatorMinute;
import com.lorlarex.expression.calculators.dateandtime.CalculatorMinutes;
import com.lorlarex.expression.calculators.dateandtime.CalculatorMonth;
import com.lorlarex.expression.calculators.dateandtime.CalculatorNetWorkdays;
import com.lorlarex.expression.calculators.dateandtime.CalculatorNow;
import com.lorlarex.expression.calculators.dateandtime.CalculatorSecond;
import com.lorlarex.expression.calculators.dateandtime.CalculatorTime;
import com.lorlarex.expression.calculators.dateandtime.CalculatorToday;
import com.lorlarex.expression.calculators.dateandtime.CalculatorWeekDay;
import com.lorlarex.expression.calculators.dateandtime.CalculatorWorkday;
import com.lorlarex.expression.calculators.dateandtime.CalculatorYear;
import com.lorlarex.expression.calculators.engineering.CalculatorBin2Dec;
import com.lorlarex.expression.calculators.engineering.CalculatorDec2Bin;
import com.lorlarex.expression.calculators.engineering.CalculatorDec2Hex;
import com.lorlarex.expression.calculators.engineering.CalculatorDelta;
import com.lorlarex.expression.calculators.engineering.CalculatorHex2Dec;
import com.lorlarex.expression.calculators.engineering.CalculatorImReal;
import com.lorlarex.expression.calculators.engineering.CalculatorImaginary;
import com.lorlarex.expression.calculators.engineering.CalculatorOct2Dec;
import com.lorlarex.expression.calculators.financial.CalculatorFv;
import com.lorlarex.expression.calculators.financial.CalculatorIrr;
import com.lorlarex.expression.calculators.financial.CalculatorMirr;
import com.lorlarex.expression.calculators.financial.CalculatorNper;
import com.lorlarex.expression.calculators.financial.CalculatorNpv;
import com.lorlarex.expression.calculators.financial.CalculatorPmt;
import com.lorlarex.expression.calculators.financial.CalculatorPpmt;
import com.lorlarex.expression.calculators.financial.CalculatorPv;
import com.lorlarex.expression.calculators.financial.CalculatorRate;
import com.lorlarex.expression.calculators.json.CalculatorJsonArrayExtractPath;
import com.lorlarex.expression.calculators.json.CalculatorJsonArrayGet;
import com.lorlarex.expression.calculators.json.CalculatorJsonArrayGetFirst;
import com.lorlarex.expression.calculators.json.CalculatorJsonArrayGetLast;
import com.lorlarex.expression.calculators.json.CalculatorJsonArrayLength;
import com.lorlarex.expression.calculators.json.CalculatorJsonArrayToArray;
import com.lorlarex.expression.calculators.json.CalculatorJsonExtractPath;
import com.lorlarex.expression.calculators.logical.CalculatorAnd;
import com.lorlarex.expression.calculators.logical.CalculatorFalse;
import com.lorlarex.expression.calculators.logical.CalculatorIf;
import com.lorlarex.expression.calculators.logical.CalculatorNot;
import com.lorlarex.expression.calculators.logical.CalculatorOr;
import com.lorlarex.expression.calculators.logical.CalculatorSwitch;
import com.lorlarex.expression.calculators.logical.CalculatorTrue;
import com.lorlarex.expression.calculators.logical.CalculatorXor;
import com.lorlarex.expression.calculators.lookupandreference.CalculatorHlookup;
import com.lorlarex.expression.calculators.lookupandreference.CalculatorVlookup;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorAbs;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorAcos;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorAsin;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorAtan;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorAtan2;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorCbrt;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorCeil;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorCopySign;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorCos;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorCosh;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorExp;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorExpm1;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorFloor;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorGetExponent;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorHypot;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorIEEEremainder;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorLog;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorLog10;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorLog1p;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorNextAfter;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorNextUp;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorPi;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorPow;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorRandom;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorRint;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorRound;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorScalb;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSignum;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSin;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSinh;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSqrt;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSum;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSumIf;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorSumIfs;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorTan;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorTanh;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorToDegrees;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorToRadians;
import com.lorlarex.expression.calculators.mathandtrigonometry.CalculatorUlp;
import com.lorlarex.expression.calculators.operators.CalculatorAddition;
import com.lorlarex.expression.calculators.operators.CalculatorAmpersand;
import com.lorlarex.expression.calculators.operators.CalculatorDivision;
import com.lorlarex.expression.calculators.operators.CalculatorEqual;
import com.lorlarex.expression.calculators.operators.CalculatorGreater;
import com.lorlarex.expression.calculators.operators.CalculatorGreaterOrEqual;
import com.lorlarex.expression.calculators.operators.CalculatorLess;
import com.lorlarex.expression.calculators.operators.CalculatorLessOrEqual;
import com.lorlarex.expression.calculators.operators.CalculatorMultiplication;
import com.lorlarex.expression.calculators.operators.CalculatorNegation;
import com.lorlarex.expression.calculators.operators.CalculatorNotEqual;
import com.lorlarex.expression.calculators.operators.CalculatorPositivation;
import com.lorlarex.expression.calculators.operators.CalculatorPowering;
import com.lorlarex.expression.calculators.operators.CalculatorSubtraction;
import com.lorlarex.expression.calculators.statistical.CalculatorAverage;
import com.lorlarex.expression.calculators.statistical.CalculatorAverageIf;
import com.lorlarex.expression.calculators.statistical.CalculatorAverageIfs;
import com.lorlarex.expression.calculators.statistical.CalculatorCount;
import com.lorlarex.expression.calculators.statistical.CalculatorCountA;
import com.lorlarex.expression.calculators.statistical.CalculatorCountIf;
import com.lorlarex.expression.calculators.statistical.CalculatorCountIfs;
import com.lorlarex.expression.calculators.statistical.CalculatorMax;
import com.lorlarex.expression.calculators.statistical.CalculatorMin;
import com.lorlarex.expression.calculators.text.CalculatorChar;
import com.lorlarex.expression.calculators.text.CalculatorConcat;
import com.lorlarex.expression.calculators.text.CalculatorFind;
import com.lorlarex.expression.calculators.text.CalculatorJoin;
import com.lorlarex.expression.calculators.text.CalculatorLeft;
import com.lorlarex.expression.calculators.text.CalculatorLen;
import com.lorlarex.expression.calculators.text.CalculatorLower;
import com.lorlarex.expression.calculators.text.CalculatorMid;
import com.lorlarex.expression.calculators.text.CalculatorReplace;
import com.lorlarex.expression.calculators.text.CalculatorRight;
import com.lorlarex.expression.calculators.text.CalculatorSubstitute;
import com.lorlarex.expression.calculators.text.CalculatorText;
import com.lorlarex.expression.calculators.text.CalculatorUpper;
import com.lorlarex.expression.calculators.text.CalculatorValue;
import com.lorlarex.expression.calculators.workwithjira.CalculatorJiraIssueCount;
import com.lorlarex.expression.calculators.workwithjira.CalculatorJiraIssueFieldValues;
import com.lorlarex.expression.calculators.workwithjira.CalculatorJiraIssueFieldValuesByFieldId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Class containing information about all supported operations.
 *
 */
public final class OperationsRegistry {
    /**
     * Every registered operation in the order registerOperations adds it, including entries that
     * share a name or a signature symbol. The constructor walks this list once to fill both lookup
     * maps and the lengths array, so the list must be complete before that indexing starts.
     */
    private final ArrayList<Operation> operationsList = new ArrayList<Operation>();
    /**
     * Maps an operator priority number to its associativity. registerOperations enters only the
     * five priorities 1 through 5, so any other number, such as the 6 given to comparison
     * operators or the 7 and 8 given to "&&" and "||", is reported as undefined by
     * IsPriorityDefined.
     */
    private final HashMap<Integer, PriorityAssociation> priorityAssociationsDictionary = new HashMap<Integer, PriorityAssociation>();
    /**
     * Lowercased operation name to the Operation, keyed by getName() as the constructor walks
     * operationsList. HashMap.put replaces an existing key, so when two operations share a name
     * the later one wins: "and" and "or" each resolve to their word-signature function, not to the
     * "&&" or "||" operator registered earlier.
     */
    private final HashMap<String, Operation> operationNamesDictionary = new HashMap<String, Operation>();
    /**
     * Lowercased signature to every operation that uses it, in registration order. One symbol can
     * stand for more than one operation: "-" holds negation then subtraction, and "+" holds
     * positivation then addition. Choosing between the unary and the binary form is left to the
     * caller of GetOperationsUsingSignature.
     */
    private final HashMap<String, Collection<Operation>> operationSignaturesDictionary = new HashMap<String, Collection<Operation>>();

    /**
     * Starts null and changes only through setJqlQueryExecutor. The Jira calculators receive this
     * registry while registerOperations runs, before any executor can have been set.
     */
    private QueryExecutor jqlQueryExecutor = null;

    /**
     * Checks whether priority specified is defined.
     *
     * @param priority Priority to check.
     * @return {@code true} if priority specified is defined, {@code false} otherwise.
     */
    public boolean IsPriorityDefined(int priority) {
        // True only for the five keys registerOperations stored. For example, 3 (multiplication
        // and division) gives true and 6 (the comparison operators) gives false.
        return priorityAssociationsDictionary.containsKey(priority);
    }

    /**
     * Returns association for priority specified.
     *
     * @param priority Priority to get data for.
     * @return Association for priority specified.
     */
    public PriorityAssociation GetAssociationByPriority(int priority) {
        // Testing first turns a missing key into an IllegalArgumentException instead of a null
        // result from the map. Callers that only want to test a priority should use
        // IsPriorityDefined, which does not throw.
        if (!IsPriorityDefined(priority))
            throw new IllegalArgumentException("Specified priority is not defined.");

        // After the check above, this get always finds a key.
        return priorityAssociationsDictionary.get(priority);
    }

    /**
     * Checks whether operation with name specified is defined.
     *
     * @param name Name of operation to check.
     * @return Whether operation with name specified is defined. {@code true} if function with name specified is defined, {@code false} otherwise.
     */
    public boolean IsOperationDefined(String name) {
        // Null and empty names are rejected with IllegalArgumentException instead of getting an
        // answer of false. GetOperationByName calls this method, so it throws for them too.
        if (null == name)
            throw new IllegalArgumentException("name");

        if (name.length() == 0)
            throw new IllegalArgumentException("String is empty in name parameter.");

        // Lowercasing the query makes the lookup ignore case. addOperation lowercased every name
        // before building its Operation, so "SIN", "Sin" and "sin" all find the sine entry, and
        // "CEILING" is stored and found as "ceiling".
        return operationNamesDictionary.containsKey(name.toLowerCase());
    }

    /**
     * Returns operation data for name specified.
     *
     * @param name Operation name to return data for.
     * @return Operation data for name specified.
     */
    public Operation GetOperationByName(String name) {
        // Reuses IsOperationDefined, so a null or empty name throws from there with that method's
        // message, and a well-formed but unknown name throws here. The method therefore never
        // returns null.
        if (!IsOperationDefined(name))
            throw new IllegalArgumentException("No operation defined with name specified.");

        // Lowercased again because the map keys are lowercase. For a name used twice, such as
        // "or", this returns the operation registered last.
        return operationNamesDictionary.get(name.toLowerCase());
    }

    /**
     * Checks whether signature specified is defined.
     *
     * @param signature Signature to check.
     * @return {@code true} if signature specified is defined, {@code false} otherwise.
     */
    public boolean IsSignatureDefined(String signature) {
        // Same guards as IsOperationDefined: a null or empty signature throws instead of returning
        // false.
        if (null == signature)
            throw new IllegalArgumentException("signature");

        if (signature.length() == 0)
            throw new IllegalArgumentException("String is empty in signature.");

        // The constructor lowercased every signature when it built this map, so "copySign",
        // "COPYSIGN" and "copysign" all match the signature of the copySign function.
        return operationSignaturesDictionary.containsKey(signature.toLowerCase());
    }

    /**
     * Checks whether operator with signature specified is defined.
     *
     * @param signature Signature to check.
     * @return {@code true} if operator with signature specified is defined, {@code false} otherwise.
     */
    public boolean IsOperatorDefined(String signature) {
        // Same null and empty guards as IsSignatureDefined, so an unusable argument throws before
        // any lookup.
        if (null == signature)
            throw new IllegalArgumentException("signature");

        if (signature.length() == 0)
            throw new IllegalArgumentException("String is empty in signature.");

        // Fetches all operations that share this symbol. get returns null for a signature nobody
        // uses, and the next test handles that.
        Collection<Operation> list = operationSignaturesDictionary.get(signature.toLowerCase());

        // The constructor appends an operation right after it creates each list, so a stored list
        // is never empty. The emptiness check only matters if that construction order changes.
        if ((null != list) && !list.isEmpty()) {
            if (list.iterator().hasNext()) {
                // Only the first operation registered for the symbol decides the answer. For "-"
                // that is negation, an Operator, so the result is true. For "&&" the result is
                // true, while for "and" the only entry is the function and the result is false.
                Operation operation = list.iterator().next();

                // An operation that is null or of Function kind falls through to the false return
                // below.
                if ((null != operation) && (operation.getKind() == OperationKind.Operator))
                    return true;
            }
        }

        // Reached for an unknown signature, or when the first operation stored for it is not an
        // Operator.
        return false;
    }

    /**
     * Checks whether function with signature specified is defined.
     *
     * @param signature Signature to check.
     * @return {@code true} if function with signature specified is defined, {@code false} otherwise.
     */
    public boolean IsFunctionDefined(String signature) {
        // Same null and empty guards as the other signature checks.
        if (null == signature)
            throw new IllegalArgumentException("signature");

        if (signature.length() == 0)
            throw new IllegalArgumentException("String is empty in signature.");

        // A missing signature gives null here and makes the method return false.
        Collection<Operation> list = operationSignaturesDictionary.get(signature.toLowerCase());

        if ((null != list) && !list.isEmpty()) {
            if (list.iterator().hasNext()) {
                // As in IsOperatorDefined, only the first entry counts. "and", "or", "not" and
                // "sin" give true because their word signatures belong only to Function entries,
                // while "&&", "||" and "+" give false.
                Operation operation = list.iterator().next();

                // Both the null test and the kind test must pass. A list whose first element is an
                // Operator gives false even if a later element were a Function.
                if (null != operation && operation.getKind() == OperationKind.Function)
                    return true;
            }
        }

        // Reached for unknown signatures and for symbols whose first operation is an Operator.
        return false;
    }

    /**
     * Returns collection of operations which use signature specified.
     *
     * @param signature Signature to get information for.
     * @return Collection of operations which use signature specified.
     */
    public Collection<Operation> GetOperationsUsingSignature(String signature) {
        // IsSignatureDefined throws for null or empty input, and this line throws for a signature
        // no operation uses. A returned collection therefore always holds at least one operation.
        if (!IsSignatureDefined(signature))
            throw new IllegalArgumentException("No operation uses signature specified.");

        // Returns the list stored in the map, not a copy, in registration order. For "+" it is
        // positivation followed by addition. Anything a caller changes through it changes what
        // later lookups see, so callers should treat it as read-only.
        return operationSignaturesDictionary.get(signature.toLowerCase());
    }

    /**
     * Returns all different signatures lengths.
     *
     * @return All different signatures lengths.
     */
    public int[] getSignaturesLens() {
        // Returns the array itself rather than a copy. The array is filled once, at the end of the
        // constructor, and is not touched after that.
        return signaturesLens;
    }

    /**
     * Every distinct signature length once, in ascending order. With the always-registered entries
     * it starts 1, 2, 3, 4, 5 from signatures such as "^", "<=", "sin", "acos" and "atan2", and
     * the long data-access signatures raise the top value when their feature is on.
     */
    private int[] signaturesLens;

    /**
     * Stores operation signature along with its number used for ordering signatures.
     */
    public final static class SerializedSignature {
        @SuppressWarnings({"UnusedDeclaration"})
        public String getSignature() {
            return signature;
        }

        /**
         * Kept exactly as given, mixed case included. The registry lowercases it only when it
         * builds its signature map, so the Operation still holds the original spelling, such as
         * "copySign".
         */
        private String signature;

        @SuppressWarnings({"UnusedDeclaration"})
        public int getNumber() {
            return number;
        }

        /**
         * Ordering key for signatures within one operation. Only the relative order matters, and
         * every registration in this class passes 1.
         */
        private int number;

        /**
         * Implements comparison of two signatures held.
         *
         * @param first  First signature to compare.
         * @param second Second signature to compare.
         * @return 0 if instances are equal, 1 if first is greater than second and -1 otherwise.
         */
        public static int Compare(SerializedSignature first, SerializedSignature second) {
            // First we check both instances aren't null
            if (first == null) {
                // We consider both instances equal if both are null
                if (second == null)
                    return 0;

                // Rule is that if we have at least one instance instantiated, it is greater than second one
                return -1;
            } else {
                // With first set and second null the result is 1, so nulls order before any
                // instance. Sorting [A(2), null, B(1)] with these rules gives [null, B, A].
                if (second == null)
                    return 1;
            }

            // All instances are valid and we must compare numbers
            // Return 0 if numbers are equal, 1 if first one's number is greater, -1 otherwise
            if (first.getNumber() > second.getNumber())
                return 1;
            else if (first.getNumber() < second.getNumber())
                return -1;

            // Equal numbers give 0, so the relative order of such signatures is left to the sort.
            // Collections.sort is stable and keeps them in input order.
            return 0;
        }

        /**
         * Implements comparison of two signatures passed as objects. Method is based on compare method which is based on numbers.
         *
         * @param first  First signature to compare.
         * @param second Second signature to compare.
         * @return 0 if instances are equal, 1 if first is greater than second and -1 otherwise.
         */
        public static int Compare(Object first, Object second) {
            // Both arguments are cast. An argument of any other type raises ClassCastException,
            // while a null passes the cast and is handled by the typed overload.
            return Compare((SerializedSignature) first, (SerializedSignature) second);
        }

        /**
         * Creates new instance.
         *
         * @param signature Signature to hold.
         * @param number    Number used for ordering.
         */
        public SerializedSignature(String signature, int number) {
            // A null signature is rejected here, so every instance holds a string. The number is
            // not checked: negative values and repeats are allowed and simply order by value.
            if (signature == null)
                throw new IllegalArgumentException("signature");

            // Stored as given, without trimming or lowercasing.
            this.signature = signature;
            this.number = number;
        }
    }

    /**
     * Comparator ordering signatures by their numbers.
     */
    public static class SignatureComparator implements Comparator<SerializedSignature> {
        /**
         * Same rules as SerializedSignature.Compare. This is the form addOperation passes to
         * Collections.sort, so a change here changes the order of every operation's signature
         * array.
         */
        @Override
        public int compare(SerializedSignature first, SerializedSignature second) {
            // First we check both instances aren't null
            if (first == null) {
                // We consider both instances equal if both are null
                if (second == null)
                    return 0;

                // Rule is that if we have at least one instance instantiated, it is greater than second one
                return -1;
            } else {
                // A present instance sorts after a null one, matching the typed Compare.
                if (second == null)
                    return 1;
            }

            // All instances are valid and we must compare numbers
            // Return 0 if numbers are equal, 1 if first one's number is greater, -1 otherwise
            if (first.getNumber() > second.getNumber())
                return 1;
            else if (first.getNumber() < second.getNumber())
                return -1;

            // Returning 0 for equal numbers, together with the stable Collections.sort, keeps
            // signatures that share a number in the order they were given.
            return 0;
        }
    }

    /**
     * Static helper that builds one Operation and appends it to the given list. It does not touch
     * the lookup maps: indexing happens in the constructor only after registerOperations has
     * appended everything, so calling this later would add an operation that no lookup can find.
     */
    private static void addOperation(ArrayList<Operation> operationsList, String operationName, int operationOperandsCount, OperationKind operationKind, int operationPriority, SerializedSignature[] signaturesList, IOperationCalculator calculator) {
        // A working copy, so sorting does not reorder the caller's array.
        ArrayList<SerializedSignature> signaturesOrderedList = new ArrayList<SerializedSignature>();

        // A null array is rejected with UnsupportedOperationException. An empty array is accepted
        // and yields an operation with no signatures, which the constructor then places in no
        // signature list and counts in no length.
        if (signaturesList == null)
            throw new UnsupportedOperationException("No signatures found during parsing operation.");

        // Copies references element by element. The SerializedSignature objects themselves are
        // shared, not cloned.
        for (int i = 0; i < signaturesList.length; i++)
            signaturesOrderedList.add(signaturesList[i]);

        // Sorts by number, ascending. Signatures ("b", 2) and ("a", 1) given in that order come
        // out as "a", "b". Each call in this class passes one signature, so the sort leaves every
        // array here unchanged.
        Collections.sort(signaturesOrderedList, new OperationsRegistry.SignatureComparator());
        // Sized to the sorted list, so position i of the result holds the i-th signature in number
        // order.
        String[] operationSignatures = new String[signaturesOrderedList.size()];

        // Keeps only the strings; the ordering numbers are dropped once the sort has used them.
        for (int i = 0; i < signaturesOrderedList.size(); i++)
            operationSignatures[i] = signaturesOrderedList.get(i).getSignature();

        // Only operators receive operationPriority. For functions the priority argument is
        // dropped, so the 0 or 40 passed for functions below has no effect on the Operation built.
        // The name is lowercased here in both branches, which the lowercased name lookups depend
        // on.
        if (operationKind == OperationKind.Operator)
            operationsList.add(new Operation(operationName.toLowerCase(), OperationKind.Operator, operationSignatures, operationOperandsCount, calculator, operationPriority));
        else
            operationsList.add(new Operation(operationName.toLowerCase(), OperationKind.Function, operationSignatures, operationOperandsCount, calculator));
    }

    /**
     * Fills the priority map and appends every operation to operationsList. It reads decimalSymbol
     * and digitGroupingSymbol when it creates each calculator, so it must run after the
     * constructor has set them. Registration order matters where symbols or names repeat, because
     * the signature lists keep that order and the name map keeps the last entry.
     */
    private void registerOperations() {
        // The map holds exactly the five priorities set here. No operator below with priority 6, 7
        // or 8 gets an associativity entry, so IsPriorityDefined is false for those numbers.
        priorityAssociationsDictionary.put(1, PriorityAssociation.LeftAssociated); // Powering is left associated
        priorityAssociationsDictionary.put(2, PriorityAssociation.RightAssociated); // Unary plus and unary minus are right associated
        priorityAssociationsDictionary.put(3, PriorityAssociation.LeftAssociated); // Multiplication and division are left associated
        priorityAssociationsDictionary.put(4, PriorityAssociation.LeftAssociated); // Addition and substraction are left associated
        priorityAssociationsDictionary.put(5, PriorityAssociation.RightAssociated); // Ampersand is right associated

        // Each call gives the name, operand count, kind, priority, signatures and a new calculator
        // built with this registry's number symbols. Every operation gets its own calculator
        // instance, even where two operations use the same calculator class.
        addOperation(operationsList, "powering", 2, OperationKind.Operator, 1, new SerializedSignature[]{new SerializedSignature("^", 1)}, new CalculatorPowering(decimalSymbol, digitGroupingSymbol));
        // Negation is registered before subtraction, so it is first in the "-" signature list and
        // is the operation that IsOperatorDefined inspects. Its priority 2 differs from
        // subtraction's 4.
        addOperation(operationsList, "negation", 1, OperationKind.Operator, 2, new SerializedSignature[]{new SerializedSignature("-", 1)}, new CalculatorNegation(decimalSymbol, digitGroupingSymbol));
        // Positivation likewise comes before addition in the "+" list, with priority 2 against
        // addition's 4.
        addOperation(operationsList, "positivation", 1, OperationKind.Operator, 2, new SerializedSignature[]{new SerializedSignature("+", 1)}, new CalculatorPositivation(decimalSymbol, digitGroupingSymbol));
        // Multiplication and division share priority 3 and therefore share one associativity
        // entry.
        addOperation(operationsList, "multiplication", 2, OperationKind.Operator, 3, new SerializedSignature[]{new SerializedSignature("*", 1)}, new CalculatorMultiplication(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "division", 2, OperationKind.Operator, 3, new SerializedSignature[]{new SerializedSignature("/", 1)}, new CalculatorDivision(decimalSymbol, digitGroupingSymbol));
        // Addition reuses the "+" symbol already registered for positivation. The signature map
        // collects both under one key instead of replacing the first.
        addOperation(operationsList, "addition", 2, OperationKind.Operator, 4, new SerializedSignature[]{new SerializedSignature("+", 1)}, new CalculatorAddition(decimalSymbol, digitGroupingSymbol));
        // Subtraction is appended after negation in the "-" list, so the list for "-" holds two
        // operators with different operand counts, 1 and 2.
        addOperation(operationsList, "subtraction", 2, OperationKind.Operator, 4, new SerializedSignature[]{new SerializedSignature("-", 1)}, new CalculatorSubtraction(decimalSymbol, digitGroupingSymbol));
        // Functions use their own name as their single signature. The Operation keeps the original
        // spelling, and the signature map stores the lowercased form.
        addOperation(operationsList, "sin", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("sin", 1)}, new CalculatorSin(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "cos", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("cos", 1)}, new CalculatorCos(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "abs", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("abs", 1)}, new CalculatorAbs(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "acos", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("acos", 1)}, new CalculatorAcos(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "asin", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("asin", 1)}, new CalculatorAsin(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "atan", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("atan", 1)}, new CalculatorAtan(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "atan2", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("atan2", 1)}, new CalculatorAtan2(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "cbrt", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("cbrt", 1)}, new CalculatorCbrt(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "ceil", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("ceil", 1)}, new CalculatorCeil(decimalSymbol, digitGroupingSymbol));
        // Mixed-case name and signature: addOperation lowercases the name to "copysign" and the
        // constructor lowercases the signature key, so lookups in any case reach this entry.
        addOperation(operationsList, "copySign", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("copySign", 1)}, new CalculatorCopySign(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "cosh", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("cosh", 1)}, new CalculatorCosh(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "exp", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("exp", 1)}, new CalculatorExp(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "expm1", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("expm1", 1)}, new CalculatorExpm1(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "floor", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("floor", 1)}, new CalculatorFloor(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "getExponent", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("getExponent", 1)}, new CalculatorGetExponent(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "hypot", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("hypot", 1)}, new CalculatorHypot(decimalSymbol, digitGroupingSymbol));
        // "IEEEremainder" is lowercased to "ieeeremainder" for both the name and the signature
        // key. Its 13 characters appear in the lengths array.
        addOperation(operationsList, "IEEEremainder", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("IEEEremainder", 1)}, new CalculatorIEEEremainder(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "log", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("log", 1)}, new CalculatorLog(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "log10", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("log10", 1)}, new CalculatorLog10(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "log1p", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("log1p", 1)}, new CalculatorLog1p(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "nextAfter", 2, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("nextAfter", 1)}, new CalculatorNextAfter(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "nextUp", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("nextUp", 1)}, new CalculatorNextUp(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "pow", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("pow", 1)}, new CalculatorPow(decimalSymbol, digitGroupingSymbol));
        // Operand count 0: random takes no operands, and neither do the true, false, now and today
        // entries below.
        addOperation(operationsList, "random", 0, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("random", 1)}, new CalculatorRandom(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "rint", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("rint", 1)}, new CalculatorRint(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "round", -1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("round", 1)}, new CalculatorRound(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "scalb", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("scalb", 1)}, new CalculatorScalb(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "signum", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("signum", 1)}, new CalculatorSignum(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "sinh", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("sinh", 1)}, new CalculatorSinh(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "sqrt", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("sqrt", 1)}, new CalculatorSqrt(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "tan", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("tan", 1)}, new CalculatorTan(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "tan", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("tan", 1)}, new CalculatorTan(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "tanh", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("tanh", 1)}, new CalculatorTanh(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "toDegrees", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("toDegrees", 1)}, new CalculatorToDegrees(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "toRadians", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("toRadians", 1)}, new CalculatorToRadians(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "ulp", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("ulp", 1)}, new CalculatorUlp(decimalSymbol, digitGroupingSymbol));
        // The "&&" operator is named "and", the same name as the function registered further down.
        // That later put replaces this entry in the name map, so only the "&&" signature still
        // leads to this operator.
        addOperation(operationsList, "and", 2, OperationKind.Operator, 7, new SerializedSignature[]{new SerializedSignature("&&", 1)}, new CalculatorAnd(decimalSymbol, digitGroupingSymbol));
        // Same pattern as "and": the "||" operator shares the name "or" with the word-signature
        // function registered later, which takes over the name lookup.
        addOperation(operationsList, "or", 2, OperationKind.Operator, 8, new SerializedSignature[]{new SerializedSignature("||", 1)}, new CalculatorOr(decimalSymbol, digitGroupingSymbol));
        // not is a function with its own signature "not", so IsFunctionDefined("not") is true and
        // IsOperatorDefined("not") is false.
        addOperation(operationsList, "not", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("not", 1)}, new CalculatorNot(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "if", 3, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("if", 1)}, new CalculatorIf(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "sum", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("sum", 1)}, new CalculatorSum(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "average", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("average", 1)}, new CalculatorAverage(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "max", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("max", 1)}, new CalculatorMax(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "min", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("min", 1)}, new CalculatorMin(decimalSymbol, digitGroupingSymbol));
        // The function form of "and" uses the same calculator class as the "&&" operator but is a
        // separate instance. Its signature "and" belongs only to this entry.
        addOperation(operationsList, "and", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("and", 1)}, new CalculatorAnd(decimalSymbol, digitGroupingSymbol));
        // The function form of "or" takes over the name "or" in the name map, while "||" keeps
        // pointing at the operator.
        addOperation(operationsList, "or", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("or", 1)}, new CalculatorOr(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "xor", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("xor", 1)}, new CalculatorXor(decimalSymbol, digitGroupingSymbol));
        // CEILING and ceil both use CalculatorCeil. They differ in name and signature, "ceiling"
        // and "ceil" after lowercasing, so both spellings reach the same calculation class.
        addOperation(operationsList, "CEILING", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("CEILING", 1)}, new CalculatorCeil(decimalSymbol, digitGroupingSymbol));
        // The comparison operators share priority 6, which has no entry in the priority map.
        addOperation(operationsList, "less", 2, OperationKind.Operator, 6, new SerializedSignature[]{new SerializedSignature("<", 1)}, new CalculatorLess(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "greater", 2, OperationKind.Operator, 6, new SerializedSignature[]{new SerializedSignature(">", 1)}, new CalculatorGreater(decimalSymbol, digitGroupingSymbol));
        // "<=" and ">=" are two characters long. Together with "&&", "||" and "<>", they put 2
        // into the lengths array.
        addOperation(operationsList, "lessOrEqual", 2, OperationKind.Operator, 6, new SerializedSignature[]{new SerializedSignature("<=", 1)}, new CalculatorLessOrEqual(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "greaterOrEqual", 2, OperationKind.Operator, 6, new SerializedSignature[]{new SerializedSignature(">=", 1)}, new CalculatorGreaterOrEqual(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "false", 0, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("false", 1)}, new CalculatorFalse(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "true", 0, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("true", 1)}, new CalculatorTrue(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "switch", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("switch", 1)}, new CalculatorSwitch(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "len", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("len", 1)}, new CalculatorLen(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "char", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("char", 1)}, new CalculatorChar(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "concat", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("concat", 1)}, new CalculatorConcat(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "find", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("find", 1)}, new CalculatorFind(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "lower", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("lower", 1)}, new CalculatorLower(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "upper", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("upper", 1)}, new CalculatorUpper(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "value", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("value", 1)}, new CalculatorValue(decimalSymbol, digitGroupingSymbol));
        // The only operator at priority 5, so it alone uses the associativity entered for 5.
        addOperation(operationsList, "ampersand", 2, OperationKind.Operator, 5, new SerializedSignature[]{new SerializedSignature("&", 1)}, new CalculatorAmpersand(decimalSymbol, digitGroupingSymbol));
        // The name is stored lowercased as "notequal". The signature "<>" is a separate
        // two-character symbol from "<" and ">".
        addOperation(operationsList, "NotEqual", 2, OperationKind.Operator, 6, new SerializedSignature[]{new SerializedSignature("<>", 1)}, new CalculatorNotEqual(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "replace", 4, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("replace", 1)}, new CalculatorReplace(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "substitute", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("substitute", 1)}, new CalculatorSubstitute(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "text", 2, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("text", 1)}, new CalculatorText(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "now", 0, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("now", 1)}, new CalculatorNow(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "days", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("days", 1)}, new CalculatorDays(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "date", 3, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("date", 1)}, new CalculatorDate(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "today", 0, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("today", 1)}, new CalculatorToday(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "year", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("year", 1)}, new CalculatorYear(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "month", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("month", 1)}, new CalculatorMonth(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "day", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("day", 1)}, new CalculatorDay(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "hour", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("hour", 1)}, new CalculatorHour(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "minute", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("minute", 1)}, new CalculatorMinute(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "second", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("second", 1)}, new CalculatorSecond(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "weekday", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("weekday", 1)}, new CalculatorWeekDay(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "time", 3, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("time", 1)}, new CalculatorTime(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "vlookup", 3, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("vlookup", 1)}, new CalculatorVlookup(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "hlookup", 3, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("hlookup", 1)}, new CalculatorHlookup(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "datevalue", 1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("datevalue", 1)}, new CalculatorDateValue(decimalSymbol, digitGroupingSymbol));
        // Equality uses the single "=" symbol at the same priority 6 as the other comparisons.
        addOperation(operationsList, "equal", 2, OperationKind.Operator, 6, new SerializedSignature[]{new SerializedSignature("=", 1)}, new CalculatorEqual(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "left", -1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("left", 1)}, new CalculatorLeft(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "right", -1, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("right", 1)}, new CalculatorRight(decimalSymbol, digitGroupingSymbol));
        addOperation(operationsList, "mid", 3, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("mid", 1)}, new CalculatorMid(decimalSymbol, digitGroupingSymbol));

        // Each block from here on registers only when its Features flag is true when
        // registerOperations runs. With a flag off, its names and signatures are never indexed, so
        // IsOperationDefined returns false for them and their signature lengths are absent from
        // the lengths array.
        if (Features.FUNC_SUPPORT_FINANCIAL_1) {
            addOperation(operationsList, "fv", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("fv", 1)}, new CalculatorFv(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "irr", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("irr", 1)}, new CalculatorIrr(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "mirr", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("mirr", 1)}, new CalculatorMirr(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "nper", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("nper", 1)}, new CalculatorNper(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "npv", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("npv", 1)}, new CalculatorNpv(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "pmt", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("pmt", 1)}, new CalculatorPmt(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "ppmt", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("ppmt", 1)}, new CalculatorPpmt(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "pv", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("pv", 1)}, new CalculatorPv(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "rate", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("rate", 1)}, new CalculatorRate(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FUNC_SUPPORT_JIRA_ISSUE_COUNT) {
            // This calculator receives the registry itself while it is still being built. At that
            // moment the lookup maps are empty, because indexing runs only after
            // registerOperations returns, and jqlQueryExecutor is still null.
            addOperation(operationsList, "jiraissuecount", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jiraissuecount", 1)}, new CalculatorJiraIssueCount(this, decimalSymbol, digitGroupingSymbol));
        }

        // When this flag is on, bin2dec, delta, hex2dec, imaginary, imreal and oct2dec take one
        // operand; dec2bin and dec2hex are given -1.
        if (Features.FUNC_SUPPORT_ENGINEERING_1) {
            addOperation(operationsList, "bin2dec", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("bin2dec", 1)}, new CalculatorBin2Dec(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "dec2bin", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("dec2bin", 1)}, new CalculatorDec2Bin(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "dec2hex", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("dec2hex", 1)}, new CalculatorDec2Hex(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "delta", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("delta", 1)}, new CalculatorDelta(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "hex2dec", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("hex2dec", 1)}, new CalculatorHex2Dec(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "imaginary", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("imaginary", 1)}, new CalculatorImaginary(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "imreal", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("imreal", 1)}, new CalculatorImReal(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "oct2dec", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("oct2dec", 1)}, new CalculatorOct2Dec(decimalSymbol, digitGroupingSymbol));
        }

        // These statistical entries all pass -1 as their operand count and 40 as a priority that
        // addOperation ignores for functions.
        if (Features.FUNC_STATISTICAL_MORE) {
            addOperation(operationsList, "count", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("count", 1)}, new CalculatorCount(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "counta", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("counta", 1)}, new CalculatorCountA(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "countif", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("countif", 1)}, new CalculatorCountIf(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "countifs", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("countifs", 1)}, new CalculatorCountIfs(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "sumif", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("sumif", 1)}, new CalculatorSumIf(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "sumifs", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("sumifs", 1)}, new CalculatorSumIfs(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "averageif", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("averageif", 1)}, new CalculatorAverageIf(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "averageifs", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("averageifs", 1)}, new CalculatorAverageIfs(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.CONSTANT_FUNCTIONS) {
            // pi takes no operands, like the other zero-count functions above.
            addOperation(operationsList, "pi", 0, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("pi", 1)}, new CalculatorPi(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.NETWORKDAYS_FUNCTIONS_SUPPORT) {
            addOperation(operationsList, "networkdays", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("networkdays", 1)}, new CalculatorNetWorkdays(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "workday", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("workday", 1)}, new CalculatorWorkday(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FIRST_DATA_ACCESS_FUNCTIONS_SUPPORT) {
            // The data-access signatures are the longest ones registered, so with this flag on
            // they set the last values of the lengths array.
            addOperation(operationsList, "getconfluencepagedata", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("getconfluencepagedata", 1)}, new CalculatorGetConfluencePageData(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "getconfluencepagedataashtml", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("getconfluencepagedataashtml", 1)}, new CalculatorGetConfluencePageDataAsHtml(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "getconfluencepageelementcount", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("getconfluencepageelementcount", 1)}, new CalculatorGetConfluencePageElementCount(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "getconfluencepageelementdata", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("getconfluencepageelementdata", 1)}, new CalculatorGetConfluencePageElementData(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "getconfluencepageelementdataashtml", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("getconfluencepageelementdataashtml", 1)}, new CalculatorGetConfluencePageElementDataAsHtml(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.DATEDIF_OPERATION_SUPPORT) {
            // datedif takes three operands and is registered as a function only when its flag is
            // on.
            addOperation(operationsList, "datedif", 3, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("datedif", 1)}, new CalculatorDateDif(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.HOURS_AND_MINUTES_FUNC_SUPPORT) {
            addOperation(operationsList, "hours", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("hours", 1)}, new CalculatorHours(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "minutes", 2, OperationKind.Function, 0, new SerializedSignature[]{new SerializedSignature("minutes", 1)}, new CalculatorMinutes(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FUNC_SUPPORT_JIRA_ISSUE_FIELD_VALUES) {
            // Like the issue-count function, both field-value calculators receive this partly
            // built registry before any executor can be set.
            addOperation(operationsList, "jiraissuefieldvaluesbyfieldid", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jiraissuefieldvaluesbyfieldid", 1)}, new CalculatorJiraIssueFieldValuesByFieldId(this, decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jiraissuefieldvalues", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jiraissuefieldvalues", 1)}, new CalculatorJiraIssueFieldValues(this, decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FUNC_SUPPORT_JSON_FUNCTIONS) {
            // jsonarraylength takes exactly one operand; the other JSON functions in this block
            // are given -1.
            addOperation(operationsList, "jsonarraylength", 1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonarraylength", 1)}, new CalculatorJsonArrayLength(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jsonarraygetfirst", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonarraygetfirst", 1)}, new CalculatorJsonArrayGetFirst(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jsonarraygetlast", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonarraygetlast", 1)}, new CalculatorJsonArrayGetLast(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jsonarrayget", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonarrayget", 1)}, new CalculatorJsonArrayGet(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jsonextractpath", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonextractpath", 1)}, new CalculatorJsonExtractPath(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jsonarrayextractpath", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonarrayextractpath", 1)}, new CalculatorJsonArrayExtractPath(decimalSymbol, digitGroupingSymbol));
            addOperation(operationsList, "jsonarraytoarray", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("jsonarraytoarray", 1)}, new CalculatorJsonArrayToArray(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FUNC_SUPPORT_JOIN_FUNCTION) {
            // join, in and makearray below are each added on their own flag, independently of one
            // another.
            addOperation(operationsList, "join", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("join", 1)}, new CalculatorJoin(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FUNC_SUPPORT_IN_FUNCTION) {
            addOperation(operationsList, "in", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("in", 1)}, new CalculatorIn(decimalSymbol, digitGroupingSymbol));
        }

        if (Features.FUNC_SUPPORT_MAKE_ARRAY_FUNCTION) {
            addOperation(operationsList, "makearray", -1, OperationKind.Function, 40, new SerializedSignature[]{new SerializedSignature("makearray", 1)}, new CalculatorMakeArray(decimalSymbol, digitGroupingSymbol));
        }
    }

    /**
     * Sets executor for JQL queries.
     * @param jqlQueryExecutor JQL query executor to set.
     */
    public void setJqlQueryExecutor(QueryExecutor jqlQueryExecutor) {
        // No null check: passing null returns the registry to the state it has right after
        // construction.
        this.jqlQueryExecutor = jqlQueryExecutor;
    }

    /**
     * Gets executor for JQL queries.
     * @return Executor for JQL queries.
     */
    public QueryExecutor getJqlQueryExecutor() {
        // Null until setJqlQueryExecutor has been called with a non-null value.
        return jqlQueryExecutor;
    }

    /**
     * Instantiates instance.
     *
     * @param decimalSymbol Symbol to decimal delimiter (e.g. ',')
     * @param digitGroupingSymbol Symbol used to group digits
     */
    public OperationsRegistry(char decimalSymbol, String digitGroupingSymbol) {
        this.decimalSymbol = decimalSymbol;
        // Likewise set first; before this assignment the field would still hold its default, null.
        this.digitGroupingSymbol = digitGroupingSymbol;
        // After this returns, operationsList holds every enabled operation and the priority map is
        // filled. The name and signature maps are still empty until the loop below.
        registerOperations();

        // Collects each distinct signature length once; it is copied to an int array after
        // sorting.
        ArrayList<Integer> lens = new ArrayList<Integer>();

        for (Operation operation : operationsList) {
            // put replaces on a repeated name, so the operation that comes later in operationsList
            // is the one the name map keeps.
            operationNamesDictionary.put(operation.getName(), operation);

            // First pass over this operation's signatures: adds the operation to the list for each
            // lowercased symbol.
            for (String s : operation.getSignature()) {
                // A list is created the first time a lowercased symbol is seen, and the add below
                // always follows, so no stored list is ever empty. For "-", the list is created
                // for negation and subtraction is appended to it later.
                if (!operationSignaturesDictionary.containsKey(s.toLowerCase()))
                    operationSignaturesDictionary.put(s.toLowerCase(), new ArrayList<Operation>());

                // Appends rather than replaces, so every operation using a symbol is kept, in
                // registration order.
                operationSignaturesDictionary.get(s.toLowerCase()).add(operation);
            }

            // Second pass over the same signatures, this time to record their lengths. It measures
            // the string as stored in the Operation, not the lowercased key.
            for (String s : operation.getSignature()) {
                int len = s.length();
                boolean alreadySaved = false;

                // Linear scan of the lengths seen so far, which is short because it holds one
                // entry per distinct length. Example: "sin" adds 3; when "cos" is measured, 3 is
                // found and nothing is added.
                for (int i : lens)
                    if (i == len) {
                        alreadySaved = true;
                        break;
                    }

                // Only the first signature of a given length adds it, so the list's order follows
                // registration order, not length order.
                if (!alreadySaved)
                    lens.add(len);
            }
        }

        // Sorting is needed because insertion order follows registration. "^" adds 1, "sin" 3, and
        // "IEEEremainder" 13 all come before "&&" adds 2; after the sort, 2 sits second, right
        // after 1.
        Collections.sort(lens);
        // Count of distinct lengths, which fixes the size of the returned array.
        int size = lens.size();

        // Replaces nothing, because the field is assigned only here, once per registry.
        signaturesLens = new int[size];

        // Copies the sorted Integer values into the primitive array that getSignaturesLens hands
        // out.
        for (int i = 0; i < size; i++) {
            signaturesLens[i] = lens.get(i);
        }
    }

    /**
     * Read by registerOperations when it builds each calculator. The constructor assigns it before
     * that call, so every calculator is built with the caller's symbol.
     */
    private char decimalSymbol;
    /**
     * Passed unchanged to every calculator; no check is made on it here, so null or an empty
     * string reaches the calculators as given.
     */
    private String digitGroupingSymbol;

}
