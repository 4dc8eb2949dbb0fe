/*
 * Holds app-wide configuration and device identity for a shop app and exchanges them with a
 * backend server. One shared instance from sharedInstance keeps the Context, the skin and
 * order-parse data fetched from the server, and the advertising and GCM registration IDs. Most
 * server calls follow one pattern: build form fields starting with shop_key, append a per-call
 * action string resource to apiURL(), and post through HttpClient with a callback. The two IDs
 * arrive by separate async paths, instantiateAdId and startGCMService, and each path calls
 * trackDevice once its own ID is set. startGCMService needs setMainActivity to have been called
 * first, because its preference file and its error dialog use that activity.
 */
package com.dranenix.dreamapp_android.infobase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dranenix.dreamapp_android.MainActivity;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.httpclient.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoBase {

	private static final String LOG_TAG = "InfoBase";
	/**
	 * Static and overwritten by every constructor call, so all instances share whichever Context
	 * was passed last; every resource lookup and HttpClient in this class uses it.
	 */
	private static Context _context = null;
	/**
	 * Created lazily by sharedInstance; later calls return this same object.
	 */
	private static InfoBase sharedInfoBase = null;
	/**
	 * Set in startGCMService, or inside registerInBackground if it is still null, before register
	 * is called.
	 */
	private static GoogleCloudMessaging gcm = null;

	/**
	 * Eight hex digits in alpha, red, green, blue order, the same shape themeColor builds from the
	 * server value.
	 */
	public static String DEFAULT_THEME_COLOR = "#ffff6975";
	private MainActivity _mainActivity = null;

	public Boolean rotationAllowed = false; // 회전 허용

	/**
	 * The sender ID that registerInBackground passes to gcm.register.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Written from the AdIdGetter background thread; while it is null, trackDevice, sendVisited
	 * and the two log calls send nothing.
	 */
	public String adID = null;
	/**
	 * Holds an empty string while no valid stored registration exists and registerInBackground is
	 * running; otherwise holds the loaded or newly registered GCM ID.
	 */
	public String regid = null;
	String appName = "DA_Core";

	// InfoBase Properties
	protected JSONObject _skinInfo = null;
	/**
	 * Set to the server's response.data only when its success flag is true; null before the first
	 * answer and after an unsuccessful one.
	 */
	protected JSONObject _orderParseMap = null;
	protected String shopURL = null;
	/**
	 * Reused across getSkinInfo calls: the list is cleared and refilled, not replaced.
	 */
	protected ArrayList<SideMenuItem> _sideMenuItems = null;

	// Register Device ID
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Key for the versionCode stored beside the registration ID, which lets getRegistrationId
	 * detect an upgrade.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code passed to getErrorDialog when the user can repair Play Services.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * 푸쉬 메시지를 눌렀을 때 수행될 주소를 생성합니다
	 */
	public String createRedirectURL(int key_idn) {
		// Example: with key_idn 42 the result is apiURL(), then the pushRedirect string, then
		// "&p_push_idn=42".
		String action = _context.getResources().getString(R.string.pushRedirect);
		return (apiURL() + action + ("&p_push_idn=" + key_idn));
	}

	public InfoBase(Context context) {
		_context = context;
	}

	public void setMainActivity(MainActivity ac) {
		_mainActivity = ac;
	}

	// JSON형식으로 서버에서 받아온 스킨 정보를 반환합니다.
	public JSONObject skinInfo() {
		return _skinInfo;
	}

	public JSONObject orderParseMap() {
		return _orderParseMap;
	}

	// 서버에서 받은 Skin 정보로부터 테마색상을 반환합니다.
	public String themeColor() {
		String theme_color = null;

		if (_skinInfo != null) {
			try {
				// A missing data object or theme_color key throws here, which leaves theme_color
				// null and so returns the default.
				theme_color = _skinInfo.getJSONObject("data").getString("theme_color");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The server colour is read as RGB. Any '#' is removed and an opaque "ff" alpha is
			// added in front, so "#336699" or "336699" becomes "#ff336699". A missing or empty value
			// falls back to DEFAULT_THEME_COLOR.
			if (theme_color != null && theme_color.length() > 0) {
				theme_color = theme_color.replace("#", "");
				return ("#ff" + theme_color);
			}
		}

		return DEFAULT_THEME_COLOR;
	}

	public String shopURL() {
		return shopURL;
	}

	public String shopKey() {
		return _context.getString(R.string.shopKey);
	}

	public String apiURL() {
		// Two-step lookup: the Vendor string names another string resource, and that resource's
		// value is the base URL. If Vendor is "abc", the result is the string resource named abc.
		// getIdentifier returns 0 when no such resource exists, and getString then throws
		// Resources.NotFoundException.
		String vend = vendor();

		return _context.getResources().getString(
				_context.getResources().getIdentifier(vend, "string", _context.getPackageName()));
	}

	public String vendor() {
		return _context.getResources().getString(R.string.Vendor);
	}

	public ArrayList<SideMenuItem> sideMenuItems() {
		return _sideMenuItems;
	}

	public static InfoBase sharedInstance(Context context) {

		// Only the first call's context is used to build the instance; a later call with another
		// context gets the existing instance back unchanged.
		if (sharedInfoBase == null) {
			sharedInfoBase = new InfoBase(context);
		}

		return sharedInfoBase;
	}

	public void instantiateAdId() {
		// An AsyncTask may be executed only once, so each call makes a new one.
		AdIdGetter getter = new AdIdGetter();
		getter.execute();
	}

	// AsyncTask for getting AdId
	private class AdIdGetter extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// When Play Services is unavailable, adID stays null and this path never reaches
			// trackDevice.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS) {
				AdvertisingIdClient.Info adInfo = null;
				try {
					// This Play Services call blocks and must not run on the main thread, which is
					// why it sits in doInBackground.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
					adID = adInfo.getId();

					// trackDevice runs on this background thread and posts only if regid is
					// already present.
					trackDevice();
				} catch (IOException | GooglePlayServicesNotAvailableException
						| GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	// PERSISTENT UUID
	public String UUID() {
		// The "InfoBase" preference file is separate from the GCM file named after MainActivity,
		// so the clear below cannot erase the registration ID.
		SharedPreferences prefs = _context.getSharedPreferences("InfoBase", Context.MODE_PRIVATE);
		String retId = prefs.getString("UUID", null);

		// A UUID is generated only once per install; later calls read the stored value until the
		// app's data is cleared.
		if (retId == null) {
			String newUuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			// clear empties the whole "InfoBase" file before the new UUID is written; this runs
			// only when no UUID is stored.
			editor.clear();
			editor.putString("UUID", newUuid);
			editor.apply();

			retId = newUuid;
		}

		return retId;
	}

	/**
	 * Callback for getSkinInfo, given the name "getSkinInfo" and whether the response was parsed.
	 */
	public interface InfoBaseCallback {
		public void onFunctionDone(String functionName, boolean success);
	}

	public void getSkinInfo(final InfoBaseCallback infobaseCallback) {
		// Declared final so the anonymous callback can call parseJSONObject on this same client.
		final HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "getSkinInfo : " + httpData);

				if (httpData != null) {
					try {
						// _skinInfo is assigned before the rest is parsed, so a later
						// JSONException leaves it set while shopURL and the side menu may be only
						// partly updated.
						_skinInfo = client.parseJSONObject(httpData).getJSONObject("response");

						JSONObject data = _skinInfo.getJSONObject("data");

						// 1. ShopURL Setting
						String shop_url = data.getString("shop_url");
						// An empty shop_url is stored as null, so shopURL() returns either a
						// non-empty string or null.
						if (shop_url != null && shop_url.length() > 0) {
							shopURL = shop_url;
						} else {
							shopURL = null;
						}

						// 2. Side Menu Setting
						JSONArray sidemenu_items = data.getJSONArray("sidebar_components");
						if (sidemenu_items != null) {
							if (_sideMenuItems == null) {
								_sideMenuItems = new ArrayList<SideMenuItem>();
							}
							// Clearing before refilling keeps repeated calls from doubling the
							// menu.
							_sideMenuItems.clear();

							// make sideMenuItem Arraylist
							for (int i = 0; i < sidemenu_items.length(); i++) {
								JSONObject jsonItem = sidemenu_items.getJSONObject(i);
								if (jsonItem != null) {
									// getString throws on a missing key, so an item without type,
									// title or content ends the loop and reports failure; items
									// added before it stay in the list.
									String type = jsonItem.getString("type");
									String title = jsonItem.getString("title");
									String content = jsonItem.getString("content");

									// Items of type iphone_appstore are skipped in any letter
									// case; all other items keep the server's order.
									if (!type.equalsIgnoreCase("iphone_appstore")) {
										SideMenuItem item = new SideMenuItem(type, title, content, jsonItem);
										_sideMenuItems.add(item);
									}
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						didSuccess = false;
						infobaseCallback.onFunctionDone("getSkinInfo", didSuccess);
						// The return keeps the success callback below from also firing.
						return;
					}

					// When httpData is null, neither callback call is reached.
					didSuccess = true;
					infobaseCallback.onFunctionDone("getSkinInfo", didSuccess);
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.e(LOG_TAG, "getSkinInfo Failed : " + httpData + "\n\n RETRYING.... after 3 secs ");

				didSuccess = false;
				try {
					// Waits three seconds on the thread that delivers this callback, then starts a
					// fresh request with the same callback.
					Thread.sleep(3000);
					getSkinInfo(infobaseCallback); // 실패한 경우에 3초가 지난 후에 재시도 하도록 합니다.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// This runs after the retry has been issued, so the caller first sees false and
				// may later get a second result from the retry.
				infobaseCallback.onFunctionDone("getSkinInfo", didSuccess);
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));

		String action = _context.getResources().getString(R.string.getSkinInfo);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void getOrderParseMap() {
		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "getOrderParseMap : " + httpData);

				if (httpData != null) {
					// didSuccess is set before parsing and stays true even if parsing throws.
					didSuccess = true;
					try {
						JSONObject resp = new JSONObject(httpData).getJSONObject("response");
						// getBoolean throws if success is missing, which leaves _orderParseMap
						// unchanged.
						boolean success = resp.getBoolean("success");

						if (success) {
							_orderParseMap = resp.getJSONObject("data");
						} else {
							_orderParseMap = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.e(LOG_TAG, "getOrderParseMap : " + httpData);

				try {
					// Retries every five seconds with no limit until a response arrives; meanwhile
					// orderParseMap() keeps returning its previous value.
					Thread.sleep(5000);
					Log.e(LOG_TAG, "getOrderParseMap : " + httpData + " \n RETRYING..... ");
					getOrderParseMap();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));

		String action = _context.getResources().getString(R.string.getOrderParseMap);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	/**
	 * The ad ID and the registration ID come from separate async paths (AdIdGetter,
	 * startGCMService and registerInBackground). Each path calls this method once its own value is
	 * set. Only a call made after both exist sends anything (an empty regid, set while the
	 * registration is still running, counts as none), so the request may go out more than once.
	 */
	public void trackDevice() {
		// sendVisited has the same guard as this method, so both requests are skipped
		// together.
		sendVisited();

		// 광고 ID와 등록 ID가 모두 있을 때만 전송합니다.
		if (adID == null || regid == null || regid.isEmpty()) {
			return;
		}

		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "trackDevice : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.e(LOG_TAG, "trackDevice : ");
			}
		};

		// get Application version name from the package info
		String app_ver = "0.0.0.1";
		try {
			// Sends versionName, the display string, whereas getAppVersion reads the numeric
			// versionCode.
			app_ver = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.v(LOG_TAG, e1.getMessage());
		}

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));
		// install_code is the UUID kept per install; device_code is the advertising ID.
		nameValuePair.add(new BasicNameValuePair("install_code", UUID()));
		nameValuePair.add(new BasicNameValuePair("platform", "GCM"));
		nameValuePair.add(new BasicNameValuePair("push_token", regid));
		nameValuePair.add(new BasicNameValuePair("app_version", app_ver));

		// placeholder phone number
		nameValuePair.add(new BasicNameValuePair("phone_no", "010-0000-0000"));

		String action = _context.getResources().getString(R.string.trackDevice);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void sendVisited() {

		// 광고 ID와 등록 ID가 모두 있을 때만 전송합니다.
		if (adID == null || regid == null || regid.isEmpty()) {
			return;
		}

		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "sendVisited : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.d(LOG_TAG, "sendVisited : " + httpData);
			}
		};

		// Only shop, device and platform are sent; no push token or install code.
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));
		nameValuePair.add(new BasicNameValuePair("platform", "GCM"));

		String action = _context.getResources().getString(R.string.sendVisited);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void pushContent(String push_idn) {
		// Sends no shop_key and does not check adID, so it posts even before the advertising ID is
		// known.
		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "pushContent : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.d(LOG_TAG, "pushContent : " + httpData);
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("p_push_idn", push_idn));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));
		nameValuePair.add(new BasicNameValuePair("platform", "GCM"));

		String action = _context.getResources().getString(R.string.pushContent);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void registerOrderInfo(JSONObject orderInfo) {
		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "registerOrderInfo : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.d(LOG_TAG, "registerOrderInfo : " + httpData);
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));

		try {
			// Each getString throws on a missing key, which skips the remaining fields but not the
			// post: if "items" is missing, order_num and order_prices are sent without order_items
			// or pg_source.
			nameValuePair.add(new BasicNameValuePair("order_num", orderInfo.getString("oid")));
			nameValuePair.add(new BasicNameValuePair("order_prices", orderInfo.getString("amt")));
			nameValuePair.add(new BasicNameValuePair("order_items", orderInfo.getString("items")));
			nameValuePair.add(new BasicNameValuePair("pg_source", orderInfo.getString("pg_source")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String action = _context.getResources().getString(R.string.registerOrderInfo);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void registerParseFail(String dump) {
		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "registerParseFail : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.d(LOG_TAG, "registerParseFail : " + httpData);
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));
		// The dump is sent whole as a single form field.
		nameValuePair.add(new BasicNameValuePair("html_dump", dump));

		String action = _context.getResources().getString(R.string.registerParseFail);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void logEntryEnding() {

		// 광고 ID와 등록 ID가 모두 있을 때만 전송합니다.
		if (adID == null || regid == null) {
			return;
		}

		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "logEntryEnding : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.d(LOG_TAG, "logEntryEnding : " + httpData);
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));
		nameValuePair.add(new BasicNameValuePair("platform", "GCM"));

		String action = _context.getResources().getString(R.string.logEntryEnding);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void logAppActivity(String tag, String message) {

		// 광고 ID와 등록 ID가 모두 있을 때만 전송합니다.
		if (adID == null || regid == null) {
			return;
		}

		HttpClient client = new HttpClient(_context);
		HttpClient.HttpClientCallback httpCallback = new HttpClient.HttpClientCallback() {

			Boolean didSuccess = false;

			@Override
			public void onHttpClientFinished(String httpData) {
				Log.d(LOG_TAG, "logAppActivity : " + httpData);

				if (httpData != null) {
					didSuccess = true;
				}
			}

			@Override
			public void onHttpClientFailed(String httpData) {
				Log.d(LOG_TAG, "logAppActivity : " + httpData);
			}
		};

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("shop_key", shopKey()));
		nameValuePair.add(new BasicNameValuePair("device_code", adID));
		nameValuePair.add(new BasicNameValuePair("platform", "GCM"));
		nameValuePair.add(new BasicNameValuePair("log_tag", tag));
		nameValuePair.add(new BasicNameValuePair("log_message", message));

		String action = _context.getResources().getString(R.string.logAppActivity);
		String url = apiURL() + action;
		client.postHttpData(url, httpCallback, nameValuePair);
	}

	public void startGCMService() {
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			// regid is read before the branch below, and the empty string from getRegistrationId
			// selects a fresh registration.
			gcm = GoogleCloudMessaging.getInstance(_context);
			// Returns "" when nothing is stored or when the versionCode has changed since it was
			// stored, for example stored 5 and now 6.
			regid = getRegistrationId(_context);

			// A stored, current ID goes straight to trackDevice; otherwise registration runs first
			// and then calls trackDevice itself.
			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				sendRegistrationIdToBackend();

			}
		} else {
			Log.i(LOG_TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The dialog is built for _mainActivity, so setMainActivity must have been called.
				GooglePlayServicesUtil.getErrorDialog(resultCode, _mainActivity, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i(LOG_TAG, "This device is not supported.");
			}
			// Both unavailable branches return false, so startGCMService goes no further.
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		// The versionCode of the app installed at the time of saving.
		int appVersion = getAppVersion(context);
		Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// apply writes in the background; the caller has already set regid in memory.
		editor.apply();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(LOG_TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(LOG_TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(_context);
					}
					// register blocks on the network. On IOException regid keeps the "" set by
					// startGCMService and nothing is stored, so the next startGCMService tries
					// again.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Send the registration ID to the server.
					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(_context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * 어플리케이션 버전 가져오기
	 *
	 * @param context
	 *            application's context.
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown unchecked, so callers such as getRegistrationId need no handler.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * GCM 등록 정보를 저장하기 위한 SharedPreference 가져오기
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// Dereferences _mainActivity, so setMainActivity must come before startGCMService; the
		// file is named after the activity's simple class name.
		return context.getSharedPreferences(_mainActivity.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	private void sendRegistrationIdToBackend() {
		// Delivering the registration ID is trackDevice itself, so the ID reaches the server only
		// once adID is also set.
		trackDevice();
	}

	public BackButtonBrowsingBehavior getBackButtonBrowsingBehavior() {
		// valueOf needs the resource text to match an enum constant name exactly, including case;
		// otherwise it throws IllegalArgumentException.
		return BackButtonBrowsingBehavior.valueOf(_context.getString(R.string.backButtonBrowsingBehavior));
	}
}
