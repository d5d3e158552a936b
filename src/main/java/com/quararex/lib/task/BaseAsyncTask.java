package com.quararex.lib.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.lib.http.TaskManager;

/**
 * A request run by TaskManager. Its id is the key that keeps a non-repeatable request from being
 * queued twice; when it ends, or is cancelled, it leaves the manager and lets the next queued
 * tasks start.
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object>
{
	private final long mId;
	private Integer mCookie;

	public BaseAsyncTask(long id)
	{
		mId = id;
	}

	public long getId()
	{
		return mId;
	}

	/**
	 * The work itself, on the worker thread.
	 */
	protected abstract Object doTask(Bundle params);

	@Override
	protected Object doInBackground(Object... args)
	{
		mCookie = (Integer) args[1];
		return doTask((Bundle) args[0]);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		TaskManager.getInstance().RemoveTask(mCookie);
		TaskManager.getInstance().ExecuteTaskReq();
	}

	/**
	 * A cancelled task leaves the manager as an ended one does. One cancelled before it ran has
	 * not been handed its cookie, so it looks itself up among the manager's tasks; one not found
	 * there still waits in the queue and leaves it.
	 */
	@Override
	protected void onCancelled(Object result)
	{
		super.onCancelled(result);
		TaskManager manager = TaskManager.getInstance();
		for (int cookie = manager.GetCookie(); mCookie == null && cookie > 0; cookie--)
		{
			if (manager.getTask(cookie) == this) mCookie = cookie;
		}
		if (mCookie == null) manager.RemoveWaitingTask(this);
		else onPostExecute(result);
	}
}
