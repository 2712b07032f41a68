// A stand-in for GitHub's REST API, for machines that can't reach GitHub: it is not GitHub.
// It serves only the calls that the snapshot makes, computed from a data file (see stubs/github-data.json),
// whose dates it shifts on loading so that the newest of them is the moment it starts.
// Usage: GitHubApiStub <data file> <port>

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;

public class GitHubApiStub
{
	private static JsonObject data;

	public static void main(String[] args) throws IOException
	{
		data = JsonParser.parseReader(new FileReader(args[0])).getAsJsonObject();
		shiftDates();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", GitHubApiStub::handle);
		server.start();
		System.out.println("GitHub API stand-in serving " + args[0] + " on http://localhost:" + args[1]);
	}

	private static void shiftDates()
	{
		ArrayList<JsonObject> dated = new ArrayList<JsonObject>();
		for(JsonElement repo : data.getAsJsonArray("repos"))
		{
			dated.add(repo.getAsJsonObject());
			for(JsonElement commit : repo.getAsJsonObject().getAsJsonArray("commits"))
				dated.add(commit.getAsJsonObject());
		}
		Instant newest = Instant.EPOCH;
		for(JsonObject item : dated)
		{
			Instant date = Instant.parse(item.get(item.has("date") ? "date" : "updated_at").getAsString());
			if(date.isAfter(newest))
				newest = date;
		}
		Duration shift = Duration.between(newest, Instant.now()).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
		for(JsonObject item : dated)
		{
			String key = item.has("date") ? "date" : "updated_at";
			item.addProperty(key, Instant.parse(item.get(key).getAsString()).plus(shift).toString());
		}
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String query = exchange.getRequestURI().getRawQuery();
		HashMap<String, String> params = new HashMap<String, String>();
		// Credentials in the query are never checked, whereas GitHub answers a bad token with 401.
		if(query != null)
			for(String pair : query.split("&"))
				if(pair.indexOf('=') > 0)
					params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		String[] path = exchange.getRequestURI().getPath().split("/");
		JsonElement body = null;
		if(path.length == 4 && path[1].equals("orgs") && path[3].equals("repos"))
			body = repos(path[2], base);
		else if(path.length == 3 && path[1].equals("users"))
			body = find(data.getAsJsonArray("users"), "login", path[2]);
		else if((path.length == 5 || path.length == 6) && path[1].equals("repos"))
		{
			JsonObject repo = find(data.getAsJsonArray("repos"), "name", path[3]);
			boolean found = repo != null && repo.get("owner").getAsString().equals(path[2]);
			if(found && path.length == 5 && path[4].equals("branches"))
				body = branches(repo);
			else if(found && path.length == 5 && path[4].equals("commits"))
				body = commits(repo, params.get("since"), base + exchange.getRequestURI().getPath());
			else if(found && path[4].equals("commits"))
				body = commit(find(repo.getAsJsonArray("commits"), "sha", path[5]), base);
		}
		if(body != null && body.isJsonArray())
		{
			JsonArray all = body.getAsJsonArray();
			// per_page has no upper bound here, while GitHub caps it at 100.
			int perPage = Integer.parseInt(params.getOrDefault("per_page", "30"));
			int page = Integer.parseInt(params.getOrDefault("page", "1"));
			int lastPage = Math.max(1, (all.size() + perPage - 1) / perPage);
			JsonArray slice = new JsonArray();
			for(int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++)
				slice.add(all.get(i));
			body = slice;
			if(page < lastPage)
			{
				// The Link header carries only next and last, whereas GitHub also sends prev and
				// first after page one.
				String self = base + exchange.getRequestURI().getPath() + "?" + (query == null ? "" : query.replaceAll("&?\\bpage=[^&]*", "") + "&") + "page=";
				exchange.getResponseHeaders().add("Link", "<" + self + (page + 1) + ">; rel=\"next\", <" + self + lastPage + ">; rel=\"last\"");
			}
		}
		byte[] bytes = (body == null ? "{\"message\": \"Not Found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static JsonObject find(JsonArray items, String key, String value)
	{
		for(JsonElement item : items)
			if(item.getAsJsonObject().get(key).getAsString().equals(value))
				return item.getAsJsonObject();
		return null;
	}

	private static JsonArray repos(String owner, String base)
	{
		JsonArray repos = new JsonArray();
		for(JsonElement element : data.getAsJsonArray("repos"))
		{
			JsonObject repo = element.getAsJsonObject();
			if(!repo.get("owner").getAsString().equals(owner))
				continue;
			JsonObject out = new JsonObject();
			out.add("id", repo.get("id"));
			out.add("name", repo.get("name"));
			JsonObject ownerObject = new JsonObject();
			ownerObject.addProperty("login", owner);
			out.add("owner", ownerObject);
			out.add("forks_count", repo.get("forks_count"));
			out.add("updated_at", repo.get("updated_at"));
			out.addProperty("branches_url", base + "/repos/" + owner + "/" + repo.get("name").getAsString() + "/branches{/branch}");
			repos.add(out);
		}
		// An owner with no repositories gives 404 here, whereas GitHub returns an empty list for
		// an existing organization.
		return repos.size() == 0 ? null : repos;
	}

	private static JsonArray branches(JsonObject repo)
	{
		JsonArray branches = new JsonArray();
		for(JsonElement name : repo.getAsJsonArray("branches"))
		{
			JsonObject branch = new JsonObject();
			branch.add("name", name);
			branches.add(branch);
		}
		return branches;
	}

	private static JsonArray commits(JsonObject repo, String since, String commitsURL)
	{
		ArrayList<JsonObject> found = new ArrayList<JsonObject>();
		for(JsonElement commit : repo.getAsJsonArray("commits"))
			if(since == null || !Instant.parse(commit.getAsJsonObject().get("date").getAsString()).isBefore(Instant.parse(since)))
				found.add(commit.getAsJsonObject());
		found.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
		JsonArray commits = new JsonArray();
		for(JsonObject commit : found)
		{
			// List entries hold only sha and url, whereas GitHub's commit list returns full commit
			// objects.
			JsonObject out = new JsonObject();
			out.add("sha", commit.get("sha"));
			out.addProperty("url", commitsURL + "/" + commit.get("sha").getAsString());
			commits.add(out);
		}
		return commits;
	}

	private static JsonObject commit(JsonObject commit, String base)
	{
		if(commit == null)
			return null;
		JsonObject committer = new JsonObject();
		committer.add("date", commit.get("date"));
		JsonObject details = new JsonObject();
		details.add("message", commit.get("message"));
		details.add("committer", committer);
		int additions = 0, deletions = 0;
		for(JsonElement file : commit.getAsJsonArray("files"))
		{
			additions += file.getAsJsonObject().get("additions").getAsInt();
			deletions += file.getAsJsonObject().get("deletions").getAsInt();
		}
		// GitHub's stats also include a total field, which this stub omits.
		JsonObject stats = new JsonObject();
		stats.addProperty("additions", additions);
		stats.addProperty("deletions", deletions);
		JsonObject out = new JsonObject();
		out.add("sha", commit.get("sha"));
		out.add("commit", details);
		for(String role : new String[] {"author", "committer"})
		{
			JsonObject user = null;
			if(!commit.get(role).isJsonNull())
			{
				// The user object holds only login and url, far fewer fields than GitHub returns.
				user = new JsonObject();
				user.add("login", commit.get(role));
				user.addProperty("url", base + "/users/" + commit.get(role).getAsString());
			}
			out.add(role, user);
		}
		out.add("files", commit.get("files"));
		out.add("stats", stats);
		return out;
	}
}
