/*
 * Drives GameActivity end to end under Robolectric. It starts SdkServerStandIn on its default
 * port, creates a fresh account over plain HTTP, and builds the activity so that a LoginDialog is
 * expected to be showing. It then fills in and clicks that dialog and pumps the main looper until
 * a callback has fired and the floating bubble exists. shown prints the topmost dialog and walk
 * prints its visible text views and image buttons. The account must exist before login_btn is
 * clicked, and the looper must be idled because BaseAPI posts its answers to the main thread.
 */
package com.IxmeRex.sdk_android.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.LoginDialog;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.server.SdkServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

/** Runs GameActivity on Robolectric against the server stand-in (see README) and prints what happens. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        new SdkServerStandIn().start(SdkServerStandIn.DEFAULT_PORT);
        String name = "player" + System.currentTimeMillis() % 100000, password = "secret1";
        // An account made as the server's register page makes one: its form POSTs this JSON to /signup.
        String body = String.format("{\"username\":\"%s\",\"password\":\"%s\",\"confirmPassword\":\"%2$s\","
                + "\"email\":\"%1$s@mail.test\",\"loginType\":\"next_id\"}", name, password);
        // Sends the signup synchronously on the test thread and prints only the answer body; the
        // HTTP status is not checked.
        System.out.println("signup: " + HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + SdkServerStandIn.DEFAULT_PORT + "/signup")).POST(BodyPublishers.ofString(body)).build(),
                BodyHandlers.ofString()).body());

        // setup() runs create, start, resume and visible, so onCreate has called GameSDK.init and
        // login and onResume has been forwarded before the dialog is inspected.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = game.get();
        // Returns null when no dialog is showing, which makes the assertion below fail.
        Dialog login = shown();
        assertTrue("the login dialog did not show", login instanceof LoginDialog);

        ((EditText) login.findViewById(R.id.username_input)).setText(name);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        System.out.println("typed " + name + " / " + password + ", clicking login_btn");
        login.findViewById(R.id.login_btn).performClick();
        // The loop ends only when a callback is recorded and FloatingBubbleView.find returns a
        // view. Each pass idles the main looper so that answers posted by BaseAPI's worker thread
        // run, then sleeps 10 ms to let that thread progress. After 10 seconds the assertion fails
        // the run.
        long end = System.currentTimeMillis() + 10000;
        while (activity.fired.isEmpty() || FloatingBubbleView.find(activity) == null) {
            assertTrue("no callback in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Thirty more rounds of idling and 10 ms sleeps, about 300 ms, let any work posted after
        // the first callback run before the state is printed.
        for (int i = 0; i < 30; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
        System.out.println("callbacks fired: " + activity.fired);
        System.out.println("bubble on screen: " + (FloatingBubbleView.find(activity) != null));
        // Prints whatever dialog is showing after login; the return value is ignored.
        shown();
        // Drives the rest of the lifecycle so GameActivity.onDestroy reaches GameSDK.onDestroy;
        // the next line shows whether the bubble is still found afterwards.
        game.pause().stop().destroy();
        System.out.println("after onDestroy, bubble on screen: " + (FloatingBubbleView.find(activity) != null));
    }

    /**
     * Reports the most recently created dialog. It prints and returns it only while it is showing,
     * else it prints none and returns null.
     */
    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog showing: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
        if (dialog == null || !dialog.isShowing()) return null;
        walk(dialog.getWindow().getDecorView());
        return dialog;
    }

    /**
     * Prints the visible view tree depth first. isShown also checks the ancestors, so a hidden
     * group skips its whole subtree. EditText and Button are TextViews, so they are printed rather
     * than descended into.
     */
    private static void walk(View view) {
        if (!view.isShown()) return;
        // Views without an id print an empty id; getResourceEntryName gives the bare name, such as
        // username_input.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Shows the text in quotes when there is any, else the hint, so empty inputs still
            // identify themselves.
            System.out.println("  " + t.getClass().getSimpleName() + " " + id + (t.length() > 0 ? " \"" + t.getText() + "\"" : " hint \"" + t.getHint() + "\""));
        } else if (view instanceof ImageButton) {
            System.out.println("  ImageButton " + id);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i));
        }
    }
}
