package com.lorlarex.expression.calculators.text;

import com.lorlarex.expression.calculators.CalculatorBase;
import com.lorlarex.expression.calculators.Conversion;

import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * TEXT function: formats a number with a spreadsheet-style format string using the Apache POI
 * DataFormatter.
 */
public final class CalculatorText  extends CalculatorBase {
	
	/** 
	 * Creates a CalculatorText object.
	 * @param decimalSymbol The decimal symbol for the current culture, that MES will use.
	 * @param digitGroupingSymbol The digit grouping symbol for the current culture, that MES will use.
	 */
	public CalculatorText(char decimalSymbol, String digitGroupingSymbol) {
		super(decimalSymbol, digitGroupingSymbol);
	}

	/**
	 * One formatter instance is shared by all TEXT calculations.
	 */
	protected static final DataFormatter formatter = new DataFormatter();
	
	@Override
	public Object Calculate(Object[] objParams) {

		super.CheckParams(objParams, 2);
		super.CheckForNotHavingRanges(objParams);
		
		// A non-numeric first argument gives an empty text.
		if(!(Conversion.isNumeric(objParams[0], decimalSymbol, digitGroupingSymbol)))	{
			return new String("");
		}
		
		double number = Conversion.objectToDouble(objParams[0], decimalSymbol, digitGroupingSymbol);
		String format = objParams[1].toString();
		String formattedStr = null;
		try	{
				// Format index -1 marks the format as having no built-in index, so only the format
				// string is used. Any formatting exception gives an empty text.
				formattedStr = formatter.formatRawCellContents(number, -1, format);
		}
		catch(Exception e)	{
			return "";
		}
		return new String(formattedStr);
	}
	
}
