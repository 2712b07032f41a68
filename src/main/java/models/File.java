/*
 * Records one file's name, path, hash, last update date, running line-change totals and the hashes
 * of commits that touched it. The add methods let a caller fold in each commit's counts after
 * construction, so totals accumulate onto the constructor's starting values.
 */
package models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class File {
    @Expose
    private String Sha;
    @Expose
    private String FileName;
    @Expose
    private String Path;
    @Expose
    private String DateUpdated;
    @Expose
    private int Additions;
    @Expose
    private int Deletions;
    private int Size;
    @Expose
    private ArrayList<String> Commits;

    public File(String FileName, String Path, int Additions, int Deletions, int size, String sha, String Date){
        this.FileName = FileName;
        this.Path = Path;
        this.Additions = Additions;
        this.Deletions = Deletions;
        this.Size = size;
        this.Sha = sha;
        this.DateUpdated = Date;
        // Starts empty so addCommits can append without a null check.
        this.Commits = new ArrayList<String>();
    }

    public void addDeletions(int deletions){
        this.Deletions += deletions;
    }

    public void addAdditions(int additions){
        this.Additions += additions;
    }

    /**
     * Appends without checking for duplicates, so adding the same hash twice lists it twice.
     */
    public void addCommits(String commitSha){ this.Commits.add(commitSha); }


}
