/*
 * Hosts the music player's screens in a drawer activity group: a background stack of child
 * activities plus a drawer child, a MediaPlaybackActivity stored under "DRAWER_ACTIVITY_ID".
 * onCreate binds to the playback service, installs a drawer listener and the now-playing bar
 * controller, and stores the launch intent as the drawer intent before calling switchDrawer.
 * onNewIntent repeats those last two steps for later intents. isDrawerCloseIntent sends each
 * intent either to the background stack or to the drawer path, whose intent getDrawerIntent
 * derives from mDrawerIntent. Children reach this group through the static helpers, which cast
 * getParent() and do nothing for any other parent; the bound service is shared through getService
 * and through observers queued until the connection settles.
 */
package com.dradalia.android.phone.drawerActivityGroup;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.common.Network;
import com.dradalia.android.phone.helper.Actions;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.ui.MediaPlaybackActivity;
import com.mirovik.analytics.Analytics;

import java.util.ArrayList;
import java.util.Iterator;

public class MainActivityGroup extends DrawerActivityGroup implements ServiceConnection{

    /**
     * Action given by getDrawerIntent whenever the stored drawer intent is null or not a VIEW
     * intent.
     */
    private static final String DRAWER_INTENT = "com.dradalia.android.phone.NOW_PLAYING";

    private static final String MAIN_BG_INTENT = "com.dradalia.android.phone.MEDIA_PLAYER";

	/**
	 * Actions that isLaunchActivity treats as a plain launch; switchDrawer skips such intents
	 * unless it is forced.
	 */
	private static final String[] LAUNCH_ACTION = new String[] {
		Intent.ACTION_MAIN, "android.intent.action.MUSIC_PLAYER", "com.dradalia.android.phone.MEDIA_PLAYER"
	};

	public static final String ON_SLIDE_START = "com.dradalia.android.phone.slide_start";
	public static final String ON_SLIDE_END = "com.dradalia.android.phone.slide_end";

	/**
	 * Actions that isDrawerCloseIntent accepts at once, before its VIEW-specific checks.
	 */
	private static final String[] DRAWER_CLOSE_ACTION = new String[] {
			"android.intent.action.MUSIC_PLAYER",Intent.ACTION_MAIN, "com.dradalia.android.phone.EDIT", 
			"com.dradalia.android.phone.MEDIA_PLAYER",  "com.dradalia.android.phone.PICK",
			Intent.ACTION_SEARCH, MediaStore.INTENT_ACTION_MEDIA_SEARCH, "com.dradalia.android.phone.AIRPLAY_RADIOS"
	};

	/**
	 * Intent for the drawer to play from, or null; setDrawerIntent stores only intents that
	 * isDrawerCloseIntent rejects.
	 */
	private Intent mDrawerIntent = null;
	private NowplayingBarController mNowplayingBarController;

	/**
	 * Set by setPlayAfterSlide and used once in PlayerDrawerListener.endSlide, which resets it and
	 * starts playback if the service is idle.
	 */
	boolean mPlayAfterSlide = false;
	private IMediaPlaybackService mService = null;
	private MusicUtils.ServiceToken mToken;
	/**
	 * Becomes true on connect or disconnect; after that registerServiceConnection calls an
	 * observer at once instead of queueing it.
	 */
	private boolean mServiceConnectionDone = false;
	/**
	 * The list is only ever added to, so notifyServiceConnectionWaiters calls the same observers
	 * again on disconnect.
	 */
	private ArrayList<ServiceConnectionObserver> mServiceObserverList = new ArrayList<ServiceConnectionObserver>();

	/**
	 * Builds a new Intent with replaceAction, or with src's action when replaceAction is null, and
	 * copies src's data, type and extras but not its component or flags. Example:
	 * cloneIntent(null, DRAWER_INTENT) gives a bare NOW_PLAYING intent, while cloneIntent(null,
	 * null) throws.
	 */
	private Intent cloneIntent(Intent src, String replaceAction) {
		String action;
		action = replaceAction;
		if (action == null) {
			if (src == null)
				throw new IllegalArgumentException(
						"intent == null && replaceAction == null");
			action = src.getAction();
		}
		Intent dst = new Intent(action);
		if (src != null) {
			Uri u = src.getData();
			String t = src.getType();
			Bundle e = src.getExtras();
			// Data and type are set together because setting either one alone clears the other.
			dst.setDataAndType(u, t);
			if (e != null) {
				dst.putExtras(e);
			}
		}
		return dst;
	}

	public static View getCommitView(Activity activity) {
		View result = null;
		Activity parent = activity.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			result = ((MainActivityGroup)parent).getCommitView();
		}

		return result;

	}

	/**
	 * Same parent lookup as getCommitView; returns the bar view or null.
	 */
	public static View getNowplayingBar(Activity a)
	{
		View result = null;
		Activity parent = a.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			result = ((MainActivityGroup) parent).getNowplayingBar();
		}
		return result;
	}

	/**
	 * Returns the playlist extra of the intent from peekIntent when that intent has the internal
	 * edit action and names either "nowplaying" or the favorite playlist id, and null otherwise;
	 * beforeBgChange pops a level only for a non-null result.
	 */
	private String getSecondLevelName() {
		String result = null;

		Intent intent = this.peekIntent();
		if (intent == null)
			return result;

		String action = intent.getAction();

		if (!getInternalAction(Actions.ACTION_MUSIC_EDIT).equals(action)) {
			return result;
		}

		String part = intent.getStringExtra("playlist");
		if ("nowplaying".equals(part) 
				|| FavoritePlaylist.getFavoritePlaylistId(this).equals(part)) {
			result = part;
		}

		return result;
	}

	/**
	 * Null before the service connects, after it disconnects, or when the activity has no
	 * MainActivityGroup parent.
	 */
	public static IMediaPlaybackService getServiceFromParent(Activity activity) {
		IMediaPlaybackService result = null;
		Activity parent = activity.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			result = ((MainActivityGroup)parent).getService();
		}

		return result;

	}

	/**
	 * True when there is no intent or its action is in LAUNCH_ACTION; any other action, null
	 * included, gives false.
	 */
	private boolean isLaunchActivity() {
		boolean result = true;
		Intent src = getIntent();
		if (src != null) {
			String action = src.getAction();
			for (String a : LAUNCH_ACTION) {
				if (a.equals(action)) {
					return result;
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * Passes the current mService, which is null when called from onServiceDisconnected.
	 */
	private void notifyServiceConnectionWaiters() {
		Iterator<ServiceConnectionObserver> it = mServiceObserverList.iterator();
		while(it.hasNext()) {
			ServiceConnectionObserver observer = it.next();
			observer.notifyConnection(mService);
		}
	}
	public static void refreshNowPlayingBar(Activity a)
	{
		Activity parent = a.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			((MainActivityGroup) parent).refreshNowPlayingBar();
		}
	}

	/**
	 * Without a MainActivityGroup parent the observer is dropped and never called.
	 */
	public static void registerParentServiceConnection(Activity activity, ServiceConnectionObserver observer)
	{
		Activity parent = activity.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			((MainActivityGroup)parent).registerServiceConnection(observer);
		}		
	}

	private void registerServiceConnection(ServiceConnectionObserver observer) {

		// Once the connection has settled, notifyConnection runs during registration itself, so
		// callers must be ready for it there.
		if (mServiceConnectionDone) {
			observer.notifyConnection(mService);
		} else {
			mServiceObserverList.add(observer);
		}
	}

	/**
	 * Passes the sliding state to the drawer's MediaPlaybackActivity and does nothing when that
	 * child is missing or of another type.
	 */
	private void setDrawerSliding(boolean sliding, boolean changeTouchFocus) {
		LocalActivityManager localActivityManager = getLocalActivityManager();
		Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
		if (localActivity != null && localActivity instanceof MediaPlaybackActivity)
		{
			MediaPlaybackActivity playBack = (MediaPlaybackActivity) localActivity;
			playBack.setSliding(sliding, changeTouchFocus);

		}
	}

	public static void setTitleVisible(Activity activity, int visibility, int delay)
	{
		Activity parent = activity.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			((MainActivityGroup)parent).setTitleVisible(visibility, delay);
		}
	}

	/**
	 * Passes a clone of the current intent to pushBgChild; the clone keeps action, data, type and
	 * extras.
	 */
	private void startChildActivity() {
		Intent intent = getIntent();
		if (intent != null) {
			Intent childCloneIntent = cloneIntent(intent, null);
			pushBgChild(childCloneIntent);
		}
	}

	/**
	 * Sets playAfterSlide, calls openDrawerChild and clears the drawer intent on the parent group;
	 * the return value is false in every case.
	 */
	public static boolean startDrawerChild(Activity activity, boolean playAfterSlide) {
		Activity parent = activity.getParent();
		if (parent != null && parent instanceof MainActivityGroup)
		{
			MainActivityGroup mainWindow = (MainActivityGroup) parent;
			mainWindow.setPlayAfterSlide(playAfterSlide);
			mainWindow.openDrawerChild();
			mainWindow.setDrawerIntent(null);
		}
		return false;
	}

	@Override
	protected void afterBgChange(boolean bgChanged)
	{

	}

	@Override
	protected void beforeBgChange(boolean childClosed)
	{
		// Only a closing child triggers the check; popBgChild runs when the top intent is a
		// second-level playlist edit.
		if (childClosed) {
			String second = getSecondLevelName();
			if (second != null) {
				popBgChild();
			}
		}
	}

	/**
	 * Both branches target MediaPlaybackActivity. A VIEW intent with a file, content or http
	 * scheme sets mOneShotLast and calls freezeDrawer, and any other VIEW intent gets the
	 * new_intent extra. A null or non-VIEW mDrawerIntent becomes a NOW_PLAYING intent carrying its
	 * data and extras.
	 */
	@Override
	public Intent getDrawerIntent() {
		Intent result;
		if (mDrawerIntent != null && Intent.ACTION_VIEW.equals(mDrawerIntent.getAction())) {
			Intent intent = cloneIntent(mDrawerIntent, null);
			intent.setClass(this, MediaPlaybackActivity.class);

			String scheme = mDrawerIntent.getScheme();
			if ("file".equals(scheme) || "content".equals(scheme)
					|| "http".equals(scheme)) {
				mOneShotLast = true;
				freezeDrawer();
			} else {
				mOneShotLast = false;
				intent.putExtra("new_intent", true);
			}
			result = intent;
		} else {
			// A null mDrawerIntent is accepted here because the action is supplied.
			Intent dupIntent = cloneIntent(mDrawerIntent, DRAWER_INTENT);
			dupIntent.setClass(this, MediaPlaybackActivity.class);
			mOneShotLast = false;
			result = dupIntent;
		}
		return result;
	}

	/**
	 * Appends ".internal", so "com.dradalia.android.phone.EDIT" becomes
	 * "com.dradalia.android.phone.EDIT.internal".
	 */
	@Override
	protected String getInternalAction(String action) {
		return action + ".internal";
	}

	@Override
	public Intent getMainBgIntent() {
		return new Intent(MAIN_BG_INTENT);
	}

	/**
	 * Works only after onCreate has created the controller.
	 */
	public View getNowplayingBar()
	{
		return mNowplayingBarController.getView();
	}

	public IMediaPlaybackService getService()
	{
		return mService;
	}

	/**
	 * Returns true for DRAWER_CLOSE_ACTION. For VIEW it returns false when the scheme is file,
	 * content or http, and otherwise true unless the data starts with the external audio media
	 * URI. Example: a VIEW with no data returns true, and a null intent or any other action
	 * returns false.
	 */
	@Override
	protected boolean isDrawerCloseIntent(Intent intent) {
		boolean result = false;
		if (intent != null) {
			String action = intent.getAction();
			for (String a : DRAWER_CLOSE_ACTION) {
				if (a.equals(action)) {
					result = true;
					return result;
				}
			}

			if (Intent.ACTION_VIEW.equals(action)) {
				String scheme = intent.getScheme();
				if ("file".equals(scheme) || "content".equals(scheme)
						|| "http".equals(scheme)) {
					result = false;
					return result;
				}

				if (intent.getDataString() != null) {
					String storePath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
					String dataString = intent.getDataString();
					result = !dataString.startsWith(storePath);
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Binding starts here; until onServiceConnected runs, mService is null and observers are
		// queued.
		mToken = MusicUtils.bindToService(this, this);

		PlayerDrawerListener drawerListener = new PlayerDrawerListener();
		setDrawerListener(drawerListener);
		Intent intent = getIntent();
		setDrawerIntent(intent);

		MediaPlaybackImageProvider imageProvider = new MediaPlaybackImageProvider();
		mNowplayingBarController = new NowplayingBarController(this, imageProvider);
		mNowplayingBarController.updateState(false, false);

		// Forced, so a launch intent is still routed; switchDrawer ignores launch actions when it
		// is not forced.
		switchDrawer(true);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Analytics start is reported only when the network is available.
		if (Network.isNetworkAvailable())
		{
			Analytics.onStart(this);
		}

	}
	public void onDestroy()
	{
		// Unbinds with the token from onCreate before the superclass teardown.
		MusicUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	@Override
	public void onDrawerNewIntent(Intent dupIntent) {
		LocalActivityManager localActivityManager = getLocalActivityManager();
		Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
		if (localActivity != null && localActivity instanceof MediaPlaybackActivity) {
			MediaPlaybackActivity playBack = (MediaPlaybackActivity) localActivity;
			playBack.playNew(dupIntent);
		}
		setDrawerIntent(null);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		int flag = intent.getFlags();
		String action = intent.getAction();
		// Intents relaunched from history are dropped when they are searches or VIEWs of external
		// audio media, album or artist URIs.
		if (((flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
			if (Intent.ACTION_SEARCH.equals(action)) {
				return;
			} else if (Intent.ACTION_VIEW.equals(action)) {
				String data = intent.getData().toString();
				if (data.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
						|| data.startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString())
						|| data.startsWith(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString()))
					return;
			}
		}

		if (Intent.ACTION_VIEW.equals(action)) {
			String data = intent.getDataString();
			Uri uri = intent.getData();
			if (data.startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString())) {
				Intent intNew = new Intent(Actions.ACTION_MUSIC_PICK);
				intNew.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
				intNew.putExtra("album", uri.getLastPathSegment());
				pushActivity(this, intNew);
				return;
			} else if (data.startsWith(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString())) {
				Intent intNew = new Intent(Actions.ACTION_MUSIC_PICK);
				intNew.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/album");
				intNew.putExtra("artist", uri.getLastPathSegment());
				pushActivity(this, intNew);
				return;
			}
		}

		// Every other intent becomes both the current intent and the drawer intent, and
		// switchDrawer(false) routes it.
		super.onNewIntent(intent);
		setIntent(intent);
		setDrawerIntent(intent);
		switchDrawer(false);

	}

	/**
	 * Bar receivers are unregistered on pause and registered again in onResume.
	 */
	public void onPause()
	{
		mNowplayingBarController.unregister();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		mNowplayingBarController.register();
	}

	/**
	 * Converts the binder, marks the connection settled and notifies queued observers, then
	 * updates the bar according to whether the drawer child is closed.
	 */
	public void onServiceConnected(ComponentName name, IBinder serviceBinder)
	{
		mService = IMediaPlaybackService.Stub.asInterface(serviceBinder);
		mServiceConnectionDone = true;
		notifyServiceConnectionWaiters();
		mNowplayingBarController.updateState(!(isDrawerChildClose()), false);
		mNowplayingBarController.refresh();
	}

	public void onServiceDisconnected(ComponentName name)
	{
		// finish only requests closing; the steps below still run, so observers get null and the
		// bar refreshes without a service.
		finish();
		mServiceConnectionDone = true;
		mService = null;
		mNowplayingBarController.refresh();
		notifyServiceConnectionWaiters();
	}

	public void onStop()
	{

		try {
			// When the service reports one-shot playback, the group finishes on stop; a
			// RemoteException is ignored and the stop goes on.
			if (mService != null &&  mService.isOneShot()) {
				finish();	
			} 
		} catch (RemoteException ex) {
		}


		super.onStop();
	}


	@Override
	protected void prepareSlide()
	{
		// Marks the playback child as sliding before the slide starts and passes whether the
		// drawer child is closed.
		super.prepareSlide();
		boolean childClose = isDrawerChildClose();
		setDrawerSliding(true, childClose);
	}

	public void refreshNowPlayingBar()
	{
		mNowplayingBarController.refresh();
	}

	@Override
	public void setDrawerIntent(Intent intent)
	{
		// Resets first, so any intent rejected below leaves mDrawerIntent null; a null intent also
		// ends up null.
		mDrawerIntent = null;
		if (intent != null)
		{
			String playList = intent.getStringExtra("playlist");

			// The playlist marker is changed to the favorite playlist id on the caller's own
			// intent object.
			if ("$$miui".equals(playList))
			{
				String favoritePlaylistId = FavoritePlaylist.getFavoritePlaylistId(this);
				intent.putExtra("playlist", favoritePlaylistId);
			}
		}

		if (!isDrawerCloseIntent(intent)) {
			mDrawerIntent = intent;
			// An intent with the from_widget extra also calls savePreferenceSelection with 0.
			if (intent != null && intent.getBooleanExtra("from_widget", false))
				MediaPlaybackActivity.savePreferenceSelection(this, 0);
		}
	}

	public void setPlayAfterSlide(boolean playAfterSlide)
	{
		mPlayAfterSlide = playAfterSlide;
	}

	protected void switchDrawer(boolean force)
	{
		boolean launchActivity = isLaunchActivity();
		// Runs when forced or when the intent is not a launch action. Example: ACTION_MAIN
		// arriving through onNewIntent is neither, so nothing happens.
		if ((force) || (!(launchActivity))) {
			Intent intent = getIntent();

			boolean drawerCloseIntent = isDrawerCloseIntent(intent);
			boolean childClose = isDrawerChildClose();

			// A close intent calls closeDrawerChild when isDrawerChildClose is true and, for
			// non-launch actions, pushes the intent onto the background stack; any other intent
			// starts the slide and opens the drawer child view.
			if (drawerCloseIntent) {
				if (childClose)
				{
					closeDrawerChild();
				}
				if (!(launchActivity)) {
					startChildActivity();
				}
			} else {
				startDrawerSlide(childClose);
				openDrawerChildView();
			}
		}
	}

	/**
	 * Answers the now-playing bar by looking up the drawer's MediaPlaybackActivity on every call;
	 * without it the answers are no image, not clockwise, disabled and mask shown.
	 */
	private class MediaPlaybackImageProvider implements NowplayingBarController.OperationCallback
	{

		public Drawable getCurrentImage()
		{
			Drawable result = null;
			LocalActivityManager localActivityManager = getLocalActivityManager();
			Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
			if (localActivity != null && localActivity instanceof MediaPlaybackActivity)
			{
				MediaPlaybackActivity mediaPlaybackActivity = (MediaPlaybackActivity) localActivity;
				result = mediaPlaybackActivity.getActiveIndexerDrawable();
			}
			return result;
		}

		public boolean isClockwise()
		{
			boolean result = false;
			LocalActivityManager localActivityManager = getLocalActivityManager();
			Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
			if (localActivity != null && localActivity instanceof MediaPlaybackActivity)
			{
				MediaPlaybackActivity mediaPlaybackActivity = (MediaPlaybackActivity) localActivity;
				result = mediaPlaybackActivity.isClockwise();
			}
			return result;
		}

		/**
		 * Enabled only while the playback child has no animation running.
		 */
		public boolean isEnable()
		{
			boolean result = false;
			LocalActivityManager localActivityManager = getLocalActivityManager();
			Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
			if (localActivity != null && localActivity instanceof MediaPlaybackActivity)
			{
				MediaPlaybackActivity mediaPlaybackActivity = (MediaPlaybackActivity) localActivity;
				boolean aniPlaying = mediaPlaybackActivity.isAnimationPlaying();
				result = !(aniPlaying);
			}
			return result;	
		}

		public boolean isShowCurrentMask()
		{
			boolean result = true;
			LocalActivityManager localActivityManager = getLocalActivityManager();
			Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
			if (localActivity != null && localActivity instanceof MediaPlaybackActivity)
			{
				MediaPlaybackActivity mediaPlaybackActivity = (MediaPlaybackActivity) localActivity;
				result = mediaPlaybackActivity.isActiveIndexerMask();
			}
			return result;		
		}

		public void onOperationClick(View view)
		{
			LocalActivityManager localActivityManager = getLocalActivityManager();
			Activity localActivity = localActivityManager.getActivity("DRAWER_ACTIVITY_ID");
			if (localActivity != null && localActivity instanceof MediaPlaybackActivity)
			{
				MediaPlaybackActivity mediaPlaybackActivity = (MediaPlaybackActivity) localActivity;
				mediaPlaybackActivity.clickExternalIndexer();
			}
		}

		/**
		 * When the drawer child is closed, opens it and asks for playback to start after the
		 * slide.
		 */
		public void onQueueChanged()
		{
			boolean childClose = isDrawerChildClose();
			if (childClose)
			{
				setPlayAfterSlide(true);
				openDrawerChild();
			}
		}

	}

	private class PlayerDrawerListener implements OnDrawerTouchListener.DrawerListener
	{
		/**
		 * Updates the bar and clears the sliding state, then uses up mPlayAfterSlide: the flag is
		 * reset even when mService is null, and play is called only if nothing is playing.
		 */
		public void endSlide(boolean notPlayerBg)
		{
			mNowplayingBarController.updateState(!notPlayerBg, true);

			boolean childClose = isDrawerChildClose();
			setDrawerSliding(false, childClose);
			if (mPlayAfterSlide)
			{
				mPlayAfterSlide = false;
				if (mService != null)
				{
					try {
						if (!mService.isPlaying())
						{
							mService.play();
						}
					} catch (RemoteException e) {
					}
				}
			}

		}

		public void startSlide(boolean notPlayerBg)
		{
			mNowplayingBarController.startSlide();
		}
	}


	/**
	 * Callback for children waiting on the service, registered through
	 * registerParentServiceConnection.
	 */
	public static abstract interface ServiceConnectionObserver
	{
		public abstract void notifyConnection(IMediaPlaybackService service);	
	}
}
