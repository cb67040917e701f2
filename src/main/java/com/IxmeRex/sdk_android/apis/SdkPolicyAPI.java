/*
 * Fetches /policy and fans one answer out into four listener calls, always in this order: policy,
 * bubble, pay config, verify policy. Any failure calls only onPolicyError, so none of the four is
 * called then.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Fetches the game's SDK policy: sign-in options, floating bubble, pay methods and their bonus,
 * phone verification.
 */
public class SdkPolicyAPI extends BaseAPI<SdkPolicyAPI.PolicyListener> {

	public interface PolicyListener {
		void onPolicy(boolean allowGuestMode, boolean registerViaWebview, String policyUrl, String supportPageUrl);

		void onBubblePolicy(boolean bubbleEnabled);

		/** A bonus factor km of 1.05 means 5% more coins by that method. */
		void onPayConfig(boolean webpay, boolean googlepay, float webpayKm, float googlepayKm);

		void onVerifyPolicy(boolean otpEnforced);

		void onPolicyError();
	}

	public SdkPolicyAPI(Context context) {
		super(context, "/policy");
	}

	/**
	 * Missing or null flags read as false, so a feature stays off unless the answer turns it on.
	 */
	private static boolean flag(JsonObject json, String name) {
		JsonElement e = json.get(name);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	/**
	 * Missing or null factors read as 1f, meaning no bonus; a value of 1.1 would mean 10% more
	 * coins.
	 */
	private static float factor(JsonObject json, String name) {
		JsonElement e = json.get(name);
		return e == null || e.isJsonNull() ? 1f : e.getAsFloat();
	}

	@Override
	protected void onAnswer(JsonObject json, String text) {
		listener.onPolicy(flag(json, "allowGuestMode"), flag(json, "registerViaWebview"),
				string(json, "policyUrl"), string(json, "supportPageUrl"));
		listener.onBubblePolicy(flag(json, "bubble"));
		listener.onPayConfig(flag(json, "webpay"), flag(json, "googlepay"),
				factor(json, "webpayKm"), factor(json, "googlepayKm"));
		listener.onVerifyPolicy(flag(json, "otpEnforced"));
	}

	@Override
	protected void onFailure(String message, int status) {
		listener.onPolicyError();
	}
}
