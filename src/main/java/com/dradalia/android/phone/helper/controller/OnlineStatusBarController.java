/*
 * Shows loading progress or failure for online content in a status bar: setLoadInProcess shows the
 * spinner with in-progress text, setLoadFailed hides the spinner and shows failure text on a
 * failure background, and setLoadSuccess hides the bar. The text ids come from
 * setLoadingHintTextId.
 */
package com.dradalia.android.phone.helper.controller;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradalia.android.phone.R;

public class OnlineStatusBarController {
	private final View mStatusBar;
	private final ProgressBar mStatusProgressBar;
	private final TextView mStatusHintTextView;

	/**
	 * Both ids stay 0 until setLoadingHintTextId runs, and 0 is not a valid string resource for
	 * setText.
	 */
	private int mLoadingInProcessId;
	private int mLoadingFailedId;

	public OnlineStatusBarController(Activity activity, int onlineStatusBarId,
			View.OnClickListener clickListener) {
		mStatusBar = activity.findViewById(onlineStatusBarId);
		mStatusProgressBar = (ProgressBar) mStatusBar
				.findViewById(R.id.online_status_progressbar);
		mStatusHintTextView = (TextView) mStatusBar
				.findViewById(R.id.online_status_text);
		mStatusBar.setOnClickListener(clickListener);
	}

	public void setLoadingHintTextId(int loadInProcessId, int loadFailedId) {
		// must invoke this method before any action invoke.
		mLoadingInProcessId = loadInProcessId;
		mLoadingFailedId = loadFailedId;
	}

	public void setLoadFailed() {
		mStatusBar.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the spinner's space so the text does not shift.
		mStatusProgressBar.setVisibility(View.INVISIBLE);
		mStatusHintTextView
				.setBackgroundResource(R.drawable.media_player_toplist_get_failed_selector);
		mStatusHintTextView.setText(mLoadingFailedId);
	}

	public void setLoadInProcess() {
		mStatusBar.setVisibility(View.VISIBLE);
		mStatusProgressBar.setVisibility(View.VISIBLE);
		// Clears the failure background that setLoadFailed may have left.
		mStatusHintTextView.setBackgroundDrawable(null);
		mStatusHintTextView.setText(mLoadingInProcessId);
	}

	public void setLoadSuccess() {
		mStatusBar.setVisibility(View.GONE);
	}

	public void setVisible(boolean visible) {
		mStatusBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
