package com.mirovik.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.mirovik.analytics.db.AnalyticsDBAdapter;
import com.mirovik.analytics.net.HttpManager;
import com.mirovik.analytics.util.DBOperUtil;
import com.mirovik.analytics.util.JSONInfoUtil;
import com.mirovik.analytics.util.JSONInfoUtil.NetStatus;

import java.util.List;

import org.json.JSONObject;

/**
 * Export class for analytics
 * Provides start, send message(feedback, custom event) methods.
 */
public class Analytics {
	/**
	 * Async background task type
	 */
	private enum AsyncTaskType {
		/**
		 * Send normal API message immediately 
		 */
		NORMAL_TASK,
		/**
		 * Send single unsent API message which is stored in database
		 */
		RESEND_TASK,
		/**
		 * Send all the unsent messages which is above or equal to minimum priority in package
		 */
		PACKAGE_TASK,
		/**
		 * None
		 */
		NONE_TASK
	}
	/***
     * Async task for sending analytics messages
     */
    private static class SendAnalyticsAsyncTask extends AsyncTask<String, Integer, Boolean> {
    	/**
    	 * AsyncTask instances can be executed only once, so every send creates a new task. The
    	 * fields below are filled from the execute arguments.
    	 */
    	private AnalyticsDBAdapter dbAdapter = null;
    	private APIMessage msg = null;
    	private int minPriority = -1;
    	private AsyncTaskType type = AsyncTaskType.NONE_TASK;

        /**
         * @param context SDK caller's application Context
         */
        public SendAnalyticsAsyncTask(Context context) {
        	dbAdapter = AnalyticsDBAdapter.get(context);
        }
        
        /**
         * Sends the message and handles the result in the background
         */
		@Override
		protected Boolean doInBackground(String... params) {
			// The result is handled here on the background thread, so database writes never run on
			// the UI thread.
			boolean status = doNetworkTask(params);
			onResultTask(status);
			return status;
		}
		
		/**
         * It doesn't involve UI operations so do nothing
         */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		/**
		 * Results are handled in the background, so nothing is done here
		 */
		@Override
		protected void onPostExecute(Boolean result) {
		}

		/**
		 * Expected params are type name, api, JSON params, plus the row id for RESEND_TASK or the
		 * minimum priority for PACKAGE_TASK. A wrong count returns false before any network call.
		 */
		private boolean doNetworkTask(String... params)
		{
			// valueOf throws IllegalArgumentException if params[0] is not an AsyncTaskType name.
			type = AsyncTaskType.valueOf(params[0]);
			switch (type)
			{
			case NORMAL_TASK:
				if (params.length != 3)
					return false;
				
				msg = new APIMessage(params[1], params[2]);
				break;
			case RESEND_TASK:
				if (params.length != 4)
					return false;
				
				msg = new APIMessage(params[1], params[2], Long.valueOf(params[3]));
				break;
			case PACKAGE_TASK:
				if (params.length != 4)
					return false;
				
				// Integer.valueOf throws NumberFormatException if the value is not numeric.
				minPriority = Integer.valueOf(params[3]);
				break;
			default:
				msg = null;
				return false;
			}
			
			// Success means only that the response is non-null. Its content is not inspected.
			String jsonStr = HttpManager.CallAPI(params[1], params[2]);
			if (jsonStr == null)
				return false;
			
			return true;
		}
		
		/**
		 * A failed normal send is queued in the database for later. A resent row is deleted only
		 * on success, so it stays for the next retry. A successful package deletes every stored
		 * row at or above minPriority.
		 */
		private void onResultTask(Boolean result)
		{
			switch (type)
			{
			case NORMAL_TASK:
				if (!result.booleanValue() && msg != null)
					DBOperUtil.pushMsg2Db(msg, dbAdapter);
				break;
			case RESEND_TASK:
				if (result.booleanValue() && msg != null)
					DBOperUtil.removeMsgFromDb(msg, dbAdapter);
				break;
			case PACKAGE_TASK:
				if (minPriority >= 0 && result.booleanValue())
					DBOperUtil.removeMsgAbovePriority(minPriority, dbAdapter);
				break;
			default:
				break;
			}
		}
    }
    
    /**
     * Send start information to analytics server
     * @param context             SDK caller's application Context
     */
    public static void onStart(Context context) {
        // A null context does nothing.
        if (context == null)
            return;

        // Any exception is printed and swallowed, so onStart never throws to the caller.
        try
        {
            AnalyticsDBAdapter dbAdapter = AnalyticsDBAdapter.get(context);
            NetStatus netstatus = JSONInfoUtil.checkNetStatus(context);
            
            JSONObject jobj = JSONInfoUtil.getPackageInfo(context);
            
            // With no network the start message is stored for later instead of being sent.
            if (netstatus.equals(NetStatus.NONE))
            {
                APIMessage msg = new APIMessage(APIMessage.apiOnStart, jobj.toString());
                DBOperUtil.pushMsg2Db(msg, dbAdapter);
            }
            else
            {
                if (jobj != null)
                    new SendAnalyticsAsyncTask(context).execute(String.valueOf(AsyncTaskType.NORMAL_TASK), APIMessage.apiOnStart, jobj.toString());

                // Mobile data resends only priority 2 and above (error reports, packages,
                // feedback). Wi-Fi resends everything stored.
                if (netstatus.equals(NetStatus.MOBILE))
                    resendMsgsPackage(context, 2);
                else if (netstatus.equals(NetStatus.WIFI))
                    resendMsgsPackage(context, 0);

                // The error report is sent after the start message and the resend package have
                // been queued.
                sendErrorReport(context);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send custom event information to analytics server
     * @param context                SDK caller's application Context
     * @param name                    Event type
     * @param detail                  Custom event information
     */
    public static void customEvent(Context context, String name, String detail) {
    	AnalyticsDBAdapter dbAdapter = AnalyticsDBAdapter.get(context);
        JSONObject jobj = JSONInfoUtil.getCustomEventInfo(context, name, detail);
        
        NetStatus netstatus = JSONInfoUtil.checkNetStatus(context);
        if (netstatus.equals(NetStatus.NONE))
        {
            APIMessage msg = new APIMessage(APIMessage.apiCustomEvent, jobj.toString());
            DBOperUtil.pushMsg2Db(msg, dbAdapter);
        }
        else
        {
            if (jobj != null)
                new SendAnalyticsAsyncTask(context).execute(String.valueOf(AsyncTaskType.NORMAL_TASK), APIMessage.apiCustomEvent, jobj.toString());
        }
    }

    /**
     * Send user feedback to analytics server
     * @param context     SDK caller's application Context
     * @param feedback    Feedback content
     * @param email       Contact e-mail
     */
    public static void sendFeedback(Context context, String feedback, String email) {
    	 AnalyticsDBAdapter dbAdapter = AnalyticsDBAdapter.get(context);
         JSONObject jobj = JSONInfoUtil.getUserFeedbackInfo(context, feedback, email);
         
         NetStatus netstatus = JSONInfoUtil.checkNetStatus(context);
         if (netstatus.equals(NetStatus.NONE))
         {
             APIMessage amsg = new APIMessage(APIMessage.apiUserFeedback, jobj.toString());
             DBOperUtil.pushMsg2Db(amsg, dbAdapter);
         }
         else
         {
             if (jobj != null)
                 new SendAnalyticsAsyncTask(context).execute(String.valueOf(AsyncTaskType.NORMAL_TASK), APIMessage.apiUserFeedback, jobj.toString());
         }
    }

    /**
     * Read logcat error log and send to analytics server 
     * @param context              SDK caller's application Context
     */
    private static void sendErrorReport(Context context) {
    	AnalyticsDBAdapter dbAdapter = AnalyticsDBAdapter.get(context);
        String errContent = JSONInfoUtil.getLogCatErrInfo();

        // An empty log produces nothing, neither sent nor stored.
        if (errContent.equals(""))
            return;
        
        JSONObject jobj = JSONInfoUtil.getErrorReportInfo(context, errContent);
        
        NetStatus netstatus = JSONInfoUtil.checkNetStatus(context);
        if (netstatus.equals(NetStatus.NONE))
        {
            APIMessage msg = new APIMessage(APIMessage.apiErrorReport, jobj.toString());
            DBOperUtil.pushMsg2Db(msg, dbAdapter);
        }
        else
        {
            if (jobj != null)
                new SendAnalyticsAsyncTask(context).execute(String.valueOf(AsyncTaskType.NORMAL_TASK), APIMessage.apiErrorReport, jobj.toString());
        }
    }

    /**
     * Read unsent singles at the database and send them to analytics server
     * @param context                  SDK caller's application Context
     * @param minPriority              minimum message priority(including itself). should be 0~3.
     */
    @SuppressWarnings("unused")
	private static void resendMsgsSingle(Context context, int minPriority) {
    	AnalyticsDBAdapter dbAdapter = AnalyticsDBAdapter.get(context);
        List<APIMessage> msgs = DBOperUtil.getUnsendMsgs(dbAdapter, minPriority);

        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i ++) {
                APIMessage msg = msgs.get(i);

                // One task per stored row. Each task carries its row id, so a success removes only
                // that row.
                new SendAnalyticsAsyncTask(context).execute(String.valueOf(AsyncTaskType.RESEND_TASK), msg.getApi(), msg.getParams(), String.valueOf(msg.getDbId()));
            }
        }
    }

    /**
     * Read unsent singles at the database and send them all in specific package to analytics server
     * @param context                  SDK caller's application Context
     * @param minPriority              minimum message priority(including itself). should be 0~3.
     */
    private static void resendMsgsPackage(Context context, int minPriority) {
    	AnalyticsDBAdapter dbAdapter = AnalyticsDBAdapter.get(context);
        List<APIMessage> msgs = DBOperUtil.getUnsendMsgs(dbAdapter, minPriority);

        // With nothing stored, no empty package is sent.
        if (msgs == null || msgs.size() == 0)
            return;

        // All matching messages are combined into a single package payload.
        JSONObject jobj = JSONInfoUtil.getAllInfo(msgs);
        
        NetStatus netstatus = JSONInfoUtil.checkNetStatus(context);
        // The network is checked again because the earlier check may be stale.
        if (!netstatus.equals(NetStatus.NONE))
            new SendAnalyticsAsyncTask(context).execute(String.valueOf(AsyncTaskType.PACKAGE_TASK), APIMessage.apiSendPackage, jobj.toString(), String.valueOf(minPriority));
    }
}
