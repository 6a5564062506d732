/*
 * Adapts a list of Account objects to spinner rows, each showing the account's user name and an
 * icon picked by its account type. The constructor's list replaces the field's initial empty list,
 * and the adapter reads that list directly for count, items and rows. Each row's child views are
 * cached in a holder stored in the row's tag, so recycled rows skip inflation and view lookups.
 */
package com.pelvevan.android.socialfragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.android.R;

import java.util.ArrayList;

public class AccountSpinnerAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Account> accounts = new ArrayList<Account>();

    public AccountSpinnerAdapter(Context context, ArrayList<Account> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches an item only while the list's order
        // stays the same.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means there is no row to recycle. The layout is inflated without attaching
        // it, because the spinner adds the row itself, and its two child views are cached in a new
        // holder.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.layout_item_account_spinner, parent, false);
            holder = new ViewHolder();

            holder.nameView = (TextView) view.findViewById(R.id.tvAccountName);
            holder.typeView = (ImageView) view.findViewById(R.id.ivAccountType);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Account account = accounts.get(position);

        holder.nameView.setText(account.getUserName());
        // Type strings are matched exactly and case-sensitively, and getAccountType() must not
        // return null here.
        if (account.getAccountType().equals("type_facebook"))
            holder.typeView.setImageResource(R.drawable.ic_fb);
        else if (account.getAccountType().equals("type_twitter"))
            holder.typeView.setImageResource(R.drawable.ic_tweeter);
        return view;
    }


    private class ViewHolder {
        private TextView nameView;

        private ImageView typeView;
    }
}
