package com.pelvevan.android.cache;

import com.pelvevan.android.util.ContactUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the device contacts last loaded by ContactLoader, keyed by contact id, so screens can look
 * a contact up without reading the contacts provider again. Empty until the first load.
 */
public class PersonCache {
    private static PersonCache instance;

    private Map<String, ContactUtils.Person> persons = new HashMap<>();

    public static synchronized PersonCache getInstance() {
        if (instance == null) {
            instance = new PersonCache();
        }
        return instance;
    }

    /**
     * Returns the cached person with this contact id, or null when there is none.
     */
    public ContactUtils.Person getPerson(String contactId) {
        return persons.get(contactId);
    }

    public Map<String, ContactUtils.Person> getPersons() {
        return persons;
    }

    public void setPersons(Map<String, ContactUtils.Person> persons) {
        this.persons = persons;
    }
}
