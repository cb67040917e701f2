/*
 * Posts to /userinfo and maps the whole answer into UserInfo with Gson. It writes the profile,
 * user id and verification flag into DatabaseHelper before telling the listener.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Fetches the signed-in user and stores it (user info, user id, need-verification flag).
 */
public class UserInfoAPI extends BaseAPI<UserInformationResponseListener> {

	public UserInfoAPI(Context context) {
		super(context, "/userinfo");
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.setUserInfo(userInfo);
		// Overwrites the id that SignInAPI stored, so after a fetch the stored id is the
		// profile's.
		db.setUserId(userInfo.getUserId());
		db.setNeedVerification(userInfo.isNeedVerify());
		listener.onSuccess(userInfo);
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onError(message);
	}
}
