package com.dranenix.dreamapp_android.infobase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranenix.dreamapp_android.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushListManager  {

    protected final String PUSH_LIST = "pushList";
    protected final String PUSH_UNREAD_CNT = "pushUnreadCount";

    public ArrayList<PushItem> currentPushList;
    public int unreadCount = 0;


    private static PushListManager sharedInstance;
    private static Context _context;
    protected SharedPreferences sharedPrefs;
    SharedPreferences.Editor sharedPrefsEditor;

    public PushListManager(Context context) {
        _context = context;
        sharedPrefs = _context.getSharedPreferences(MainActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
        currentPushList = new ArrayList<PushItem>();
        loadPushListFromDisk();

    }

    /**
     * The first caller's context is kept; later callers get the same instance whatever they pass.
     */
    public static PushListManager sharedInstance(Context context) {

        if (sharedInstance == null) {
            sharedInstance = new PushListManager(context);
        }

        return sharedInstance;
    }

    public void loadPushListFromDisk() {
        String pList = sharedPrefs.getString(PUSH_LIST, null);
        unreadCount = sharedPrefs.getInt(PUSH_UNREAD_CNT, 0);

        if (pList != null) {
            Log.d(PUSH_LIST, pList);

            try {
                // Clearing before parsing means a JSONException partway leaves only the items read
                // so far.
                currentPushList.clear();
                // Expected form is {"pushList": [item, ...]}, as savePushListToDisk writes it.
                JSONObject rawObjectList = new JSONObject(pList);
                JSONArray listArray = rawObjectList.getJSONArray(PUSH_LIST);

                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject listItem = (JSONObject) listArray.get(i);
                    PushItem pushItem = new PushItem(listItem);
                    currentPushList.add(pushItem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



        } else {
            Log.d(PUSH_LIST, "Push Array is Empty") ;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public  void savePushListToDisk() {

        JSONObject rawJsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < currentPushList.size(); i++) {
            PushItem item = currentPushList.get(i);
            JSONObject obj = item.getJSON();
            if (obj != null)
                jsonArray.put(obj);
        }

        try {
            rawJsonObject.put(PUSH_LIST, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = rawJsonObject.toString();

        sharedPrefsEditor = sharedPrefs.edit();
        // clear() wipes every key in this preferences file, not just the list and count, so
        // anything else stored here is lost on each save.
        sharedPrefsEditor.clear();
        sharedPrefsEditor.putInt(PUSH_UNREAD_CNT, unreadCount);
        sharedPrefsEditor.putString(PUSH_LIST, jsonString);
        sharedPrefsEditor.apply();
        // apply() updates the in-memory preferences at once, so this reload sees the new JSON;
        // items whose getJSON() returned null drop out of currentPushList here.
        loadPushListFromDisk();
    }

    /**
     * Newest first and unread; nothing is stored until savePushListToDisk.
     */
    public void addPushItem(PushItem item) {
        unreadCount = unreadCount + 1;
        currentPushList.add(0, item);
    }

    public void deletePushItem(int idn) {
        for (PushItem item : currentPushList) {
            if (String.valueOf(idn).equals(String.valueOf(item.get(PushItem.KEY_IDN)))) {
                deletePushItem(item);
                return;
            }
        }
    }

    public void deletePushItem(PushItem item) {
        currentPushList.remove(item);
    }

    /**
     * Persists only the count; the list is unchanged.
     */
    public void markAsAllRead() {
        unreadCount = 0;
        sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.remove(PUSH_UNREAD_CNT);
        sharedPrefsEditor.putInt(PUSH_UNREAD_CNT, 0);
        sharedPrefsEditor.apply();

    }


}
