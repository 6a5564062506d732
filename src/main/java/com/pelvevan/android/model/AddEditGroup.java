package com.pelvevan.android.model;

/**
 * One selectable detail row of a group: category 1 is a phone, 2 an email and 3 an address.
 * groupId is the detail's id on the server, type its label and content the text shown.
 */
public class AddEditGroup {
    private String groupId;
    private int category;
    private String type;
    private String content;

    public AddEditGroup(String groupId, int category, String type, String content) {
        this.groupId = groupId;
        this.category = category;
        this.type = type;
        this.content = content;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * Rows built separately for the same detail are equal, so a group's members can be matched
     * against the list items.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddEditGroup)) return false;

        AddEditGroup that = (AddEditGroup) o;

        if (category != that.category) return false;
        return groupId != null ? groupId.equals(that.groupId) : that.groupId == null;
    }

    @Override
    public int hashCode() {
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + category;
        return result;
    }
}
