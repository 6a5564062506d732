/*
 * Gson model whose exposed "account" array fills the accounts list; the list starts empty when the
 * key is absent.
 */
package com.pelvevan.android.socialfragment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SocialAccountList {

    @Expose
    @SerializedName("account")
    private ArrayList<Account> accounts = new ArrayList<Account>();

    public ArrayList<Account> getAccounts() {
        return accounts;
    }

}
