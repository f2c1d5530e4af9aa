package com.jalderen.myserials.utils;

import java.util.ArrayList;

/**
 * One series row in DBHelper's column order: sid, name, description, note, season, episode, gid,
 * iswatch, rating, changed, added, all as text.
 */
public class ModSerials {
    private final ArrayList<String> row;

    public ModSerials(ArrayList<String> row) {
        this.row = row;
    }

    public String getId() {
        return row.get(0);
    }

    public String getName() {
        return row.get(1);
    }

    public String getDescription() {
        return row.get(2);
    }

    public String getNote() {
        return row.get(3);
    }

    public String getSeason() {
        return row.get(4);
    }

    public String getEpisode() {
        return row.get(5);
    }

    public String getGid() {
        return row.get(6);
    }

    public String getIswatch() {
        return row.get(7);
    }

    public String getRating() {
        return row.get(8);
    }

    public String getChanged() {
        return row.get(9);
    }

    public String getAdded() {
        return row.get(10);
    }
}
