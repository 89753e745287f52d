package com.lorlarex.expression;

import java.util.HashMap;

/**
 * Represents what kind of operation is this: function, or operator.
 */
public enum OperationKind {
    //#region Items
    /**
     * Means that this element is the operator. Operator is the
     * simplest operation which consists of one character. Operator may receive one
     * or more operands, but it is always works immediately after operands.
     */
    Operator (1),
    /**
     * Means that this element is the function. A function can consist of any possible
     * characters, but have obligatory ending and starting brace block: f(...)
     */
    Function (2);
    //#endregion

    //#region Fields and Values
    private int intValue;
    private static HashMap<Integer, OperationKind> mappings;

    /**
     * Enum constants are built before the enum's other static initializers run. A field
     * initializer here would run after the constructors and replace the filled map, so the map is
     * created lazily on first use.
     */
    private static HashMap<Integer, OperationKind> getMappings() {
    	
    	synchronized (OperationKind.class) {
    		
	        if (mappings == null) {
	            mappings = new HashMap<Integer, OperationKind>();
	        }
	        
    	}
    	
        return mappings;
    }

    public int getValue() {
        return intValue;
    }

    OperationKind(int value) {
        intValue = value;
        // Registers each constant under its number, 1 or 2, for forValue.
        getMappings().put(value, this);
    }

    public static OperationKind forValue(int value) {
        // Returns null for any number other than 1 or 2.
        return getMappings().get(value);
    }
}
