package com.pelvevan.android.phonebook;

import android.content.Context;

import com.pelvevan.android.api.requestmodel.ContactsUpdateRequest;
import com.pelvevan.android.api.requestmodel.PhoneNumberRequest;
import com.pelvevan.android.cache.PersonCache;
import com.pelvevan.android.model.ContactInfo;
import com.pelvevan.android.util.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Reads contacts from the device's contacts provider through ContactUtils.
 */
public class ContactLoader {

    /**
     * Emits one map of every visible device contact, keyed by contact id, then completes. The
     * reading happens on the subscribing thread. The map is also kept in PersonCache. Each person
     * carries the contact's last-updated time in phoneticName, which ContactStore keeps as
     * last_timestamp, so that a contact changed on the device is updated there.
     */
    public static Observable<HashMap<String, ContactUtils.Person>> loadContacts(final Context context) {
        return Observable.fromCallable(new Callable<HashMap<String, ContactUtils.Person>>() {
            @Override
            public HashMap<String, ContactUtils.Person> call() {
                HashMap<String, ContactUtils.Person> contacts = new HashMap<>();
                for (ContactInfo contactInfo : ContactUtils.getAllContacts(context)) {
                    ContactUtils.Person person = ContactUtils.loadPerson(context, contactInfo);
                    person.phoneticName = contactInfo.getLastUpdated();
                    // The lists' Via badge reads starred from this cache.
                    person.starred = ContactUtils.matchLinkedContact(person, null);
                    contacts.put(contactInfo.getContactId(), person);
                }
                PersonCache.getInstance().setPersons(contacts);
                return contacts;
            }
        });
    }

    /**
     * Builds the share request for one device contact: each phone as its country code and
     * national number, and each email address. The user id is left for the caller to set.
     */
    public static ContactsUpdateRequest loadContactInfo(Context context, String contactId) {
        ContactUtils.Person person = ContactUtils.loadPerson(context, new ContactInfo(contactId, "", ""));

        ArrayList<PhoneNumberRequest> phones = new ArrayList<>();
        for (ContactUtils.Person.Phone phone : person.phones) {
            phones.add(new PhoneNumberRequest(phone.normalizedNumber, ContactUtils.formatPhoneNumber(phone.number)));
        }

        ArrayList<String> emails = new ArrayList<>();
        for (ContactUtils.Person.Email email : person.emails) {
            emails.add(email.value);
        }

        ContactsUpdateRequest request = new ContactsUpdateRequest();
        request.setPhones(phones);
        request.setEmails(emails);
        return request;
    }
}
