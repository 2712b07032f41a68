/*
 * Tests the snapshot classes end to end against a local HTTP server that imitates GitHub's API,
 * started once from a JSON data file before any test runs. The system properties point the program
 * at that server and at a fresh temporary data folder. OrganizationSnapshot and RepositorySnapshot
 * write JSON files into that folder. read parses those files back, and dayFile locates them by
 * repository and today's UTC date. The other tests call Utils' paging, date-comparison and clock
 * helpers directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs the program's own classes against the GitHub API stand-in (stubs/), with a fresh data folder.
public class SnapshotTest
{
	/**
	 * Absolute path of the temporary data folder shared by every test; it is created under target,
	 * so that folder must already exist or createTempDirectory throws.
	 */
	private static String data;

	@BeforeAll
	static void startStub() throws IOException
	{
		data = Files.createTempDirectory(Paths.get("target"), "github-data").toString();
		System.setProperty("github.api", "http://localhost:18089");
		System.setProperty("github.data", data);
		// Returns once the server is listening, because HttpServer serves on its own thread; port
		// 18089 must match the github.api property above.
		GitHubApiStub.main(new String[] {"stubs/github-data.json", "18089"});
	}

	private static JsonElement read(String path) throws IOException
	{
		return JsonParser.parseString(Files.readString(Paths.get(data, path)));
	}

	private static String dayFile(String repo)
	{
		// Keeps the yyyy-MM-dd part of the current date, so "2026-06-15 12:30:30" gives
		// "apache/commons-lang/2026-06-15.json"; a run that crosses midnight UTC could write and
		// check different days.
		return "apache/" + repo + "/" + Utils.getCurrentDate().substring(0, 10) + ".json";
	}

	@Test
	void organizationSnapshotKeepsReposUpdatedInTheLastDayWithCommitsInTheLastHour() throws IOException
	{
		// With the stub's data, only commons-lang passes both filters, so no folders appear for
		// commons-io or ant.
		OrganizationSnapshot.main(new String[0]);
		assertEquals(JsonParser.parseString("[{\"ProjectName\": \"commons-lang\", \"Forks\": 12, \"Branches\": 3}]"),
				read("apache/RecentlyUpdatedRepositories.json"));
		assertTrue(Files.isRegularFile(Paths.get(data, dayFile("commons-lang"))));
		assertFalse(Files.exists(Paths.get(data, "apache/commons-io")));
		assertFalse(Files.exists(Paths.get(data, "apache/ant")));
	}

	@Test
	void repositorySnapshotAppendsTheLastHoursCommitsAndMergedFilesToTheDayFile() throws IOException
	{
		// JUnit does not fix test order, and the organization test may already have written
		// today's file for this repository.
		Files.deleteIfExists(Paths.get(data, dayFile("commons-lang")));
		// Two runs check that a snapshot is appended to the day file rather than overwriting it,
		// which gives two elements.
		for(int i = 0; i < 2; i++)
		{
			RepositorySnapshot repository = new RepositorySnapshot("commons-lang", "apache", 3, 12);
			repository.getCommitDataForRepo();
			repository.writeRepoSnapshotToFile();
		}
		JsonArray snapshots = read(dayFile("commons-lang")).getAsJsonArray();
		assertEquals(2, snapshots.size());
		JsonObject snapshot = snapshots.get(1).getAsJsonObject();
		JsonArray commits = snapshot.getAsJsonArray("Commits");
		assertEquals(2, commits.size());
		// Commits come newest first, as the stub lists them by date descending.
		JsonObject newest = commits.get(0).getAsJsonObject();
		assertEquals("c0ffee01", newest.get("sha").getAsString());
		assertEquals(6, newest.get("additions").getAsInt());
		assertEquals(JsonParser.parseString("[\"f11e0001\", \"f11e0002\"]"), newest.get("files"));
		JsonElement janeDoe = JsonParser.parseString("{\"name\": \"Jane Doe\", \"location\": \"Berlin\", \"company\": \"Acme\"}");
		assertEquals(janeDoe, newest.get("Author"));
		assertEquals(janeDoe, newest.get("Commitor"));
		// This commit has no linked GitHub user, and the expected output differs by role: Author
		// is left out and Commitor is an empty object.
		JsonObject unlinked = commits.get(1).getAsJsonObject();
		assertFalse(unlinked.has("Author"));
		assertEquals(new JsonObject(), unlinked.get("Commitor"));

		JsonArray files = snapshot.getAsJsonArray("Files");
		assertEquals(2, files.size());
		// Entries for the same file from both commits are merged: additions and deletions are
		// summed, and Commits lists each sha.
		JsonObject merged = files.get(0).getAsJsonObject();
		assertEquals("StringUtils.java", merged.get("FileName").getAsString());
		assertEquals(8, merged.get("Additions").getAsInt());
		assertEquals(3, merged.get("Deletions").getAsInt());
		assertEquals(JsonParser.parseString("[\"c0ffee01\", \"c0ffee02\"]"), merged.get("Commits"));
	}

	@Test
	void baseAPIConnectionFollowsLinksOnlyWhenAskedAndThrowsOnAnError()
	{
		// per_page=1 puts one branch on each page, so following the Link headers must visit three
		// pages to collect all three names.
		String url = Utils.apiURL + "/repos/apache/commons-lang/branches?" + Utils.token + "&per_page=1";
		ArrayList<String> names = new ArrayList<String>();
		for(JsonElement page : Utils.baseAPIConnection(url, true))
			names.add(page.getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(java.util.List.of("master", "release-3.x", "feature-x"), names);
		assertEquals(1, Utils.baseAPIConnection(url, false).size());
		// The stub has no repositories for this owner and answers 404, which must surface as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> Utils.baseAPIConnection(Utils.apiURL + "/orgs/nobody/repos", true));
	}

	@Test
	void inDateRangeIsDecidedByTheFirstFieldThatDiffersAndKeepsEqualTimes()
	{
		String date = "2026-06-15 12:30:30";
		assertTrue(Utils.inDateRange("2026-06-15T12:30:30Z", date));
		// Each earlier time is smaller in exactly one field and larger in every later field, and
		// the later times mirror this, so a check that goes past the first differing field would
		// fail.
		String[] earlier = {"2025-07-16T13:31:31Z", "2026-05-16T13:31:31Z", "2026-06-14T13:31:31Z", "2026-06-15T11:31:31Z", "2026-06-15T12:29:31Z", "2026-06-15T12:30:29Z"};
		String[] later = {"2027-05-14T11:29:29Z", "2026-07-14T11:29:29Z", "2026-06-16T11:29:29Z", "2026-06-15T13:29:29Z", "2026-06-15T12:31:29Z", "2026-06-15T12:30:31Z"};
		for(int i = 0; i < earlier.length; i++)
		{
			assertFalse(Utils.inDateRange(earlier[i], date), earlier[i]);
			assertTrue(Utils.inDateRange(later[i], date), later[i]);
		}
	}

	@Test
	void accessedAndCurrentDatesAreUtcTimesThatManyHoursAgo()
	{
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		// The space is replaced with T so that LocalDateTime.parse accepts the format; a 5-second
		// tolerance absorbs the time between the two clock reads.
		Duration current = Duration.between(LocalDateTime.parse(Utils.getCurrentDate().replace(' ', 'T')), now);
		Duration accessed = Duration.between(LocalDateTime.parse(Utils.getAccessedDate(24).replace(' ', 'T')), now.minusHours(24));
		assertTrue(current.abs().getSeconds() < 5, current.toString());
		assertTrue(accessed.abs().getSeconds() < 5, accessed.toString());
	}
}
