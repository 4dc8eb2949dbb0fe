/*
 * Binds each push item to a row showing its title, its content, an optional image loaded from the
 * API media path and an optional redirect button. Tapping that button passes the row's position to
 * the public delegate. With no delegate set, the tap does nothing.
 */
package com.dranenix.dreamapp_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renvetra.imageview.CLImageView;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;

import java.util.ArrayList;

public class MinimalPushListAdapter extends ArrayAdapter<PushItem> {
    public interface MinimalPushListAdapterDelegate {
        public void doRedirectButton(int row);
    }
    /**
     * The constructor leaves this null, so the owner must assign it for redirect taps to have any
     * effect.
     */
    public MinimalPushListAdapterDelegate delegate;

    private CLImageView imageView;
    private Context _context;
    private ArrayList<PushItem> _items;

    public MinimalPushListAdapter(Context context, int resource, ArrayList<PushItem> object) {
        super(context, resource, object);
        _context = context;
        _items = object;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final PushItem item = _items.get(position);
        // This is a final copy of position, so the click listener created below can capture it.
        final int row = position;

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.minimal_pushlist_row, null);
        }

        TextView titleTextView = (TextView)v.findViewById(R.id.mpl_title);
        titleTextView.setText((String)item.get(PushItem.KEY_TITLE));

        TextView contentTextView = (TextView)v.findViewById(R.id.mpl_content);
        contentTextView.setText((String)item.get(PushItem.KEY_CONTENT));
        imageView = (CLImageView)v.findViewById(R.id.mpl_push_image);
        String imageURL = (String)item.get(PushItem.KEY_IMAGE_FILE);
        InfoBase ib = InfoBase.sharedInstance(_context);
        // A recycled row keeps its earlier state, so both branches set the image and the max
        // height. An empty file name clears the bitmap and collapses the view to height 0. A
        // non-empty one lifts the height cap and loads the API URL plus "/media/" plus the file
        // name.
        if (imageURL.length() > 0) {
            imageView.loadImageURL(ib.apiURL() + "/media/" + item.get(PushItem.KEY_IMAGE_FILE), true);
            imageView.setMaxHeight(Integer.MAX_VALUE);
        }else{
            imageView.setImageBitmap(null);
            imageView.setMaxHeight(0);
        }
        Boolean doRedirect = (Boolean)item.get(PushItem.KEY_REDIRECT_FLAG);
        if (doRedirect) {
            v.findViewById(R.id.mpl_button_group).setVisibility(View.VISIBLE);
            Button btn = (Button)v.findViewById(R.id.mpl_redirect_button);
            // A focusable button inside a list row would take the row's touches. Clearing
            // focusability lets the list's item-click listener still fire for taps outside the
            // button.
            btn.setFocusable(false);
            // A new listener is set on every bind, so a recycled button reports the row it now
            // shows rather than the row it was first built for.
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                if(delegate != null) delegate.doRedirectButton(row);
                }
            });
        }else{
            v.findViewById(R.id.mpl_button_group).setVisibility(View.GONE);
        }

        return v;
    }
}
