/*
 * Builds a fresh SDK environment before each Robolectric test. It starts the shared server once
 * per JVM and clears the static singleton fields of the SDK classes by reflection. It then
 * installs an auth listener that appends one short record per callback to callbacks, creates an
 * Activity and runs init on a newly built GameSDK. The order matters: singletons are cleared
 * before the listener is set and before getInstance, so both attach to new instances rather than
 * the previous test's. The helpers pump the main looper while waiting for answers from worker
 * threads, and drive dialogs by view id.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.IxmeRex.sdk_android.apis.SignUpAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.database.AppPreferencesEnum;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.server.SdkServerStandIn;
import com.IxmeRex.sdk_android.services.AccountListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: the server stand-in on the port that APP_server_url names, fresh SDK singletons,
 * a host Activity with GameSDK.init run on it, and an AuthCallback that records what fires.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Shared by every test class in the JVM; it is created lazily on the first test and never
     * stopped here.
     */
    protected static SdkServerStandIn server;
    /**
     * Run-wide counter appended by uniqueName, so two names made in the same clock reading still
     * differ.
     */
    private static final AtomicInteger names = new AtomicInteger();
    /**
     * Callback records in firing order, such as "login:bob", "logout" or "payFail:message", which
     * tests compare as a list.
     */
    protected final List<String> callbacks = new CopyOnWriteArrayList<>();
    protected Activity activity;
    protected GameSDK sdk;

    @Before
    public void setUpSdk() throws Exception {
        // The class lock makes the null check and start one step, so the server is started at most
        // once even if test instances run in parallel.
        synchronized (SdkTestBase.class) {
            if (server == null) {
                server = new SdkServerStandIn();
                server.start(SdkServerStandIn.DEFAULT_PORT);
            }
        }
        // Cleared before setAuthListener below: getInstance there then builds a new
        // AccountListenerService, instead of the listener landing on the previous test's instance.
        forgetInstances(GameSDK.class, DatabaseHelper.class, AppPreferencesEnum.class, AccountListenerService.class);
        AccountListenerService.getInstance().setAuthListener(new AuthCallback() {
            @Override public void onLoginSuccess(UserLogin userLogin) { callbacks.add("login:" + userLogin.getUsername()); }
            @Override public void onLoginFail(String message) { callbacks.add("loginFail:" + message); }
            @Override public void onLogoutSuccess() { callbacks.add("logout"); }
            @Override public void onDeleteAccountSuccess() { callbacks.add("delete"); }
            @Override public void onPaymentInit(String response) { callbacks.add("payInit"); }
            @Override public void onPaymentCompleted(String response) { callbacks.add("payDone"); }
            @Override public void onPaymentFail(String message) { callbacks.add("payFail:" + message); }
        });
        // setup() drives the activity through create, start and resume, so init sees a running
        // Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = GameSDK.getInstance();
        sdk.init(activity);
    }

    /** Clears the singleton field of each class, so the next getInstance builds a fresh one. */
    protected static void forgetInstances(Class<?>... types) throws IllegalAccessException {
        // Only fields whose declared type is exactly the class itself are cleared, so a singleton
        // held under a supertype would survive; set(null, ...) works only on static fields.
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Lets answers still on their way arrive before the next test resets the singletons. */
    @After
    public void drain() {
        settle();
    }

    /** Runs the main looper until the condition holds; the API answers arrive from worker threads. */
    protected static void await(BooleanSupplier condition) {
        // Ten-second limit; fail throws AssertionError, which ends the loop and the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks already posted to the main looper, so results that workers post back
            // are handled on this thread before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                // Short pause so worker threads can progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending answers and the dialogs' short dismiss timers finish. */
    protected static void settle() {
        // Pumps for a fixed 300 ms rather than until a condition holds, so every call costs that
        // long.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Dialog shownDialog() {
        // A dismissed latest dialog counts as none, so tests can assert that nothing is on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Throws ClassCastException if the id is not an EditText, and NullPointerException if the
     * dialog has no such view.
     */
    protected static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
    }

    protected static String uniqueName(String prefix) {
        // Example: prefix "u", a nanoTime ending in 12345678 and a third call give "u123456783";
        // the modulo keeps at most eight time digits.
        return prefix + System.nanoTime() % 100000000 + names.incrementAndGet();
    }

    /** A new account of this type (password "secret1") made through SignUpAPI; its session is stored. */
    protected UserLogin signUp(String name, LoginType type) {
        UserLogin[] user = new UserLogin[1];
        // Password and confirmation are both "secret1"; only NEXT_ID accounts get an email, name +
        // "@mail.test", and the others get an empty string.
        SignUpAPI api = new SignUpAPI(activity, name, "secret1", "secret1", type, "", type == LoginType.NEXT_ID ? name + "@mail.test" : "");
        api.setListener(new LoginResponseListener() {
            // Any sign-up error ends the test with the message the API passed.
            @Override public void onError(String message) { fail(message); }
            @Override public void onSuccess(UserLogin userLogin) { user[0] = userLogin; }
        });
        api.Request();
        // Waits up to ten seconds for onSuccess to fill the slot.
        await(() -> user[0] != null);
        return user[0];
    }

    protected UserLogin signedInUser(LoginType type) {
        return signUp(uniqueName("u"), type);
    }

    protected static boolean logged(String tag, String message) {
        // Needs the whole message to match exactly, among the logs kept since the last ShadowLog
        // reset.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> message.equals(l.msg));
    }

    protected static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
