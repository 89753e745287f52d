/*
 * Stand-in for Atlassian applinks, which no registry here serves: the host's ApplicationLinkService with one Jira
 * link, also the primary one. Not part of the plug-in jar.
 */
package standin;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;

import java.net.URI;
import java.util.Collections;

/**
 * Application links of the stand-in host: one Jira link named by the system property stub.jira.name (default "Jira")
 * whose URL is the system property stub.jira.url (default http://localhost:&lt;stub.jira.port, default 8090&gt;),
 * which JiraServer sets when it starts. Both are read on each call.
 */
public class JiraApplicationLinks implements ApplicationLinkService
{
	/** The Jira link */
	private final ApplicationLink jiraLink = new ApplicationLink()
	{
		public String getName()
		{
			return System.getProperty("stub.jira.name", "Jira");
		}

		public URI getRpcUrl()
		{
			return URI.create(System.getProperty("stub.jira.url", "http://localhost:" + System.getProperty("stub.jira.port", "8090")));
		}
	};

	public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type)
	{
		return JiraApplicationType.class.equals(type) ? Collections.singletonList(jiraLink) : Collections.<ApplicationLink>emptyList();
	}

	public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type)
	{
		return JiraApplicationType.class.equals(type) ? jiraLink : null;
	}
}
