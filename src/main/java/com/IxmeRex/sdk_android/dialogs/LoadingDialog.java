/*
 * Wraps an AlertDialog that fills the screen with a translucent loading layout over the given
 * activity.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import com.IxmeRex.sdk_android.R;

public class LoadingDialog {
    private final Activity _activity;
    private AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        _activity = activity;
    }

    /**
     * Needs startLoadingDialog to have run first; otherwise dialog is still null.
     */
    public void dismissDialog(){
        dialog.dismiss();
    }

    public void startLoadingDialog() {
        // The translucent full-screen theme lets the activity show through around the loading
        // layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        LayoutInflater inflater = _activity.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.loading_layout, null));
        // The user can close the loading overlay with the back key.
        builder.setCancelable(true);

        // Each call makes a new dialog and keeps only the latest in the field.
        dialog = builder.create();
        dialog.show();
    }
}
