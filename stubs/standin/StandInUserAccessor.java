/*
 * Part of the stand-in for the Confluence host, not Atlassian's code: it plays the host's part for tests and the
 * example. Not part of the plug-in jar.
 */
package standin;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Confluence's users and their groups.
 */
public class StandInUserAccessor implements UserAccessor
{
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();

	/**
	 * Adds a user who is a member of the given groups.
	 *
	 * @return the user
	 */
	public User addUser(String name, String... groupNames)
	{
		User user = () -> name;
		users.put(name, user);
		groups.put(name, new HashSet<String>(Arrays.asList(groupNames)));
		return user;
	}

	@Override
	public User getUser(String name)
	{
		return users.get(name);
	}

	@Override
	public boolean hasMembership(String groupName, String userName)
	{
		return groups.containsKey(userName) && groups.get(userName).contains(groupName);
	}
}
