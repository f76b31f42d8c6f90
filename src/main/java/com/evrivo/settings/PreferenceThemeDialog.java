/*
 * Shows the theme choice as a single-choice list dialog and stores the chosen position as an int
 * under this preference's key. showDialog reads the stored position, builds one item per
 * ThemeManager.Themes value and registers this object as both the item listener and the Cancel
 * listener. onClick saves a new choice, refreshes the "key_theme" preference summary and notifies
 * observers of PreferenceBaseActivity.CHANGE_URI, then always dismisses the dialog.
 */
package com.evrivo.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class PreferenceThemeDialog extends DialogPreference {

    /**
     * Stored position read when the dialog opens; it preselects the item and lets onClick skip
     * saving when the same item is tapped again.
     */
    private int mState;

    public PreferenceThemeDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        Context context = getContext();
        // With no stored value the position defaults to 0, the first theme.
        mState = restoreState();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.settings_themes_title_dialog);
        mBuilder.setIcon(android.R.drawable.ic_dialog_info);
        mBuilder.setNegativeButton(R.string.shdd_register_dialog_cancel, this);
        // Item clicks reach onClick with the list position (0 or more), and Cancel arrives as
        // BUTTON_NEGATIVE; positions follow the order of ThemeManager.Themes.values(), so
        // reordering that enum changes what a stored int means.
        mBuilder.setSingleChoiceItems(new ThemeArrayAdapter(context, android.R.layout.simple_list_item_single_choice, createItems()), mState, this);
        mBuilder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            // Example: stored 2 and the user taps item 2, so nothing is saved or notified and the
            // dialog only closes.
            if (which != mState) {
                saveState(which);
                Preference p = findPreferenceInHierarchy("key_theme");
                PreferenceBaseActivity.updateThemeTitlePreference(p, getContext());
                // Runs after the synchronous commit in saveState, so observers read the new value.
                getContext().getContentResolver().notifyChange(PreferenceBaseActivity.CHANGE_URI, null);
            }
        }
        // A single-choice list does not close on its own when an item is tapped, so every click
        // dismisses here.
        dialog.dismiss();
    }

    private void saveState(int pos) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), pos);
        editor.commit();
    }

    private int restoreState() {
        return getSharedPreferences().getInt(getKey(), 0);
    }

    private List<ThemeItem> createItems() {
        List<ThemeItem> list = new ArrayList<ThemeItem>();
        Context ctx = getContext();
        // Position i in the list is values()[i], which is the int saved for that theme.
        for (ThemeManager.Themes theme : ThemeManager.Themes.values()) {
            list.add(new ThemeItem(theme.toString(ctx), theme));
        }
        return list;
    }

    private class ThemeArrayAdapter extends ArrayAdapter<ThemeItem> {

        public ThemeArrayAdapter(Context context, int textViewResourceId, List<ThemeItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ((TextView) v.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
            return v;
        }
    }

    private class ThemeItem {
        String title;
        ThemeManager.Themes theme;

        public ThemeItem(String title, ThemeManager.Themes theme) {
            this.title = title;
            this.theme = theme;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each item's toString, so the localized title is what appears in
            // the list.
            return this.title;
        }
    }
}
