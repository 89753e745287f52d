/*
 * Stand-in for Jira, which is not available here: a small server answering the Jira REST calls of Lorlarex Math
 * (GET /rest/api/2/field and /rest/api/2/search) from a JSON file. Not part of the plug-in jar.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jira stand-in server on the loopback address. The file holds
 * {"fields":[field descriptors], "issues":[{"id":"10001","key":"PRJ-1","fields":{"field id":value}}]}.
 * Searches understand a JQL subset: clauses field = value (field by id or name, key/issuekey for the key, value bare or
 * quoted, matched ignoring case) joined by AND, a trailing ORDER BY ignored; any other JQL is answered 400 with
 * errorMessages, as Jira does.
 */
public class JiraServer implements HttpHandler
{
	/** One clause field = value with its trailing blanks */
	private static final Pattern CLAUSE = Pattern.compile("(\"[^\"]*\"|[^\\s=!~<>\"'(),]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s=!~<>\"'(),]+)\\s*");

	/** Joins clauses */
	private static final Pattern AND = Pattern.compile("(?i)AND\\s+");

	/** Trailing ORDER BY */
	private static final Pattern ORDER_BY = Pattern.compile("(?i)(^|\\s)ORDER\\s+BY\\b.*$");

	/** Field descriptors as /rest/api/2/field lists them */
	private final JsonArray fields;

	/** Issues in file order */
	private final JsonArray issues;

	private JiraServer(JsonObject data)
	{
		fields = data.getAsJsonArray("fields");
		issues = data.getAsJsonArray("issues");
	}

	/**
	 * Starts the server on the port of the system property stub.jira.port (default 0, a free port) and publishes its
	 * URL in the system property stub.jira.url, which the Jira application link reads.
	 * @param file JSON file with the field descriptors and issues.
	 * @return The running server; stop it with stop(0).
	 */
	public static HttpServer start(String file) throws IOException
	{
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		JsonObject data;
		try
		{
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		finally
		{
			reader.close();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.jira.port", 0)), 0);
		server.createContext("/", new JiraServer(data));
		server.start();
		InetSocketAddress address = server.getAddress();
		System.setProperty("stub.jira.url", "http://" + address.getAddress().getHostAddress() + ":" + address.getPort());
		return server;
	}

	/** Runs the server on the file given as argument until the process ends. */
	public static void main(String[] args) throws IOException
	{
		start(args[0]);
		System.out.println("Jira stand-in at " + System.getProperty("stub.jira.url"));
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		JsonElement answer;
		if ("/rest/api/2/field".equals(path))
			answer = fields;
		else if ("/rest/api/2/search".equals(path))
		{
			try
			{
				answer = search(parameters(exchange.getRequestURI().getRawQuery()));
			}
			catch (IllegalArgumentException e)
			{
				code = 400;
				answer = error(e.getMessage());
			}
		}
		else
		{
			code = 404;
			answer = error("No resource at " + path);
		}
		byte[] bytes = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Decodes the query parameters of a request. */
	private static Map<String, String> parameters(String rawQuery) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();
		if (null != rawQuery)
			for (String pair : rawQuery.split("&"))
			{
				String[] parts = pair.split("=", 2);
				result.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		return result;
	}

	/** Jira's error answer. */
	private static JsonObject error(String message)
	{
		JsonObject result = new JsonObject();
		JsonArray messages = new JsonArray();
		messages.add(message);
		result.add("errorMessages", messages);
		result.add("errors", new JsonObject());
		return result;
	}

	/** Answers a search: the page startAt/maxResults (default 50) of the issues the JQL matches. */
	private JsonObject search(Map<String, String> parameters)
	{
		List<String[]> clauses = parse(parameters.containsKey("jql") ? parameters.get("jql") : "");
		List<JsonElement> found = new ArrayList<JsonElement>();
		for (JsonElement issue : issues)
		{
			boolean matching = true;
			for (String[] clause : clauses)
			{
				JsonObject item = issue.getAsJsonObject();
				JsonElement value = null == clause[0] ? item.get("key") : item.getAsJsonObject("fields").get(clause[0]);
				matching = matching && matches(value, clause[1]);
			}
			if (matching)
				found.add(issue);
		}
		int startAt = parameters.containsKey("startAt") ? Integer.parseInt(parameters.get("startAt")) : 0;
		int maxResults = parameters.containsKey("maxResults") ? Integer.parseInt(parameters.get("maxResults")) : 50;
		JsonArray page = new JsonArray();
		for (int i = startAt; i < found.size() && i < startAt + maxResults; i++)
			page.add(found.get(i));
		JsonObject result = new JsonObject();
		result.addProperty("startAt", startAt);
		result.addProperty("maxResults", maxResults);
		result.addProperty("total", found.size());
		result.add("issues", page);
		return result;
	}

	/**
	 * Parses the JQL subset.
	 * @return Clauses as {field id or null for the issue key, value}.
	 * @throws IllegalArgumentException with Jira's message for JQL outside the subset or an unknown field.
	 */
	private List<String[]> parse(String jql)
	{
		String text = ORDER_BY.matcher(jql).replaceFirst("").trim();
		List<String[]> result = new ArrayList<String[]>();
		Matcher matcher = CLAUSE.matcher(text);
		int position = 0;
		while (position < text.length())
		{
			if (!matcher.region(position, text.length()).lookingAt())
				throw new IllegalArgumentException("Error in the JQL Query: the Jira stand-in cannot parse '" + jql + "'.");
			result.add(new String[] { fieldId(unquote(matcher.group(1))), unquote(matcher.group(2)) });
			position = matcher.end();
			Matcher and = AND.matcher(text).region(position, text.length());
			if (and.lookingAt())
				position = and.end();
			else if (position < text.length())
				throw new IllegalArgumentException("Error in the JQL Query: the Jira stand-in cannot parse '" + jql + "'.");
		}
		return result;
	}

	/** Strips the quotes of a quoted JQL word. */
	private static String unquote(String word)
	{
		char first = word.charAt(0);
		return ('"' == first || '\'' == first) ? word.substring(1, word.length() - 1) : word;
	}

	/** Finds the id of a field named by id or name, null for the issue key. */
	private String fieldId(String field)
	{
		if (field.equalsIgnoreCase("key") || field.equalsIgnoreCase("issuekey"))
			return null;
		for (JsonElement descriptor : fields)
		{
			String id = descriptor.getAsJsonObject().get("id").getAsString();
			if (id.equalsIgnoreCase(field) || descriptor.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(field))
				return id;
		}
		throw new IllegalArgumentException("Field '" + field + "' does not exist or you do not have permission to view it.");
	}

	/** Whether a field value matches a JQL value: primitives by text, objects by key/name/value/id, arrays by any element. */
	private static boolean matches(JsonElement value, String text)
	{
		if (null == value || value.isJsonNull())
			return false;
		if (value.isJsonPrimitive())
			return value.getAsString().equalsIgnoreCase(text);
		if (value.isJsonArray())
		{
			for (JsonElement element : value.getAsJsonArray())
				if (matches(element, text))
					return true;
			return false;
		}
		for (String name : new String[] { "key", "name", "value", "id" })
		{
			JsonElement part = value.getAsJsonObject().get(name);
			if (null != part && part.isJsonPrimitive() && matches(part, text))
				return true;
		}
		return false;
	}
}
