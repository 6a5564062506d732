/*
 * One activity serves both settings screens, and an int extra chosen by the two factory methods
 * picks which one. onCreate reads that extra once into mScreen, then sets the title and both row
 * labels. The two click handlers branch on the same mScreen, so each row's label and its action
 * always belong to the same screen. On the about screen, both rows open WebviewActivity on a
 * numbered server page, titled with that row's label.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.service.ContactBackupService;

/**
 * A settings sub-screen with two rows. "Manage contacts" backs the address book up or opens the
 * backup list to restore from; "About and help" opens the terms and the privacy pages.
 */
public class SubSettingActivity extends BaseToolBarActivity {

    /**
     * Intent extra key holding SCREEN_MANAGE_CONTACTS or SCREEN_ABOUT_AND_HELP.
     */
    private static final String EXTRA_SCREEN = "Screen";
    private static final int SCREEN_MANAGE_CONTACTS = 1;
    private static final int SCREEN_ABOUT_AND_HELP = 2;

    @BindView(R.id.tv_sub_setting_first)
    RobotoTextView mRobotoTextViewFirst;

    @BindView(R.id.tv_sub_setting_second)
    RobotoTextView mRobotoTextViewSecond;

    /**
     * Set once in onCreate and read by onFirstClick and onSecondClick to pick their action.
     */
    private int mScreen;

    public static Intent createManageContactsIntent(Context context) {
        Intent intent = new Intent(context, SubSettingActivity.class);
        intent.putExtra(EXTRA_SCREEN, SCREEN_MANAGE_CONTACTS);
        return intent;
    }

    public static Intent createAboutAndHelpIntent(Context context) {
        Intent intent = new Intent(context, SubSettingActivity.class);
        intent.putExtra(EXTRA_SCREEN, SCREEN_ABOUT_AND_HELP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra falls back to the contacts screen. Any value other than
        // SCREEN_MANAGE_CONTACTS, not only SCREEN_ABOUT_AND_HELP, takes the about branch here and
        // in both click handlers.
        mScreen = getIntent().getIntExtra(EXTRA_SCREEN, SCREEN_MANAGE_CONTACTS);
        if (mScreen == SCREEN_MANAGE_CONTACTS) {
            setTitle(R.string.title_manage_contacts);
            mRobotoTextViewFirst.setText(R.string.sub_setting_backup_contacts);
            mRobotoTextViewSecond.setText(R.string.sub_setting_restore_contacts);
        } else {
            setTitle(R.string.title_about_and_help);
            mRobotoTextViewFirst.setText(R.string.sub_setting_terms_and_conditions);
            mRobotoTextViewSecond.setText(R.string.sub_setting_privacy_policy);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sub_setting;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate goes back like the back key, and the item still passes
        // on to the base handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.tv_sub_setting_first)
    void onFirstClick() {
        if (mScreen == SCREEN_MANAGE_CONTACTS) {
            // Only starts the backup in the service and shows a started message. This screen does
            // not wait for the backup or report whether it succeeded.
            ContactBackupService.startAction(this, "action_backup_contact", null);
            showMessageRes(R.string.sub_setting_backup_started);
        } else {
            // The page id is appended directly to the pages base URL. "2" is the page shown under
            // the terms label.
            launchIntent(WebviewActivity.createIntent(this, ApiServices.getPagesUrl() + "2",
                    getString(R.string.sub_setting_terms_and_conditions)));
        }
    }

    @OnClick(R.id.tv_sub_setting_second)
    void onSecondClick() {
        if (mScreen == SCREEN_MANAGE_CONTACTS) {
            launchIntent(RestoreContactActivity.createIntent(this));
        } else {
            // Same pattern as the terms row, but with page "4" and the privacy label as the title.
            launchIntent(WebviewActivity.createIntent(this, ApiServices.getPagesUrl() + "4",
                    getString(R.string.sub_setting_privacy_policy)));
        }
    }
}
