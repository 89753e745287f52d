/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** Only the empty option: the licence stand-ins have nothing to hand out. */
public final class Option<T>
{
	private Option()
	{
	}

	public static <T> Option<T> none()
	{
		return new Option<T>();
	}

	public boolean isDefined()
	{
		return false;
	}

	public T get()
	{
		throw new NoSuchElementException("Option is not defined");
	}
}
