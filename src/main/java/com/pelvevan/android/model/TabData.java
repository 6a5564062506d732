package com.pelvevan.android.model;

import java.util.List;

/**
 * One action tab or button on a user's details: type is the action code, icon a drawable id (0
 * for none), title the text shown; userId, groupId, tags and status are what the action needs.
 */
public class TabData {
    private int type;
    private int icon;
    private String title;
    private String userId;
    private String groupId;
    private List<String> tags;
    private String status;

    public TabData(int type, int icon, String title, String userId, String groupId, List<String> tags, String status) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.userId = userId;
        this.groupId = groupId;
        this.tags = tags;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getStatus() {
        return status;
    }
}
