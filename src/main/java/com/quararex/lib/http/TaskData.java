/*
 * Pairs a task with the Bundle it runs on; nCookie and bAllowRepeated start at 0 and false.
 */
package com.quararex.lib.http;

import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

/**
 * One queued request of TaskManager.
 */
public class TaskData
{
	public BaseAsyncTask task;
	public Bundle params;
	public int nCookie;
	public boolean bAllowRepeated;

	public TaskData(BaseAsyncTask task, Bundle params)
	{
		this.task = task;
		this.params = params;
	}
}
