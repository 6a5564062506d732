/*
 * Binds HomeBottomSheetDialogFragment's linear layout and title text view from the inflated
 * layout. It binds no click handlers, because the fragment creates its buttons and sets their
 * listeners at runtime. unbind clears both fields and then the target, so a second call throws.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class HomeBottomSheetDialogFragment_ViewBinding<T extends HomeBottomSheetDialogFragment> implements Unbinder {
    protected T target;

    public HomeBottomSheetDialogFragment_ViewBinding(T target, View source) {
        this.target = target;

        // Both lookups throw if the layout lacks the id or the view has another type. The fragment
        // can therefore use the fields without null checks.
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_bottomsheet_dialog_fragment, "field 'mLinearLayout'", LinearLayout.class);
        target.mRobotoTextViewTitle = Utils.findRequiredViewAsType(source, R.id.tv_fragment_home_title, "field 'mRobotoTextViewTitle'", RobotoTextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means bindings were already cleared. Repeating unbind is treated as an
        // error.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mLinearLayout = null;
        target.mRobotoTextViewTitle = null;

        this.target = null;
    }
}
