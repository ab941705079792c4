/*
 * Lists contacts in the order given, shows each index letter only on the first row of its run, and
 * narrows the rows by text search. Two lists are kept: allContacts, the full set the search scans,
 * and the inherited data, the shown rows that letter headers and section lookups read. updateData
 * replaces both and gives data its own copy. A search result replaces data alone, so a later
 * search still scans the full set.
 */
package com.belvivio.teltape.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.base.BaseListAdapter;
import com.belvivio.teltape.cbean.ContactMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts sorted by index letter; the first row of each letter shows it. The search filter keeps
 * the contacts whose name or number holds the text.
 */
public class ContactAdapter extends BaseListAdapter<ContactMember> implements Filterable {
    /**
     * After construction this is the same list object as data; after updateData it is a separate
     * one.
     */
    private List<ContactMember> allContacts;

    public ContactAdapter(Context context, List<ContactMember> data) {
        super(context, data);
        // Reads this.data, not the parameter, so a null list has already been turned into the base
        // class's empty list.
        allContacts = this.data;
    }

    /**
     * Keeps the given list as the full set and shows a copy of it; setData also refreshes the
     * view.
     */
    public void updateData(List<ContactMember> contacts) {
        allContacts = contacts;
        setData(new ArrayList<>(contacts));
    }

    /**
     * After a search, only the matches are returned.
     */
    public List<ContactMember> getContacts() {
        return data;
    }

    /** The first shown row with that index letter, or -1. */
    public int getPositionForSection(char letter) {
        // Linear scan comparing the first char of each row's letter. For example, rows with
        // letters A, A, B return 2 for 'B'. Each letter must be non-null and non-empty, or charAt
        // fails.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getFirstLetter().charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_c_contact;
    }

    @Override
    protected void bindView(View view, ContactMember item, int position) {
        TextView letterText = (TextView) view.findViewById(R.id.tv_letter);
        letterText.setText(item.getFirstLetter());
        // For example, rows lettered A, A, B show headers at positions 0 and 2. This relies on
        // rows with the same letter being next to each other.
        boolean firstOfLetter = position == 0 || !data.get(position - 1).getFirstLetter().equals(item.getFirstLetter());
        letterText.setVisibility(firstOfLetter ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getContactName());
        ((TextView) view.findViewById(R.id.tv_number)).setText(item.getPhoneNum());
    }

    /** One filter for the adapter, so that a newer search always publishes after an older one. */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty or all-space text matches every member, because contains("") is true.
            String text = constraint.toString().trim();
            List<ContactMember> shown = new ArrayList<>();
            // Runs on the filter's worker thread. Matching is a case-sensitive substring test on
            // name or number.
            for (ContactMember member : allContacts) {
                if (member.getContactName().contains(text) || member.getPhoneNum().contains(text)) {
                    shown.add(member);
                }
            }
            FilterResults results = new FilterResults();
            results.values = shown;
            results.count = shown.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps only the shown rows; allContacts is left as it is.
            setData((List<ContactMember>) results.values);
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
