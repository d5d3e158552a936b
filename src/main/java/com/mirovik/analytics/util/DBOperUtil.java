/*
 * Wraps AnalyticsDBAdapter calls that store, read and delete queued APIMessage records, and maps a
 * priority level to the message api names that are cleared for that level.
 */
package com.mirovik.analytics.util;

import android.util.Log;

import com.mirovik.analytics.APIMessage;
import com.mirovik.analytics.db.AnalyticsDBAdapter;

import java.util.ArrayList;
import java.util.List;

public class DBOperUtil {

	public static List<APIMessage> getUnsendMsgs(AnalyticsDBAdapter dba, int priority)
	{
		List<APIMessage> unsendMsgs = dba.getUnsendMsgs(priority);
		return unsendMsgs;
	}
	
	//入库指定消息
	public static boolean PushMsgList2Db(List<APIMessage> msgList, AnalyticsDBAdapter dba)
	{
		if(msgList == null)
		{
			return false;
		}
		
		// Each message goes through pushMsg2Db; an invalid message is skipped silently and the
		// method still returns true.
		for(int i = 0; i < msgList.size(); i ++)
		{
			pushMsg2Db(msgList.get(i), dba);
		}
		
		return true;
	}
	
	public static boolean pushMsg2Db(APIMessage nmsg, AnalyticsDBAdapter dba)
	{
		if(dba == null)
		{
			return false;
		}
		
		if(!nmsg.checkValid())
		{
			return false;
		}
		dba.insertMsg(nmsg.getApi(), nmsg.getParams());

		return true;
	}
	
	public static boolean removeMsgFromDb(APIMessage nmsg, AnalyticsDBAdapter dba)
	{
		if(dba == null)
		{
			return false;
		}
		
		boolean bRemoved = false;
		
		// A positive database id deletes that exact row; messages without one are matched by api
		// name and params instead.
		if(nmsg.getDbId() > 0)
		{
			bRemoved = dba.removeMsg(Long.valueOf(nmsg.getDbId()));
            Log.v("mira", "remove db id= "+String.valueOf(nmsg.getDbId()));
		}
		else
		{
			bRemoved = dba.removeMsg(nmsg.getApi(), nmsg.getParams());
		}
		return bRemoved;
	}
	
	//获取某一优先级之上的所有消息类型
	public static List<String> getMsgListAbovePriority(int priority)
	{
		List<String> retList = new ArrayList<String>();
		
		// Levels 0 and 1 give all four types, 2 drops custom events, 3 keeps only error reports,
		// and any other value gives an empty list.
		switch (priority) {
		case 0:
			retList.add(APIMessage.apiErrorReport);
			retList.add(APIMessage.apiOnStart);
			retList.add(APIMessage.apiUserFeedback);
			retList.add(APIMessage.apiCustomEvent);
			break;
		case 1:
			retList.add(APIMessage.apiErrorReport);
			retList.add(APIMessage.apiOnStart);
			retList.add(APIMessage.apiUserFeedback);
			retList.add(APIMessage.apiCustomEvent);
			break;
		case 2:
			retList.add(APIMessage.apiErrorReport);
			retList.add(APIMessage.apiOnStart);
			retList.add(APIMessage.apiUserFeedback);
			break;
		case 3:
			retList.add(APIMessage.apiErrorReport);
			break;
			
		}
		return retList;
	}
	
	//清除某一优先级之上的所有消息
	public static boolean removeMsgAbovePriority(int priority, AnalyticsDBAdapter dba)
	{	
		if(dba == null)
		{
			return false;
		}
		
		// Deletes every stored message whose api is in the level's list; for a level outside 0 to
		// 3 nothing is removed, yet true is still returned.
		List<String> retList = getMsgListAbovePriority(priority);
		for(int i = 0; i < retList.size(); i++)
		{
			String curKey = retList.get(i);
			dba.removeMsgAPI(curKey);
		}
		return true;
	}
	
}
