package com.lorlarex.expression.exceptions;

/**
 * Exception is designed for raising at attempts of retrieving data from application link
 * if those data are forbidden for set authorization.
 */
public class AuthDataNotAvailableException extends MathProcessorException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message constructor exists, so no cause can be attached.
	 */
	public AuthDataNotAvailableException(String message){
        super(message);
    }
	
}
