package com.dranenix.dreamapp_android.infobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranenix.dreamapp_android.AppTestBase;
import com.dranenix.dreamapp_android.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The skin, the theme colour and the stored pushes. */
public class InfoBaseTest extends AppTestBase {

    static List<Boolean> fetchSkin() {
        List<Boolean> results = new ArrayList<>();
        infoBase().getSkinInfo((name, success) -> results.add(success));
        waitFor(null, () -> !results.isEmpty());
        return results;
    }

    @Test
    public void skinParsingLeavesOutIphoneEntriesAndStopsAtAnItemWithoutAKey() throws Exception {
        assertEquals(List.of(true), fetchSkin());
        assertEquals("http://webshop.example/m/", infoBase().shopURL());
        List<SideMenuItem> items = infoBase().sideMenuItems();
        assertEquals(5, items.size());
        assertTrue(items.stream().noneMatch(i -> i.type.equals("iphone_appstore")));

        skin("{\"type\": \"link\", \"title\": \"신상품\", ", "{\"type\": \"link\", ");
        assertEquals(List.of(false), fetchSkin());
        assertEquals(1, items.size());
        assertEquals(items, infoBase().sideMenuItems());
    }

    @Test
    public void themeColorIsOpaqueRgbOrTheDefault() throws Exception {
        InfoBase ib = infoBase();
        assertEquals(InfoBase.DEFAULT_THEME_COLOR, ib.themeColor());
        for (String[] form : new String[][] {{"#336699", "#ff336699"}, {"336699", "#ff336699"}, {"", InfoBase.DEFAULT_THEME_COLOR}}) {
            ib._skinInfo = new JSONObject().put("data", new JSONObject().put("theme_color", form[0]));
            assertEquals(form[1], ib.themeColor());
        }
        ib._skinInfo = new JSONObject().put("data", new JSONObject());
        assertEquals(InfoBase.DEFAULT_THEME_COLOR, ib.themeColor());
    }

    @Test
    public void pushesAreSavedNewestFirstAndLoadedBackWithTheirUnreadCount() {
        Context context = RuntimeEnvironment.getApplication();
        PushListManager manager = PushListManager.sharedInstance(context);
        manager.addPushItem(new PushItem(push(1, "하나", false, "")));
        manager.addPushItem(new PushItem(push(2, "둘", false, "")));
        manager.addPushItem(new PushItem("not json"));
        manager.savePushListToDisk();
        assertEquals(2, manager.currentPushList.size());

        PushListManager loaded = new PushListManager(context);
        assertEquals("2", loaded.currentPushList.get(0).get(PushItem.KEY_IDN));
        assertEquals("1", loaded.currentPushList.get(1).get(PushItem.KEY_IDN));
        assertEquals(3, loaded.unreadCount);

        loaded.deletePushItem(2);
        assertEquals(1, loaded.currentPushList.size());
        assertEquals("1", loaded.currentPushList.get(0).get(PushItem.KEY_IDN));
        loaded.deletePushItem(9);
        assertEquals(1, loaded.currentPushList.size());

        loaded.markAsAllRead();
        assertEquals(0, new PushListManager(context).unreadCount);
        assertFalse(context.getSharedPreferences(MainActivity.PREFERENCE_NAME, 0).getString("pushList", "").isEmpty());
    }
}
