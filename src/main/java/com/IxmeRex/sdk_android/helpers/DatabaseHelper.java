/*
 * Persists the session through the key/value store from AppPreferencesEnum: tokens, login type,
 * user id, a verification flag, user info and a notification list. The first getInstance(Context)
 * call creates the one shared instance, and the no-argument getInstance throws until then. Lists
 * and user info are stored as JSON strings, and the literal "{}" marks an empty slot: readers
 * return null for it and the clear methods write it.
 */
package com.IxmeRex.sdk_android.helpers;

import android.content.Context;

import com.IxmeRex.sdk_android.helpers.database.AppKey;
import com.IxmeRex.sdk_android.helpers.database.AppPreferencesEnum;
import com.IxmeRex.sdk_android.models.Notify;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DatabaseHelper {
	private static volatile DatabaseHelper _instance;
	private final AppPreferencesEnum db;

	private DatabaseHelper(Context context) {
		db = AppPreferencesEnum.getInstance(context);
	}

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static DatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new DatabaseHelper(context);
		}

		return _instance;
	}

	public static DatabaseHelper getInstance() {
		if (_instance == null) {
			throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
		}

		return _instance;
	}

	/**
	 * Reads the stored list, appends, and rewrites the whole JSON array; a null notify leaves
	 * storage untouched. getNotifications returns null for the "{}" marker or a parse failure, so
	 * a fresh list is started in those cases.
	 */
	public void addNotification(Notify notify) {
		ArrayList<Notify> lstNotify = getNotifications();
		if (notify != null) {
			if (lstNotify == null) lstNotify = new ArrayList<>();

			lstNotify.add(notify);
			Gson gson = new Gson();
			db.put(AppKey.NOTIFY, gson.toJson(lstNotify));
		}
	}

	public void clearDatabase() {
		db.clear();
	}

	public void clearNeedVerification() {
		db.put(AppKey.NEED_VERIFICATION, false);
	}

	public void clearNotifications() {
		db.put(AppKey.NOTIFY, "{}");
	}

	public void clearUserId() {
		db.remove(AppKey.USER_ID);
	}

	public void clearUserInfo() {
		db.put(AppKey.AUTH, "{}");
	}

	public String getAccessToken() {
		return db.getString(AppKey.ACCESS_TOKEN, "");
	}

	public LoginType getLoginType() {
		String loginType = db.getString(AppKey.LOGIN_TYPE, LoginType.NEXT_ID.toString());
		return LoginType.fromString(loginType);
	}

	public boolean getNeedVerification() {
		return db.getBoolean(AppKey.NEED_VERIFICATION, false);
	}

	public ArrayList<Notify> getNotifications() {
		try {
			Gson gson = new Gson();
			String json = db.getString(AppKey.NOTIFY, "{}");

			// An exact "{}" means cleared or never set; Gson writes a list as an array, so a
			// stored list, even an empty "[]", never matches.
			if (json.contentEquals("{}")) return null;

			Type type = new TypeToken<ArrayList<Notify>>() {
			}.getType();
			return gson.fromJson(json, type);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public String getRefreshToken() {
		return db.getString(AppKey.REFRESH_TOKEN, "");
	}

	/**
	 * Returns the stored id when positive. Otherwise it takes a positive id from the stored user
	 * info and writes it back under USER_ID, so the next call hits the fast path; failing both, it
	 * returns -1.
	 */
	public int getUserId() {
		int userId = db.getInt(AppKey.USER_ID, -1);

		if (userId > 0) return userId;

		UserInfo ui = getUserInfo();
		if (ui != null && ui.getUserId() > 0) {
			setUserId(ui.getUserId());
			return ui.getUserId();
		}

		return -1;
	}

	public UserInfo getUserInfo() {
		try {
			Gson gson = new Gson();
			String json = db.getString(AppKey.AUTH, "{}");

			if (json.contentEquals("{}")) return null;

			return gson.fromJson(json, UserInfo.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public void setAccessToken(String token) {
		db.put(AppKey.ACCESS_TOKEN, token);
	}

	public void setLoginType(LoginType loginType) {
		db.put(AppKey.LOGIN_TYPE, loginType.toString());
	}

	public void setNeedVerification(boolean verification) {
		db.put(AppKey.NEED_VERIFICATION, verification);
	}

	public void setNotification(ArrayList<Notify> lstNotify) {
		if (lstNotify == null) db.put(AppKey.NOTIFY, "{}");
		else {
			Gson gson = new Gson();
			db.put(AppKey.NOTIFY, gson.toJson(lstNotify));
		}
	}

	public void setRefreshToken(String token) {
		db.put(AppKey.REFRESH_TOKEN, token);
	}

	public void setUserId(int userId) {
		db.put(AppKey.USER_ID, userId);
	}

	/**
	 * getUserInfo parses this string with Gson into UserInfo, so it depends on UserInfo.toString
	 * producing that class's JSON.
	 */
	public void setUserInfo(UserInfo userInfo) {
		if (userInfo == null) db.put(AppKey.AUTH, "{}");
		else {
			db.put(AppKey.AUTH, userInfo.toString());
		}
	}
}
