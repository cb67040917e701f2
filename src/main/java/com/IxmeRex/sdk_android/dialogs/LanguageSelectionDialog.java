/*
 * Shows a title-less, wrap-content dialog listing eight fixed languages and reports the one the
 * user taps. The constructor builds the window and list right away, so the dialog is ready before
 * show(). A tap looks up the item at the tapped position, hands its Language to the listener and
 * closes the dialog. LanguageAdapter renders each LanguageItem's name into a recycled
 * single-TextView row.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.models.LanguageItem;
import com.IxmeRex.sdk_android.models.enums.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageSelectionDialog extends Dialog {
    /**
     * May be null; a tap then only closes the dialog.
     */
    private OnLanguageSelectedListener listener;
    private Context context;

    public LanguageSelectionDialog(@NonNull Context context, OnLanguageSelectedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Android needs window features requested before any content is set, so this has to run
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language_selection);
        // The transparent background lets the layout's own shape show, and wrap-content sizing
        // keeps the window as small as its content.
        if (getWindow() != null) {
            getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Runs after setContentView because it looks up language_list in the inflated layout.
        setupLanguageList();
    }

    private void setupLanguageList() {
        ListView listView = findViewById(R.id.language_list);

        // The order of these adds is the on-screen order, and the click handler relies on the same
        // indexes.
        List<LanguageItem> languages = new ArrayList<>();
        languages.add(new LanguageItem(Language.VIETNAMESE, "🇻🇳 Vietnamese", "🇻🇳"));
        languages.add(new LanguageItem(Language.ENGLISH, "🇬🇧 English", "\uD83C\uDDEC\uD83C\uDDE7"));
        languages.add(new LanguageItem(Language.THAI, "🇹🇭 Thai", "\uD83C\uDDF9\uD83C\uDDED"));
        languages.add(new LanguageItem(Language.INDONESIAN, "🇮🇩 Indonesian", "🇮🇩"));
        languages.add(new LanguageItem(Language.PORTUGUESE_BR, "🇧🇷 Portuguese (Brazil)", "🇧🇷"));
        languages.add(new LanguageItem(Language.CHINESE, "🇨🇳 Chinese", "\uD83C\uDDE8\uD83C\uDDF3"));
        languages.add(new LanguageItem(Language.SPANISH, "🇪🇸 Spanish", "🇪🇸"));
        languages.add(new LanguageItem(Language.KOREAN, "🇰🇷 Korean", "\uD83C\uDDF0\uD83C\uDDF7"));

        LanguageAdapter adapter = new LanguageAdapter(context, languages);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter was built on this same list, so the row position indexes directly
                // into it.
                LanguageItem item = languages.get(position);

                if (listener != null) {
                    listener.onLanguageSelected(item.getLanguage());
                }

                // The dialog closes on every tap, even when no listener is set.
                dismiss();
            }
        });
    }



    public static class LanguageAdapter extends android.widget.ArrayAdapter<LanguageItem> {

        public LanguageAdapter(Context context, List<LanguageItem> items) {
            // Passes 0 as the row resource because getView below inflates item_language itself.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the list has no recycled row to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_language, parent, false);
            }

            LanguageItem item = getItem(position);
            if (item != null) {
                // The item layout's root view is the TextView itself
                TextView text = (TextView) convertView;
                text.setText(item.getName());
            }

            // A null item leaves the view's existing text as it is.
            return convertView;
        }
    }

    /**
     * Receives only the Language value, not the display name.
     */
    public interface OnLanguageSelectedListener {
        void onLanguageSelected(Language language);
    }
}
