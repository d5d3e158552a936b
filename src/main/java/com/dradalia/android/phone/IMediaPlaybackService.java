package com.dradalia.android.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's interface, in the form aidl generates: the service's onBind returns a
 * Stub, and clients turn the binder back into this interface with Stub.asInterface.
 */
public interface IMediaPlaybackService extends IInterface {

    public static abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.dradalia.android.phone.IMediaPlaybackService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IMediaPlaybackService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Plays list from position; the list becomes the queue. */
    void open(long[] list, int position) throws RemoteException;
    /** Plays one file, content or http URI; oneShot marks playback opened from outside. */
    void openFile(String path, boolean oneShot) throws RemoteException;
    /** Adds to the queue: action NOW plays the first added, NEXT after the current, LAST at the end. */
    void enqueue(long[] list, int action) throws RemoteException;
    long[] getQueue() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    void setQueuePosition(int index) throws RemoteException;
    void moveQueueItem(int from, int to) throws RemoteException;
    /** Removes the queue rows first..last; returns how many were removed. */
    int removeTracks(int first, int last) throws RemoteException;
    boolean isPlaying() throws RemoteException;
    boolean isOneShot() throws RemoteException;
    boolean isOnlinePlaying() throws RemoteException;
    void play() throws RemoteException;
    void pause() throws RemoteException;
    void stop() throws RemoteException;
    void next() throws RemoteException;
    void prev() throws RemoteException;
    long duration() throws RemoteException;
    long position() throws RemoteException;
    long seek(long pos) throws RemoteException;
    long getAudioId() throws RemoteException;
    long getAlbumId() throws RemoteException;
    String getPath() throws RemoteException;
    String getTrackName() throws RemoteException;
    String getArtistName() throws RemoteException;
    String getAlbumName() throws RemoteException;
    String getOnlineId() throws RemoteException;
    int getRepeatMode() throws RemoteException;
    void setRepeatMode(int mode) throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setShuffleMode(int mode) throws RemoteException;
}
