package com.pelvevan.android.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import butterknife.BindView;

import com.pelvevan.android.R;

/**
 * A screen whose layout holds a Toolbar with id "toolbar"; it becomes the action bar. The
 * options menu is the menu resource getMenuResId() returns, none for 0.
 */
public abstract class BaseToolBarActivity extends BaseAppCompatActivity {

    @BindView(R.id.toolbar)
    protected Toolbar mToolbar;

    /**
     * The menu resource of this screen, or 0 for none.
     */
    protected abstract int getMenuResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(mToolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenuResId() != 0) {
            getMenuInflater().inflate(getMenuResId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the fragment in the content_main container, tagged with its simple class name so it
     * can be found again with findFragmentByTag.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, fragment, fragment.getClass().getSimpleName())
                .commit();
    }
}
