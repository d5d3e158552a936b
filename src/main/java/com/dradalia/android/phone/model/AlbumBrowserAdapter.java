/*
 * Binds album rows from a cursor with the COLS projection and passes each row's cover request to a
 * DrawableProvider, which the constructor starts and quit stops. The worker keys covers by album
 * id and asks AlbumManager for square artwork the size of the normal_height dimension. It always
 * allows the database lookup and allows the file lookup only for albums with a known name.
 */
package com.dradalia.android.phone.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.AlbumManager;
import com.dradalia.android.phone.helper.DrawableProvider;
import com.dradalia.android.phone.helper.MediaInfo;

/**
 * The rows of the album list: name, artist and cover; the covers are loaded off the main thread
 * by a DrawableProvider, from the media database's art or else the cover cached beside it.
 */
public class AlbumBrowserAdapter extends SimpleCursorAdapter {
    public static final String[] COLS = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART };

    /** One album's cover request. */
    static class AlbumInfo {
        final long mId;
        final String mAlbum;
        final String mArtist;

        AlbumInfo(long id, String album, String artist) {
            mId = id;
            mAlbum = album;
            mArtist = artist;
        }
    }

    private final DrawableProvider<AlbumInfo> mCovers;

    public AlbumBrowserAdapter(final Context context, Cursor cursor) {
        // The empty from and to arrays leave all binding to bindView.
        super(context, R.layout.media_player_album_grid_item, cursor, new String[] {}, new int[] {});
        final int size = context.getResources().getDimensionPixelSize(R.dimen.normal_height);
        // The default cover given to the provider along with the worker.
        Drawable cover = context.getResources().getDrawable(R.drawable.album_default);
        mCovers = new DrawableProvider<AlbumInfo>(new DrawableProvider.DrawableWorker<AlbumInfo>() {
            public String asKey(AlbumInfo info) {
                return String.valueOf(info.mId);
            }

            public Drawable getDrawable(AlbumInfo info, boolean fromFile) {
                return AlbumManager.getCachedArtwork(context, info.mId, info.mAlbum, info.mArtist, size, size,
                        fromFile);
            }

            public boolean needFindFromDB(AlbumInfo info) {
                return true;
            }

            public boolean needFindFromFile(AlbumInfo info) {
                // Albums whose name MediaInfo treats as unknown are looked up in the database
                // only.
                return !MediaInfo.isUnknownName(info.mAlbum);
            }
        }, cover);
        // Loading starts with the adapter; quit must be called when the list goes away so that it
        // stops.
        mCovers.start();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // getColumnIndexOrThrow makes a cursor that lacks these columns fail here.
        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
        ((TextView) view.findViewById(R.id.album_name)).setText(MediaInfo.getLocaleAlbumName(context, album));
        ((TextView) view.findViewById(R.id.artist_name)).setText(MediaInfo.getLocaleArtistName(context, artist));
        // Column 0 is read as the album id, matching _ID as the first entry of COLS; the cover
        // goes into the row's album_image view.
        mCovers.getDrawable(new AlbumInfo(cursor.getLong(0), album, artist),
                (ImageView) view.findViewById(R.id.album_image));
    }

    /** Stops the cover loader; the list is going away. */
    public void quit() {
        mCovers.quit();
    }
}
