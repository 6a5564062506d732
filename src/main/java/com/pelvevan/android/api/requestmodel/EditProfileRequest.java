/*
 * Request body for a profile edit: first and last name, job title, company, user id, lists of
 * addresses, e-mails and phones typed from LoginResponse, and a list of values to delete. Gson
 * writes each @Expose field under its snake_case key. The lists start empty and jobTitle and
 * company start as empty strings, but the full constructor replaces all of them with whatever the
 * caller passes, including null. equals, hashCode and toString cover seven fields and leave out
 * jobTitle and company.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelvevan.android.api.responsemodel.LoginResponse;

import java.util.ArrayList;
import java.util.List;

public class EditProfileRequest {
    @Expose
    @SerializedName("address")
    public List<LoginResponse.Address> address = new ArrayList<>();

    @Expose
    @SerializedName("delete_value")
    public List<String> deleteValue = new ArrayList<>();

    @Expose
    @SerializedName("email")
    public List<LoginResponse.Email> email = new ArrayList<>();

    @Expose
    @SerializedName("phone")
    public List<LoginResponse.Phone> phone = new ArrayList<>();

    @Expose
    @SerializedName("first_name")
    public String firstName;

    @Expose
    @SerializedName("last_name")
    public String lastName;

    @Expose
    @SerializedName("user_id")
    public String userId;

    @Expose
    @SerializedName("job_title")
    public String jobTitle = "";

    @Expose
    @SerializedName("company")
    public String company = "";

    public EditProfileRequest() {
    }

    /**
     * The parameter order differs from the field order: phone comes after the names, not next to
     * email. The lists are stored by reference, so later changes made by the caller show up in the
     * request.
     */
    public EditProfileRequest(List<LoginResponse.Address> address, List<String> deleteValue, List<LoginResponse.Email> email,
                              String fName, String lName, List<LoginResponse.Phone> phone, String userId, String jobTitle, String company) {
        this.address = address;
        this.deleteValue = deleteValue;
        this.email = email;
        this.firstName = fName;
        this.lastName = lName;
        this.phone = phone;
        this.userId = userId;
        this.jobTitle = jobTitle;
        this.company = company;
    }

    public List<LoginResponse.Email> getEmail() {
        return email;
    }

    public List<LoginResponse.Phone> getPhone() {
        return phone;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so an instance of a subclass can compare equal. Every compared field is
        // dereferenced, so equals and hashCode need all seven to be non-null. Two requests that
        // differ only in job title or company are equal.
        if (this == o) {
            return true;
        } else if (o instanceof EditProfileRequest) {
            EditProfileRequest that = (EditProfileRequest) o;
            if

            (this.address.equals(that.address) &&
                    this.deleteValue.equals(that.deleteValue) &&
                    this.email.equals(that.email) &&
                    this.firstName.equals(that.firstName) &&
                    this.lastName.equals(that.lastName) &&
                    this.phone.equals(that.phone) &&
                    this.userId.equals(that.userId)
                    ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals with multiplier 31, so equal objects always get
        // equal hash codes.
        int result = address.hashCode();
        result = 31 * result + deleteValue.hashCode();
        result = 31 * result + email.hashCode();
        result = 31 * result + firstName.hashCode();
        result = 31 * result + lastName.hashCode();
        result = 31 * result + phone.hashCode();
        result = 31 * result + userId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Leaves out jobTitle and company, matching equals.
        return "EditProfileRequest{" +
                "address=" + address +
                ", deleteValue=" + deleteValue +
                ", email=" + email +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phone=" + phone +
                ", userId='" + userId + '\'' +
                '}';
    }
}
