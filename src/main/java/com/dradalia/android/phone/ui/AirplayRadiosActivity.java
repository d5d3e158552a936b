/*
 * Shows the online radio channel list, topped by a favorites header row, and starts a channel by
 * broadcasting its id. ChannelLoadingDialog runs loadRecommendedChannels in the background, which
 * reads the SD card cache first and the server second. It writes a non-empty result back to the
 * cache, then fills ChannelAdapter, and setupListView flips between the list and an error text. A
 * click records mCurrentSelectId, broadcasts channelselectedchanged and shows a connecting dialog,
 * which mStatusListener closes on playstatechanged or get_playlist_failed. onPause stores the
 * selection under "LastTimeRadioId".
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.adapter.ChannelAdapter;
import com.dradalia.android.phone.api.RadioBrief;
import com.dradalia.android.phone.api.Radios;
import com.dradalia.android.phone.api.WSError;
import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.android.phone.api.util.RadiosCache;
import com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.helper.SleepModeManager;
import com.dradalia.android.phone.ui.dialog.LoadingDialog;

import java.util.HashSet;

public class AirplayRadiosActivity extends Activity implements MusicUtils.Defs , DrawerActivityGroup.OptionsMenuProvider
{
    
	
    private static final String TAG = "AirplayRadiosActivity";
    /**
     * -2 means nothing chosen yet, -1 the favorites header, and 0 or more an adapter index.
     * Starting at -2 lets the first click on any row, the header included, count as a change.
     */
    private int mCurrentSelectId=-2;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mAlertDialog = null;
    private final int QUIT = 1;

    /**
     * Static, so the last loaded list outlives this instance. The background loader writes it and
     * doStuffWithResult reads it on the UI thread.
     */
    public static Radios mRadios = null;
    /**
     * Read and cleared in onResume, so each time it is set to true the prompt shows at most once.
     */
    public static boolean isFirstInstalled = false;
    private ChannelAdapter mChannelAdapter;
    private ListView mChannelListView;
    private ViewFlipper mViewFlipper;
    private ChannelLoadingDialog mChannelLoadingDialog;
    private View mHeaderView;


    /**
     * Cancels the helper prompt when QUIT arrives, which showHelperInfo schedules 3000 ms after
     * showing it.
     */
    private final Handler mHandler = new Handler() 
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what) 
    		{
	    		case QUIT:
	    			if(mAlertDialog != null && mAlertDialog.isShowing())
	    			{
	    				mAlertDialog.cancel();
	    			}
	    			break;
	    		default:
	    			break;
    		}
    	}
    };
    
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework rejects them.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_player_online_main_activity);
        MusicUtils.updateNavigationHeader(this,R.id.goto_local);

        mChannelListView = (ListView) findViewById(R.id.SearchListView);
        mHeaderView = makeHeaderView(R.drawable.navigation_mylike, R.string.favorite_playlist_item);

        // The header is added before setAdapter, which older ListView versions require. It shifts
        // every adapter position by one, and the click listener undoes that shift.
        mChannelListView.addHeaderView(mHeaderView);
        mChannelAdapter = new ChannelAdapter(this);
        mChannelListView.setAdapter(mChannelAdapter);
        mChannelListView.setOnItemClickListener(mChannelListListener);
        mViewFlipper = (ViewFlipper) findViewById(R.id.SearchViewFlipper);
        mChannelLoadingDialog = new ChannelLoadingDialog(this,R.string.loading_channels,R.string.failed_channels);
        // Loading starts at once, and doStuffWithResult then decides whether the list or the error
        // view is shown.
        mChannelLoadingDialog.execute();
    }
    
    @Override
	public void onStart()
	{        
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("com.dradalia.android.phone.playstatechanged");
        f.addAction("com.dradalia.android.phone.channelselectedchanged");
        f.addAction("com.dradalia.android.phone.get_playlist_failed");
        // These three actions are the only ones this registration delivers to mStatusListener.
        registerReceiver(mStatusListener, new IntentFilter(f));
    }        

    @Override
    public void onResume() 
    {
        super.onResume();
        // The flag is cleared after the prompt is shown, so returning to this screen does not show
        // it again.
        if (isFirstInstalled)
        {
        	showHelperInfo();
        	isFirstInstalled=false;
        }
    }
    @Override
    public boolean onCreateOptionsMenuForParent(Menu menu) 
    {
        // Ids 1, 7 and 6 are the values onOptionsItemSelectedForParent matches on: refresh, sleep
        // mode and settings.
        menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, 7, 0, R.string.sleep_mode).setIcon(R.drawable.ic_menu_sleep_mode);
        menu.add(0, 6, 0,R.string.media_player_settings).setIcon(R.drawable.ic_menu_preferences);
        return true;
    }  
    @Override
    protected void onPause()//在退出电台的主界面，去别的界面时会记录下来
    {       
    	// Save current position
    	SharedPreferences.Editor prefeditor =PreferenceManager.getDefaultSharedPreferences(this).edit();
    	// Negative selections are stored as 0. For example, both "none" (-2) and the favorites
    	// header (-1) save the same value as the first channel.
    	prefeditor.putInt("LastTimeRadioId", mCurrentSelectId < 0? 0 : mCurrentSelectId);
    	prefeditor.commit();
        
        super.onPause();
    }
    @Override
	public void onBackPressed() {
		Log.d(TAG, "-------onBackPressed-----------------------------------------------------------------------:"+(mProgressDialog != null && mProgressDialog.isShowing()));
    	// While the connecting dialog is up, Back only closes it and stays on this screen; a
    	// second Back leaves.
    	if(mProgressDialog != null && mProgressDialog.isShowing())
    	{
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    		return;
    	}
    	
    	super.onBackPressed();
	
	}
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
                if (action.equals("com.dradalia.android.phone.metachanged")) 
                {
                } 
                else if (action.equals("com.dradalia.android.phone.playstatechanged")) 
                {
                	// The receiver acts only while a connecting dialog is open, so play state
                	// changes from elsewhere are ignored. It refreshes the rows, then opens the
                	// drawer child if the service reports online playback.
                	if(mProgressDialog != null && mProgressDialog.isShowing())
                	{
                		mProgressDialog.dismiss();
                		mProgressDialog = null;
                		mChannelAdapter.notifyDataSetChanged();
                		try 
                		{
							if(MusicUtils.sService.isOnlinePlaying())
							{
								 MainActivityGroup.startDrawerChild(AirplayRadiosActivity.this,false);
							}
						} 
                		catch (RemoteException e) 
						{
							e.printStackTrace();
						}
                	}
                }
                else if(action.equals("com.dradalia.android.phone.get_playlist_failed"))
                {
            		// On failure the dialog is closed but mCurrentSelectId keeps the failed
            		// channel. Clicking that same row again therefore does nothing until a
            		// different one is picked.
            		if(mProgressDialog != null && mProgressDialog.isShowing())
            		{
            			mProgressDialog.dismiss();
            			mProgressDialog = null;
            		}
                }
            }
    };
    
    AdapterView.OnItemClickListener mChannelListListener = new AdapterView.OnItemClickListener()
    {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	{
			// With no network the click is refused before any selection state changes.
			if(MusicUtils.isNetworkAvailable() == false)
			{
				Toast.makeText(getApplicationContext(), R.string.network_error,Toast.LENGTH_SHORT).show();
				return ;
			}
    		// Position 0 is the header, which gives -1. For example, position 3 gives adapter item
    		// 2.
    		int channelID = position - 1;
    		String channelName;
    		
    		if(channelID == -1)
    		{
				HashSet<String>favoriteOnlineTrackList=FavoritePlaylist.getFavoriteOnlineTracks(MusicApp.getApplication());
				// With no favorite online tracks, the favorites row shows a tip and returns
				// without selecting anything.
				if(favoriteOnlineTrackList.isEmpty()==true){
			         String tipsMessage=getResources().getString(R.string.empty_favorite_online_list);
			         // The text from '[' through ']' is replaced by the unfavorite icon. For
			         // example, '[' at 5 and ']' at 8 gives the span 5 to 9. If either bracket is
			         // missing, no toast appears, but the click still returns.
			         if(tipsMessage.indexOf("[")!=-1 && tipsMessage.indexOf("]")!=-1)
			         {
						int tipNum = tipsMessage.indexOf("[");
						int tipNum1=tipsMessage.indexOf("]");	
						Drawable d = getResources().getDrawable(R.drawable.nowplaying_unfavorite);
					    d.setBounds(0, 0, d.getIntrinsicWidth(),d.getIntrinsicHeight());
						ImageSpan image = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
						SpannableString spanfirst=new SpannableString(tipsMessage);	
						spanfirst.setSpan(image, tipNum, tipNum1+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						Toast.makeText(AirplayRadiosActivity.this, spanfirst, Toast.LENGTH_SHORT).show();
			         }
			         return;
				}
    		}
    			
    		// Clicking the row that is already selected sends nothing and opens no dialog.
    		if(mCurrentSelectId != channelID)
    		{
    			mCurrentSelectId = channelID;	
    			if(mCurrentSelectId == -1)
    			{
    				channelName = MusicApp.getApplication().getResources().getString(R.string.my_favorite);
    				// The header's play indicator is shown only while favorites is the selection.
    				mHeaderView.findViewById(R.id.play_indicator).setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				RadioBrief radioBrief = (RadioBrief) mChannelAdapter.getItem(channelID);
    				channelName = radioBrief.name;
    				mHeaderView.findViewById(R.id.play_indicator).setVisibility(View.GONE);
    			}
    			Intent intent = new Intent();
    			intent.setAction("com.dradalia.android.phone.channelselectedchanged");
    			intent.putExtra("channelId", channelID);
    			// The extra is -1 for favorites, otherwise the adapter index.
    			sendBroadcast(intent);
        		// The dialog is cancelable. mStatusListener normally closes it, or Back does
        		// through onBackPressed.
        		mProgressDialog = ProgressDialog.show(AirplayRadiosActivity.this,"",getResources().getString(R.string.connecting_channel)+" "+channelName,true);
        		mProgressDialog.setCancelable(true);    			
    		}
    	}
    };

    private void showHelperInfo()
    {
    	mAlertDialog=new AlertDialog.Builder(AirplayRadiosActivity.this).setMessage(R.string.online_music_prompt).setCancelable(true).create(); 
		mAlertDialog.show();
		
		// Clearing any pending QUIT restarts the 3-second timer when the prompt is shown again.
		mHandler.removeMessages(QUIT);
		mHandler.sendEmptyMessageDelayed(QUIT, 3000);
    }
	@Override
	public boolean onOptionsItemSelectedForParent(MenuItem menuitem) {
		boolean isConsumed=false;
		if(menuitem.getItemId() == 6)
        {
			
			startActivity(new Intent(this, PreferencesActivity.class));
            isConsumed=true;
        }
        else if(menuitem.getItemId()==7)
        {
            new SleepModeManager().showSelectTimeDialog(this);
            isConsumed=true;
        }
        else if(menuitem.getItemId()==1)
        {
        	// Deleting the cache file forces loadRecommendedChannels to fetch from the server. The
        	// dialog is attached to getParent(), the hosting activity group.
        	if(MusicUtils.isFileExist(MusicApp.RADIOS))
    			MusicUtils.delFile(MusicApp.RADIOS);
        	mChannelLoadingDialog = new ChannelLoadingDialog(getParent(),R.string.loading_channels,R.string.failed_channels);
            mChannelLoadingDialog.execute();
            isConsumed=true;
        }
        return isConsumed;
	}

	 private View makeHeaderView(int iconId, int textId) 
	 {
	    LayoutInflater inflater = LayoutInflater.from(this);
	    View v = inflater.inflate(R.layout.radio_list_header_item, null, false);
	    
	    ImageView icon = (ImageView) v.findViewById(R.id.header_icon);
	    icon.setImageResource(iconId);
	    TextView text = (TextView) v.findViewById(R.id.header_name);
	    text.setText(textId);
	    TextView tip=(TextView)v.findViewById(R.id.prompt);
	    tip.setText(R.string.online_indicator);
	    v.setBackgroundColor(Color.parseColor("#ebebeb"));
	    return v;
	  }
    /**
     * doInBackground returns true after caching a non-empty list, false when the list is empty,
     * and null after a WSError.
     */
    private class ChannelLoadingDialog extends LoadingDialog<Void, Boolean>
    {
		public ChannelLoadingDialog(Activity activity, int loadingMessage, int failedMessage) 
		{
			super(activity, loadingMessage, failedMessage);
		}
    	
	    @Override
	    public Boolean doInBackground(Void... params) 
	    {
	        try
	        {
	    		loadRecommendedChannels();
	            // Only a non-empty list is written to the cache, so an empty server reply never
	            // overwrites good cached data.
	            if(mRadios != null && mRadios.recommendationRadios != null && mRadios.recommendationRadios.size() != 0)
	            {
	                RadiosCache.saveRadiosToSDFile(MusicApp.RADIOS, mRadios);
	            }
	            else
	            {
	            	return false;
	            }
	            
	        } 
	        catch (WSError wsError) 
	        {
	            // The error is handed on through publishProgress, and the null result marks the
	            // failure.
	            publishProgress(wsError);
	            return null;
	        }
	        return true;
	    }
	    
	    @Override
		public void doStuffWithResult(Boolean result) 
	    {
            // The result flag is not consulted; the shared mRadios decides. When it is empty, the
            // adapter keeps whatever it held before and a toast reports either a lost network or a
            // failed fetch.
            if(mRadios != null && mRadios.recommendationRadios != null && mRadios.recommendationRadios.size() > 0)
            {
            	mChannelAdapter.setList(mRadios.recommendationRadios);
            }
            else
            {
	    		if(MusicUtils.isNetworkAvailable() == false)
	    		{
	    			Toast.makeText(mActivity, "网络已断开，请检查网络", Toast.LENGTH_SHORT).show();
	    		}
	    		else
	    		{
	    			Toast.makeText(mActivity, "获取电台列表失败", Toast.LENGTH_SHORT).show();
	    		}
            }
            // Runs after every load, successful or not, so the view matches the adapter's current
            // contents.
            setupListView();
	    }
    }
    
    private void setupListView()
    {
    	// Child 0 of the flipper is the list and child 1 is the result text. The text says either
    	// "network error" or "loading failed", depending on the connection.
    	if(mChannelAdapter.getCount() > 0)
        {
        	mViewFlipper.setDisplayedChild(0);
        }
        else
        {
        	final TextView result = (TextView)findViewById(R.id.result);
        	if(MusicUtils.isNetworkAvailable() == false)
    		{
        		result.setText(R.string.network_error);
    		}
    		else
    		{
        		result.setText(R.string.LoadingFail);    		
    		}

        	mViewFlipper.setDisplayedChild(1);
        }
    }

	@Override
	public boolean onPrepareOptionsMenuForParent(Menu menu) 
	{
		
		// Nothing is changed before display, so the three items from onCreateOptionsMenuForParent
		// always appear.
		return true;
	}
    /**
     * Load the recommended radios from the SD card cache, or from the server if the cache is empty.
     * @throws WSError 
     */
    private void loadRecommendedChannels() throws WSError 
    {
    	// The cache is tried first, and the server only when the cache yields null, no list, or an
    	// empty list. The server call may throw WSError, which doInBackground catches.
    	mRadios = RadiosCache.getRadiosFromSDFile(MusicApp.RADIOS);
        if(mRadios == null || mRadios.recommendationRadios == null ||mRadios.recommendationRadios.size()==0)
        {
        	Log.e("wupeng", "loading");
        	mRadios = MusicGet2API.getRecommandRadioList();
        }
    }
}
