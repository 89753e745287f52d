/*
 * Sum function over any mix of plain values and ranges, which are flattened into one list first.
 * When the IGNORE_TEXT_IN_SUM_FUNCTION feature is off, every entry is converted to a double and
 * added. When it is on, a first pass classifies the entries, and the result type follows what it
 * finds: a DateTime if any entry is a date, a long if only whole numbers appear, and otherwise a
 * double. Entries that match none of the checks are skipped by every summing loop.
 */
package com.lorlarex.expression.calculators.mathandtrigonometry;

import com.lorlarex.expression.DateTime;
import com.lorlarex.expression.Features;
import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

public final class CalculatorSum extends CalculatorBase {

	public CalculatorSum(char decimalSymbol, String digitGroupingSymbol){
		super(decimalSymbol,digitGroupingSymbol);
	}

	public Object Calculate(Object[] objParams){
		objParams = Conversion.objectArrayWithRangesToFlatObjectArray(objParams);
		if (Features.IGNORE_TEXT_IN_SUM_FUNCTION){
			// Conversion to specific types happens before classification, so the isLong,
			// isDoubleOrLong and isDateTime checks below see the converted values.
			objParams = Conversion.objectArrayToSpecificTypeArray(objParams,decimalSymbol,digitGroupingSymbol);
			if (null == objParams || 0 == objParams.length){
				return 0.0; //no variables in the list array
			}
			else{
				int paramCount = objParams.length;
		        boolean hasLong = false;
		        boolean hasDouble = false;
		        boolean hasDateTime = false;
				// The checks are ordered, so hasDouble is set only by numbers that are not whole;
				// for example, 2 and 0.5 set hasLong and hasDouble, while 2 and 3 set only
				// hasLong.
				for (int i = 0; i < paramCount; i++){
					if (Conversion.isLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
						hasLong = true;
					}
					else{
						if (Conversion.isDoubleOrLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
							hasDouble = true;
						}
						else{
							if (Conversion.isDateTime(objParams[i])){
								hasDateTime = true;
						}
					}
				}
			}
	        // Date summation folds dates and numbers together: the first matching entry seeds res,
	        // and each later entry is turned into a DateTime and added with DateTime.sum.
	        if (hasDateTime){
	            DateTime res = null;
	            boolean bFirstTime = true;
	            for (int i = 0; i < paramCount; i++){
	            	if (Conversion.isDateTime(objParams[i]) || Conversion.isDoubleOrLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
	        			if (bFirstTime){
	        				// Whole numbers use the long DateTime constructor and fractional ones
	        				// use the double constructor; anything else is read as a date.
	        				if (Conversion.isLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
	        					long lDateTime = Conversion.objectToLong(objParams[i],decimalSymbol,digitGroupingSymbol);
	        					res = new DateTime(lDateTime);
	        				}
	        				else{
	        					if (Conversion.isDoubleOrLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
		        					double dDateTime = Conversion.objectToDouble(objParams[i],decimalSymbol,digitGroupingSymbol);
		        					res = new DateTime(dDateTime);
	        					}
	        					else{
		        					res = Conversion.objectToDateTime(objParams[i]);
	        					}
	        				}
	        				bFirstTime = false;
	        			}
	        			else{
	        				DateTime date2 = null;
	        				if (Conversion.isLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
	        					long lDateTime = Conversion.objectToLong(objParams[i],decimalSymbol,digitGroupingSymbol);
	        					date2 = new DateTime(lDateTime);
	        				}
	        				else{
	        					if (Conversion.isDoubleOrLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
									double dDateTime = Conversion.objectToDouble(objParams[i],decimalSymbol,digitGroupingSymbol);
		        					date2 = new DateTime(dDateTime);
	        					}
	        					else{
	        						date2 = Conversion.objectToDateTime(objParams[i]);
	        					}
	        				}
	        				// A null on either side leaves res as it is rather than failing.
	        				if (null != res && null != date2){
		        				res = DateTime.sum(res,date2);
	        				}
	        			}
	            	}
	        	}
	            return res;
	        }
	        else{
	            // Keeps the sum as a long, so 2 and 3 give 5L rather than 5.0.
	            if (hasLong && !hasDouble){
	            	long res = 0;
	            	for (int i = 0; i < paramCount; i++){
	            		if (Conversion.isLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
	            			res += Conversion.objectToLong(objParams[i],decimalSymbol,digitGroupingSymbol);
	            		}
	            	}
	            	return res;
	            }
	            else{
	            	// Here whole numbers are added as doubles as well, so 2 and 0.5 give 2.5.
	            	if (hasDouble){
	                	double res = 0;
	                	for (int i = 0; i < paramCount; i++){
	                		if (Conversion.isDoubleOrLong(objParams[i],decimalSymbol,digitGroupingSymbol)){
	                			res += Conversion.objectToDouble(objParams[i],decimalSymbol,digitGroupingSymbol);
	                		}
	                	}
	                	return res;
	            	}
	            	else{
	                	// Reached when no entry was numeric or a date, for example when every
	                	// entry was text.
	                	return 0.0;
	            	}
	            }
	        }
			}
		}
		else{
			// Without the feature, every flattened entry must convert to a double.
			double []parameters = Conversion.objectArrayToDoubleArray(objParams,decimalSymbol,digitGroupingSymbol);
			double res = 0.0;
			int paramCount = parameters.length;
			for (int i = 0; i < paramCount; i++){
				res += parameters[i];
			}
			return res;
		}
	}

}
