/*
 * A singleton that queues BaseAsyncTask requests and starts them in batches. addTask and
 * continueTask wrap a task and its Bundle in TaskData and queue it, either with a new cookie or
 * with one the caller gives. Unless repeats are allowed, they refuse a task whose id is already
 * listed. ExecuteTaskReq pops up to three entries and starts each one, keeping the running task in
 * mapTask under its cookie so getTask and RemoveTask can find it. listId holds the ids of queued
 * and started tasks until RemoveTask or RemoveWaitingTask takes them out.
 */
package com.quararex.lib.http;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskManager
{
	/**
	 * Last cookie handed out; it starts at 0, so the first cookie is 1.
	 */
	private Integer nCookie = 0;    			//当前Cookie序号
	private LinkedList <TaskData> reqList = null;//请求队列
	private Map<Integer, BaseAsyncTask> mapTask = null;//异步对象Map
	/**
	 * Ids used for the duplicate check; an id stays here until it is removed explicitly.
	 */
	private List<Long> listId = null;//任务ID

	private    static TaskManager   manager = new TaskManager();    
	public    static TaskManager getInstance() { return manager; } 
	 

	private TaskManager()
	{
		 reqList = new LinkedList<TaskData>();
		 mapTask = new HashMap<Integer , BaseAsyncTask>();
		 listId = new ArrayList<Long>();
	}
	
 
	public void RemoveTask(int nCookie)
	{
		BaseAsyncTask taskObj = mapTask.get(nCookie);
		if(taskObj != null)
		{
			if( taskObj != null )
			{
				long nId = taskObj.getId();

				// The cast makes remove match by value instead of treating the number as an index.
				listId.remove( (Long)nId );
			}
		
			mapTask.remove(nCookie);
		}
	}
	
	/**
	 * Takes a task that was cancelled while it waited out of the queue, with its id.
	 */
	public void RemoveWaitingTask(BaseAsyncTask task)
	{
		for (TaskData taskData : reqList)
		{
			if (taskData.task == task)
			{
				// Returning right after the remove means the loop never iterates a list it has
				// just changed.
				reqList.remove(taskData);
				listId.remove( (Long)task.getId() );
				return;
			}
		}
	}

	public AsyncTask<Object,Object,Object> getTask(int nCookie)
	{
		return mapTask.get(nCookie);
	} 
	
	public Integer AddCookie()
	{
		TaskManager taskMgr = TaskManager.getInstance();
		
		taskMgr.nCookie += 1;
		return taskMgr.nCookie;
	}
	
	public Integer GetCookie()
	{
		TaskManager taskMgr = TaskManager.getInstance();
		
		return taskMgr.nCookie;
	}

	public Integer PushTask( TaskData reqObj ) 
	{
		// The id is stored as its absolute value.
		long nId = Math.abs(reqObj.task.getId());

		// A duplicate returns 0 and queues nothing; cookies from AddCookie start at 1.
		if(!reqObj.bAllowRepeated)
		{
			for(int i = 0; i<listId.size(); ++i)
				if( nId == listId.get(i))
					return 0;
		}


		listId.add(  nId  );
  
		int nCookie = AddCookie(); 
		reqObj.nCookie = nCookie;
		reqList.offer( reqObj );
		return reqObj.nCookie;
	}

	public Integer ContinueTask( int nCookie , TaskData reqObj ) 
	{
		long nId = reqObj.task.getId();

		if(!reqObj.bAllowRepeated)
		{
			for(int i = 0; i<listId.size(); ++i)
				if( nId == listId.get(i))
					return 0;
		}

		listId.add(  nId  );

		// The caller's cookie is reused, so when this task starts it replaces whatever mapTask
		// holds under that cookie.
		reqObj.nCookie = nCookie;
		reqList.offer( reqObj );
		return nCookie;
	}
	
	public TaskData PopTask()
	{
		return reqList.poll();
	}
	
	@SuppressWarnings("unchecked")
	private  void ExecuteTask( TaskData taskData )
	{
		if( taskData != null )
		{
			// execute receives the Bundle and the cookie as its two params.
			taskData.task.execute( taskData.params,taskData.nCookie );
			mapTask.put(taskData.nCookie, taskData.task);
			// After this, the task is reachable through this manager only by way of mapTask.
			taskData.task = null;
		}
	}
	public void ExecuteTaskReq()
	{
		// At most three tasks start per call; the rest stay queued for the next call.
		final int nCount = 3;
		int nSendNum = 0;
		TaskData taskObj;
		
		while(nSendNum<nCount)
		{
			taskObj = PopTask();
			if(taskObj==null) break;
			
			ExecuteTask(taskObj);
			nSendNum++;
		}
	}
	
	public static void addTask( BaseAsyncTask task ,  Bundle params , boolean bAllowRepeated )
	{
		TaskData taskObj = new TaskData( task , params );
		taskObj.bAllowRepeated = bAllowRepeated;
		TaskManager.getInstance().PushTask( taskObj );
	}
	
	public static void continueTask( int nCookie , BaseAsyncTask task ,  Bundle params , boolean bAllowRepeated )
	{
		TaskData taskObj = new TaskData( task , params );
		taskObj.bAllowRepeated = bAllowRepeated;
		TaskManager.getInstance().ContinueTask(nCookie, taskObj );
	}
}
