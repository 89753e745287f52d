/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFormat
{
	Format value();
}
