/*
 * Keeps a stack of child activities run by a LocalActivityManager and places each one's decor view
 * inside a single container view. push hides the current top view and starts a new activity under
 * a fresh numeric id. pop destroys the top activity and restarts the one below through resumeTop.
 * If a started activity's intent ends up with "finished_child_flag" set true, it is destroyed
 * instead of pushed and the next one down is resumed, and this can repeat down the stack.
 */
package com.dradalia.android.phone.drawerActivityGroup;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Stack;

public class PlayerActivityStack {
    private static final boolean DEBUG = true;
    private static final String TAG = "PlayerActivityStack";
    
    /**
     * Ids are sequential decimal strings starting at "0" for each stack instance.
     */
    private int sIncrementActivityID = 0;
    
    private final Stack<ActivityElement> mChildStack;
    private final LocalActivityManager mActivityManager;
    private final ViewGroup mContainerView;
    
    private class ActivityElement {
        public String  id;
        public Intent intent;
        public View view;
        
        public ActivityElement(String id, Intent intent, View view) {
            super();
            this.id = id;
            this.intent = intent;
            this.view = view;
        }
    }
                
    public PlayerActivityStack(LocalActivityManager activityManager, ViewGroup containerView) {
        this.mActivityManager = activityManager;
        this.mContainerView = containerView;

        this.mChildStack = new Stack<ActivityElement>();
    }
    
    private String generateNewId(Intent intent) {
        return String.valueOf(this.sIncrementActivityID++);
    }
    
    private void pushInternal(String id, Intent intent, View previousView) {
        // The flag is cleared before starting, so only a flag set during this start is seen below.
        intent.removeExtra("finished_child_flag");
        Window win = mActivityManager.startActivity(id, intent); 
        
        // The startActivity can call finish() and destroy the activity.
        Activity currentActivity = mActivityManager.getActivity(id);       
        
        Intent currentIntent = currentActivity.getIntent();
        if (currentIntent != null && 
            currentIntent.getBooleanExtra("finished_child_flag", false)) {
            // The activity asked to be finished while starting, so its id is destroyed and never
            // pushed.
            mActivityManager.destroyActivity(id, true);
            
            // Auto finished the activity, find out the top valid activity start with the one
            // under the finished activity.
            this.resumeTop();
        } else {
            View currentView = win.getDecorView();
            currentView.setVisibility(View.VISIBLE);
            
            // When resuming, previousView is the element's old view, and it is swapped only if the
            // window now returns a different decor view.
            if (previousView != currentView) {
                if (previousView != null) {
                    mContainerView.removeView(previousView);
                }
                mContainerView.addView(currentView);
            }                
            this.mChildStack.push(new ActivityElement(id, intent, currentView));
        }
    }
    
    /**
     * Pops and destroys entries until at most keepNumber remain, so 1 keeps the bottom and 0
     * clears all. Returns false only when the stack was already empty.
     */
    public boolean clearAboveBottom(int keepNumber) {
        if (this.mChildStack.isEmpty()) {
            return false;
        }

        while (this.mChildStack.size() > keepNumber) {           
            ActivityElement topObj = this.mChildStack.pop(); 
            
            mContainerView.removeView(topObj.view);
            this.mActivityManager.destroyActivity(topObj.id, true);
        }
        return true;
    }
    
    public boolean isBottom() {
        return this.mChildStack.size() == 1;
    }
    
    public boolean isEmpty() {
        return this.mChildStack.isEmpty();
    }
    
    public boolean isTopActivity(Activity activity) {
        if (!this.mChildStack.isEmpty()) {
            ActivityElement topElement = this.mChildStack.peek();        
            // True only when the stack top is the manager's current activity and that activity is
            // the one passed in.
            if (topElement.id.equals(mActivityManager.getCurrentId())) {
                return activity == mActivityManager.getCurrentActivity();
            }
        }
        return false;
    }
    
    public Intent peekIntent() {
        if (!this.mChildStack.isEmpty()) {
            // Returns a copy made with the Intent copy constructor, so changes by callers do not
            // reach the stored intent.
            return  new Intent(this.mChildStack.peek().intent);  
        }
        return null;
    }
    
    public void pop() {
        if (!this.mChildStack.isEmpty()) {  
            
            ActivityElement topObj = this.mChildStack.pop(); 
            
            mContainerView.removeView(topObj.view);
            this.mActivityManager.destroyActivity(topObj.id, true);
            
            this.resumeTop();
        }
    }
    
    public void push(Intent intent) {
        if (!this.mChildStack.isEmpty()) {     
            this.mChildStack.peek().view.setVisibility(View.GONE);
        }
        this.pushInternal(this.generateNewId(intent),  intent, null);
    }
    
    /**
     * Resume the top activity of the stack.
     * 
     */
    public void resumeTop() {
        // The top entry is removed and pushed again through pushInternal, which restarts its
        // activity. If that activity finishes itself, the stack keeps unwinding.
        if (!this.mChildStack.isEmpty()) {
            ActivityElement topElement = this.mChildStack.pop();
            this.pushInternal(topElement.id, topElement.intent, topElement.view);
        }
    }

}
