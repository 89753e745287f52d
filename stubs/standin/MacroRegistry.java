/*
 * Part of the stand-in for the Confluence host, not Atlassian's code: it plays the host's part for tests and the
 * example. Not part of the plug-in jar.
 */
package standin;

import com.atlassian.confluence.macro.Macro;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Registers the xhtml-macro modules of the plug-in's descriptor as Confluence does.
 */
public final class MacroRegistry
{
	private MacroRegistry()
	{
	}

	/**
	 * Constructs each xhtml-macro of the descriptor, injecting into its constructor the service of each parameter's
	 * type (null when the host has none).
	 *
	 * @param descriptor the plug-in's atlassian-plugin.xml
	 * @param services the host's services
	 * @return the macros by name
	 */
	public static Map<String, Macro> register(Document descriptor, Object... services) throws ReflectiveOperationException
	{
		Map<String, Macro> macros = new HashMap<String, Macro>();
		for (Element module : descriptor.select("xhtml-macro"))
		{
			Constructor<?> constructor = Class.forName(module.attr("class")).getConstructors()[0];
			Class<?>[] types = constructor.getParameterTypes();
			Object[] arguments = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				for (Object service : services)
				{
					if (types[i].isInstance(service))
					{
						arguments[i] = service;
					}
				}
			}
			macros.put(module.attr("name"), (Macro) constructor.newInstance(arguments));
		}
		return macros;
	}
}
