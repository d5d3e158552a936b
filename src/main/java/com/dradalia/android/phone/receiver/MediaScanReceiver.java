/*
 * Shows start and finish toasts for media scanner broadcasts, but only while
 * MusicBrowserActivity's refresh flag is set. The finish broadcast clears that flag, so later
 * scans stay silent until it is set again.
 */
package com.dradalia.android.phone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.ui.MusicBrowserActivity;

public class MediaScanReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent)
    {
       String action=intent.getAction();
       // Any scan that runs while the flag is false produces no toast, whichever action arrives.
       if(MusicBrowserActivity.getIsRefreshMediaProvider())
       {
        	if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
        	{
        		Toast.makeText(context, R.string.refresh_finish, Toast.LENGTH_SHORT).show();
        		// The refresh asked for from the home screen is over.
        		MusicBrowserActivity.setIsRefreshMediaProvider(false);
        	}
        	else if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
        	{
        		Toast.makeText(context, R.string.refresh_start, Toast.LENGTH_SHORT).show();
        	}
       }
    }
}
