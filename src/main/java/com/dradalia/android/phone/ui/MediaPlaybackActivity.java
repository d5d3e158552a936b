package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dradalia.android.phone.R;

/**
 * The player in the group's drawer. Its pages are the album page and the now-playing queue; the
 * drawer bar's indexer switches between them.
 */
public class MediaPlaybackActivity extends Activity {
    private static final String PREF_PAGE = "player_page";
    public static final int PAGE_ALBUM = 0;
    public static final int PAGE_PLAYLIST = 1;

    private int mPage;
    private boolean mSliding;
    private boolean mAnimationPlaying;

    /** Remembers the page the player opens on; 0 is the album page. */
    public static void savePreferenceSelection(Context context, int page) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_PAGE, page).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
        mPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_PAGE, PAGE_ALBUM);
    }

    public void setSliding(boolean sliding, boolean changeTouchFocus) {
        mSliding = sliding;
    }

    /** A new request while the player is shown. */
    public void playNew(Intent intent) {
        setIntent(intent);
    }

    /** The page that the indexer leads to. */
    public Drawable getActiveIndexerDrawable() {
        return getResources().getDrawable(mPage == PAGE_ALBUM ? R.drawable.indexer_playlist
                : R.drawable.default_album_indexer);
    }

    public boolean isClockwise() {
        return mPage == PAGE_ALBUM;
    }

    public boolean isAnimationPlaying() {
        return mAnimationPlaying;
    }

    public boolean isActiveIndexerMask() {
        return mPage == PAGE_PLAYLIST;
    }

    /** The drawer bar's indexer was tapped: the other page shows. */
    public void clickExternalIndexer() {
        mPage = mPage == PAGE_ALBUM ? PAGE_PLAYLIST : PAGE_ALBUM;
        savePreferenceSelection(this, mPage);
    }
}
