/*
 * Lets the user edit track, artist and album text before a search or a tag edit, then returns the
 * cleaned values to the calling activity. onCreate reads the launching intent's extras to decide
 * which fields and controls to show, fills them, and keeps the raw incoming names. The search
 * button validates the fields, normalises them and sends them back with RESULT_OK, together with
 * the raw names and the incoming file path. Cancel just finishes without setting a result.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.MediaInfo;

public class DownloadSearchActivity extends Activity {
    
    /**
     * Extra keys shared with the caller: SEARCH_* and MODIFY_ID3 go out in the result, the title,
     * online-id flag and RAW_* come in, and RAW_* plus RAW_FILE_PATH are echoed back.
     */
    public static final String SEARCH_TITLE = "search_title";
    public static final String SEARCH_ARTIST_NAME = "search_artist_name";
    public static final String SEARCH_ALBUM_NAME = "search_album_name";
    public static final String SEARCH_TRACK_NAME = "search_track_name";
    public static final String RAW_TRACK_NAME = "raw_track_name";
    public static final String RAW_ARTIST_NAME = "raw_artist_name";
    public static final String RAW_ALBUM_NAME = "raw_album_name";
    public static final String RAW_FILE_PATH = "raw_path";
    public static final String IS_SEARCH_ONLINE_ID = "is_online_id";
    public static final String MODIFY_ID3 = "modify_id3";
    
    private TextView mTrackTextView;
    private EditText mTrackEditText;
    private TextView mArtistTextView;
    private EditText mArtistEditText;
    private TextView mAlbumTextView;
    private EditText mAlbumEditText;
    private CheckBox mId3EditCheckBox;
    private TextView mId3EditTextView;
    private String mUnknownArtist;
    private String mUnknownAlbum;

    /**
     * Raw names stay empty when the caller omits their key.
     */
    private String mRawTrackName = "";
    private String mRawArtistName = "";
    private String mRawAlbumName = "";

    /**
     * True when at least one of the three fields holds any text; whitespace counts as text here
     * because nothing is trimmed.
     */
    private boolean isSearchValid() {
        if (TextUtils.isEmpty(mTrackEditText.getText())
                && TextUtils.isEmpty(mArtistEditText.getText())
                && TextUtils.isEmpty(mAlbumEditText.getText())) {
            return false;
        }
        return true;
    }
    
    /**
     * Unlike isSearchValid, every field is trimmed and all three must be filled, so an artist of
     * only spaces makes tag editing invalid.
     */
    public boolean isModifyId3Invalid() {
        String title = mTrackEditText.getText().toString().trim();
        String artist = mArtistEditText.getText().toString().trim();
        String album = mAlbumEditText.getText().toString().trim();
        return (TextUtils.isEmpty(title) || TextUtils.isEmpty(artist) || TextUtils.isEmpty(album));
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_search_edit);
        // The extras are used without a null check, so the activity must be started with an intent
        // that carries extras.
        Bundle bundle = getIntent().getExtras();
        mTrackTextView = (TextView) findViewById(R.id.track);
        mTrackEditText = (EditText) findViewById(R.id.track_edit);
        mArtistTextView = (TextView) findViewById(R.id.artist);
        mArtistEditText = (EditText) findViewById(R.id.artist_edit);
        mAlbumTextView = (TextView) findViewById(R.id.album);
        mAlbumEditText = (EditText) findViewById(R.id.album_edit);
        mId3EditCheckBox = (CheckBox) findViewById(R.id.id3_edit_check_box);
        mId3EditTextView = (TextView) findViewById(R.id.id3_edit_text);

        Button do_search = (Button) findViewById(R.id.do_search);
        String searchTitle = bundle.getString(SEARCH_TITLE);
        setTitle(searchTitle);
        // When the title equals the tag-edit string the screen acts as a save form: the tag-edit
        // checkbox is hidden and the button reads save.
        if (getString(R.string.id3_edit).equals(searchTitle)) {
            mId3EditCheckBox.setVisibility(View.GONE);
            mId3EditTextView.setVisibility(View.GONE);
            do_search.setText(R.string.save);
        }
        
        // A search by online id offers no tag-edit option either.
        if (bundle.getBoolean(IS_SEARCH_ONLINE_ID)) {
            mId3EditCheckBox.setVisibility(View.GONE);
            mId3EditTextView.setVisibility(View.GONE);
        }
        
        
        // Each field is shown only if the caller supplied its raw value; otherwise its label and
        // edit box are hidden.
        if (bundle.containsKey(RAW_TRACK_NAME)) {
            mRawTrackName = bundle.getString(RAW_TRACK_NAME);
            mTrackEditText.setText(mRawTrackName);
        } else {
            mTrackTextView.setVisibility(View.GONE);
            mTrackEditText.setVisibility(View.GONE);
        }

       
        if(bundle.containsKey(RAW_ARTIST_NAME)) {
            mRawArtistName = bundle.getString(RAW_ARTIST_NAME);
            // Artist and album are displayed through MediaInfo's locale lookups, while the raw
            // values are kept unchanged for the result.
            CharSequence localeArtistName = MediaInfo.getLocaleArtistName(this, mRawArtistName);
            mArtistEditText.setText(localeArtistName);
        } else {
            mArtistTextView.setVisibility(View.GONE);
            mArtistEditText.setVisibility(View.GONE);
        }
       
        if (bundle.containsKey(RAW_ALBUM_NAME)) {
            mRawAlbumName = bundle.getString(RAW_ALBUM_NAME);
            mAlbumEditText.setText(MediaInfo.getLocaleAlbumName(this, mRawAlbumName));
        } else {
            mAlbumTextView.setVisibility(View.GONE);
            mAlbumEditText.setVisibility(View.GONE);
        }
        
        // These placeholder strings are turned back into empty text when the result is built.
        mUnknownArtist = getString(R.string.unknown_artist_name);
        mUnknownAlbum = getString(R.string.unknown_album_name);
        
        mId3EditCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Checking the box is refused while any field is blank after trimming: a toast is
                // shown and the box is unchecked again.
                if (isModifyId3Invalid()) {
                    Toast.makeText(DownloadSearchActivity.this, R.string.meta_empty, Toast.LENGTH_SHORT).show();
                    mId3EditCheckBox.setChecked(false);
                }
            }
        });
        
        do_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three outcomes: a checked box with a blank field is unchecked and nothing is
                // returned; all fields empty only shows a toast; otherwise the result is built and
                // the activity finishes.
                if (isModifyId3Invalid() && mId3EditCheckBox.isChecked()) {
                    Toast.makeText(DownloadSearchActivity.this, R.string.meta_empty, Toast.LENGTH_SHORT).show();
                    mId3EditCheckBox.setChecked(false);
                } else if (!isSearchValid()) {
                    Toast.makeText(DownloadSearchActivity.this, R.string.meta_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    CharSequence tempCs = mTrackEditText.getText().toString();
                    tempCs = TextUtils.isEmpty(tempCs) || mUnknownAlbum.equals(tempCs) ? "" : tempCs;
                    intent.putExtra(SEARCH_TRACK_NAME, tempCs.toString());
                    
                    tempCs = mAlbumEditText.getText().toString().trim();
                    // Album and artist are trimmed, and a value equal to the unknown placeholder
                    // becomes empty; an album field showing the unknown-album text is returned as
                    // an empty SEARCH_ALBUM_NAME.
                    tempCs = TextUtils.isEmpty(tempCs) || mUnknownAlbum.equals(tempCs) ? "" : tempCs;
                    intent.putExtra(SEARCH_ALBUM_NAME, tempCs.toString());
                    
                    tempCs = mArtistEditText.getText().toString().trim();
                    tempCs = TextUtils.isEmpty(tempCs) || mUnknownArtist.equals(tempCs) ? "" : tempCs;
                    intent.putExtra(SEARCH_ARTIST_NAME, tempCs.toString());

                    intent.putExtra(MODIFY_ID3, mId3EditCheckBox.isChecked());

                    intent.putExtra(RAW_TRACK_NAME, mRawTrackName);
                    intent.putExtra(RAW_ALBUM_NAME, mRawAlbumName);
                    intent.putExtra(RAW_ARTIST_NAME, mRawArtistName);
                    // The file path is not shown on this screen; it is copied from the launching
                    // intent so the caller gets it back with the result.
                    intent.putExtra(RAW_FILE_PATH, getIntent().getStringExtra(RAW_FILE_PATH));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
