// Stand-in for the Facebook SDK's app event logger (h1.o_2): logged events kept in events.
package h1;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class o_2 {
    /** Each logged event: name and a copy of its parameters; a purchase is "purchase" with value and currency added. */
    public static final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    public static o_2 e(Context context) { return new o_2(); }
    public void b(String name) { c(name, null); }

    public void c(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public void d(BigDecimal amount, Currency currency, Bundle params) {
        Bundle b = params == null ? new Bundle() : new Bundle(params);
        b.putString("value", amount.toPlainString());
        b.putString("currency", currency.getCurrencyCode());
        events.add(new Pair<>("purchase", b));
    }
}
