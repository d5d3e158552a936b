package com.dradalia.android.phone.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dradalia.android.phone.R;

import java.util.HashMap;

/**
 * The settings screen of res/xml/preferences.xml, and the settings' values for the other screens,
 * with the same defaults as the XML.
 */
public class PreferencesActivity extends PreferenceActivity {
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
    }

    public static boolean getPrefAsBoolean(Context context, String key) {
        Object def = DEFAULTS.get(key);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key,
                def instanceof Boolean && (Boolean) def);
    }

    public static int getPrefAsInteger(Context context, String key) {
        Object def = DEFAULTS.get(key);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key,
                def instanceof Integer ? (Integer) def : 0);
    }

    public static void setPrefAsInteger(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }
}
