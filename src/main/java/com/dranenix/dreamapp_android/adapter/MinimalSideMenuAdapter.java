/*
 * Fills side menu rows, giving each a title and icon from its item and alternating background
 * shading. The inbox entry also gets an unread-count badge read from the shared push list manager.
 * Two item types, matched case-insensitively, replace the item's title with a localized string.
 * Every branch sets both states of the background and the badge, because a row may be a recycled
 * view still showing an earlier item.
 */
package com.dranenix.dreamapp_android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.ArrayList;

public class MinimalSideMenuAdapter extends ArrayAdapter<SideMenuItem> {
    private Context _context;
    private ArrayList<SideMenuItem> items;

    public MinimalSideMenuAdapter(Context context, int resource, ArrayList<SideMenuItem> objects) {
        super(context, resource, objects);
        this.items = objects;
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.minimal_sidemenu_row, null);
        }

        // choose proper color by index
        if ( (position % 2) == 1) {
            v.setBackgroundColor(Color.argb(15, 0, 0, 0));
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        SideMenuItem item = getItem(position);
        if (item != null) {

            ImageView iconImageView = (ImageView) v.findViewById(R.id.minimal_side_image);
            TextView titleTextView = (TextView) v.findViewById(R.id.minimal_side_text);

            if (titleTextView != null) {
                // The stored title is set first and then overwritten for the "inbox" and
                // "android_appstore" types, so only other types show it.
                titleTextView.setText(item.title);
                if ( item.type.equalsIgnoreCase("inbox") ) {
                    titleTextView.setText(R.string.inbox);
                }
                if (item.type.equalsIgnoreCase("android_appstore")) {
                    titleTextView.setText(R.string.store_review);
                }
            }
            if (iconImageView != null) {
                Drawable drawable = item.getItemDrawable(_context);
                iconImageView.setImageDrawable(drawable);
            }
            if (item.type.equalsIgnoreCase("inbox")) {
                // The count is read when the row is bound, so the badge changes only when this row
                // is bound again.
                int unreadCount = PushListManager.sharedInstance(_context).unreadCount;
                if (unreadCount > 0) {
                    v.findViewById(R.id.ms_badge).setVisibility(View.VISIBLE);
                    TextView unreadBadgeTextView = (TextView) v.findViewById(R.id.ms_badge_text);
                    // A count of 3 shows "3", while 10 or 12 shows "N". A count of zero or below
                    // hides the badge.
                    if (unreadCount >= 10) {
                        unreadBadgeTextView.setText("N");
                    } else {
                        unreadBadgeTextView.setText(String.valueOf(unreadCount));
                    }
                }else{
                    v.findViewById(R.id.ms_badge).setVisibility(View.GONE);
                }
            }else{
                v.findViewById(R.id.ms_badge).setVisibility(View.GONE);
            }
        }

        return v;
    }
}
