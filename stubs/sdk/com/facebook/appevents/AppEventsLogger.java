// Stand-in for the Facebook SDK's app event logger: logged events kept in events.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** Each logged event: name and a copy of its parameters; a purchase is "purchase" with value and currency added. */
    public static final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }
    public void logEvent(String name) { logEvent(name, null); }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        Bundle b = params == null ? new Bundle() : new Bundle(params);
        // The amount goes in as a "value" string here; the Facebook SDK logs it as the event's
        // value to sum.
        b.putString("value", amount.toPlainString());
        b.putString("currency", currency.getCurrencyCode());
        events.add(new Pair<>("purchase", b));
    }
}
