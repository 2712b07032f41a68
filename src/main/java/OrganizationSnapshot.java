/*
 * Builds a snapshot of an organization's recently active repositories. getReposForOrganization
 * pages through the organization's repository list and keeps those updated in the last 24 hours.
 * For each, it counts branches and builds a RepositorySnapshot; only repositories with commits in
 * that snapshot's window are recorded and written to their own files.
 * writeOrganizationSnapshotToFile writes the collected Repository list, so it must run after the
 * fetch.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import models.Repository;

public class OrganizationSnapshot
{
	
	private static final String pathPrefix = Utils.dataFolder;
	private String OrganizationName;
	/**
	 * Grows in step with repositories: each kept repository adds one entry to both lists.
	 */
	private ArrayList<RepositorySnapshot> repositorySnapshots;
	private ArrayList<Repository> repositories;
	
	public OrganizationSnapshot(String OrgName)
	{
		OrganizationName = OrgName;
		repositorySnapshots = new ArrayList<RepositorySnapshot>();
		repositories = new ArrayList<Repository>();
	}
	
	public ArrayList<Repository> getReposForOrganization()
	{
		String url = Utils.apiURL + "/orgs/" + OrganizationName + "/repos?" + Utils.token + "&per_page=100";
		ArrayList<JsonElement> orgRepoPages = Utils.baseAPIConnection(url, true);
		// The cutoff is now minus 24 hours in UTC; inDateRange keeps repositories whose updated_at
		// is at or after it.
		String date = Utils.getAccessedDate(24);
		for(int k = 0; k < orgRepoPages.size(); k++)
		{
			JsonArray repoArray = orgRepoPages.get(k).getAsJsonArray();
			for(int i = 0; i < repoArray.size(); i++)
			{
				JsonObject repo = repoArray.get(i).getAsJsonObject();
				if(Utils.inDateRange(repo.get("updated_at").getAsString(),date))
				{
					int forks = repo.get("forks_count").getAsInt();
					String branchesURL = repo.get("branches_url").getAsString();
					// Cuts the URI template suffix starting at '{' so the branch listing itself is
					// requested, then adds the token and page size.
					branchesURL = branchesURL.substring(0, branchesURL.indexOf('{')) + "?" + Utils.token + "&per_page=100";
					String projectName = repo.get("name").getAsString();
					String ownerName = repo.get("owner").getAsJsonObject().get("login").getAsString();
					
					ArrayList<JsonElement> branchPages = Utils.baseAPIConnection(branchesURL, true);
					int branches = 0;
					// The branch count is the sum of array sizes over all pages, e.g. pages of 100
					// and 7 give 107.
					for(int j = 0; j < branchPages.size(); j++)
					{
						branches += branchPages.get(j).getAsJsonArray().size();
					}
					
					int project_id = repo.get("id").getAsInt();
					
					// The organization name is passed as owner, so the snapshot's commit URL and
					// folder use it rather than ownerName.
					RepositorySnapshot repository = new RepositorySnapshot(projectName, OrganizationName, branches, forks);
					repository.getCommitDataForRepo();
					// A repository with no commits in the snapshot window is skipped, so it
					// appears in neither list and gets no file.
					if(repository.hasCommitData())
					{
						repositories.add(new Repository(forks, branches, projectName, ownerName, project_id));
						repositorySnapshots.add(repository);
						repository.writeRepoSnapshotToFile();
						System.out.println(projectName);
					}
				}
			}
		}
		return repositories;	
	}
	
	public void writeOrganizationSnapshotToFile()
	{
		String path = pathPrefix + OrganizationName + "/RecentlyUpdatedRepositories.json";
		
		// Only fields marked @Expose on Repository are written.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
		String repositoryString = gson.toJson(repositories);
		System.out.println(repositoryString);
		try {
			// The organization folder is created when each kept repository writes its own
			// snapshot; main calls this only when at least one was kept.
			FileWriter fileWriter = new FileWriter(path);
			fileWriter.write(repositoryString);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		OrganizationSnapshot org = new OrganizationSnapshot("apache");
		org.getReposForOrganization();
		if(org.repositories.size() > 0)
		{
			org.writeOrganizationSnapshotToFile();
		}
	}
}
