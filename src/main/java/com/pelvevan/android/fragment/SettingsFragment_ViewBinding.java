/*
 * Connects the settings layout to the fragment: five views are stored in its fields, and eight
 * clickable rows are found and given listeners that call the matching handler methods on the
 * fragment. All lookups run in the constructor on an already inflated view and throw when an id is
 * missing. unbind clears the five fields and the target reference.
 */
package com.pelvevan.android.fragment;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoSwitch;
import com.pelvevan.android.customview.RobotoTextView;

public class SettingsFragment_ViewBinding<T extends SettingsFragment> implements Unbinder {
    protected T target;

    /**
     * Click rows are kept here after their listeners are set; unbind below does not touch them.
     */
    private View profileView;
    private View socialConnectionsView;
    private View logoutView;
    private View groupsView;
    private View viaCodeView;
    private View manageContactsView;
    private View aboutAndHelpView;
    private View feedbackView;

    /**
     * target is final because every anonymous listener below captures it and calls back into it.
     */
    public SettingsFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // Field lookups check the view's type as well as its presence, so a layout that swaps in a
        // different widget class fails here.
        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_settings, "field 'mAppCompatImageView'", AppCompatImageView.class);
        target.mRobotoTextViewFullName = Utils.findRequiredViewAsType(source, R.id.tv_settings_full_name, "field 'mRobotoTextViewFullName'", RobotoTextView.class);
        target.mRobotoTextViewPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tv_settings_phone_number, "field 'mRobotoTextViewPhoneNumber'", RobotoTextView.class);
        target.mRobotoTextViewEmail = Utils.findRequiredViewAsType(source, R.id.tv_settings_email, "field 'mRobotoTextViewEmail'", RobotoTextView.class);
        target.mRobotoSwitchNotification = Utils.findRequiredViewAsType(source, R.id.sw_settings_notification, "field 'mRobotoSwitchNotification'", RobotoSwitch.class);

        // Method bindings need only the view, not its type; the message string names the handler
        // that could not be wired.
        profileView = Utils.findRequiredView(source, R.id.tv_settings_profile, "method 'onProfileClick'");
        // ButterKnife's DebouncingOnClickListener drops a click that arrives before the previous
        // click's re-enable post has run, so a quick double tap starts one screen, not two.
        profileView.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View clickedView) {

                target.onProfileClick();
            }
        });

        socialConnectionsView = Utils.findRequiredView(source, R.id.tv_settings_social_connections, "method 'onSocialConnectionsClick'");
        socialConnectionsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onSocialConnectionsClick();
            }
        });

        logoutView = Utils.findRequiredView(source, R.id.tv_settings_logout, "method 'onLogoutClick'");
        logoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onLogoutClick();
            }
        });


        groupsView = Utils.findRequiredView(source, R.id.tv_settings_groups, "method 'onGroupsClick'");
        groupsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onGroupsClick();
            }
        });

        // The call has to use the fragment's method name as written, OnViaCodeClick with a capital
        // O.
        viaCodeView = Utils.findRequiredView(source, R.id.tv_via_code, "method 'OnViaCodeClick'");
        viaCodeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.OnViaCodeClick();
            }
        });

        manageContactsView = Utils.findRequiredView(source, R.id.tv_manage_contacts, "method 'onManageContactClick'");
        manageContactsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onManageContactClick();
            }
        });

        aboutAndHelpView = Utils.findRequiredView(source, R.id.tv_about_and_help, "method 'onAboutAndHelpClick'");
        aboutAndHelpView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onAboutAndHelpClick();
            }
        });

        feedbackView = Utils.findRequiredView(source, R.id.tv_settings_feedback, "method 'onFeedBackClick'");
        feedbackView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onFeedBackClick();
            }
        });
    }

    /**
     * Clears the five bound view fields, then the target; the click listeners stay attached to
     * their views.
     */
    @Override
    public void unbind() {
        T target = this.target;
        target.mAppCompatImageView = null;
        target.mRobotoTextViewFullName = null;
        target.mRobotoTextViewPhoneNumber = null;
        target.mRobotoTextViewEmail = null;
        target.mRobotoSwitchNotification = null;
        this.target = null;
    }
}
