/*
 * Collects the JSON key strings in nested classes, one for each kind of object: status, album,
 * artist, track, owner, works, radio and update. Every member is a compile-time constant, so Java
 * inlines the values into the classes that use them, and changing a value requires recompiling
 * those users. Several groups repeat the same strings, such as "id", "name", "status" and
 * "lastupdate", each as its own constant, so changing one group's value leaves the others
 * unchanged.
 */
package com.dradalia.android.phone.api;

public final class JSONKey {
    public static final String TAG = "JSON";

    public static final class StatusKey {
        /**
         * Upper case, unlike the other keys; JSON key lookup is case-sensitive, so "time" would
         * not match this key.
         */
        public static final String KEY_TIME = "TIME";
        public static final String KEY_ERR_CODE = "err_code";
        public static final String KEY_ERR_INFO = "err_info";
    }

    /**
     * The replay_gain, tag, type and language strings here also appear in TrackKey.
     */
    public static final class AlbumKey {
        public static final String KEY_ID = "id";
        public static final String KEY_NAME = "name";
        /**
         * The three image keys are single letters and must be used as exactly these one-character
         * strings; ArtistKey and RadioKey repeat the same letters.
         */
        public static final String KEY_IMAGE_M = "m";
        public static final String KEY_IMAGE_H = "h";
        public static final String KEY_IMAGE_L = "l";
        /**
         * The same string as RadioKey.KEY_RECOMMENDATION.
         */
        public static final String KEY_ENTRIES = "entries";
        public static final String KEY_ARTIST = "artist";
        public static final String KEY_STATUS = "status";
        public static final String KEY_INTRO = "intro";
        public static final String KEY_LASTUPDATE = "lastupdate";
        public static final String KEY_ALIAS = "alias";
        public static final String KEY_REPLAY_GAIN = "replay_gain";
        public static final String KEY_TAG = "tag";
        public static final String KEY_ISRC = "isrc";
        public static final String KEY_PUBLISHER = "publisher";
        public static final String KEY_RELEASE_AREA = "release_area";
        public static final String KEY_RELEASE_DATE = "release_date";
        public static final String KEY_TYPE = "type";
        public static final String KEY_LANGUAGE = "language";

    }

    public static final class ArtistKey {
        public static final String KEY_ID = "id";
        public static final String KEY_NAME = "name";
        public static final String KEY_IMAGE_M = "m";
        public static final String KEY_IMAGE_H = "h";
        public static final String KEY_IMAGE_L = "l";
        public static final String KEY_STATUS = "status";
        public static final String KEY_INTRO = "intro";
        public static final String KEY_LASTUPDATE = "lastupdate";
        public static final String KEY_GENDER = "gender";
        public static final String KEY_REGION = "region";
        public static final String KEY_TAG = "tag";
        public static final String KEY_MEMBERS = "members";
        public static final String KEY_WORKS = "works";
        public static final String KEY_ALIAS = "alias";
        public static final String KEY_FEATURED = "featured";
    }

    public static final class TrackKey {
        public static final String KEY_ID = "id";
        public static final String KEY_NAME = "name";
        public static final String KEY_ARTIST = "artist";
        public static final String KEY_URL = "url";
        public static final String KEY_ALIAS = "alias";
        public static final String KEY_STATUS = "status";
        public static final String KEY_INTRO = "intro";
        public static final String KEY_LASTUPDATE = "lastupdate";
        public static final String KEY_ALBUM = "album";
        public static final String KEY_TRACK_NO = "track_no";
        public static final String KEY_REPLAY_GAIN = "replay_gain";
        public static final String KEY_EXPIRED = "expired";
        public static final String KEY_TAG = "tag";
        public static final String KEY_DURATION = "duration";
        public static final String KEY_LANGUAGE = "language";
        public static final String KEY_TYPE = "type";
        public static final String KEY_QUALITY = "quality";
        public static final String KEY_LRC = "lrc";
    }


    public static final class OwnerKey {
        public static final String KEY_ID = "id";
        public static final String KEY_NAME = "name";
        public static final String KEY_STATUS = "status";
        public static final String KEY_LASTUPDATE = "lastupdate";
    }

    public static final class WorksKey {
        public static final String KEY_ALBUM = "album";
        public static final String KEY_SINGLE = "single";
        public static final String KEY_EP = "ep";
        /**
         * Camel case, unlike snake_case keys such as release_date, so the exact spelling matters.
         */
        public static final String KEY_APPEARSON = "appearsOn";
        public static final String KEY_OTHERS = "others";

    }

    public static final class RadioKey {
        public static final String KEY_ID = "id";
        public static final String KEY_NAME = "name";
        public static final String KEY_IMAGE_M = "m";
        public static final String KEY_IMAGE_H = "h";
        public static final String KEY_IMAGE_L = "l";
        public static final String KEY_STATUS = "status";
        public static final String KEY_INTRO = "intro";
        public static final String KEY_LASTUPDATE = "lastupdate";
        /**
         * The key text differs from the constant name; the field is read as "is_loved", which
         * pairs with the int isLoved in RadioBrief.
         */
        public static final String KEY_LOVED = "is_loved";
        public static final String KEY_TAG = "tag";
        public static final String KEY_OWNER = "owner";
        public static final String KEY_CREATE = "create";
        /**
         * Its value is "entries", the same string as AlbumKey.KEY_ENTRIES, not a word built from
         * the constant's name.
         */
        public static final String KEY_RECOMMENDATION = "entries";
        public static final String KEY_TRACKS = "tracks";


    }

    /**
     * The app, ver, url and checksum keys line up with the Liveupdate fields of the same names;
     * Liveupdate has no field for the name key.
     */
    public static final class UpdateKey {
        public static final String KEY_APP = "app";
        public static final String KEY_VER = "ver";
        public static final String KEY_URL = "url";
        public static final String KEY_NAME = "name";
        /**
         * Lacks the KEY_ prefix that the other update keys have.
         */
        public static final String CHECKSUM = "checksum";
    }
}
