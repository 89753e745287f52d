/*
 * Part of the stand-in for the Confluence host, not Atlassian's code: the example that starts the plug-in.
 * Not part of the plug-in jar.
 */
package standin;

import com.atlassian.confluence.pages.Page;

import java.nio.file.Paths;

/**
 * Does the host's part: installs the plug-in in the Confluence stand-in, loads a storage-format page from a file,
 * renders it and prints the HTML.
 */
public final class Example
{
	private Example()
	{
	}

	/**
	 * @param args the page file (default stubs/example/page.xml), then the output type (default "display";
	 *             "preview" as the editor's preview)
	 */
	public static void main(String[] args) throws Exception
	{
		String file = args.length > 0 ? args[0] : "stubs/example/page.xml";
		String outputType = args.length > 1 ? args[1] : "display";
		ConfluenceStandIn confluence = new ConfluenceStandIn();
		Page page = confluence.loadPage(1001, "DEMO", "Quarterly sales", Paths.get(file));
		System.out.println(confluence.render(page, outputType));
	}
}
