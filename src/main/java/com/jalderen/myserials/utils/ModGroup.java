package com.jalderen.myserials.utils;

import java.util.ArrayList;

/**
 * One section row as DBHelper.getGroup reads it: gid, name, nums, icon, added, all as text.
 */
public class ModGroup {
    private final ArrayList<String> row;

    public ModGroup(ArrayList<String> row) {
        this.row = row;
    }

    public String getId() {
        return row.get(0);
    }

    public String getName() {
        return row.get(1);
    }

    public String getNum() {
        return row.get(2);
    }

    public String getIcon() {
        return row.get(3);
    }

    public String getAdded() {
        return row.get(4);
    }
}
