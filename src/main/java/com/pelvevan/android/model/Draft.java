package com.pelvevan.android.model;

import com.pelvevan.android.api.responsemodel.Data;

/**
 * A saved copy of a looked-up user's details. ViaContactStore fills title with the user id,
 * description with the via id and link with the save time.
 */
public class Draft {
    private String title;
    private String description;
    private Data data;
    private String link;

    public Draft() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
