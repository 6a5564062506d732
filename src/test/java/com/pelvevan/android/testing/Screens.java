package com.pelvevan.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevan.android.R;
import com.pelvevan.android.activity.ChooseGroupActivity;
import com.pelvevan.android.activity.CustomActivity;

import org.robolectric.Robolectric;

/** Screen steps that several tests take the same way. */
public final class Screens {
    private Screens() {
    }

    /** True when the view, or a text view inside it, shows a text that contains the given one. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view of the sheet shown under the tag, once it is there. */
    public static View sheet(FragmentManager fm, String tag) throws Exception {
        return Await.until(() -> {
            Fragment f = fm.findFragmentByTag(tag);
            return f == null ? null : f.getView();
        }, 5000);
    }

    /** Opens the group chooser from its intent, picks the first group and confirms; the chooser finishes. */
    public static ChooseGroupActivity chooseFirstGroup(Intent intent) throws Exception {
        ChooseGroupActivity groups = Robolectric.buildActivity(ChooseGroupActivity.class, intent).setup().get();
        RecyclerView list = groups.findViewById(R.id.rv_groups);
        Await.until(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 5000);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        groups.findViewById(R.id.btn_groups).performClick();
        assertTrue(Await.until(groups::isFinishing, 5000));
        return groups;
    }

    /** Opens the custom selection from its intent, picks only the value showing the text and confirms; it finishes. */
    public static void shareOnly(Intent intent, String text) throws Exception {
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
        RecyclerView rows = custom.findViewById(R.id.rv_custom);
        Await.until(() -> rows.getChildCount() > 1, 5000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), text)) {
                rows.getChildAt(i).findViewById(R.id.ll_list_item_add_edit_group).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        custom.findViewById(R.id.btn_custom).performClick();
        assertTrue(Await.until(custom::isFinishing, 5000));
    }
}
