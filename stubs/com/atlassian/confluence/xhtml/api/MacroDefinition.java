/*
 * Stand-in for the Atlassian API, which no registry here serves: only the members that Lorlarex Math calls.
 * Not part of the plug-in jar; the real class comes from the host.
 */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Map;
import java.util.Optional;

public class MacroDefinition
{
	private final String name;
	private final Map<String, String> parameters;
	private final String bodyText;
	private final MacroId macroId;

	public MacroDefinition(String name, Map<String, String> parameters, String bodyText, MacroId macroId)
	{
		this.name = name;
		this.parameters = parameters;
		this.bodyText = bodyText;
		this.macroId = macroId;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public String getBodyText()
	{
		return bodyText;
	}

	public Optional<MacroId> getMacroIdentifier()
	{
		return Optional.ofNullable(macroId);
	}
}
