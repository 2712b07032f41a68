/*
 * Stores a repository's identity and counts given to the constructor; tags, releases and downloads
 * are never assigned, so they stay zero.
 */
package models;

import com.google.gson.annotations.Expose;

public class Repository {

    //instance variables
    private int ProjectId;

    @Expose
    private String ProjectName;
    private String OwnerName;
    @Expose
    private int Forks;
    @Expose
    private int Branches;
    private int Tags;
    private int Releases;
    private int Downloads;

    //constructor
    public Repository(int Forks, int Branches, String ProjectName, String OwnerName, int ProjectId) {
        this.Forks = Forks;
        this.Branches = Branches;
        this.ProjectName = ProjectName;
        this.OwnerName = OwnerName;
        this.ProjectId = ProjectId;
    }
}
