/*
 * Collects one repository's recent commit activity and appends it to a per-day JSON file. The
 * constructor fixes a window starting one hour before now. getCommitDataForRepo requests commits
 * since then, and getCommits fetches each commit in full, handing its changed files to getFiles
 * and its author and committer to getUserInfo. Commits and Files grow together with the CommitMap
 * and FileMap indexes that point into them. writeRepoSnapshotToFile serializes only the @Expose
 * fields.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import models.Commit;
import models.File;
import models.User;

public class RepositorySnapshot 
{
	private static final String pathPrefix = Utils.dataFolder;
	@Expose	private String RepositoryName;
	@Expose	private String OwnerName;
	@Expose	private String BeginDate;
	@Expose	private String EndDate;
	@Expose	private int Branches;
	@Expose	private int Forks;
	@Expose private ArrayList<File> Files;
	@Expose private ArrayList<Commit> Commits;
	private String RepoPath;
	/**
	 * Map a commit sha or file blob sha to its index in Commits or Files, so they stay valid only
	 * while those lists are appended to and never reordered.
	 */
	private HashMap<String, Integer> CommitMap;
	private HashMap<String, Integer> FileMap;
	
	public RepositorySnapshot(String RepoName, String ownerName, int branches, int forks)
	{
		RepositoryName = RepoName;
		Files = new ArrayList<File>();
		FileMap = new HashMap<String, Integer>();
		Commits = new ArrayList<Commit>();
		CommitMap = new HashMap<String, Integer>();
		Branches = branches;
		Forks = forks;
		OwnerName = ownerName;
		RepoPath = OwnerName + "/" + RepositoryName;
		// The since parameter needs ISO 8601 form, so the space becomes 'T' and 'Z' marks UTC.
		BeginDate = Utils.getAccessedDate(1).replace(' ', 'T') + "Z";
		// Only the first ten characters, the yyyy-MM-dd part, are used, as the snapshot file name.
		EndDate = Utils.getCurrentDate().replace(' ','T');
	}
	
	public void getCommitDataForRepo()
	{
		String commitURL = Utils.apiURL + "/repos/" + RepoPath + "/commits?since=" + BeginDate + "&" + Utils.token + "&per_page=100"; 
		getCommits(commitURL);
	}
	
	public boolean hasCommitData()
	{
		return Commits.size() > 0;
	}
	
	
	//method returns array of commit shas
	public String[] getCommits(String url)
	{
		// getAll is false, so only the first page is read, at most 100 commits given the per_page
		// value.
		JsonArray commitArray = Utils.baseAPIConnection(url, false).get(0).getAsJsonArray();
		// Caches users by API URL for this call, so an author of many commits, or one who is also
		// the committer, costs one request.
		HashMap<String, User> userMap = new HashMap<String,User>();
		String[] commitShas = new String[commitArray.size()];
		for(int i = 0; i < commitArray.size(); i++)
		{
			// The list entry lacks stats and files, so each commit is fetched again from its own
			// url.
			JsonObject commitObject = Utils.baseAPIConnection(commitArray.get(i).getAsJsonObject().get("url").getAsString() + "?"+ Utils.token, false).get(0).getAsJsonObject();
			JsonObject committerObject = commitObject.get("commit").getAsJsonObject().get("committer").getAsJsonObject();
			JsonObject stats = commitObject.get("stats").getAsJsonObject();
			JsonArray filesArray = commitObject.get("files").getAsJsonArray();
			String message = commitObject.get("commit").getAsJsonObject().get("message").getAsString();
			String commitSha = commitObject.get("sha").getAsString();
			String commitDate = committerObject.get("date").getAsString();
			String[] fileShas = getFiles(filesArray, commitSha, commitDate);
			int additions = stats.get("additions").getAsInt();
			int deletions = stats.get("deletions").getAsInt();
			
			User authorUser = null, committUser = null;
			// Either identity may be JSON null, in which case the matching User argument stays
			// null.
			if(!commitObject.get("author").isJsonNull())
			{
				String authorURL = commitObject.get("author").getAsJsonObject().get("url").getAsString();
				if(userMap.containsKey(authorURL))
					authorUser = userMap.get(authorURL);
				else
				{
					authorUser = getUserInfo(authorURL);
					userMap.put(authorURL, authorUser); 
				}
			}
			
			if(!commitObject.get("committer").isJsonNull())
			{
				String committerURL = commitObject.get("committer").getAsJsonObject().get("url").getAsString();
				if(userMap.containsKey(committerURL))
					committUser = userMap.get(committerURL);
				else
				{
					committUser = getUserInfo(committerURL);
					userMap.put(committerURL, committUser); 
				}	
			}
			
			Commit commit = new Commit(commitDate, message, authorUser, committUser, additions, deletions, fileShas,
					commitSha);
			
			Commits.add(commit);
			CommitMap.put(commitSha, Commits.size()-1);
			commitShas[i] = commitSha;
		}
		return commitShas;
	}
	
	public String[] getFiles(JsonArray filesArray, String commitSha, String commitDate)
	{
		String[] fileShas = new String[filesArray.size()];
		for(int j = 0; j < filesArray.size(); j++)
		{
			JsonObject file = filesArray.get(j).getAsJsonObject();
			int fileAdditions = file.get("additions").getAsInt();
			int fileDeletions = file.get("deletions").getAsInt();
			String path = file.get("filename").getAsString();
			String fileSha = file.get("sha").getAsString();
			fileShas[j] = fileSha;
			int size = 0;
			// Files are keyed by blob sha, so identical content in a later commit is merged into
			// the existing entry; a file whose content changed gets a new sha and a new entry.
			if(!FileMap.containsKey(fileSha))
			{
				// Takes the text after the last '/', e.g. src/a/B.java gives B.java; a path with
				// no '/' is kept whole because lastIndexOf returns -1.
				String fileName = path.substring(path.lastIndexOf('/')+1);
				File temp = new File(fileName, path, fileAdditions, fileDeletions, size, fileSha, commitDate);
				temp.addCommits(commitSha);
				Files.add(temp);
				FileMap.put(fileSha, Files.size()-1);
			}
			else
			{
				File temp = Files.get(FileMap.get(fileSha));
				temp.addAdditions(fileAdditions);
				temp.addDeletions(fileDeletions);
				temp.addCommits(commitSha);
			}
		}
		return fileShas;
	}
	
	public User getUserInfo(String userURL)
	{
		JsonObject user = Utils.baseAPIConnection(userURL + "?" + Utils.token, false).get(0).getAsJsonObject();
		// name, company and location may be JSON null and become Java null; login is read as
		// always present.
		String name = user.get("name").isJsonNull() ? null : user.get("name").getAsString();
		String login = user.get("login").getAsString();
		JsonElement companyElement = user.get("company");
		String company = null;
		if(!companyElement.isJsonNull())
			company = companyElement.getAsString();
		JsonElement locationElement = user.get("location");
		String location = null;
		if(!locationElement.isJsonNull())
			location = locationElement.getAsString();
		return new User(name, location, company, login);
	}
	
	public void writeRepoSnapshotToFile()
	{
		if(Commits.size() == 0)
			return;
		String path = pathPrefix + OwnerName + "/" + RepositoryName + "/";
		new java.io.File(path).mkdirs();
		path += EndDate.substring(0, 10) + ".json";
		java.io.File file = new java.io.File(path);
		ArrayList<RepositorySnapshot> list = new ArrayList<RepositorySnapshot>();
		try {
			// An existing file for the same day holds an array of earlier snapshots; this one is
			// appended and the whole array rewritten, so runs on one day accumulate in one file.
			if(file.isFile()) {	
				Gson gson = new Gson();
				JsonReader reader = new JsonReader(new FileReader(file));
				list = gson.fromJson(reader, new TypeToken<ArrayList<RepositorySnapshot>>() {}.getType());
			}
			
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
			
			list.add(this);
			
			String repositoryString = gson.toJson(list);
			
			FileWriter fileWriter = new FileWriter(path);
			fileWriter.write(repositoryString);
			fileWriter.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
