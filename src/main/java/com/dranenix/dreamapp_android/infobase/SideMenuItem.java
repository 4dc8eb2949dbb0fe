package com.dranenix.dreamapp_android.infobase;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dranenix.dreamapp_android.R;

import org.json.JSONObject;

public class SideMenuItem {

    public String type;
    public String title;
    public  String content;
    public JSONObject object;

    /**
     * Values are stored as passed, without checks.
     */
    public SideMenuItem(String aType, String aTitle, String aContent, JSONObject anObject) {
        type = aType;
        title = aTitle;
        content = aContent;
        object = anObject;
    }

    /**
     * Type is matched ignoring case, so "INBOX" and "inbox" give the same icon; any unmatched type
     * falls back to the inbox icon, and a null type throws NullPointerException.
     */
    public Drawable getItemDrawable(Context context) {
        if (this.type.equalsIgnoreCase("inbox"))
            return context.getResources().getDrawable(R.drawable.ic_light91);
        else if (this.type.equalsIgnoreCase("share_applink"))
            return context.getResources().getDrawable(R.drawable.ic_party9);
        else if (this.type.equalsIgnoreCase("android_appstore"))
            return context.getResources().getDrawable(R.drawable.ic_speechbubble7);
        else if (this.type.equalsIgnoreCase("link"))
            return context.getResources().getDrawable(R.drawable.ic_item);
        else if (this.type.equalsIgnoreCase("tel"))
            return context.getResources().getDrawable(R.drawable.ic_tel);

        else return context.getResources().getDrawable(R.drawable.ic_light91);
    }
}
