/*
 * Part of the stand-in for the Confluence host, not Atlassian's code: it plays the host's part for tests and the
 * example. Not part of the plug-in jar.
 */
package standin;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * The Confluence host with the plug-in installed: its services, the macros its descriptor declares, its pages, and
 * the rendering of a page.
 */
public class ConfluenceStandIn
{
	public final StandInPageManager pageManager = new StandInPageManager();
	public final StandInUserAccessor userAccessor = new StandInUserAccessor();
	/** Ids of the pages nobody may view; every other permission is granted. */
	public final Set<Long> deniedPageIds = new HashSet<Long>();
	public final PermissionManager permissionManager = (user, permission, target) ->
		!(target instanceof ContentEntityObject && deniedPageIds.contains(((ContentEntityObject) target).getId()));
	/** Always refuses: there is no licence. */
	public final PluginLicenseManager licenseManager = new PluginLicenseManager();
	public final AuthenticationContext authenticationContext = AuthenticatedUserThreadLocal::get;
	public final ApplicationLinkService applicationLinkService;
	public final I18nResolver i18nResolver;
	public final Map<String, Macro> macros = new HashMap<String, Macro>();
	public final StandInXhtmlContent xhtmlContent = new StandInXhtmlContent(macros);
	/** The user who renders (null: anonymous). */
	public User user;

	/**
	 * A host without application links.
	 */
	public ConfluenceStandIn() throws IOException, ReflectiveOperationException
	{
		this(null);
	}

	/**
	 * Installs the plug-in: reads its descriptor from the class path, loads its i18n bundle and registers its macros.
	 *
	 * @param applicationLinkService the application links, or null
	 */
	public ConfluenceStandIn(ApplicationLinkService applicationLinkService) throws IOException, ReflectiveOperationException
	{
		this.applicationLinkService = applicationLinkService;
		Document descriptor;
		try (InputStream stream = resource("atlassian-plugin.xml"))
		{
			descriptor = Jsoup.parse(stream, "UTF-8", "", Parser.xmlParser());
		}
		Properties bundle = new Properties();
		try (InputStream stream = resource(descriptor.selectFirst("resource[type=i18n]").attr("location") + ".properties"))
		{
			bundle.load(stream);
		}
		i18nResolver = key -> bundle.getProperty(key, key);
		macros.putAll(MacroRegistry.register(descriptor, xhtmlContent, i18nResolver, licenseManager, userAccessor, pageManager,
			permissionManager, applicationLinkService));
	}

	private static InputStream resource(String name) throws IOException
	{
		InputStream stream = ConfluenceStandIn.class.getClassLoader().getResourceAsStream(name);
		if (null == stream)
		{
			throw new IOException("Not on the class path: " + name);
		}
		return stream;
	}

	/**
	 * Loads a page from a storage-format file (UTF-8).
	 *
	 * @return the page
	 */
	public Page loadPage(long id, String spaceKey, String title, Path file) throws IOException
	{
		Page page = new Page(id, spaceKey, title, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		pageManager.addPage(page);
		return page;
	}

	/**
	 * Renders a page to view HTML as the current user.
	 *
	 * @param outputType "display" or "preview"
	 */
	public String render(Page page, String outputType) throws XhtmlException
	{
		PageContext pageContext = page.toPageContext();
		pageContext.setOutputType(outputType);
		User previous = AuthenticatedUserThreadLocal.get();
		AuthenticatedUserThreadLocal.set(user);
		try
		{
			return xhtmlContent.convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(pageContext));
		}
		finally
		{
			AuthenticatedUserThreadLocal.set(previous);
		}
	}
}
