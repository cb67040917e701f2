/*
 * Posts an empty body to /coin and reports the rfcoin value that Gson maps from the answer into
 * CoinInfo. Failures pass on only the message.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.models.CoinInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Fetches the signed-in user's coin balance.
 */
public class GetCoinAPI extends BaseAPI<CoinResponseListener> {

	public GetCoinAPI(Context context) {
		super(context, "/coin");
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		listener.onSuccess(new Gson().fromJson(json, CoinInfo.class).getRfcoin());
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onError(message);
	}
}
