/*
 * Holds one commit's hash, author and committer users, date, message, line counts and touched file
 * names, set once by the constructor with no other methods.
 */
package models;

import com.google.gson.annotations.Expose;

public class Commit {

    //instance variables
    @Expose
    private String sha;
    @Expose
    private User Author;
    @Expose
    private User Commitor;
    @Expose
    private String Date;
    private String Message;
    @Expose
    private int additions;
    @Expose
    private int deletions;
    @Expose
    private String[] files;

    //constructor
    public Commit(String Date, String Message, User Author, User Commitor,
                  int additions, int deletions, String[] files, String sha){
        this.Date = Date;
        this.Message = Message;
        this.Author = Author;
        this.Commitor = Commitor;
        this.additions = additions;
        this.deletions = deletions;
        this.files = files;
        this.sha = sha;
    }
}
