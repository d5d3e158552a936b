package com.dradalia.android.phone.lyric;

/**
 * The track a lyric belongs to: its name, where it is, its length in ms and whether it is a file.
 */
public class PlayListItem {
    private final String mName;
    private final String mLocation;
    private long mDuration;
    private final boolean mIsFile;

    public PlayListItem(String name, String location, long duration, boolean isFile) {
        mName = name;
        mLocation = location;
        mDuration = duration;
        mIsFile = isFile;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }
}
