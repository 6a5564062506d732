/*
 * Hosts ViaFragment in a toolbar activity with no options menu, and its up arrow acts as back.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.fragment.ViaFragment;

/**
 * Shows the user's own Via code (ViaFragment) on its own screen, opened from the settings.
 */
public class ViaCodeActivity extends BaseToolBarActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ViaCodeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment it already had, so a new one
        // is created only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(ViaFragment.newInstance());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_via_code;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in onCreate goes back like the back key. The item then still
            // reaches the base handler.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
