/*
 * Drives the now-playing bar in the drawer. The bar shows either a shuffle-play prompt or the
 * current track's title, an artist/album line, a favorite star and an operation button, with track
 * data read from the playback service through MusicUtils. register() attaches two broadcast
 * receivers and refreshes at once, and unregister() must be called to detach them. mStatus is set
 * by updateState or startSlide and decides the operation frame's content: in the top state it
 * shows an image from OperationCallback with an optional mask, and in the bottom state a
 * play/pause toggle. Clicks go to the callback, the service binder, or a command intent sent to
 * MediaPlaybackService.
 */
package com.dradalia.android.phone.drawerActivityGroup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.Actions;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.helper.MediaInfo;
import com.dradalia.android.phone.helper.RotateSwitchAnimationChain;
import com.dradalia.android.phone.model.TrackBrowserHelper;
import com.dradalia.android.phone.provider.PlayerProvider;

import java.io.File;

public class NowplayingBarController {
    /**
     * Drawer positions kept in mStatus. UNINITIALIZED and SLIDING both fall into the default
     * branch of refreshTogglePause, which hides the toggle image.
     */
    public static final int STATUS_UNINITIALIZED = 0;
    public static final int STATUS_TOP = 1;
    public static final int STATUS_BOTTOM = 2;
    public static final int STATUS_SLIDING = 3;
    private int mStatus = STATUS_UNINITIALIZED;

    /**
     * Supplies the top-state behaviour. getCurrentImage and isShowCurrentMask feed
     * refreshTogglePause, onOperationClick and isClockwise drive the rotate switch, and
     * onQueueChanged is called only for a shuffle-play-prepared broadcast.
     */
    public interface OperationCallback {
        public Drawable getCurrentImage();
        public boolean isShowCurrentMask();
        public void onOperationClick(View v);
        public boolean isClockwise();
        public boolean isEnable();
        public void onQueueChanged();
    }

    private class NowPlayingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action registered in register() leads to a full refresh and favorite-icon
            // update, whatever the action is.
            refresh();
            updateFavoriteHint();
            if(MediaPlaybackService.SHUFFLE_PLAY_PREPARED.equals(intent.getAction())){
            	mOperationImageProvider.onQueueChanged();
            }
        }

    }
    
    
    private final Activity mActivity;
    private final View mNowplayingBar;
    private final View mStatusShowView;
    private final View mTrackInfoShowView;

    private final TextView mTrackNameTextView;
    private final TextView mArtistNameTextView;

    private final ImageView mFavoriteImageView;
    private final View mOperationFrameBg;
    private final View mOperationFrame;

    private final ImageView mTogglePauseImageView;
    private final ImageView mPlayingAlbumImageView;
    private final OperationCallback mOperationImageProvider;
    private final BroadcastReceiver mTrackListener;
    
    /**
     * Set true just before the fade-out starts and cleared in its onAnimationEnd. While it is
     * true, updateState only records mStatus and leaves the icons untouched.
     */
    private boolean mIsAnimationPlaying = false;

    /**
     * The activity's layout must already contain R.id.drawer_bar. Otherwise mNowplayingBar is null
     * and the next lookup throws. Receivers are not registered here, so register() is still
     * required.
     */
    public NowplayingBarController(Activity context, OperationCallback operationImageProvider) {
        mActivity = context;
        mOperationImageProvider = operationImageProvider;

        mNowplayingBar = context.findViewById(R.id.drawer_bar);

        mStatusShowView = mNowplayingBar.findViewById(R.id.invalid_show_bar);
        mTrackInfoShowView = mNowplayingBar.findViewById(R.id.valid_show_bar);

        mTrackNameTextView = (TextView)mTrackInfoShowView.findViewById(R.id.media_player_now_playing);
        mArtistNameTextView = (TextView)mTrackInfoShowView.findViewById(R.id.artist_name);
        
        mFavoriteImageView = (ImageView)mTrackInfoShowView.findViewById(R.id.add_favorite);

        mOperationFrameBg = mTrackInfoShowView.findViewById(R.id.operation_frame_bg);
        mOperationFrame = mTrackInfoShowView.findViewById(R.id.operation_frame);

        mTogglePauseImageView = (ImageView)mOperationFrame.findViewById(R.id.toggle_pause);
        mPlayingAlbumImageView = (ImageView)mOperationFrame.findViewById(R.id.playing_album);

        mTrackListener = new NowPlayingReceiver();
        
        mFavoriteImageView.setOnClickListener(new OnFavoriteClick());
        mOperationFrame.setOnClickListener(new OnTogglePauseClickListener());
        mStatusShowView.setOnClickListener(new OnShufflePlayClickListener());

        updateFavoriteHint();
    }
    
    //reset operation icon based on current status
    private void refreshTogglePause() {
    	Log.d("NowPlayingBarController", "---------------------MusicUtils.sService == null:"+(MusicUtils.sService == null)+"-----------------MusicUtils.isOneShot():"+MusicUtils.isOneShot());
    	// A bound service that is not in one-shot mode shows all three controls. The status switch
    	// below may then override the toggle and album visibility.
    	if(MusicUtils.sService != null && !MusicUtils.isOneShot()){
    		
    		mFavoriteImageView.setVisibility(View.VISIBLE);
            mTogglePauseImageView.setVisibility(View.VISIBLE);
            mPlayingAlbumImageView.setVisibility(View.VISIBLE);
    	} else {
    		mFavoriteImageView.setVisibility(View.INVISIBLE);
            mTogglePauseImageView.setVisibility(View.INVISIBLE);
            mPlayingAlbumImageView.setVisibility(View.INVISIBLE);
    	}
    	
        // Top state shows the callback's image with an optional mask over it. Bottom state shows
        // the play/pause toggle.
        switch (mStatus) {
            case STATUS_TOP:
                if (mOperationImageProvider.isShowCurrentMask()) {
                    mTogglePauseImageView.setImageResource(R.drawable.indexer_album_mask);
                    mTogglePauseImageView.setVisibility(View.VISIBLE);
                } else {
                    mTogglePauseImageView.setVisibility(View.GONE);
                }
                if(!MusicUtils.isOneShot()){
                	mPlayingAlbumImageView.setVisibility(View.VISIBLE);
                	mPlayingAlbumImageView.setImageDrawable(mOperationImageProvider.getCurrentImage());
                } else {
                	mPlayingAlbumImageView.setVisibility(View.INVISIBLE);
                }
                
                // In the top state the favorite star is hidden even when the block above made it
                // visible.
                if (mFavoriteImageView.getVisibility() == View.VISIBLE) {
                    mFavoriteImageView.setVisibility(View.INVISIBLE);
                }
                break;
            case STATUS_BOTTOM:

                    mTogglePauseImageView.setVisibility(View.VISIBLE);
                    // The icon follows the current play state: the pause icon while playing, the
                    // play icon otherwise.
                    if (MusicUtils.isPlaying()) {
                        mTogglePauseImageView.setImageResource(R.drawable.nowplaying_pause_selector);
                    } else {
                        mTogglePauseImageView.setImageResource(R.drawable.nowplaying_play_selector);
                    }
                    mPlayingAlbumImageView.setVisibility(View.GONE);
                
                break;
            default:
                mTogglePauseImageView.setVisibility(View.INVISIBLE);
                break;

        }
    }
	
    /**
     * Picks the star drawable by checking whether the current audio id is in the favorite
     * playlist. It is called after every refresh, favorite click and favorite broadcast.
     */
    private void updateFavoriteHint() {
    	if( FavoritePlaylist.contains(mActivity, MusicUtils.getCurrentAudioId(), null) ){
    		mFavoriteImageView.setImageResource(R.drawable.media_player_favorite_in_playing_selector);
    	}else{
    		mFavoriteImageView.setImageResource(R.drawable.media_player_unfavorite_in_playing_selector);
    	}
    	
    }
    
    // associated layout
    public View getView() {
        return mNowplayingBar;
    }

    // refresh information of NowplayBar
    public void refresh() {
        IMediaPlaybackService service = MusicUtils.sService;

        // With no music loaded, only the status view is shown, and its click starts shuffle play.
        if (!MusicUtils.isMusicLoaded()) {
            mStatusShowView.setVisibility(View.VISIBLE);
            mTrackInfoShowView.setVisibility(View.GONE);
            
        } else {
            mStatusShowView.setVisibility(View.GONE);
            mTrackInfoShowView.setVisibility(View.VISIBLE);
            if (service != null) {
                try {
                    long audioId = service.getAudioId();
                    String path = service.getPath();
                    boolean isPlayOnline = service.isOnlinePlaying();
                    Log.d("TAG", "---------------isPlayOnline:" + isPlayOnline);
                    if (audioId < 0 && (path != null && path.toLowerCase().startsWith("http://"))) {
                        mTrackNameTextView.setText(path);
                    } else if (audioId < 0 && !isPlayOnline && path != null) {
                	    // A local file without a media id gets its file name only in one-shot mode
                	    // when the file exists. Otherwise the title text keeps whatever it showed
                	    // before.
                	    if(service.isOneShot()){
                    	    File localFile = new File(path);
                    	    if(localFile.exists()){
                    		    mTrackNameTextView.setText(localFile.getName());
                    	    }
                	    }
                    } else {
                        String name = service.getTrackName();
                        if (name == null)
                            name = "";
                        mTrackNameTextView.setText(name);
                    }
                    // The artist/album line is updated in all three name cases.
                    String artist = service.getArtistName();
                    String album = service.getAlbumName();
                    CharSequence descript = MediaInfo.getDescript(mActivity, artist, album);
                    mArtistNameTextView.setText(descript);
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
            // Icon and favorite updates run even when the service is null, as long as music is
            // loaded.
            refreshTogglePause();
            updateFavoriteHint();
        }
    }

    /**
     * Registers both receivers on the activity. Each call must be balanced by unregister(), since
     * Android throws when unregistering a receiver that is not registered.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlaybackService.META_CHANGED);
        filter.addAction(MediaPlaybackService.PLAYBACK_COMPLETE);
        filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        filter.addAction(MediaPlaybackService.QUEUE_CHANGED);
        filter.addAction(MediaPlaybackService.SHUFFLE_PLAY_PREPARED);
        mActivity.registerReceiver(mTrackListener, filter);
        
        IntentFilter favoriteFilter = new IntentFilter();
        favoriteFilter.addAction(Actions.ACTION_FAVORITE_CHANGED);
        mActivity.registerReceiver(mFavoriteChangedReceiver, favoriteFilter);
        
        refresh();
    }
	
    public void startSlide() {
        // Only records the state. The icons change at the next refreshTogglePause, where the
        // default branch hides the toggle.
        mStatus = STATUS_SLIDING;
    }

    public void unregister() {
        mActivity.unregisterReceiver(mTrackListener);
        mActivity.unregisterReceiver(mFavoriteChangedReceiver);
    }

    /**
     * Sets the status even when an animation is running. The icon update itself is skipped in that
     * case.
     */
    public void updateState(boolean top, boolean animated) {
        mStatus = top ? STATUS_TOP : STATUS_BOTTOM;
        if (mIsAnimationPlaying == false) {
            mOperationFrame.clearAnimation();
            mIsAnimationPlaying = false;

            // The frame fades out over 300 ms, the icons are swapped in onAnimationEnd while it is
            // invisible, and then it fades back in over 300 ms.
            if (animated) {
                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mIsAnimationPlaying = false;

                        refreshTogglePause();

                        Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                        fadeIn.setDuration(300);
                        mOperationFrame.startAnimation(fadeIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                mIsAnimationPlaying = true;
                mOperationFrame.startAnimation(animation);
            } else {
                refreshTogglePause();
            }
        }
    }

    private class OnFavoriteClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	  // Online and local ids go to different TrackBrowserHelper handlers. Afterwards the
        	  // star is refreshed and ACTION_FAVORITE_CHANGED is broadcast. This bar's own
        	  // mFavoriteChangedReceiver also gets that broadcast and updates the star a second
        	  // time.
        	  long audioId = MusicUtils.getCurrentAudioId();
        	  if(!PlayerProvider.isOnlineAudio(audioId)){
        		  TrackBrowserHelper.handleLocalClick(mActivity, audioId);
        	  } else{
        		  TrackBrowserHelper.handleOnlineClick(mActivity, audioId);
        	  }
        	  updateFavoriteHint();
        	  
        	  Intent broadIntent = new Intent(Actions.ACTION_FAVORITE_CHANGED);
        	  broadIntent.putExtra("who", "nowplaying_bar");
              mActivity.sendBroadcast(broadIntent);
        }
        
    }

    private class OnTogglePauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
                // States other than top and bottom, such as sliding, ignore the click.
                switch (mStatus) {
                    case STATUS_TOP:
                    	// In the top state only local audio reacts. The callback acts first, then
                    	// the frame rotates in the direction the callback reports, and the
                    	// onSwitch callback redraws the icon partway through.
                    	if(!PlayerProvider.isOnlineAudio(MusicUtils.getCurrentAudioId())){
                    		mOperationImageProvider.onOperationClick(v);
                    		mRotateSwitchAnimationChain.startAnimation(mOperationFrame, mOperationImageProvider.isClockwise());
                    	}
                        break;
                    case STATUS_BOTTOM: {
                    	IMediaPlaybackService service = MusicUtils.sService;
                        // Without a bound service there is nothing to toggle, so the bar is only
                        // redrawn.
                        if (service == null) {
                        	refresh();
                        	return;
                        }
                        try {
                            if (service.isPlaying() == false) {
                                // Resuming online playback with no network returns silently
                                // without a refresh.
                                if(service.isOnlinePlaying() && !MusicUtils.isNetworkAvailable()){
                            	    return;
                                }
                                service.play();
                            } else {
                                service.pause();
                            }
                        } catch (RemoteException ex) {
                        	ex.printStackTrace();
                        }
                        // Redraws after play or pause so the toggle icon matches the new state.
                        refresh();
                    }
                    break;
                }
        }
    }
    
    private class OnShufflePlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	// Sends a toggle command to MediaPlaybackService; which one depends on
        	// MusicApp.isOnlineActivity. The bar itself only changes when later service broadcasts
        	// reach NowPlayingReceiver.
        	if(MusicApp.isOnlineActivity) {
        		mActivity.startService(new Intent(MediaPlaybackService.CMD_PREFIX + "toggleonlinemusic").setClass(mActivity, MediaPlaybackService.class));
        	} else {
        		mActivity.startService(new Intent(MediaPlaybackService.CMD_PREFIX + "togglelocalmusic").setClass(mActivity, MediaPlaybackService.class));
        	}
        }
        
    }

    // Switch animation
    final RotateSwitchAnimationChain mRotateSwitchAnimationChain = new RotateSwitchAnimationChain(
        new RotateSwitchAnimationChain.SwitchCallback() {
            @Override
            public void onFirstAnimationStart(View target) {
                // The operation background is visible only between the first step of the rotate
                // chain and the end of its last step.
                mOperationFrameBg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLastAnimationEnd(View target) {
                mOperationFrameBg.setVisibility(View.GONE);
            }

            @Override
            public void onSwitch(View target) {
                // Redraws the operation icon at the switch point of the rotation, so the new image
                // appears mid-turn.
                refreshTogglePause();
            }
        },
        300L, -60.f);
	
    /**
     * Listens for favorite changes from any sender, including this bar's own favorite click.
     */
    final BroadcastReceiver mFavoriteChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if(Actions.ACTION_FAVORITE_CHANGED.equals(action)){
        		updateFavoriteHint();
        	}
        }
    };
    
}
