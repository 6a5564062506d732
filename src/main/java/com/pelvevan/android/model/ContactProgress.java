package com.pelvevan.android.model;

/**
 * Progress of a contact sync: the name of the contact just written, how many contacts have been
 * processed so far and how many there are in all.
 */
public class ContactProgress {
    private String name;
    private int progress;
    private int total;

    public ContactProgress(String name, int progress, int total) {
        this.name = name;
        this.progress = progress;
        this.total = total;
    }

    public int getProgress() {
        return progress;
    }
}
