/*
 * Describes a person by login, name, location and company, and renders them as one readable
 * phrase.
 */
package models;

import com.google.gson.annotations.Expose;

public class User {
    private String login;

    @Expose
    private String name;
    @Expose
    private String location;
    @Expose
    private String company;

    public User(String name, String location, String company, String login){
        this.name = name;
        this.location = location;
        this.company = company;
        this.login = login;
    }

    @Override
    public String toString(){
        // Chooses by which of location and company are non-null: both gives "Ann from Oslo and
        // works at X", one gives just that clause, neither gives the bare name.
        if(this.location != null && this.company != null)
             return this.name + " from " + this.location + " and works at " + this.company;
        else if(this.location != null)
             return this.name + " from " + this.location;
        else if(this.company != null)
             return this.name + " works at " + this.company;
        else return this.name;
    }
}
