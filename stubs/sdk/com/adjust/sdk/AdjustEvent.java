// Stand-in for the Adjust SDK's event.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    public final String token;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();
    public double revenue;
    public String currency;

    public AdjustEvent(String token) { this.token = token; }
    /**
     * Keeps null or empty pairs, which Adjust itself rejects.
     */
    public void addCallbackParameter(String key, String value) { callbackParameters.put(key, value); }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
