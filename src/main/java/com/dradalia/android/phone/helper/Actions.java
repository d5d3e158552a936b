/*
 * Declares the shared string constants of this package: five cursor-directory MIME types, one for
 * each kind of music list (tracks, albums, artists, playlists, folders), and a set of action names
 * under the com.dradalia.android.phone prefix. Code elsewhere must compare against these exact
 * values.
 */
package com.dradalia.android.phone.helper;

/**
 * actions
 */
public interface Actions {
    /**
     * Each type uses the vnd.android.cursor.dir form that Android uses for a directory of items.
     */
    public static final String MIME_TYPE_TRACK="vnd.android.cursor.dir/track";
    public static final String MIME_TYPE_ALBUM="vnd.android.cursor.dir/album";
    /**
     * The value ends in artistalbum, not artist, so matching must use the constant rather than a
     * string built from its name.
     */
    public static final String MIME_TYPE_ARTIST="vnd.android.cursor.dir/artistalbum";
    public static final String MIME_TYPE_PLAYLIST="vnd.android.cursor.dir/playlist";
    public static final String MIME_TYPE_FOLDER="vnd.android.cursor.dir/folder";

    /**
     * Most action values end in an upper-case word, but quit, pickersongs, folder and delete are
     * lower case. Some values also differ from their constant names, such as ONLINE_MUSIC_LIST for
     * the online preview.
     */
    public static final String ACTION_FAVORITE_CHANGED="com.dradalia.android.phone.FAVORITE_CHANGED";
    public static final String ACTION_CONN_CHANGED_HINT="com.dradalia.android.phone.CONN_CHANGED_HINT";

    /**launch media player */
    public static final String ACTION_MEDIA_PLAYER="com.dradalia.android.phone.MEDIA_PLAYER";

    /**music now playing */
    public static final String ACTION_MUSIC_NOW_PLAYING="com.dradalia.android.phone.NOW_PLAYING";

    public static final String ACTION_MUSIC_QUIT="com.dradalia.android.phone.quit";
    public static final String ACTION_MUSIC_EDIT="com.dradalia.android.phone.EDIT";
    public static final String ACTION_BATCH_DOWNLOAD="com.dradalia.android.phone.BATCH_DOWNLOAD";
    public static final String ACTION_SHUFFLE_PLAY_PREPARED="com.dradalia.android.phone.SHUFFLE_PLAY_PREPARED";

    /* android media pick */
    public static final String ACTION_MUSIC_PICK="com.dradalia.android.phone.PICK";
    /* pick songs */
    public static final String ACTION_MUSIC_PICKER_SONGS="com.dradalia.android.phone.pickersongs";
    /* folder browser */
    public static final String ACTION_MUSIC_FOLDER_PREVIEW="com.dradalia.android.phone.folder";
    /* online music list */
    public static final String ACTION_ONLINE_MUSIC_PREVIEW="com.dradalia.android.phone.ONLINE_MUSIC_LIST";

    public static final String ACTION_ONLINE_DOWNLOAD_COMPLETE="com.dradalia.android.phone.DOWNLOAD_COMPLETE";
    public static final String ACTION_MUSIC_ONLINE_SEARCH="com.dradalia.android.phone.ONLINE_SEARCH";
    /* online music category */
    public static final String ACTION_ONLINE_MUSIC_CATEGORY="com.dradalia.android.phone.ONLINE_CATEGORY";

    public static final String ACTION_DELETE_TRACK="com.dradalia.android.phone.delete";
}
