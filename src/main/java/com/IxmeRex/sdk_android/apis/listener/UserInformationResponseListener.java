package com.IxmeRex.sdk_android.apis.listener;

import com.IxmeRex.sdk_android.models.UserInfo;

/**
 * Listener for {@code UserInfoAPI} responses.
 */
public interface UserInformationResponseListener {

	/** Called with the server's message when the request failed. */
	void onError(String errorMessage);

	/** Called with the signed-in user, already stored in DatabaseHelper. */
	void onSuccess(UserInfo userInfo);
}
