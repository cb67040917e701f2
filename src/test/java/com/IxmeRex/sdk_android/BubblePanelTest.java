/*
 * Robolectric tests for the floating bubble, the account panel it opens, and the user markers
 * stored by DatabaseHelper. The bubble shows only while a user is signed in and the bubble policy
 * is on. A tap opens the panel, while a drag instead saves its position to shared preferences. The
 * panel loads the balance asynchronously and closes itself before opening the dialog for each
 * action. Private state is read by reflection where the SDK exposes no getter.
 */
package com.IxmeRex.sdk_android;

import static com.IxmeRex.sdk_android.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.IxmeRex.sdk_android.dialogs.*;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.models.Notify;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public class BubblePanelTest extends SdkTestBase {
    /**
     * Unlike the info dialog, the panel is asserted at once after openAccountPanel, so it is shown
     * synchronously.
     */
    private Dialog panel() {
        sdk.openAccountPanel();
        assertTrue(shownDialog() instanceof AccountPanelDialog);
        return shownDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Signs in and then calls login so the bubble gets attached; its attachment is awaited.
     */
    private FloatingBubbleView loggedInBubble() {
        signedInUser(LoginType.NEXT_ID);
        sdk.login();
        await(() -> FloatingBubbleView.find(activity) != null);
        return FloatingBubbleView.find(activity);
    }

    /**
     * Coordinates are relative to the view; downTime, eventTime and metaState are all 0, which is
     * enough for the bubble's handler to tell a tap from a drag.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * name must be declared on exactly that class.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void floatingBubble() {
        // Switching the policy off and on while nobody is signed in still leaves no bubble, so the
        // policy alone never shows it.
        sdk.applyBubblePolicy(false);
        sdk.applyBubblePolicy(true);
        assertNull(FloatingBubbleView.find(activity));
        FloatingBubbleView b = loggedInBubble();
        // DOWN and UP at the same point count as a tap and open the panel.
        touch(b, MotionEvent.ACTION_DOWN, 10, 100);
        touch(b, MotionEvent.ACTION_UP, 10, 100);
        assertTrue(shownDialog() instanceof AccountPanelDialog);
        shownDialog().dismiss();
        settle();
        touch(b, MotionEvent.ACTION_DOWN, 10, 100);
        // A move from (10,100) to (250,160) is a drag; it opens no panel and saves the position
        // under "okami_bubble", with edge 1 and a y_ratio above 0.4.
        touch(b, MotionEvent.ACTION_MOVE, 250, 160);
        touch(b, MotionEvent.ACTION_UP, 250, 160);
        assertFalse(shownDialog() instanceof AccountPanelDialog);
        SharedPreferences p = activity.getSharedPreferences("okami_bubble", 0);
        assertEquals(1, p.getInt("edge", 0));
        assertTrue(p.getFloat("y_ratio", 0) > 0.4f);
        // The policy hides and restores the bubble for a signed-in user, and logout removes it.
        sdk.applyBubblePolicy(false);
        assertNull(FloatingBubbleView.find(activity));
        sdk.applyBubblePolicy(true);
        assertNotNull(FloatingBubbleView.find(activity));
        sdk.logout();
        assertNull(FloatingBubbleView.find(activity));
    }

    @Test
    public void bubbleLetsAnEndedActivityGo() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        FloatingBubbleView b = FloatingBubbleView.attach(c.get(), () -> { });
        WeakReference<Activity> ended = new WeakReference<>(c.get());
        c.pause().stop().destroy();
        // The system removes an ended activity's windows; nothing calls detach.
        c.get().getWindowManager().removeViewImmediate(b);
        settle();
        c = null;
        b = null;
        // Drops the local strong references, then runs collection up to 20 times until the weak
        // reference clears. The test fails if the bubble or its callbacks keep the destroyed
        // activity reachable.
        for (int i = 0; i < 20 && ended.get() != null; i++) {
            System.gc();
            System.runFinalization();
        }
        assertNull(ended.get());
    }

    @Test
    public void accountPanel() {
        UserLogin u = signedInUser(LoginType.QUICK);
        // A balance of 1234 is expected as "1,234", so the panel formats it with grouping
        // separators.
        server.setCoins(u.getUserId(), 1234);
        sdk.applyVerifyPolicy(true);
        Dialog p = panel();
        await(() -> "1,234".equals(text(p, bubble_balance_text)));
        await(() -> p.findViewById(bubble_phone_row).getVisibility() == View.VISIBLE);
        // Tapping the uid copies the numeric user id to the clipboard as text.
        click(p, bubble_uid_text);
        ClipboardManager cb = activity.getSystemService(ClipboardManager.class);
        assertEquals(String.valueOf(u.getUserId()), cb.getPrimaryClip().getItemAt(0).getText().toString());
        click(p, bubble_phone_action);
        settle();
        assertFalse(p.isShowing());
        Dialog w = shownDialog();
        assertTrue(w instanceof QuickLoginWebViewDialog);
        // The phone action opens the quick-login web dialog in verify mode, shown by the URL
        // ending in "&mode=verify".
        assertTrue(shadowOf((WebView) w.findViewById(quicklogin_webview)).getLastLoadedUrl().endsWith("&mode=verify"));
        w.dismiss();
        // ids and opens are parallel lists, so index i pairs a panel action with the dialog class
        // it must open; a fresh panel is opened each round because every action closes the panel.
        int[] ids = {bubble_username_action, bubble_email_action, bubble_change_password, bubble_topup_card};
        List<Class<?>> opens = List.of(LinkAccountWithNextIdDialog.class, LinkEmailToAccountDialog.class, ChangePasswordDialog.class, PaymentMethodDialog.class);
        for (int i = 0; i < ids.length; i++) {
            Dialog q = panel();
            click(q, ids[i]);
            settle();
            assertFalse(q.isShowing());
            assertTrue(opens.get(i).isInstance(shownDialog()));
            shownDialog().dismiss();
        }
        sdk.applyVerifyPolicy(false);
        // With the verify policy off, the phone row is GONE when the panel opens.
        assertEquals(View.GONE, panel().findViewById(bubble_phone_row).getVisibility());
        settle();
    }

    @Test
    public void balanceRefreshOnResume() throws Exception {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        server.setCoins(u.getUserId(), 10);
        Dialog p = panel();
        await(() -> "10".equals(text(p, bubble_balance_text)));
        server.setCoins(u.getUserId(), 2500);
        // onResume refreshes the balance of a panel that is still open; the panel shows "2,500"
        // without being reopened.
        sdk.onResume();
        await(() -> "2,500".equals(text(p, bubble_balance_text)));
        p.dismiss();
        settle();
        // Dismissing the panel must remove it from the SDK's balanceRefreshables list, so later
        // resumes do not touch a closed dialog.
        assertTrue(((List<?>) field(sdk, "balanceRefreshables")).isEmpty());
    }

    @Test
    public void destroyHidesBubbleAndEndsBilling() throws Exception {
        loggedInBubble();
        Object billing = field(sdk, "billingInApp");
        assertNotNull(field(billing, "playStoreBillingClient"));
        // onDestroy both removes the bubble and sets the billing helper's playStoreBillingClient
        // field to null.
        sdk.onDestroy();
        assertNull(FloatingBubbleView.find(activity));
        assertNull(field(billing, "playStoreBillingClient"));
    }

    @Test
    public void storedUserMarkers() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        assertNull(db.getUserInfo());
        assertNull(db.getNotifications());
        // An empty store returns null for user info and notifications, and -1 for the user id.
        assertEquals(-1, db.getUserId());
        db.setUserInfo(new UserInfo(77, "a", "", false));
        // As asserted, getUserId still gives 77 after clearUserId, and also after clearUserInfo.
        db.clearUserId();
        assertEquals(77, db.getUserId());
        db.clearUserInfo();
        assertNull(db.getUserInfo());
        assertEquals(77, db.getUserId());
        db.addNotification(new Notify("t", "m"));
        assertEquals(1, db.getNotifications().size());
        db.clearNotifications();
        // After clearNotifications the list reads back as null, not as an empty list.
        assertNull(db.getNotifications());
    }

    @Test
    public void infoLinkStates() {
        for (boolean linked : new boolean[]{true, false}) {
            // The dialog is built directly from stored UserInfo with no sign-in; the fourth
            // constructor argument is the link flag that drives every state checked here.
            DatabaseHelper.getInstance().setUserInfo(new UserInfo(5, "a", linked ? "a@b.cc" : "", linked));
            Dialog d = new UserInformationDialog(activity);
            d.show();
            TextView link = d.findViewById(account_link_text);
            assertEquals(!linked, link.isEnabled());
            // A linked account gets a disabled, muted link row and a change-password row, and the
            // email-link row is hidden; an unlinked account gets the reverse.
            assertEquals(activity.getColor(linked ? R.color.text_muted : R.color.brand_orange), link.getCurrentTextColor());
            assertEquals(linked ? View.VISIBLE : View.GONE, d.findViewById(change_password_text).getVisibility());
            assertEquals(linked ? View.GONE : View.VISIBLE, d.findViewById(email_link_text).getVisibility());
            d.dismiss();
        }
    }

    @Test
    public void panelPhoneRowStates() {
        // The rejected token makes the balance fetch fail, which shows "--" in the balance field.
        DatabaseHelper.getInstance().setAccessToken("stale");
        for (boolean verified : new boolean[]{true, false}) {
            sdk.applyVerifyPolicy(true);
            // The two rounds differ only in the fifth constructor argument, passed as !verified;
            // setPhoneVerified is true in both rounds.
            UserInfo ui = new UserInfo(9, "p", "", true, !verified);
            ui.setPhone("+84912345678");
            ui.setPhoneVerified(true);
            DatabaseHelper.getInstance().setUserInfo(ui);
            Dialog p = panel();
            TextView act = p.findViewById(bubble_phone_action);
            // When verified, the action is disabled and labelled BUBBLE_VERIFIED, and clicking it
            // leaves the panel open. Otherwise the click closes the panel and opens the web
            // dialog.
            assertEquals(!verified, act.isEnabled());
            assertEquals(activity.getString(verified ? R.string.BUBBLE_VERIFIED : R.string.BUBBLE_VERIFY), act.getText().toString());
            await(() -> "--".equals(text(p, bubble_balance_text)));
            act.performClick();
            settle();
            assertEquals(verified, p.isShowing());
            assertEquals(!verified, shownDialog() instanceof QuickLoginWebViewDialog);
            // Dismisses whichever dialog is on top: the panel in the verified round, the web
            // dialog otherwise.
            shownDialog().dismiss();
        }
    }
}
