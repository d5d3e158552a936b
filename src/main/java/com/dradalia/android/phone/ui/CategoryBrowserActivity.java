/*
 * Shows one of four lists, chosen by the MIME type of the starting intent: albums (all, or one
 * artist's when an "artist" extra is given), artists, user playlists, or folders. onCreate picks a
 * matching adapter with no cursor. onResume runs query to fill it from MediaStore or the playlists
 * table, and onDestroy drops the cursor. Folders are rows of the playlists table with list_type 1,
 * and user playlists are rows with list_type 0, so both open their tracks the same way. A tap
 * builds a PICK intent for the next list and pushes it into the drawer group. A long press,
 * offered on user playlists only, opens a delete dialog.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup;
import com.dradalia.android.phone.helper.Actions;
import com.dradalia.android.phone.helper.FolderProvider;
import com.dradalia.android.phone.helper.SortDatabaseHelper;
import com.dradalia.android.phone.model.AlbumBrowserAdapter;
import com.dradalia.android.phone.provider.PlayerStore;

/**
 * The lists of the home screen's other tabs: albums (all, or an artist's), artists, playlists and
 * folders. A tap opens the next list: an album's or a playlist's tracks, an artist's albums; a long
 * press on a playlist deletes it.
 */
public class CategoryBrowserActivity extends Activity {
    /**
     * The starting intent's MIME type; it selects the adapter, the query and what a tap opens.
     */
    private String mType;
    /**
     * An artist id as a string, or null for every album; it is passed on so an album's track list
     * keeps the artist.
     */
    private String mArtistId;
    private CursorAdapter mAdapter;
    /**
     * The row the context menu was opened on, kept for onContextItemSelected.
     */
    private AdapterView.AdapterContextMenuInfo mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_album_picker_activity);
        mType = getIntent().getType();
        mArtistId = getIntent().getStringExtra("artist");
        ListView list = (ListView) findViewById(android.R.id.list);
        boolean folders = Actions.MIME_TYPE_FOLDER.equals(mType);
        if (Actions.MIME_TYPE_ALBUM.equals(mType)) {
            mAdapter = new AlbumBrowserAdapter(this, null);
        } else if (Actions.MIME_TYPE_ARTIST.equals(mType)) {
            mAdapter = new SimpleCursorAdapter(this, R.layout.media_player_artist_list_item, null,
                    new String[] { MediaStore.Audio.Artists.ARTIST }, new int[] { R.id.artist_name });
        } else {
            // Playlists and folders come from the same table, so both bind its "name" column and
            // differ only in row layout and view id.
            mAdapter = new SimpleCursorAdapter(this, folders ? R.layout.media_player_folder_item
                    : R.layout.media_player_playlist_item, null, new String[] { "name" },
                    new int[] { folders ? R.id.folder_name : R.id.playlist_name });
        }
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(id);
            }
        });
        // Only user playlists get a long-press menu, since its one item deletes a playlist.
        if (Actions.MIME_TYPE_PLAYLIST.equals(mType)) {
            registerForContextMenu(list);
        }
    }

    /** The list is read each time it comes into view, so it shows the library as it is now. */
    @Override
    protected void onResume() {
        super.onResume();
        // changeCursor closes the cursor it replaces, so each resume frees the previous query.
        mAdapter.changeCursor(query());
    }

    private Cursor query() {
        Cursor cursor;
        if (Actions.MIME_TYPE_ALBUM.equals(mType)) {
            // With an artist id the albums come from that artist's album URI in external storage.
            Uri uri = mArtistId == null ? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(mArtistId));
            SortDatabaseHelper.initExistAlbums(this);
            // The MediaStore rows are limited to the ids in the id set that MusicUtils builds for
            // the IN clause.
            Cursor media = MusicUtils.query(this, uri, AlbumBrowserAdapter.COLS,
                    MediaStore.Audio.Albums._ID + " IN " + MusicUtils.getValidAlbumIdSetAsStr(this), null, null);
            // The list shows the cursor SortDatabaseHelper returns; the MediaStore cursor is
            // closed right after.
            cursor = SortDatabaseHelper.insertAlbums(this, media);
            if (media != null) media.close();
        } else if (Actions.MIME_TYPE_ARTIST.equals(mType)) {
            SortDatabaseHelper.initExistArtists(this);
            Cursor media = MusicUtils.query(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
                    MediaStore.Audio.Artists._ID + " IN " + MusicUtils.getValidArtistIdSetAsStr(this), null, null);
            cursor = SortDatabaseHelper.insertArtists(this, media);
            if (media != null) media.close();
        } else {
            boolean folders = Actions.MIME_TYPE_FOLDER.equals(mType);
            if (folders) {
                FolderProvider provider = FolderProvider.instance(this);
                // Folders are synced before the query, so the list shows the folder rows as they
                // are at this resume.
                provider.syncRefreshDir();
                provider.syncFolderList();
            }
            // Both kinds are sorted by name and read only _id and name.
            cursor = MusicUtils.query(this, PlayerStore.MiuiPlaylists.EXTERNAL_URI, new String[] { "_id", "name" },
                    folders ? "list_type=1" : "list_type=0", null, "name");
        }
        return cursor;
    }

    /** A user playlist's long press offers its delete. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mSelected = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Item id 10 is the one onContextItemSelected checks for.
        menu.add(0, 10, 0, R.string.delete_playlist_menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != 10) return super.onContextItemSelected(item);
        Bundle args = new Bundle();
        // The dialog text takes the playlist's name from the pressed row's view, not from the
        // cursor.
        args.putString("description", getString(R.string.delete_playlist_desc,
                ((TextView) mSelected.targetView.findViewById(R.id.playlist_name)).getText()));
        // The row id is the playlist's _id, narrowed to int for the dialog.
        args.putInt("playlist_id", (int) mSelected.id);
        // Passes request code 10 and no callback; the list is refreshed by the next query.
        new DeleteItems(this, args, null, 10).show();
        return true;
    }

    private void open(long id) {
        // Data is Uri.EMPTY in every branch; the next list is chosen by MIME type and extras.
        Intent intent = new Intent("com.dradalia.android.phone.PICK");
        // An artist opens that artist's albums.
        if (Actions.MIME_TYPE_ARTIST.equals(mType)) {
            intent.setDataAndType(Uri.EMPTY, Actions.MIME_TYPE_ALBUM);
            intent.putExtra("artist", String.valueOf(id));
        } else {
            intent.setDataAndType(Uri.EMPTY, Actions.MIME_TYPE_TRACK);
            if (Actions.MIME_TYPE_ALBUM.equals(mType)) {
                intent.putExtra("album", String.valueOf(id));
                // The artist is passed along, so an album opened from an artist's list keeps that
                // artist.
                if (mArtistId != null) intent.putExtra("artist", mArtistId);
            } else {
                // Playlists and folders both reach here, and each opens its tracks by its
                // playlists-table id.
                intent.putExtra("playlist", String.valueOf(id));
            }
        }
        DrawerActivityGroup.pushActivity(this, intent);
    }

    @Override
    protected void onDestroy() {
        // The album adapter is quit before its cursor is dropped; changeCursor(null) closes the
        // last cursor.
        if (mAdapter instanceof AlbumBrowserAdapter) ((AlbumBrowserAdapter) mAdapter).quit();
        mAdapter.changeCursor(null);
        super.onDestroy();
    }
}
