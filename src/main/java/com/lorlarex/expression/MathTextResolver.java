/*
 * Maps a message key to display text; MathServletTextResolver implements it.
 */
package com.lorlarex.expression;

public interface MathTextResolver {

	String getText(String messageKey);
	
}
