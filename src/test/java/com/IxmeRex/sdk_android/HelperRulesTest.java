/*
 * Tests helper behaviour: the password field's eye icon in LoginDialog, DES encryption, MD5 and
 * the password derived from it, and the regex check, whose result is true when the input does not
 * match. Touch tests lay the field out first so that positions fall on real bounds.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.IxmeRex.sdk_android.dialogs.LoginDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.helpers.secure.DES;
import com.IxmeRex.sdk_android.helpers.secure.OSCrypt;

import org.junit.Test;

import java.security.GeneralSecurityException;

public class HelperRulesTest extends SdkTestBase {
    /**
     * The input types expected while the password is masked and while it is shown.
     */
    private static final int HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int SHOWN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    /**
     * Measures and lays the field out at 400×100 so that the touch x is judged against a real
     * width, at y 50, the vertical middle; the event is recycled after dispatch.
     */
    private static void touch(EditText e, int action, float x) {
        e.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        e.layout(0, 0, 400, 100);
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, 50, 0);
        e.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * Slot 2 of the relative compound drawables is the end slot; the result is the resource id the
     * drawable was created from.
     */
    private static int endIcon(EditText e) {
        return shadowOf(e.getCompoundDrawablesRelative()[2]).getCreatedFromResId();
    }

    @Test
    public void passwordEyeToggle() {
        sdk.login();
        Dialog d = shownDialog();
        assertTrue(d instanceof LoginDialog);
        EditText user = d.findViewById(R.id.username_input);
        EditText pass = d.findViewById(R.id.password_input);
        // Only the password field gets an end icon.
        assertNull(user.getCompoundDrawablesRelative()[2]);
        assertEquals(HIDDEN, pass.getInputType());
        assertEquals(R.drawable.ic_eye, endIcon(pass));
        // An UP away from the icon at x 5 and a DOWN on it at x 398 both leave the input masked;
        // only an UP on the icon toggles it.
        touch(pass, MotionEvent.ACTION_UP, 5);
        touch(pass, MotionEvent.ACTION_DOWN, 398);
        assertEquals(HIDDEN, pass.getInputType());
        touch(pass, MotionEvent.ACTION_UP, 398);
        assertEquals(SHOWN, pass.getInputType());
        assertEquals(R.drawable.ic_eye_off, endIcon(pass));
        // A second UP on the icon restores the masked type and the ic_eye icon.
        touch(pass, MotionEvent.ACTION_UP, 398);
        assertEquals(HIDDEN, pass.getInputType());
        assertEquals(R.drawable.ic_eye, endIcon(pass));
    }

    @Test
    public void desRoundTrip() throws Exception {
        String s = "user42|token:Ünï";
        String enc = DES.Encrypt("key-one", s);
        // The output is uppercase hex and the same for repeated calls, so encryption is
        // deterministic; decryption also accepts lowercase hex, and the non-ASCII characters
        // survive the round trip.
        assertTrue(enc.matches("[0-9A-F]+"));
        assertEquals(enc, DES.Encrypt("key-one", s));
        assertEquals(s, DES.Decrypt("key-one", enc));
        assertEquals(s, DES.Decrypt("key-one", enc.toLowerCase()));
        String other;
        // With the wrong key, decryption may throw or return other text; either way the original
        // must not come back.
        try {
            other = DES.Decrypt("key-two", enc);
        } catch (GeneralSecurityException e) {
            other = null;
        }
        assertNotEquals(s, other);
    }

    @Test
    public void md5AndPassword() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", OSCrypt.MD5("abc"));
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", OSCrypt.MD5("363"));
        // generatorPassword(a, b) gives the first eight hex digits of MD5(a + b); "ab" and "c"
        // form "abc", whose digest starts with 90015098.
        assertEquals("90015098", Utilities.generatorPassword("ab", "c"));
        assertEquals("00411460", Utilities.generatorPassword("36", "3"));
    }

    @Test
    public void regexCheckIsInverted() {
        // Returns false when the whole string matches and true on a mismatch or a null input.
        assertFalse(Utilities.isValidatedWithRegex("abc", "[a-z]+"));
        assertTrue(Utilities.isValidatedWithRegex("ab1", "[a-z]+"));
        assertTrue(Utilities.isValidatedWithRegex(null, "[a-z]+"));
    }
}
