/*
 * Shows the settings screen loaded from the preferences XML and gives other screens typed reads of
 * the default shared preferences, falling back on the DEFAULTS table. Tapping the folder-filter
 * checkbox so that it is on opens a multi-choice dialog of the folders that hold the music rows
 * the media query returns. Confirming the dialog replaces the stored folder rows with the ticked
 * ones. It then refreshes FolderPathProvider and flags the folder change for PlaylistRecovery.
 */
package com.dradalia.android.phone.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.FolderPathProvider;
import com.dradalia.android.phone.helper.PlaylistRecovery;
import com.dradalia.android.phone.provider.PlayerStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The settings screen of res/xml/preferences.xml, and the settings' values for the other screens,
 * with the same defaults as the XML.
 */
public class PreferencesActivity extends PreferenceActivity {
    /**
     * Fallbacks for the getters below. A key missing here, or stored with the other type, reads as
     * false or 0, so each entry's type must match the getter used for that key.
     */
    private static final HashMap<String, Object> DEFAULTS = new HashMap<String, Object>();
    static {
        DEFAULTS.put("display_album", true);
        DEFAULTS.put("android_album", true);
        DEFAULTS.put("display_lyric", true);
        DEFAULTS.put("display_spectrogram", true);
        DEFAULTS.put("other_connect_lyric", false);
        DEFAULTS.put("filter_music_folder", false);
        DEFAULTS.put("min_music_filter_size", 0);
        DEFAULTS.put("shake_degree", 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The checkbox has already toggled when this listener runs, so isChecked is the new state
        // and the dialog opens only when the filter is turned on. Returning false leaves the
        // default click handling in place.
        findPreference("filter_music_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (((CheckBoxPreference) preference).isChecked()) selectFolders();
                return false;
            }
        });
    }

    /**
     * The folder filter on: the user ticks among the folders that hold music. The choice is what
     * FolderPathProvider keeps, and the playlists are recovered on the way back home.
     */
    private void selectFolders() {
        final ArrayList<String> folders = new ArrayList<String>();
        Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" },
                MusicUtils.wrapWithBlacklist(this, MediaStore.Audio.Media.IS_MUSIC + "=1", false), null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Each track path becomes its parent folder, e.g. "/sdcard/Music/a.mp3" gives
                // "/sdcard/Music"; the contains check keeps one entry per folder.
                String dir = new File(c.getString(0)).getParent();
                if (!folders.contains(dir)) folders.add(dir);
            }
            c.close();
        }
        // Sorting fixes the order before the checked array is built, so index i in the dialog, in
        // checked and in folders all name the same folder.
        Collections.sort(folders);
        final boolean[] checked = new boolean[folders.size()];
        // Folders already stored are shown pre-ticked.
        HashSet<String> chosen = FolderPathProvider.instance(this).getPathList();
        for (int i = 0; i < checked.length; i++) {
            checked[i] = chosen.contains(folders.get(i));
        }
        new AlertDialog.Builder(this).setTitle(R.string.select_folder)
                .setMultiChoiceItems(folders.toArray(new String[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Ticks only change the shared array; nothing is stored until
                                // confirm, and cancel discards them.
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = PreferencesActivity.this;
                        // All stored folder rows are deleted before the ticked ones are inserted,
                        // so confirming with nothing ticked leaves the table empty.
                        getContentResolver().delete(PlayerStore.MiuiAudioFolder.EXTERNAL_URI, null, null);
                        for (int i = 0; i < checked.length; i++) {
                            if (!checked[i]) continue;
                            ContentValues values = new ContentValues();
                            values.put(PlayerStore.MiuiAudioFolder.FOLDER_PATH, folders.get(i));
                            getContentResolver().insert(PlayerStore.MiuiAudioFolder.EXTERNAL_URI, values);
                        }
                        // The refresh comes after the inserts so the provider reads the new set.
                        FolderPathProvider.instance(context).refresh(context);
                        PlaylistRecovery.setFolderChange(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    public static boolean getPrefAsBoolean(Context context, String key) {
        // E.g. "display_lyric" never set gives true; a key not in DEFAULTS gives false.
        Object def = DEFAULTS.get(key);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key,
                def instanceof Boolean && (Boolean) def);
    }

    public static int getPrefAsInteger(Context context, String key) {
        Object def = DEFAULTS.get(key);
        // E.g. "shake_degree" never set gives 10; a key not in DEFAULTS gives 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key,
                def instanceof Integer ? (Integer) def : 0);
    }

    public static void setPrefAsInteger(Context context, String key, int value) {
        // commit writes synchronously, so the value is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }
}
