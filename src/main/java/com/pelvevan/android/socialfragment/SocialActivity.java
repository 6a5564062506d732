/*
 * Hosts the social screens in R.id.content_main, choosing the first fragment from the launch
 * intent's extras. Activity results are forwarded to fragments found by their simple-class-name
 * tags. replaceFragment either pushes the new fragment onto the back stack or clears the back
 * stack and replaces the content. The activity also colors the status bar and exposes its toolbar
 * to the fragments.
 */
package com.pelvevan.android.socialfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity;

public class SocialActivity extends BaseToolBarActivity {

    /**
     * The title becomes the fragment tag, and in the addTag case also the back-stack name;
     * onActivityResult looks fragments up by this tag. With addTag true the transaction is pushed
     * and committed with commit. Otherwise the whole back stack is popped first and
     * commitAllowingStateLoss is used.
     */
    public static void replaceFragment(AppCompatActivity appCompatActivity, Fragment fragment, boolean addToBackStack, boolean addTag, String title) {
        String TAG = title;
        FragmentManager mFragMan = appCompatActivity.getSupportFragmentManager();
        FragmentTransaction mFragTransaction = mFragMan.beginTransaction();
        if (addTag) {
            mFragTransaction.replace(R.id.content_main, fragment, TAG);
            mFragTransaction.addToBackStack(TAG);
            mFragTransaction.commit();
        } else {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so the new
            // fragment becomes the only content.
            mFragMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragTransaction.replace(R.id.content_main, fragment, TAG);
            mFragTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Any extras become the fragment arguments later. A null bundle launches the default
     * SocialConnectionFragment.
     */
    public static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SocialActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupStatusBar();
        // A recreated screen keeps the fragments that the fragment manager restores.
        if (savedInstanceState == null) {
            showInitialFragment();
        }
    }

    private void showInitialFragment() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            replaceFragment(this, new SocialConnectionFragment(), false, false, SocialConnectionFragment.class.getSimpleName());
        } else {
            // A missing key reads as 0, so it falls to the default. For example, 2 opens
            // AddPostFragment with the whole extras bundle as its arguments, while 1 opens
            // UserPostFragment the same way.
            switch (getIntent().getIntExtra("which_fragment_to_replace", 0)) {
                case 1:
                    UserPostFragment userPostFragment = new UserPostFragment();
                    userPostFragment.setArguments(bundle);
                    replaceFragment(this, userPostFragment, true, false, UserPostFragment.class.getSimpleName());
                    break;

                case 2:
                    AddPostFragment addPostFragment = new AddPostFragment();
                    addPostFragment.setArguments(bundle);
                    replaceFragment(this, addPostFragment, true, false, AddPostFragment.class.getSimpleName());
                    break;
                default:
                    replaceFragment(this, new SocialConnectionFragment(), false, false, SocialConnectionFragment.class.getSimpleName());
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_social;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with code 4321 go to the fragment tagged with AddPostFragment's simple name.
        if (requestCode == 4321) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(AddPostFragment.class.getSimpleName());
            if (f != null)
                f.onActivityResult(requestCode, resultCode, data);
        }

        // Every result, 4321 included, is also forwarded to SocialConnectionFragment when it is
        // present.
        Fragment f = getSupportFragmentManager().findFragmentByTag(SocialConnectionFragment.class.getSimpleName());
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Fragments reach this through a cast of their activity to set up the toolbar.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing the translucent flag and enabling bar backgrounds lets setStatusBarColor
            // take effect; the colour is applied only on Lollipop and above.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

}
