/*
 * Backs a track list with its context menu, favorite toggling, key- and drag-driven reordering and
 * removal, and tap-to-play. Two kinds of list are handled: the play queue, shown through a
 * TrackNowPlayingCursor and edited in memory, and a stored playlist, edited through
 * content-provider updates and deletes. onCreateContextMenu records the selected row in fields
 * that onContextItemSelected later reads, so the menu must be built before an item is handled.
 * Queue edits set mDeleteOneRow, and the next onReceiveNowPlaying consumes it to skip one cursor
 * rebuild.
 */
package com.dradalia.android.phone.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.Actions;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.provider.PlayerProviderUtils;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.android.phone.ui.CreatePlaylist;
import com.dradalia.android.phone.ui.DeleteItems;
import com.dradalia.android.phone.ui.view.TouchInterceptor;

import java.util.Arrays;
import java.util.Set;

public class TrackBrowserHelper implements MusicUtils.Defs, View.OnCreateContextMenuListener {
    /**
     * Row index within the cursor, with header views already subtracted; set when the context menu
     * opens and used by the play (23) and remove (26) items.
     */
    private int mSelectedPosition = 0;
    /**
     * Audio id of the context-menu row; starts from the constructor argument and is overwritten
     * each time a menu is built for a non-header row.
     */
    private long mSelectedId = -1;
    /**
     * Id used for ringtone, share and delete: the same as mSelectedId for local audio, or for
     * online audio the id of a downloaded copy matched by title and artist (not positive when none
     * is found).
     */
    private long mSelectedIdToLocal = 0;
    /**
     * Title of the menu row, kept for the delete confirmation text.
     */
    private String mCurrentTrackName = "";
    private final BrowserSource mBrowserSource;
    private final MusicUtils.OnDialogCallback mCallback;
    /**
     * One-shot flag: when true, the next onReceiveNowPlaying leaves the adapter's cursor in place
     * and clears the flag.
     */
    private boolean mDeleteOneRow;
    /**
     * When true, the "remove from playlist" item is never offered.
     */
    private final boolean mIsFolderPlaylist;

    public TrackBrowserHelper(BrowserSource source, MusicUtils.OnDialogCallback callback, long selectedId,
            boolean isFolderPlaylist) {
        mBrowserSource = source;
        mCallback = callback;
        mSelectedId = selectedId;
        mIsFolderPlaylist = isFolderPlaylist;
        mDeleteOneRow = false;
    }

    /**
     * Long.valueOf turns the stored favorite playlist id string into a number and throws
     * NumberFormatException if it is not numeric.
     */
    public static void addToFavorite(Context context, long selectedId) {
        long favoriteId = Long.valueOf(FavoritePlaylist.getFavoritePlaylistId(context));
        MusicUtils.addToPlaylist(context, selectedId, favoriteId);
    }
    
    /**
     * Looks in the favorite playlist's members for a row with this audio id and returns that
     * member row's _id, or -1 when there is no match or the query returns null.
     */
    public static int getLocalMemberId(Context context, long selectedId) {
        int id = -1;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.valueOf(FavoritePlaylist
                .getFavoritePlaylistId(context)));
        String[] projection = new String[] {
            "_id"
        };
        String selection = "audio_id = " + selectedId;
        Cursor ensure = resolver.query(uri, projection, selection, null, null);
        if (ensure != null) {
            if (ensure.moveToFirst()) {
                id = ensure.getInt(0);
            }
            ensure.close();
        }
        return id;
    }
    
    /**
     * Finds the favorite-playlist member whose online_id matches, using a bound argument, and
     * returns its audio_id; the result is -1 when nothing matches.
     */
    public static int getOnlineMemberAudioId(Context context, String onlineId) {
        int audioid = -1;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.valueOf(FavoritePlaylist
                .getFavoritePlaylistId(context)));
        String[] projection = new String[] {
            "audio_id"
        };
        String selection = "online_id = ?";
        String[] selectionArgs = new String[] {
            String.valueOf(onlineId)
        };
        Cursor ensure = resolver.query(uri, projection, selection, selectionArgs, null);
        if (ensure != null) {
            if (ensure.moveToFirst()) {
                audioid = ensure.getInt(0);
            }
            ensure.close();
        }
        return audioid;
    }

    /**
     * Same lookup as getOnlineMemberAudioId, but it returns the member row's _id, which
     * removeFromPlaylist needs to delete the entry.
     */
    public static int getOnlineMemberId(Context context, String onlineId) {
        int id = -1;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.valueOf(FavoritePlaylist
                .getFavoritePlaylistId(context)));
        String[] projection = new String[] {
            "_id"
        };
        String selection = "online_id = ?";
        String[] selectionArgs = new String[] {
            String.valueOf(onlineId)
        };
        Cursor ensure = resolver.query(uri, projection, selection, selectionArgs, null);
        if (ensure != null) {
            if (ensure.moveToFirst()) {
                id = ensure.getInt(0);
            }
            ensure.close();
        }
        return id;
    }

    /**
     * Toggles favorite membership for the track the playback service currently holds
     * (MediaPlaybackService.curTrack), not for selectedId; if no current track is set, nothing
     * happens.
     */
    public static void handleOnlineClick(Context context, long selectedId) {
        String favoriteId = FavoritePlaylist.getFavoritePlaylistId(context);
        if (MediaPlaybackService.curTrack != null) {
            String onlineId = MediaPlaybackService.curTrack.getId();
            if (FavoritePlaylist.onlineContains(context, onlineId)) {
                int i = getOnlineMemberId(context, onlineId);
                MusicUtils.removeFromPlaylist(context, favoriteId, i, onlineId);
            } else {
                MediaPlaybackService.addCurOnlineMusicToFavorite();
            }
        } 
    }

    /**
     * Toggles favorite membership for a local track: if it is already a member, its member row is
     * removed by _id, and otherwise it is added.
     */
    public static void handleLocalClick(Context context, long selectedId) {
        if (FavoritePlaylist.localContains(context, selectedId)) {
            String favoriteId = FavoritePlaylist.getFavoritePlaylistId(context);
            int i = getLocalMemberId(context, selectedId);
            MusicUtils.removeFromPlaylist(context, favoriteId, i, selectedId);
        } else {
            addToFavorite(context, selectedId);
        }
    }
    
    /**
     * Swaps the selected row with its neighbour above or below. With 5 rows, moving down from
     * index 4 or up from index 0 returns early.
     */
    private void moveItem(String currentPlaylist, boolean up) {
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        ListView lv = (ListView) mBrowserSource.getBrowserView();
        if (lv == null || cursor == null) {
            return;
        }
        int crtcount = cursor.getCount();
        int curpos = lv.getSelectedItemPosition();
        if (!up && curpos >= crtcount - 1) {
            return;
        } else if (up && curpos < 1) {
            return;
        }
        // Queue path: the cursor reorders the in-memory queue. The flag is set so that the
        // queue-change notification does not rebuild the cursor, and the selection follows the
        // moved item.
        if (cursor instanceof TrackNowPlayingCursor) {
            TrackNowPlayingCursor c = (TrackNowPlayingCursor) cursor;
            c.moveItem(curpos, up ? curpos - 1 : curpos + 1);
            ListAdapter listAdapter = lv.getAdapter();
            if (listAdapter instanceof TrackBrowserAdapter) {
                ((TrackBrowserAdapter) listAdapter).notifyDataSetChanged();
            }
            lv.invalidateViews();
            mDeleteOneRow = true;
            lv.setSelection(up ? curpos - 1 : curpos + 1);
        } else {
            cursor.moveToPosition(curpos);
            int playOrder = cursor.getInt(cursor
                    .getColumnIndexOrThrow("play_order"));
            Uri uri = PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.valueOf(currentPlaylist));
            final ContentValues values = new ContentValues();
            final String where = "_id=?";
            final String[] selectionArgs = new String[1];
            
            ContentResolver resolver = mBrowserSource.getContext().getContentResolver();
            if (up) {
                values.put("play_order", playOrder - 1);
                // Column 0 is used as the member _id in the "_id=?" selection, so the browser
                // cursor must project _id first.
                selectionArgs[0] = cursor.getString(0);
                resolver.update(uri, values, where, selectionArgs);
                cursor.moveToPrevious();

            } else {
                values.put("play_order", playOrder + 1);
                selectionArgs[0] = cursor.getString(0);
                resolver.update(uri, values, where, selectionArgs);
                cursor.moveToNext();
            }
            // Reusing the same ContentValues overwrites play_order, so the second update gives the
            // neighbour the moved row's old position.
            values.put("play_order", playOrder);
            selectionArgs[0] = cursor.getString(0);
            resolver.update(uri, values, where, selectionArgs);
        }
    }

    /**
     * Removes the selected row in response to a key press. Nothing happens for an empty list or
     * when no row is selected (position -1).
     */
    private void removeItem(final String currentPlaylist) {
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        ListView lv = (ListView) mBrowserSource.getBrowserView();
        if (lv != null) {
            int crtcount = cursor.getCount();
            int curpos = lv.getSelectedItemPosition();
            if (crtcount == 0 || curpos < 0) {
                return;
            }
            // For the queue, the flag is set only when the removed row is not the one playing. A
            // RemoteException leaves the flag unchanged.
            if ("nowplaying".equals(currentPlaylist)) {
                try {
                    int playingPos = MusicUtils.sService.getQueuePosition();
                    if (curpos != playingPos) {
                        mDeleteOneRow = true;
                    }
                } catch (RemoteException ex) {
                }

                // The selected view is hidden while the cursor drops the item and is then shown
                // again, before all views are redrawn.
                View selView = lv.getSelectedView();
                selView.setVisibility(View.GONE);
                ((TrackNowPlayingCursor) cursor).removeItem(curpos);
                selView.setVisibility(View.VISIBLE);
                lv.invalidateViews();
            } else {
                cursor.moveToPosition(curpos);
                Uri uri = ContentUris.withAppendedId(PlayerStore.MiuiPlaylists.Members
                        .getMembersUri(Long.valueOf(currentPlaylist)), cursor.getLong(cursor
                        .getColumnIndexOrThrow("_id")));
                mBrowserSource.getContext().getContentResolver().delete(uri, null, null);
                crtcount = crtcount - 1;
                if (crtcount == 0) {
                    if (mBrowserSource instanceof Activity) {
                        ((Activity) mBrowserSource).finish();
                    }
                } else {
                    int newpos = curpos < crtcount ? curpos : crtcount;
                    lv.setSelection(newpos);
                }
            }
        }
    }

    /**
     * Acts only on key-down events that have a modifier held (meta state not zero). Up and down
     * reorder the selected track, DEL removes it, and any other key returns false so the caller
     * can handle it.
     */
    public boolean dispatchKeyEvent(KeyEvent event, String currentPlaylist) {
        boolean handled = false;
        if (event.getMetaState() != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    moveItem(currentPlaylist, true);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    moveItem(currentPlaylist, false);
                    handled = true;
                    return true;

                case KeyEvent.KEYCODE_DEL:
                    removeItem(currentPlaylist);
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Drag-and-drop reordering applies only to the queue cursor; drops on any other cursor are
     * ignored. The views are refreshed before the flag is set.
     */
    public void dropTrack(int fromPos, int toPos) {
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        if (cursor != null && cursor instanceof TrackNowPlayingCursor) {
            TrackNowPlayingCursor c = (TrackNowPlayingCursor) cursor;
            c.moveItem(fromPos, toPos);
            mBrowserSource.updateViews();
            mDeleteOneRow = true;
        }
    }

    public long getSelectedId() {
        return mSelectedId;
    }

    public TouchInterceptor.DropListener makeDropListener() {
        return new TrackDropListener();
    }

    /**
     * Forwards TouchInterceptor drop callbacks to dropTrack on this helper.
     */
    public class TrackDropListener implements TouchInterceptor.DropListener {
        @Override
        public void drop(int from, int to) {
            dropTrack(from, to);
        }
    }

    /**
     * Positions that fall on list header views add no items. Item ids 23, 24, 1, 9, 26, 11 and 10
     * must match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        Context context = mBrowserSource.getContext();
        ListView lv = (ListView) mBrowserSource.getBrowserView();
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        String playListName = mBrowserSource.getPlayList();
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        int headerCount = lv.getHeaderViewsCount();
        if (mi.position >= headerCount) {
            mSelectedPosition = mi.position - headerCount;
            cursor.moveToPosition(mSelectedPosition);
            // Cursors without an audio_id column make getColumnIndexOrThrow throw, and the adapter
            // row id is used as the audio id instead.
            try {
                mSelectedId = cursor.getLong(cursor
                        .getColumnIndexOrThrow("audio_id"));
            } catch (IllegalArgumentException ex) {
                mSelectedId = mi.id;
            }
            mSelectedIdToLocal = mSelectedId;
            boolean canDeleteAudio = false;
            // Local audio can always be set as a ringtone, shared or deleted. Online audio
            // qualifies only when getDownloadedAudioId finds a downloaded match with a positive
            // id.
            if (!PlayerProvider.isOnlineAudio(mSelectedId)) {
                canDeleteAudio = true;
            } else if (cursor != null) {
                String trackTitle = cursor.getString(cursor
                        .getColumnIndexOrThrow("title"));
                String artistName = cursor.getString(cursor
                        .getColumnIndexOrThrow("artist"));
                // get the local match audio id
                mSelectedIdToLocal = PlayerProviderUtils.getDownloadedAudioId(context, trackTitle,
                        artistName, 0);
                if (mSelectedIdToLocal > 0) {
                    canDeleteAudio = true;
                } else {
                    canDeleteAudio = false;
                }
            }

            // 歌曲播放
            menu.add(0, 23, 0, R.string.play_selection);
            SubMenu sub;
            // The label reflects current membership, so the same item id 24 both adds and removes
            // the track.
            int favoriteResId = FavoritePlaylist.contains(context, mSelectedId, null)?
                    R.string.delete_from_favorite:R.string.add_to_favorite;
            menu.add(0, 24, 0, favoriteResId);

            sub = menu.addSubMenu(0, 1, 0,
                    R.string.add_to_playlist);
            MusicUtils.makePlaylistMenu(context, sub);
            // 设置铃声
            if (canDeleteAudio) {
                menu.add(0, 9, 0, R.string.ringtone_menu);
            }
            // 从播放列表移除
            if (playListName != null
                    && !"recentlyadded".equals(playListName)
                    && !mIsFolderPlaylist) {
                menu.add(0, 26, 0,
                        R.string.remove_from_playlist);
            }

            // 共享、删除
            if (canDeleteAudio) {
                menu.add(0, 11, 0, R.string.send_to);
                menu.add(0, 10, 0, R.string.delete_song_item);
            }

            // The title, artist and album columns are required here; getColumnIndexOrThrow throws
            // if any of them is missing.
            mCurrentTrackName = cursor.getString(cursor
                    .getColumnIndexOrThrow("title"));
            String artistName = cursor.getString(cursor
                    .getColumnIndexOrThrow("artist"));
            String albumName = cursor.getString(cursor
                    .getColumnIndexOrThrow("album"));
            View contextHeaderView = MusicUtils.makeContextMenuTitle(context,
                    mCurrentTrackName, artistName, albumName, canDeleteAudio);
            menu.setHeaderView(contextHeaderView);
        }
    }

    /**
     * Reads the selection saved by onCreateContextMenu. The source's context is cast to Activity,
     * so it must be one. Unrecognised ids return false.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Activity context = (Activity)mBrowserSource.getContext();
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        Context baseContext = mBrowserSource.getContext();
        boolean handled = false;
        switch (item.getItemId()) {
            case 23:
                MusicUtils.playAll(context, cursor, mSelectedPosition);
                handled = true;
                break;

            // These three come from the playlist submenu that MusicUtils.makePlaylistMenu fills.
            case NEW_PLAYLIST:
                new CreatePlaylist(context, mCallback, 4).show();
                handled = true;
                break;

            case QUEUE:
                long[] list = new long[] {mSelectedId};
                MusicUtils.addToCurrentPlaylist(context, list);
                handled = true;
                break;

            // Online tracks are toggled through the service's current track and local tracks by
            // id. The list is then refreshed and ACTION_FAVORITE_CHANGED is broadcast, tagged with
            // who="tracklist_browser".
            case 24:
                if (PlayerProvider.isOnlineAudio(mSelectedId)) {
                    handleOnlineClick(context, mSelectedId);
                } else {
                    handleLocalClick(context, mSelectedId);
                }
                mBrowserSource.updateViews();
                //send FAVORITE_CHANGED
                Intent intent = new Intent(Actions.ACTION_FAVORITE_CHANGED);
                intent.putExtra("who", "tracklist_browser");
                context.sendBroadcast(intent);
                handled = true;
                break;

            case 26:
                removeTrack(MusicUtils.sService, mSelectedPosition,
                        mBrowserSource.getPlayList());
                mBrowserSource.updateViews();
                handled = true;
                break;

            // The target playlist id comes from the menu item's intent extra "playlist" and
            // defaults to 0.
            case PLAYLIST_SELECTED:
                long playlist = item.getIntent().getLongExtra("playlist", 0);
                long[] addIds = new long[] {
                    mSelectedId
                };
                MusicUtils.addToPlaylist(context, addIds, playlist, true);
                handled = true;
                break;

            // Deletion works on the local id, so for a downloaded online track it is the local
            // copy that gets deleted. The dialog reports back through mCallback with request code
            // 10.
            case 10:
                Bundle args = new Bundle();
                args.putString("description", String.format(context.getString(R.string.delete_song_desc),
                        mCurrentTrackName));
                args.putLongArray("items", new long[]{mSelectedIdToLocal});
                DeleteItems deleteDlg = new DeleteItems(context, args, mCallback, 10);
                deleteDlg.show();
                handled = true;
                break;

            case 9:
                MusicUtils.setRingtone(context, mSelectedIdToLocal);
                handled = true;
                break;

            case 11:
                MusicUtils.sendByChooser(baseContext, mSelectedIdToLocal);
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Removes the row at pos from the queue or from the stored playlist. The flag is set when pos
     * is not the playing position or when the service call fails, and is left alone when the
     * service is null. Returns false only when there is no list view.
     */
    public boolean removeTrack(IMediaPlaybackService service, int pos,
            String currentPlaylist) {
        ListView lv = (ListView) mBrowserSource.getBrowserView();
        if (lv == null) {
            return false;
        }
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        if (service != null) {
            try {
                int curpos = service.getQueuePosition();
                if (pos != curpos) {
                    mDeleteOneRow = true;
                }
            } catch (RemoteException ex) {
                mDeleteOneRow = true;
            }
        }

        Context context = mBrowserSource.getContext();
        if (cursor instanceof TrackNowPlayingCursor) {
            TrackNowPlayingCursor finalcursor = (TrackNowPlayingCursor) cursor;
            finalcursor.removeItem(pos);
        } else {
            // The playlist removal needs both the member row _id and the track's audio_id, read
            // from the row at pos.
            cursor.moveToPosition(pos);
            MusicUtils.removeFromPlaylist(context, currentPlaylist, cursor
                    .getLong(cursor.getColumnIndexOrThrow("_id")), cursor
                    .getLong(cursor.getColumnIndexOrThrow("audio_id")));
        }
        mBrowserSource.updateViews();
        return true;
    }

    /**
     * ids are row _id values. In the queue, every matching position is collected; for example, a
     * queue with ids [7,3,7,9] and ids {7} yields positions [0,2], because a track queued twice
     * appears in two rows. The result comes from the cursor. The playlist path always returns
     * false.
     */
    public boolean removeTrackBatch(Set<Long> ids, String playlist) {
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        if (cursor instanceof TrackNowPlayingCursor) {
            TrackNowPlayingCursor finalcursor = (TrackNowPlayingCursor) cursor;
            // Sized for the worst case where every row matches; Arrays.copyOf later trims it to
            // the idx positions actually found.
            int[] delete = new int[finalcursor.getCount()];

            final int indexBaseId = finalcursor.getColumnIndex("_id");
            int idx = 0;
            finalcursor.moveToFirst();
            while (!finalcursor.isAfterLast()) {
                if (ids.contains(finalcursor.getLong(indexBaseId))) {
                    // Collects cursor positions of rows whose _id is in the set; a track queued
                    // twice has two rows.
                    delete[idx++] = finalcursor.getPosition();
                }
                finalcursor.moveToNext();
            }
            boolean removed = finalcursor.removeItem(Arrays.copyOf(delete, idx));
            mBrowserSource.updateViews();
            return removed;
        } else {
            // concatIdsAsSet turns the ids into an SQL set for the "_id in" clause, which matches
            // rows in the playlist audio map.
            String audioIdInSql = PlayerProviderUtils.concatIdsAsSet(ids);
            Context context = mBrowserSource.getContext();
            ContentResolver cr = context.getContentResolver();
            String where = "_id in " + audioIdInSql;
            boolean removeFromFavorite = false;
            // For the favorite playlist, the audio ids are read before the delete, because they
            // can no longer be queried once the rows are gone. Each one is then removed from
            // favorites.
            if (FavoritePlaylist.isFavoritePlaylistId(playlist)) {
                // mop off the audio from favorite
                String[] whatColumns = new String[] {
                        "audio_id"
                };

                Cursor cursorAudioId = cr.query(PlayerStore.MiuiPlaylistsAudioMap.EXTERNAL_URI,
                        whatColumns, where, null, null);
                if (cursorAudioId != null) {
                    if (cursorAudioId.moveToFirst()) {
                        long[] audioIdList = new long[cursorAudioId.getCount()];
                        int p = 0;
                        while (!cursorAudioId.isAfterLast()) {
                            audioIdList[p] = cursorAudioId.getLong(0);
                            cursorAudioId.moveToNext();
                            p++;
                        }

                        for (long audioId : audioIdList) {
                            FavoritePlaylist.remove(context, audioId);
                        }
                        // Only a non-empty result triggers the favorite-changed broadcast after
                        // the delete.
                        removeFromFavorite = audioIdList.length > 0;
                    }
                    cursorAudioId.close();
                }
            }

            cr.delete(PlayerStore.MiuiPlaylistsAudioMap.EXTERNAL_URI,
                    where, null);
            if (removeFromFavorite) {
                Intent intent = new Intent(Actions.ACTION_FAVORITE_CHANGED);
                intent.putExtra("who", "tracklist_browser");
                mBrowserSource.getContext().sendBroadcast(intent);
            }
            mBrowserSource.updateViews();
            return false;
        }
    }

    /**
     * Called when the queue changes. After an edit that set the flag, the current cursor already
     * matches and is kept. Otherwise a fresh TrackNowPlayingCursor is built from the service and
     * swapped into the adapter; changeCursor closes the old cursor.
     */
    public void onReceiveNowPlaying(IMediaPlaybackService service,
            SimpleCursorAdapter adapter, Intent intent) {
        if (mDeleteOneRow) {
            // This is the case where the index we need to highlight has
            // been deleted. Do nothing.
            mDeleteOneRow = false;
        } else {
            // it's easier to just regenerate the cursor, but there may
            // be a better way
            Context context = mBrowserSource.getContext();
            Cursor c = new TrackNowPlayingCursor(context, service,
                    TrackBrowserAdapter.CURSOR_COLS);
            if (adapter != null) {
                adapter.changeCursor(c);
            }
        }
    }

    /**
     * Plays or toggles the track at position which. An empty or missing cursor does nothing, and
     * so does a null service.
     */
    public void playTrackInPosition(IMediaPlaybackService service, int which) {
        Context context = mBrowserSource.getContext();
        ListView lv = (ListView) mBrowserSource.getBrowserView();
        if (lv == null) {
            return;
        }
        Cursor cursor = mBrowserSource.getCurrentBrowserCursor();
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        boolean needRefresh = false;
        if (service != null) {
            cursor.moveToPosition(which);
            long audioid = cursor.getLong(MusicUtils.getAudioIdColumnIndex(cursor));
            try {
                long playingid = service.getAudioId();
                // An online playing id is mapped to its favorite-playlist member's audio_id, so it
                // can equal a row's audio id; when there is no match it becomes -1.
                if (PlayerProvider.isOnlineAudio(playingid)) {
                    playingid = getOnlineMemberAudioId(context, service.getOnlineId());
                }
                // if same to start/pause player
                boolean paused = !service.isPlaying();
                // If the tapped row is already loaded, it toggles between play and pause.
                // Otherwise the queue cursor jumps to that position, while other lists replace the
                // queue through playAll, starting at which.
                if (audioid == playingid) {
                    if (paused) {
                        service.play();
                    } else {
                        service.pause();
                    }
                } else {
                    // play file
                    if (cursor instanceof TrackNowPlayingCursor) {
                        service.setQueuePosition(which);
                    } else {
                        MusicUtils.playAll(context, cursor, which);
                    }
                }
            } catch (Exception ex) {
            } finally {
                needRefresh = true;
            }
        }
        if (needRefresh) {
            lv.invalidate();
        }
    }
}
