package com.dradalia.android.phone.provider;

import android.net.Uri;

/**
 * The contract of PlayerProvider: the app's own playlists, their members and the music folders.
 */
public final class PlayerStore {
    public static final String AUTHORITY = "com.dradalia.android.phone.player";

    /** Playlists: _id, name, list_type (0 user, 1 folder, 3 favourites). */
    public static final class MiuiPlaylists {
        public static final Uri EXTERNAL_URI = Uri.parse("content://" + AUTHORITY + "/playlists");
        public static final String NAME = "name";
        public static final String LIST_TYPE = "list_type";

        /**
         * The members of one playlist: _id, playlist_id, audio_id (a MediaStore id, or an online
         * id above 0x20000000), online_id, play_order, and title, artist, album and duration.
         */
        public static final class Members {
            public static final String PLAYLIST_ID = "playlist_id";
            public static final String AUDIO_ID = "audio_id";
            public static final String ONLINE_ID = "online_id";
            public static final String PLAY_ORDER = "play_order";

            public static Uri getMembersUri(long playlistId) {
                return EXTERNAL_URI.buildUpon().appendPath(String.valueOf(playlistId)).appendPath("members").build();
            }
        }
    }

    /** The members of every playlist in one table. */
    public static final class MiuiPlaylistsAudioMap {
        public static final Uri EXTERNAL_URI = Uri.parse("content://" + AUTHORITY + "/audio_map");
    }

    /** The music folders the user chose: folder_path. */
    public static final class MiuiAudioFolder {
        public static final Uri EXTERNAL_URI = Uri.parse("content://" + AUTHORITY + "/folders");
        public static final String FOLDER_PATH = "folder_path";
    }
}
