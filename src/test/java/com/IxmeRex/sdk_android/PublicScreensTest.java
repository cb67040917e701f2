/*
 * Exercises standalone SDK screens and helpers: the NEXT_ID login dialog, the purchase confirm
 * dialog, the test web view, the loading dialog, the custom toast and the spinner adapter. It also
 * covers the image downloader against a local HTTP server, Utilities, and notification storage in
 * DatabaseHelper. Each test builds the screen directly on the base activity, drives it with type
 * and click, and checks the visible text, dialog state, toast or callbacks it produces.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.IxmeRex.sdk_android.dialogs.LoadingDialog;
import com.IxmeRex.sdk_android.dialogs.LoginNextIdDialog;
import com.IxmeRex.sdk_android.dialogs.PurchaseConfirmDialog;
import com.IxmeRex.sdk_android.dialogs.TestWeb;
import com.IxmeRex.sdk_android.helpers.CustomToast;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.ImageDownloaderTask;
import com.IxmeRex.sdk_android.helpers.SpinnerAdapter;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.Notify;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.interfaces.IItem;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import com.IxmeRex.sdk_android.models.enums.LoginType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PublicScreensTest extends SdkTestBase {

    @Test
    public void loginNextIdDialogSignsIn() {
        // signedInUser provides an existing NEXT_ID account; a wrong password must produce the
        // "Wrong password" toast, and the right one logs in as that name and closes the dialog.
        String name = signedInUser(LoginType.NEXT_ID).getUsername();
        Dialog d = new LoginNextIdDialog(activity);
        d.show();
        type(d, R.id.username_input, name);
        type(d, R.id.password_input, "wrong1");
        click(d, R.id.login_btn);
        await(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        type(d, R.id.password_input, "secret1");
        click(d, R.id.login_btn);
        await(() -> callbacks.contains("login:" + name));
        assertFalse(d.isShowing());
    }

    @Test
    public void purchaseConfirmShowsBalanceAndAnswers() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        // The balance shows as 60,444 once loaded, and the UID line shows the signed-in user's id.
        server.setCoins(u.getUserId(), 60444);
        List<String> heard = new ArrayList<>();
        PurchaseConfirmDialog.OnConfirmListener listener = new PurchaseConfirmDialog.OnConfirmListener() {
            @Override public void onConfirm() { heard.add("ok"); }
            @Override public void onCancel() { heard.add("cancel"); }
        };
        Dialog d = new PurchaseConfirmDialog(activity, listener);
        d.show();
        await(() -> "60,444".equals(text(d.findViewById(R.id.confirm_coin_balance))));
        assertEquals("UID: " + u.getUserId(), text(d.findViewById(R.id.confirm_uid)));
        // Confirm closes the dialog; a fresh dialog is used for cancel, so the listener hears ok
        // then cancel in that order.
        click(d, R.id.confirm_ok_btn);
        assertFalse(d.isShowing());
        Dialog d2 = new PurchaseConfirmDialog(activity, listener);
        d2.show();
        click(d2, R.id.confirm_cancel_btn);
        assertEquals(List.of("ok", "cancel"), heard);
    }

    @Test
    public void smallScreens() {
        Dialog web = new TestWeb(activity);
        web.show();
        WebView view = web.findViewById(R.id.webview);
        // The web view must allow JavaScript and load its fixed page when shown.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("https://google.com", shadowOf(view).getLastLoadedUrl());
        LoadingDialog loading = new LoadingDialog(activity);
        // The dialog is shown through startLoadingDialog, so it is fetched from the activity to
        // check that dismissDialog closes it.
        loading.startLoadingDialog();
        Dialog shown = shownDialog();
        assertNotNull(shown);
        loading.dismissDialog();
        assertFalse(shown.isShowing());
        // Markup in the message is rendered rather than shown, so "<b>Hi</b> there" reads as "Hi
        // there".
        CustomToast.makeText(activity, "<b>Hi</b> there", 1).show();
        assertEquals("Hi there", text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)));
        // One item returns a String and the other an Integer; the adapter shows each as text, 42
        // becoming "42", in both the normal and drop-down views.
        ArrayList<IItem> items = new ArrayList<>(List.of(() -> "Alpha", () -> 42));
        SpinnerAdapter<IItem> adapter = new SpinnerAdapter<>(activity, 0, items);
        FrameLayout parent = new FrameLayout(activity);
        assertEquals("Alpha", text(adapter.getView(0, null, parent).findViewById(android.R.id.text1)));
        assertEquals("42", text(adapter.getDropDownView(1, null, parent).findViewById(android.R.id.text1)));
    }

    @Test
    public void imageDownloaderLoadsOrClears() throws Exception {
        // A 3 by 2 PNG lets the width check tell the decoded image apart from any other drawable.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free loopback port; only /a.png is served, and every other path gets a
        // 404 with no body (length -1).
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            boolean ok = ex.getRequestURI().getPath().equals("/a.png");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            ImageView image = new ImageView(activity);
            new ImageDownloaderTask(image).execute(base + "/a.png");
            await(() -> image.getDrawable() instanceof BitmapDrawable);
            assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // A failed download clears the image to null instead of leaving the previous bitmap.
            new ImageDownloaderTask(image).execute(base + "/none.png");
            await(() -> image.getDrawable() == null);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void utilitiesAndNotifications() {
        Date date = new Date(1700000000123L);
        // The ISO form keeps the milliseconds and a Z suffix, and parsing it gives back the same
        // instant.
        assertEquals("2023-11-14T22:13:20.123Z", Utilities.getIsoDate(date));
        assertEquals(date, Utilities.getDateFromIsoDateString(Utilities.getIsoDate(date)));
        assertTrue(Utilities.isValidEmail("a.b@mail.test"));
        assertFalse(Utilities.isValidEmail("a.b@"));
        DatabaseHelper db = DatabaseHelper.getInstance();
        // An empty store returns null rather than an empty list; notifications come back in
        // insertion order as title and message fields.
        assertNull(db.getNotifications());
        db.addNotification(new Notify("t1", "m1"));
        db.addNotification(new Notify("t2", "m2"));
        assertEquals("[{\"title\":\"t1\",\"message\":\"m1\"},{\"title\":\"t2\",\"message\":\"m2\"}]", new Gson().toJson(db.getNotifications()));
        // Clearing returns the store to the empty state, which again reads as null.
        db.clearNotifications();
        assertNull(db.getNotifications());
    }
}
