/*
 * Holds the views of a search result row and reports taps on that row to a listener. A click on
 * the row's linear layout reaches onItemClick through SearchViewHolder_ViewBinding. onItemClick
 * reads the ContactItem stored as the clicked view's tag and passes it to
 * mOnSearchItemClickListener.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.ContactListResponse;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoTextView;

public class SearchViewHolder extends ItemHolder {

    @BindView(R.id.ll_list_item_search)
    LinearLayout mLinearLayout;
    @BindView(R.id.iv_list_item_search_profile_pic)
    AppCompatImageView mAppCompatImageView;
    @BindView(R.id.tv_list_item_search_full_name)
    RobotoTextView mRobotoTextViewFullName;
    @BindView(R.id.tv_list_item_search_username)
    RobotoTextView mRobotoTextViewUsername;
    public OnSearchItemClickListener mOnSearchItemClickListener;

    public SearchViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Both the listener and the row's tag must be set before a tap. A missing listener throws a
     * NullPointerException, a tag of another type throws a ClassCastException, and a null tag is
     * passed on as null.
     */
    @OnClick(R.id.ll_list_item_search)
    void onItemClick(View view) {
        mOnSearchItemClickListener.onSearchItemClick((ContactListResponse.ContactItem) view.getTag());
    }

    public void setmOnSearchItemClickListener(OnSearchItemClickListener mOnSearchItemClickListener) {
        this.mOnSearchItemClickListener = mOnSearchItemClickListener;
    }

    public LinearLayout getmLinearLayout() {
        return mLinearLayout;
    }

    public AppCompatImageView getmAppCompatImageView() {
        return mAppCompatImageView;
    }

    public RobotoTextView getmRobotoTextViewFullName() {
        return mRobotoTextViewFullName;
    }

    public RobotoTextView getmRobotoTextViewUsername() {
        return mRobotoTextViewUsername;
    }

    public interface OnSearchItemClickListener {
        void onSearchItemClick(ContactListResponse.ContactItem contactItem);
    }
}
