/*
 * Part of the stand-in for the Confluence host, not Atlassian's code: it plays the host's part for tests and the
 * example. Not part of the plug-in jar.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

/**
 * Confluence's storage-format conversions. Storage is read with jsoup's XML parser with position tracking (storage
 * holds HTML entities a strict XML parser refuses); each element handled is replaced by its exact source span, the
 * rest of the text is copied as it is.
 */
public class StandInXhtmlContent implements XhtmlContent
{
	/** Nesting depth at which macro rendering stops (breaks render loops). */
	private static final int MAX_DEPTH = 20;

	private final Map<String, Macro> macros;
	private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	/**
	 * @param macros the macros by name, as the registry constructs them
	 */
	public StandInXhtmlContent(Map<String, Macro> macros)
	{
		this.macros = macros;
	}

	/**
	 * A macro definition read from storage, with its source span.
	 */
	private static class StorageMacroDefinition extends MacroDefinition
	{
		private final String storage;

		StorageMacroDefinition(String name, Map<String, String> parameters, String bodyText, MacroId macroId, String storage)
		{
			super(name, parameters, bodyText, macroId);
			this.storage = storage;
		}
	}

	/**
	 * Replaces one element of a text by its source span.
	 */
	private interface SpanReplacer
	{
		String replace(Element element, String source) throws XhtmlException;
	}

	@Override
	public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException
	{
		return replaceOutermost(storage, new String[] { "ac:structured-macro", "ac:macro" },
			(element, source) -> replacer.replace(readMacroDefinition(element, source)));
	}

	@Override
	public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException
	{
		if (!(macroDefinition instanceof StorageMacroDefinition))
		{
			throw new XhtmlException("The macro definition was not read from storage by this host: " + macroDefinition.getName());
		}
		return ((StorageMacroDefinition) macroDefinition).storage;
	}

	/**
	 * Executes the macro with a child context holding the definition as "macroDefinition"; an error of the macro
	 * becomes an inline error, an unknown macro shows its body.
	 */
	@Override
	public String convertMacroDefinitionToView(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException
	{
		Macro macro = macros.get(macroDefinition.getName());
		if (null == macro)
		{
			return convertStorageToView(macroDefinition.getBodyText(), context);
		}
		int[] level = depth.get();
		if (level[0] >= MAX_DEPTH)
		{
			return error(macroDefinition, "macros are nested too deeply");
		}
		DefaultConversionContext macroContext = new DefaultConversionContext(null == context ? null : context.getPageContext());
		macroContext.setProperty("macroDefinition", macroDefinition);
		level[0]++;
		try
		{
			String body = Macro.BodyType.NONE == macro.getBodyType() ? "" : macroDefinition.getBodyText();
			return macro.execute(macroDefinition.getParameters(), body, macroContext);
		}
		catch (MacroExecutionException exception)
		{
			return error(macroDefinition, exception.getMessage());
		}
		catch (RuntimeException exception)
		{
			return error(macroDefinition, exception.toString());
		}
		finally
		{
			level[0]--;
		}
	}

	/**
	 * Renders the macros, then turns the remaining storage elements (ac:*, ri:*, time) into view HTML.
	 */
	@Override
	public String convertStorageToView(String storage, ConversionContext context) throws XhtmlException
	{
		return toView(replaceMacroDefinitionsWithString(storage, context, macro -> convertMacroDefinitionToView(macro, context)));
	}

	private static String toView(String html) throws XhtmlException
	{
		return replaceOutermost(html, new String[] { "ac:", "ri:", "time" }, StandInXhtmlContent::elementToView);
	}

	private static String elementToView(Element element, String source) throws XhtmlException
	{
		String name = element.tagName();
		if (name.equals("time"))
		{
			return Entities.escape(element.attr("datetime"));
		}
		if (name.startsWith("ri:") || name.equals("ac:image") || name.equals("ac:emoticon") || name.equals("ac:placeholder")
			|| name.equals("ac:task-id") || name.equals("ac:task-status"))
		{
			return "";
		}
		if (name.startsWith("ac:plain-text"))
		{
			return Entities.escape(element.wholeText());
		}
		String inner = toView(innerSource(element, source));
		if (name.equals("ac:link") && inner.isEmpty() && null != element.firstElementChild())
		{
			return Entities.escape(element.firstElementChild().attr("ri:content-title"));
		}
		if (name.equals("ac:task-list"))
		{
			return "<ul>" + inner + "</ul>";
		}
		if (name.equals("ac:task"))
		{
			return "<li>" + inner + "</li>";
		}
		if (name.startsWith("ac:layout"))
		{
			return "<div>" + inner + "</div>";
		}
		return inner;
	}

	private static MacroDefinition readMacroDefinition(Element macro, String source)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		String body = "";
		for (Element child : macro.children())
		{
			if (child.tagName().equals("ac:parameter"))
			{
				parameters.put(child.attr("ac:name"), child.wholeText());
			}
			else if (child.tagName().equals("ac:rich-text-body"))
			{
				body = innerSource(child, source);
			}
			else if (child.tagName().equals("ac:plain-text-body"))
			{
				body = child.wholeText();
			}
		}
		String id = macro.attr("ac:macro-id");
		return new StorageMacroDefinition(macro.attr("ac:name"), parameters, body, id.isEmpty() ? null : MacroId.fromString(id),
			source.substring(macro.sourceRange().startPos(), macro.endSourceRange().endPos()));
	}

	/**
	 * Replaces the outermost elements whose name equals or starts with one of the given names, in document order.
	 */
	private static String replaceOutermost(String source, String[] names, SpanReplacer replacer) throws XhtmlException
	{
		Document document = Jsoup.parse(source, "", Parser.xmlParser().setTrackPosition(true));
		List<Element> found = new ArrayList<Element>();
		collectOutermost(document, names, found);
		StringBuilder result = new StringBuilder();
		int copied = 0;
		for (Element element : found)
		{
			result.append(source, copied, element.sourceRange().startPos()).append(replacer.replace(element, source));
			copied = element.endSourceRange().endPos();
		}
		return result.append(source.substring(copied)).toString();
	}

	private static void collectOutermost(Element parent, String[] names, List<Element> found)
	{
		for (Element child : parent.children())
		{
			boolean matches = false;
			for (String name : names)
			{
				matches |= name.endsWith(":") ? child.tagName().startsWith(name) : child.tagName().equals(name);
			}
			if (matches)
			{
				found.add(child);
			}
			else
			{
				collectOutermost(child, names, found);
			}
		}
	}

	/** The source between the start and end tags of an element, "" when it closes itself. */
	private static String innerSource(Element element, String source)
	{
		int start = element.sourceRange().endPos();
		int end = element.endSourceRange().startPos();
		return start < end ? source.substring(start, end) : "";
	}

	private static String error(MacroDefinition macroDefinition, String message)
	{
		return "<span class=\"error\">Error rendering macro '" + Entities.escape(macroDefinition.getName()) + "' : "
			+ Entities.escape(String.valueOf(message)) + "</span>";
	}
}
