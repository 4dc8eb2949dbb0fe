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

        SideMenuItem p = getItem(position);
        if (p != null) {

            ImageView imgV = (ImageView) v.findViewById(R.id.minimal_side_image);
            TextView tt = (TextView) v.findViewById(R.id.minimal_side_text);

            if (tt != null) {
                tt.setText(p.title);
                if ( p.type.equalsIgnoreCase("inbox") ) {
                    tt.setText(R.string.inbox);
                }
                if (p.type.equalsIgnoreCase("android_appstore")) {
                    tt.setText(R.string.store_review);
                }
            }
            if (imgV != null) {
                Drawable drawable = p.getItemDrawable(_context);
                imgV.setImageDrawable(drawable);
            }
            if (p.type.equalsIgnoreCase("inbox")) {
                int uc = PushListManager.sharedInstance(_context).unreadCount;
                if (uc > 0) {
                    v.findViewById(R.id.ms_badge).setVisibility(View.VISIBLE);
                    TextView unreadBadgeTextView = (TextView) v.findViewById(R.id.ms_badge_text);
                    if (uc >= 10) {
                        unreadBadgeTextView.setText("N");
                    } else {
                        unreadBadgeTextView.setText(String.valueOf(uc));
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
