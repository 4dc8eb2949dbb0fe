package com.dranenix.dreamapp_android.infobase;

import org.json.JSONException;
import org.json.JSONObject;

public class PushItem {
	public static String KEY_TITLE = "TITLE"; // String PushTitle
	public static String KEY_CONTENT = "CONTENT"; // String PushContent
	public static String KEY_REDIRECT_FLAG = "REDIRECT"; // Boolean 푸쉬 알림을 눌렀을때 특정 url로 이동 할 것인가?
	public static String KEY_IMAGE_FILE = "IMAGE_FILE"; // String 이미지 파일
	public static String KEY_TEST_FLAG = "TEST"; // Boolean 테스트 푸쉬인가?
	public static String KEY_IDN = "KEY_IDN"; // 키 IDN
	public static String KEY_REGTIME = "REGTIME"; // String RegTime

	/**
	 * Stays null after the no-argument constructor or an unparsable string.
	 */
	protected JSONObject mItem = null;

	public PushItem() {
		super();
	}

	public PushItem(String itemString) {
		super();

		try {
			mItem = new JSONObject(itemString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public PushItem(JSONObject JSONItem) {
		super();

		mItem = JSONItem;
	}

	/**
	 * Returns null when the key is absent, because the JSONException is caught.
	 */
	public Object get(String key) {
		Object o = null;

		try {
			o = mItem.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return o;
	}

	public void setRegTime(String time) {
		try {
			mItem.put(KEY_REGTIME, time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getJSON() {
		return mItem;
	}
}
