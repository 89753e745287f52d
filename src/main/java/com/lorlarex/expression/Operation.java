package com.lorlarex.expression;

import com.lorlarex.expression.calculators.IOperationCalculator;

/**
 * This class represents the operation itself.
 */
public final class Operation {
    //#region Private Fields
	
	private String name;
	
	public String getName() {
		return name;
	}
	
    /**
     * The getters return the stored signature array itself, so changing it changes this operation.
     */
    private OperationKind kind = OperationKind.Operator;
    private int priority;
    private String[] signature;
    private int operandsCount;
    private IOperationCalculator calculator;
    //#endregion

    //#region Accessors
    /**
     * Represents what kind of operation is this.
     */
    public OperationKind getKind() {
        return kind;
    }
    /**
     * The priority of the operation. The operation with higher priority will be calculated first.
     */
    public int getPriority() {
        return priority;
    }
    /**
     * Represents the data structure used for storing and searching for an Operation object.
     */
    public String[] getSignature() {
        return signature;
    }
    /**
     * Count of operands which this operation should receive.
     */
    public int getOperandsCount() {
        return operandsCount;
    }

    /**
     * This setter skips the constructor's signature-length check.
     */
    public void setOperandsCount(int newValue) {
        operandsCount = newValue;
    }
    /**
     * Provides implementation of the operation as IOperationCalculator object.
     */
    public IOperationCalculator getCalculator() {
        return calculator;
    }
    //#endregion

    //#region Constructors
    /**
     * Creates new instance of the Operation object with specified parameters.
     * @param name Name of the operation. Must not be empty string or null.
     * @param kind Kind of the operation.
     * @param signature The data structure used for storing and searching for an Operation object. Must not be null, or empty array. For Functions should be array of one element with function name.
     * @param operandsCount Count of operands which this operation should receive
     * @param calculator Implementation of the operation as IOperationCalculator object
     * @param priority Priority of the operation. Operation with highest value in this property will be calculated first. Used for operators only.
     */
    public Operation(String name, OperationKind kind, String[] signature, int operandsCount, IOperationCalculator calculator, int priority) {
        if (name==null)
            throw new IllegalArgumentException ("name");
        if (name.length() == 0)
            throw new IllegalArgumentException ("Empty name.");
        if (signature==null)
            throw new IllegalArgumentException ("signature");
        if (signature.length == 0)
            throw new IllegalArgumentException ("Signature is empty.");
        if (calculator ==null)
            throw new IllegalArgumentException ("calculator");

        //Check signature if it is Operator
        if ((kind==OperationKind.Operator) && (operandsCount>1) && (signature.length!=operandsCount-1))
            	throw new IllegalArgumentException ("Invalid array length.");

        //Check signature if it is Function
        if ((kind==OperationKind.Function) && (signature.length != 1))
            throw new UnsupportedOperationException ("Signature of function must contain one string item.");
    
        // Priority is kept only for operators; functions always have priority 0.
        if (kind==OperationKind.Operator)
            this.priority=priority;
        //Apply simple values
        this.kind = kind;
        this.name = name;
        this.calculator =  calculator;
        this.operandsCount = operandsCount;
        this.signature =  signature;
    }
    /**
     * Creates a copy of this operation with a cloned signature array.
     */
    public Operation getCopy () {
    	// Re-runs the constructor checks. If setOperandsCount left an operator's count out of line
    	// with its signature length, this throws. The calculator is shared, not copied.
    	return new Operation(
    			this.name, 
    			this.kind, 
    			this.signature.clone(), 
    			this.operandsCount, 
    			this.calculator,
    			this.priority);
    }


    
    public Operation(String name, OperationKind kind, String[] signature, int operandsCount, IOperationCalculator calculator) {
        this(name, kind, signature, operandsCount, calculator, 0);
    }
    //#endregion

    //#region String Converters
    /**
     * Returns string, which describes this instance.
     */
    @Override
    public String toString() {
    	{
            // Gives, for example, "Function sin" or "Operator +", using the enum constant name.
            return String.format("%1$s %2$s", kind, name);
        }
    }
    //#endregion
}
