/*
 * Static helpers the SDK calls from anywhere: device identity, UTC date conversion, mapping the
 * system locale to a Language and applying one, fetching and storing the signed-in Firebase user's
 * ID token, input checks, the clipboard and delayed dialog dismissal. The password-toggle helpers
 * form a chain. applyPasswordToggles walks a view tree, and isPasswordField picks text fields with
 * a password variation. addPasswordToggle then installs an eye icon and a touch listener once per
 * field, and setEndIcon swaps that icon while keeping the field's other compound drawables. The
 * only state kept between calls is the tag and listener placed on each EditText.
 */
package com.IxmeRex.sdk_android.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.helpers.secure.OSCrypt;
import com.IxmeRex.sdk_android.models.enums.Language;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

   public static final String EMPTY_STRING = "";

   public static String getDeviceName() {
      return Build.MODEL;
   }

   /**
    * Below Android Q the value is read through Settings.System using the Secure key name, and from
    * Q on it is read through Settings.Secure.
    */
   public static String getDeviceId(Context context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
         return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
   }


   /**
    * Formats in UTC with millisecond precision and a literal Z, so epoch zero gives
    * 1970-01-01T00:00:00.000Z. A new formatter per call means no SimpleDateFormat instance is
    * shared between threads.
    */
   public static String getIsoDate(Date date) {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return simpleDateFormat.format(date);
   }

   /**
    * Reverses getIsoDate, so the input must carry exactly three fractional digits and the literal
    * Z. If parsing fails, the stack trace is printed and the current time, taken before parsing,
    * is returned instead of null.
    */
   public static Date getDateFromIsoDateString(String isoDate) {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

      Date date = new Date();
      try {
         date = simpleDateFormat.parse(isoDate);

      } catch (ParseException e) {
         e.printStackTrace();
      }
      return date;

   }

   /**
    * Two-digit month and day and a four-digit year, separated by slashes, in the device's default
    * time zone rather than UTC.
    */
   public static String getFormatDate(Date date) {
      SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

      return dateFmt.format(date.getTime());
   }

   /**
    * Unwraps ContextWrapper layers recursively until an Activity is found, so a theme wrapper
    * around an Activity yields that Activity after one step. It returns null for a null context or
    * when the chain ends at a context that is not a wrapper.
    */
   public static Activity getActivity(Context context) {
      if (context == null) {
         return null;
      } else if (context instanceof ContextWrapper) {
         if (context instanceof Activity) {
            return (Activity) context;
         } else {
            return getActivity(((ContextWrapper) context).getBaseContext());
         }
      }
      return null;
   }


   /**
    * The same accountId and passwordKey always give the same eight characters. requireNonNull
    * throws if OSCrypt.MD5 returns null.
    */
   static public String generatorPassword(String accountId, String passwordKey) {
      String password = OSCrypt.MD5(accountId + passwordKey);
      Objects.requireNonNull(password);
      return password.substring(0, 8);
   }


   /**
    * Only the language part of the default locale is used. Both "id" and the older "in" code map
    * to INDONESIAN, every Portuguese region maps to PORTUGUESE_BR, and any unlisted language falls
    * back to ENGLISH.
    */
   public static Language getLanguageCode() {
      String localLanguageCode = Locale.getDefault().getLanguage();
      Language language;
      switch (localLanguageCode) {
         case "id":
         case "in":
            language = Language.INDONESIAN;
            break;
         case "th":
            language = Language.THAI;
            break;
         case "zh":
            language = Language.CHINESE;
            break;
         case "ko":
            language = Language.KOREAN;
            break;
         case "pt":
            language = Language.PORTUGUESE_BR;
            break;
         case "es":
            language = Language.SPANISH;
            break;
         case "vi":
            language = Language.VIETNAMESE;
            break;
         default:
            language = Language.ENGLISH;
      }
      return language;
   }

   /**
    * Returns the current user's ID token without forcing a refresh. It returns null when nobody is
    * signed in or retrieval fails, for example a pending task awaited on the main thread. On
    * success the token is also stored through DatabaseHelper.setAccessToken.
    */
   public static String getFirebaseToken() {
      FirebaseUser user = GameSDK.getInstance().mAuth.getCurrentUser();
      if (user == null) return null;
      Task<GetTokenResult> task = user.getIdToken(false);
      try {
         // A token still being refreshed is waited for; Tasks.await refuses the main thread.
         if (!task.isComplete()) Tasks.await(task);
         String token = task.getResult().getToken();
         DatabaseHelper.getInstance().setAccessToken(token);
         return token;
      } catch (IllegalStateException | RuntimeExecutionException | ExecutionException | InterruptedException e) {
         Log.e("BaseAPI", "getFirebaseToken" + e.getMessage());
         return null;
      }
   }

   /**
    * The Boolean tag marks a field as already handled, so repeated calls do not stack listeners;
    * it replaces any tag the caller had set.
    */
   public static void addPasswordToggle(final EditText editText) {
      if (editText == null) return;
      if (Boolean.TRUE.equals(editText.getTag())) {
         return;
      }
      editText.setTag(Boolean.TRUE);
      final Typeface typeface = editText.getTypeface();
      setEndIcon(editText,R.drawable.ic_eye);
      editText.setOnTouchListener((v, event) -> {
         if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = editText.getCompoundDrawablesRelative();
            // Index 2 of the relative compound drawables is the end drawable.
            Drawable endDrawable = drawables[2];
            if (endDrawable != null) {
               // A tap hits the icon when its x, measured from the view's left edge, lies in the
               // strip of width minus end padding minus icon width. For example, width 600,
               // padding 24 and icon 48 give iconStart 528.
               int iconStart = editText.getWidth()
                   - editText.getPaddingEnd()
                   - endDrawable.getBounds().width();
               if (event.getX() >= iconStart) {
                  boolean isPasswordVisible = (editText.getInputType()
                      & InputType.TYPE_MASK_VARIATION)
                      == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

                  // The cursor position is saved here so it can be restored after the input type
                  // changes.
                  int selection = editText.getSelectionEnd();

                  // A visible field becomes masked with the eye icon, and a masked field becomes
                  // visible with the eye-off icon. A web-password field counts as masked, and
                  // after its first tap it alternates between the plain password and
                  // visible-password variations.
                  if (isPasswordVisible) {
                     editText.setInputType(
                         InputType.TYPE_CLASS_TEXT
                             | InputType.TYPE_TEXT_VARIATION_PASSWORD
                     );
                     setEndIcon(editText, R.drawable.ic_eye);
                  } else {
                     editText.setInputType(
                         InputType.TYPE_CLASS_TEXT
                             | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                     );
                     setEndIcon(editText, R.drawable.ic_eye_off);
                  }

                  // Changing the input type can switch the typeface, so the one captured at setup
                  // is put back.
                  editText.setTypeface(typeface);

                  if (selection >= 0) {
                     editText.setSelection(selection);
                  }
                  // Returning true consumes the tap on the icon; any touch elsewhere returns false
                  // so normal editing proceeds.
                  v.performClick();
                  return true;
               }
            }
         }
         return false;
      });

   }

   /**
    * Depth-first walk over an inflated layout. Fields added later are covered only if this is
    * called again, and fields already marked are skipped.
    */
   public static void applyPasswordToggles(View view) {
      if (view == null) return;
      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         for (int i = 0; i < group.getChildCount(); i++) {
            applyPasswordToggles(group.getChildAt(i));
         }
      } else if (view instanceof EditText) {
         EditText editText = (EditText) view;
         if (isPasswordField(editText)) {
            addPasswordToggle(editText);
         }
      }
   }

   /**
    * True only for the text class with the password, visible-password or web-password variation,
    * so number-class password fields are not matched.
    */
   private static boolean isPasswordField(EditText editText) {
      int inputType = editText.getInputType();
      int variation = inputType & InputType.TYPE_MASK_VARIATION;
      return (inputType & InputType.TYPE_MASK_CLASS)
          == InputType.TYPE_CLASS_TEXT
          && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
          || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
          || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
   }


   /**
    * Keeps the start, top and bottom drawables and replaces only the end one at its intrinsic
    * size, which sets the bounds the touch check reads.
    */
   private static void setEndIcon(EditText editText, int res) {
      Drawable[] drawables = editText.getCompoundDrawablesRelative();
      Drawable icon = ContextCompat.getDrawable(
          editText.getContext(),
          res
      );
      editText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], icon, drawables[3]);
   }

   /**
    * lang.toString() is taken as the language code. This sets the process-wide default LocaleList
    * and updates the resources of the given context.
    */
   public static void setLocal(Context context, Language lang) {
      Locale locale = new Locale(lang.toString());
      Resources res = context.getResources();
      Configuration config = res.getConfiguration();
      LocaleList localeList = new LocaleList(locale);
      LocaleList.setDefault(localeList);
      config.setLocales(localeList);
      res.updateConfiguration(config, res.getDisplayMetrics());
   }

   /**
    * Returns true when str is null or does not fully match regex. For example, "ab1" against
    * "[a-z]+" gives true and "abc" gives false. The pattern is recompiled on every call.
    */
   public static boolean isValidatedWithRegex(String str, String regex) {
      if (str == null) return true;
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(str);
      return !matcher.matches();
   }

   /**
    * Check valid email
    *
    * @param target String email
    * @return boolean
    */
   public static boolean isValidEmail(CharSequence target) {
      return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
   }

   /**
    * The dialog is dismissed about 10 ms later on the Timer's own thread, and the timer is then
    * cancelled so that thread ends.
    */
   public static void dialogDismiss(final Dialog dialog) {
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            dialog.dismiss();
            timer.cancel();
         }
      }, 10);
   }

   /**
    * Replaces the primary clip with plain text labelled "Copied Text".
    */
   public static void setClipboard(Context context, String text) {
      ClipboardManager clipboard = (ClipboardManager)
          context.getSystemService(Context.CLIPBOARD_SERVICE);

      ClipData clip = ClipData.newPlainText("Copied Text", text);

      clipboard.setPrimaryClip(clip);
   }


}
