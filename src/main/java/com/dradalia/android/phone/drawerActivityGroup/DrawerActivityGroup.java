/*
 * Hosts child activities in one window: a stack of background pages kept by PlayerActivityStack in
 * the background container, and one drawer activity, started under DRAWER_ID, that slides up from
 * the bottom bar through OnDrawerTouchListener. Child activities reach the group through the
 * static helpers, which fall back to plain activity calls when the parent is not a
 * DrawerActivityGroup. Each change of the background stack is wrapped in beforeBgChange and
 * afterBgChange, with true for a push and false for a pop or clear. Subclasses supply the main and
 * drawer intents, map actions to internal ones, and receive drawer intents flagged as new. Key
 * events, menus and finishing children are routed to the current child or to the drawer logic.
 */
package com.dradalia.android.phone.drawerActivityGroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.Global;
import com.dradalia.android.phone.ui.view.AlphaFrameLayout;

/**
 * This class is the main activity component that support the drawer layout that comes from the bottom.
 *
 */
public abstract class DrawerActivityGroup extends ActivityGroup
{
	/**
	 * Implemented by a drawer activity that reacts to each slide start; startDrawerSlide calls
	 * toggleFromParent before the drawer may be re-added.
	 */
	public static interface	TogglableDrawer
	{
		public void toggleFromParent();
	}
	
	/**
	 * Lets the current child activity build, prepare and handle the group's options menu, since
	 * the group owns the window's menu.
	 */
	public static interface	OptionsMenuProvider
	{
		public boolean onCreateOptionsMenuForParent(Menu menu);
		
		public boolean onPrepareOptionsMenuForParent(Menu menu);
		
		public boolean onOptionsItemSelectedForParent(MenuItem item);
	}
	
	/**
	 * Bridges touch-listener slide events to the group: when shown is true it hides the drawer
	 * view and resumes the top page, then it forwards to the optional external listener and undoes
	 * the drawing cache that prepareSlide turned on.
	 */
	private class ActivityDrawerListener implements OnDrawerTouchListener.DrawerListener
	{
		public void endSlide(boolean shown)
		{
			if (shown) {
				removeDrawer();
				mActivityStack.resumeTop();
			}

			if (mDrawerListener != null) {
				mDrawerListener.endSlide(shown);
			}

			// With shown false the background stays GONE until prepareSlide makes it visible
			// again.
			mContainerViewBg.setDrawingCacheEnabled(false);
			if (!shown) {
				mContainerViewBg.setVisibility(View.GONE);
			}else {
				mContainerViewBg.setVisibility(View.VISIBLE);
			}
		}
		
		public void startSlide(boolean shown)
		{
			startDrawerSlide(shown);

			if (mDrawerListener != null) {
				mDrawerListener.startSlide(shown);
			}
		}
	}
	
	/**
	 * Fades the background frame by drag progress: current 150 of max 300 gives alpha 0.5.
	 */
	private class AlphaMoveListener implements OnDrawerTouchListener.MoveListener {
		public void move(int current, int max) {
			mMainFrame.setAlpha((float) current / max);
			mMainFrame.invalidate();
		}
	}

	protected static final String DRAWER_ID = "DRAWER_ACTIVITY_ID";
	protected static final String DRAWER_NEW_INTENT = "new_intent";
	
	public static final String FINISHED_CHILD_FLAG = "finished_child_flag";

	private View mDrawerView = null;
	private ViewGroup mContainerViewBg, mContainerViewDrawer, mDrawerBar;
	private AlphaFrameLayout mMainFrame;
	private TextView mTitleBar;
	private OnDrawerTouchListener.DrawerListener mDrawerListener;
	protected OnDrawerTouchListener mOnTouchListener;
	
	private PlayerActivityStack	mActivityStack;
	
	private boolean				mFreezed = false;
	
	protected boolean			mOneShotLast = false;

	/**
	 * Returns the group's result, or false when the activity is not hosted in a
	 * DrawerActivityGroup.
	 */
	public static boolean clearAboveBottomOfParent(Activity self, int times){
		Activity parent = self.getParent();
		if(parent != null && parent instanceof DrawerActivityGroup){ 
			return ((DrawerActivityGroup)parent).clearAboveBottom(times);
		}
		return false;
	}
	
	public static void closeDrawerActivity(Activity self) {
		Activity parent = self.getParent();
		if(parent != null && parent instanceof DrawerActivityGroup){ 
			((DrawerActivityGroup)parent).closeDrawerChild();
		}
		
	}

	public static void destroyDrawerActivity(Activity self) {
		Activity parent = self.getParent();
		if(parent != null && parent instanceof DrawerActivityGroup){ 
			((DrawerActivityGroup)parent).destroyDrawer();
		}
		
	}

	/**
	 * Outside a group the activity finishes itself instead.
	 */
	public static void finishParent(Activity self){
		Activity parent = self.getParent();
		if(parent != null && parent instanceof DrawerActivityGroup){
			((DrawerActivityGroup)parent).finish();
		} else {
			self.finish();
		}
	}

	/**
	 * Runs last in onCreate, so the main page is pushed only after the stack and touch listener
	 * exist.
	 */
	private void initializeActivity() {
		pushBgChild(getMainBgIntent());
	}
	private void initializeLayout() {
		// Heights exclude the status bar; for example a screen of 1280 with a 50 status bar gives
		// displayHeight 1230.
		int statusBarHeight = (int)getResources().getDimension(R.dimen.status_bar_height);
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
		int drawerBarBottomProject = (int) getResources().getDimension(R.dimen.drawer_bar_bottom_project);
		int drawerBarTopProject = (int) getResources().getDimension(R.dimen.drawer_bar_top_project);
		int drawerBarGradualChange = (int) getResources().getDimension(R.dimen.drawer_bar_gradual_change);
		
		FrameLayout.LayoutParams barLp = (FrameLayout.LayoutParams) mDrawerBar.getLayoutParams();
		// With bar height 100 and bottom projection 10, the bar's top margin is 1230 - 100 + 10 =
		// 1140.
		barLp.topMargin = displayHeight - barLp.height + drawerBarBottomProject;
		mDrawerBar.setLayoutParams(barLp);
		
		FrameLayout.LayoutParams drawerLp = (FrameLayout.LayoutParams) mContainerViewDrawer.getLayoutParams();
		drawerLp.height = displayHeight - barLp.height - drawerBarTopProject + drawerBarGradualChange;
		// The drawer container starts at 1230 + 10 = 1240, below the bar, with height
		// displayHeight minus bar height minus top projection plus gradual change; the background
		// gets the same height at the top.
		drawerLp.topMargin = displayHeight + drawerBarBottomProject;
		mContainerViewDrawer.setLayoutParams(drawerLp);
		
		FrameLayout.LayoutParams bgLp = (FrameLayout.LayoutParams) mContainerViewBg.getLayoutParams();
		bgLp.height = displayHeight - barLp.height - drawerBarTopProject + drawerBarGradualChange;
		bgLp.topMargin = 0;
		mContainerViewBg.setLayoutParams(bgLp);

		// Read after the bar's margin is set above, so the touch listener starts from the computed
		// position.
		int marginTop = OnDrawerTouchListener.getMarginTop(mDrawerBar);
		
		mOnTouchListener = new OnDrawerTouchListener(this,mDrawerBar,mContainerViewDrawer,marginTop,drawerBarTopProject,new ActivityDrawerListener(),new AlphaMoveListener());
		mDrawerBar.setOnTouchListener( mOnTouchListener );
	}
	
	/**
	 * Outside a group the intent is started as an ordinary activity.
	 */
	public static void pushActivity(Activity self, Intent intent){
		Activity parent = self.getParent();
		if(parent != null && parent instanceof DrawerActivityGroup){ 
			((DrawerActivityGroup)parent).pushBgChild(intent);
		} else {
			self.startActivity(intent);
		}
	}
	
	/**
	 * Only hides the view; the drawer activity keeps running and its view stays attached.
	 */
	private void removeDrawer() {
		if(mDrawerView != null) {
			mDrawerView.setVisibility(View.INVISIBLE);
		}
	}
		
	/**
	 * Returns the stack's own result.
	 */
	public boolean clearAboveBottom(int times){
		beforeBgChange(false);
		boolean ret = mActivityStack.clearAboveBottom(times);
		afterBgChange(false);
		return ret;
	}

	public void closeDrawerChild() {
		prepareSlide();
		mOnTouchListener.closeContentView();
	}
	
	/**
	 * Passing true to destroyActivity also finishes the drawer activity.
	 */
	protected void destroyDrawer() {
		getLocalActivityManager().destroyActivity(DRAWER_ID, true);
		
		// drop the destroyed drawer's view so that it is added again on the next start
		mContainerViewDrawer.removeView(mDrawerView);
		mDrawerView = null;
		
		closeDrawerChild();
	}
	
	/**
	 * This is not the standard key handling
	 * 
	 * @param keyCode
	 * @param event
	 * @return false if we should continue with standard handling. True if it is all done
	 */
	private boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first BACK down event, so held-key repeats are ignored.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0) {
			if(!isDrawerChildClose()){
				// A frozen drawer cannot be slid closed, so BACK ends the whole group.
				if(isDrawerFreezed()){
					finish();
					return true;
				}else{
					closeDrawerChild();
					return true;
				}
			}
			else
			{
				// When pages sit above the bottom, false is returned and dispatchKeyEvent hands
				// BACK to the current child, which finishes and is popped through finishFromChild.
				if(!mActivityStack.isEmpty() && !mActivityStack.isBottom()){
					//通常进入这两个分支到页面底层为上一级页面
				} else {
					finish();
					return true;
				}
			}
		}

		return false;
	}
	
	@Override	
	public boolean dispatchKeyEvent (KeyEvent event) {
		int keycode = event.getKeyCode();

		if(handleKeyDown(keycode, event )){
			return true;
		}
		
        // Other keys go straight to the current child without the group's standard handling; false
        // is returned when no child exists.
        Activity activity = getLocalActivityManager().getCurrentActivity();

        if( activity!= null ) {
        	return activity.dispatchKeyEvent( event );
        }
        
        return false;
	}
	
	/**
	 * Pops the background stack only when the finishing child is its top; a drawer child closes
	 * the drawer instead; any other child only gets the flag below.
	 */
	public void finishFromChild(Activity child) {
		if(!isDrawerChild(child)) {
			if(isBgTopChild(child)) {
				popBgChild();
			}
		}
		else {
			closeDrawerChild();
		}
	
		Intent intent = child.getIntent();
		if(intent != null){
			// Marks the child's own intent with FINISHED_CHILD_FLAG set to true.
			intent.putExtra(DrawerActivityGroup.FINISHED_CHILD_FLAG, true);
		}
	}
	
	/**
	 * mFreezed is set to true only here; afterwards BACK finishes the group and each slide start
	 * recreates the drawer activity.
	 */
	public void freezeDrawer() {
		mFreezed = true;
		
		// Consumes every touch on the bar, so the drawer can no longer be dragged.
		View.OnTouchListener ot = new View.OnTouchListener() {					
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		mDrawerBar.setOnTouchListener(ot);
	}
	
	public View getCommitView() {
		return findViewById(R.id.bottom_commit);
	}
	
	public abstract Intent getDrawerIntent();
	
	public abstract Intent getMainBgIntent();

	protected abstract String getInternalAction(String action);
	
	public boolean isBgTopChild(Activity child) {
		return mActivityStack.isTopActivity(child);
	}
	
	public boolean isDrawerChild(Activity child) {
		// Compares by identity with the activity currently registered under DRAWER_ID.
		return getLocalActivityManager().getActivity(DRAWER_ID) == child;
	}

	public boolean isDrawerChildClose(){
		return mOnTouchListener.isContentViewClose();
	}
	
	protected abstract boolean isDrawerCloseIntent(Intent intent);
	
	public boolean isDrawerFreezed() {
		return mFreezed;
	}
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.media_player_main_group);
	    getWindow().getDecorView().setBackgroundDrawable(null);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		
		mMainFrame = (AlphaFrameLayout) findViewById(R.id.main_frame);
		mMainFrame.setAlphaChild(R.id.background_container);
		mContainerViewBg = (ViewGroup) findViewById(R.id.background_container);
		mContainerViewDrawer = (ViewGroup) findViewById(R.id.drawer_container);
		mDrawerBar = (ViewGroup) findViewById(R.id.drawer_bar);
		mTitleBar = (TextView) findViewById(R.id.title_bar);
		
		// The stack needs the views found above, and initializeLayout reads the bar's layout
		// params, so both must follow the lookups.
		mActivityStack = new PlayerActivityStack(getLocalActivityManager(),mContainerViewBg);
		
		initializeLayout();
		
	    initializeActivity();
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Activity current = getLocalActivityManager().getCurrentActivity();
    		
    	if ( current != null && current instanceof OptionsMenuProvider) {
    		((OptionsMenuProvider)current).onOptionsItemSelectedForParent( item );
    	}

		return super.onOptionsItemSelected( item );
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
	 	// Returning false hides the menu while Global reports the SD card busy.
	 	if(Global.isSDCardBusy()) {
			return false;
        }
    	
    	// Cleared each time so the current child rebuilds the menu from scratch; the menu shows
    	// when either provider call returns true.
    	menu.clear();
        Activity current = getLocalActivityManager().getCurrentActivity();
        boolean created = false, prepared = false;
        if (current != null ) {
			if( current instanceof OptionsMenuProvider){
				OptionsMenuProvider p = (OptionsMenuProvider) current;
				created = p.onCreateOptionsMenuForParent(menu);
				prepared = p.onPrepareOptionsMenuForParent(menu);
			}
		}
        
        return created || prepared;
	}
	
	protected abstract void onDrawerNewIntent(Intent intent);
	
	/**
	 * Open the drawer child
	 */
	public void openDrawerChild() {
		// Starts or refreshes the drawer activity and prepares the background before the content
		// view opens.
		startDrawerSlide(true);
		
		mOnTouchListener.openContentView(true);
		
		if (mDrawerListener != null) {
			mDrawerListener.startSlide(true);
		}
	}
	
	/**
	 * Opens the content view only, without starting the drawer activity, preparing the background
	 * or notifying the listener.
	 */
	protected void openDrawerChildView(){
		mOnTouchListener.openContentView(false);
	}
	
	public Intent peekIntent() {
		return mActivityStack.peekIntent();
	}
	
	public void popBgChild() {
		beforeBgChange(false);
		mActivityStack.pop();
		afterBgChange(false);
	}
	
	protected void prepareSlide() {
		// if it is set gone then make it visible
		mContainerViewBg.setVisibility(View.VISIBLE);
		
		mContainerViewBg.setDrawingCacheEnabled(true);
	}
	
	/**
	 * The pushed intent is a copy whose action is mapped by getInternalAction, so the caller's
	 * intent keeps its action.
	 */
	public void pushBgChild(Intent intent) {
		beforeBgChange(true);
		mActivityStack.push(changeToInternalIntent(intent));
		afterBgChange(true);
	}
	
	public void setDrawerListener(OnDrawerTouchListener.DrawerListener listener) {
		mDrawerListener = listener;
	}
	
	public void setTitleVisible(int visibility, int textId) {
		mTitleBar.setVisibility(visibility);
		mTitleBar.setText(textId);
	}
	
	private Intent changeToInternalIntent(Intent intent) {
		// The copy keeps the extras, component and flags; only the action is replaced.
		Intent ret = new Intent(intent);
		
		ret.setAction(getInternalAction(intent.getAction()));
		
		return ret;
	}
	
	private void addDrawer(Intent intent) {
		// Starting under the same DRAWER_ID can return the window of the activity already running,
		// so its decor view is compared before adding.
		Window window = getLocalActivityManager().startActivity(DRAWER_ID, intent);
		if(window != null) {
			View decorView = window.getDecorView();
			
			// if not yet added
			if(mDrawerView != decorView) {			
				// replace the previously added drawer view
				if(mDrawerView != null) {
					mContainerViewDrawer.removeView(mDrawerView);
				}
				
				mDrawerView = decorView;
				mContainerViewDrawer.addView(mDrawerView);
			}
				
			// Undoes removeDrawer's INVISIBLE each time the drawer is started.
			mDrawerView.setVisibility(View.VISIBLE);
		}
	}
	
	protected abstract void setDrawerIntent(Intent intent);
	
	/**
	 * This is called on the start of the slide. It starts the drawer activity if necessary and
	 * prepares the background for sliding
	 * 
	 * @param freezeChanged whether to add the drawer activity when the drawer is not frozen
	 */
	protected void startDrawerSlide(boolean freezeChanged) {
		// The toggle runs on the existing drawer before it may be destroyed and recreated below.
		Activity drawer = getLocalActivityManager().getActivity(DrawerActivityGroup.DRAWER_ID);
		if(drawer != null && drawer instanceof TogglableDrawer) {
			((TogglableDrawer)drawer).toggleFromParent();
		}
		
		Intent intent = getDrawerIntent();
		Intent internalIntent = changeToInternalIntent(intent);

		// When not frozen, the drawer is added only if freezeChanged is true; when frozen, it is
		// destroyed first, which also closes the content view, then started again from the fresh
		// intent.
		if(!isDrawerFreezed()) {
			if(freezeChanged) {
				addDrawer(internalIntent);
			}
		}
		else {
			destroyDrawer();
			addDrawer(internalIntent);
		}
		
		// deliver the intent when it is marked as a new one
		if(internalIntent.getBooleanExtra(DRAWER_NEW_INTENT, false)) {
			onDrawerNewIntent(internalIntent);
		}
		
		// Makes the background visible and cached before the touch listener animates.
		prepareSlide();
	}

	/**
	 * 页面切换之后的回调
	 * 
	 * @param push
	 */
	protected abstract void afterBgChange(boolean push);

	/**
	 * 页面切换之前的回调
	 * 
	 * @param push
	 */
	protected abstract void beforeBgChange(boolean push);
}
