/*
 * Offers a new app version, downloads its package on a worker thread into the file named by
 * MusicApp.apkFile, checks the saved file's MD5 against the checksum passed in the intent, then
 * offers to open the package installer. Worker threads report only by posting message codes to
 * mHandler, which runs on the main thread and shows every dialog. The download thread writes count
 * and total, and the handler reads them to draw progress. Declining the download, the exit buttons
 * on error and cancel, and "No" after a successful download all stop UpdateService and finish the
 * activity.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.UpdateService;
import com.dradalia.android.phone.api.util.SecurityMD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends Activity {

    private static String TAG = UpdateActivity.class.getSimpleName();

    /**
     * DownThread reads this when it runs, so it must hold the package address before the user
     * confirms the download.
     */
    public static String updateURL = "";

    private static String updateContentURL = null;

    private Handler mHandler;

    private long newVersion;

    private String checksum;

    private UpdateContent updateContent;

    private DownThread downThread;

    private ProgressDialog download;

    /**
     * Created in onCreate; UpdateContent appends a tip line and then each line of the fetched text
     * to it.
     */
    private StringBuffer sb = null;

    /**
     * Bytes written so far, updated on the download thread and read on the main thread to draw
     * progress.
     */
    private int count = 0;

    /**
     * Length announced by the server; negative when the server sends none.
     */
    private long total;

    private SharedPreferences prefs;

    private String apkFile = MusicApp.apkFile;

    /**
     * Message codes posted by the worker threads; each case in handleMessage below handles one.
     */
    protected static final int GUI_STOP_NOTIFIER = 0x108;

    protected static final int GUI_THREADING_NOTIFIER = 0x109;

    protected static final int GUI_ERROR_NOTIFIER = 0x110;

    protected static final int GUI_IO_NOTIFIER = 0x111;

    protected static final int GUI_INTERRUPTED_NOTIFIER = 0x112;

    protected static final int GUI_PROGRESS_NOTIFIER = 0x113;

    protected static final int GUI_UPDATE_CONTENT_NOTIFIER = 0x114;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Worker threads can post after the activity is gone, and showing dialogs then
                // would fail, so such messages are dropped.
                if (isDestroyed()) return;

                switch (msg.what) {

                    case GUI_THREADING_NOTIFIER:
                        // Percent received, e.g. 512000 of 2048000 bytes gives 25. The 100L makes
                        // the product a long so large counts cannot overflow an int. An unknown or
                        // zero length leaves the bar at 0.
                        download.setProgress(total > 0 ? (int) (count * 100L / total) : 0);
                        break;

                    case GUI_STOP_NOTIFIER:
                        download.dismiss();
                        // Recorded as not installed until the user picks install, which sets it
                        // back to true.
                        prefs.edit().putBoolean("latest_version_installed", false).commit();
                        new AlertDialog.Builder(UpdateActivity.this)
                                .setCancelable(false)
                                .setTitle(R.string.app_update_title)
                                .setMessage(R.string.button_update_finish)
                                .setPositiveButton(R.string.button_update_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                install();
                                            }
                                        })
                                .setNegativeButton(R.string.button_update_no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                stopService();
                                            }
                                        }).show();
                        break;
                    case GUI_ERROR_NOTIFIER:
                    // Network failures, a size mismatch and a checksum mismatch all end here with
                    // the same message.
                    case GUI_IO_NOTIFIER:
                        if (download != null) {
                            download.dismiss();
                        }
                        new AlertDialog.Builder(UpdateActivity.this)
                                .setCancelable(false)
                                .setMessage(R.string.app_update_error)
                                .setPositiveButton(R.string.button_exit,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                stopService();
                                            }
                                        }).show();
                        break;
                    case GUI_INTERRUPTED_NOTIFIER:
                        download.dismiss();
                        new AlertDialog.Builder(UpdateActivity.this)
                                .setCancelable(false)
                                .setMessage(R.string.app_update_cancel)
                                .setPositiveButton(R.string.button_exit,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                stopService();
                                            }
                                        }).show();
                        break;
                    case GUI_PROGRESS_NOTIFIER:
                        // Sent once the response headers arrive and before any bytes, so the bar
                        // starts at 0 on a 0 to 100 scale.
                        download.setMax(100);
                        download.setProgress(0);
                        break;
                    case GUI_UPDATE_CONTENT_NOTIFIER:
                        // Posted by UpdateContent once its text is read, which brings the download
                        // prompt up again.
                        download();
                        break;
                }
            }
        };

        // Defaults to 0 when the extra is absent; it is stored as last_version only if the user
        // declines.
        newVersion = getIntent().getLongExtra("version", 0);
        checksum = getIntent().getStringExtra("checksum");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sb = new StringBuffer();

        // Nothing is fetched until the user confirms this prompt.
        download();
    }

    private void install() {
        // Written before the installer opens, because finish() follows at once and the install
        // result is never seen here.
        prefs.edit().putBoolean("latest_version_installed", true).commit();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkFile)),
                "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    private void startDownloadThread() {
        downThread = new DownThread();
        // The dialog exists and is shown before the thread starts, so the thread's messages always
        // find it set.
        download = new ProgressDialog(UpdateActivity.this);
        download.setMessage(getString(R.string.app_update_warn));
        download.setCancelable(false);
        download.setIndeterminate(false);
        download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back cannot close the dialog; this button only raises the flag, and the thread reacts
        // after its next successful read by deleting the partial file and posting the interrupted
        // message.
        download.setButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downThread.setCancel(true);
            }
        });
        download.show();
        downThread.start();
    }

    private void download() {
        Log.d("--", "start--download");
        new AlertDialog.Builder(this).setTitle(R.string.app_update_title).setCancelable(false)
                .setMessage(R.string.found_new_version)
                .setPositiveButton(R.string.button_update_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startDownloadThread();
                    }
                }).setNegativeButton(R.string.button_update_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopService();
                        // Declining stores the offered version and sets the same installed flag
                        // that install() sets.
                        prefs.edit().putLong("last_version", newVersion).commit();
                        prefs.edit().putBoolean("latest_version_installed", true).commit();
                    }
                }).show();
    }

    /**
     * Stops the background update service and closes this activity.
     */
    private void stopService() {
        Intent stop = new Intent(this, UpdateService.class);
        stopService(stop);
        Log.v(TAG, "stopService");
        finish();
        Log.v(TAG, "finish activity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handler messages after this point are dropped by the isDestroyed check, so the handler
        // never reads prefs once it is cleared.
        prefs = null;
        Log.v(TAG, "onDestroy");
    }

    /**
     * Fetches text from updateContentURL as gb2312, appends it line by line to sb after a tip
     * heading, then posts GUI_UPDATE_CONTENT_NOTIFIER. Any HTTP or read failure stops the service
     * and finishes the activity instead.
     */
    class UpdateContent extends Thread {

        public void run() {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(updateContentURL);
            HttpResponse response;
            try {
                response = client.execute(get);
                // The tip heading is added as soon as a response arrives, before its status is
                // checked.
                sb.append(getString(R.string.app_update_tip));
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    BufferedReader bis = new BufferedReader(new InputStreamReader(
                            entity.getContent(), "gb2312"));
                    if (bis != null) {
                        String temp = bis.readLine();
                        while (temp != null) {
                            {
                                sb.append("\n" + temp);
                                temp = bis.readLine();
                            }
                        }
                        mHandler.sendEmptyMessage(GUI_UPDATE_CONTENT_NOTIFIER);
                        bis.close();
                    }
                } else {
                    // A non-200 reply goes to the same IOException handler as a network failure.
                    throw new IOException("StatusCode!=200");
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                stopService();
            } catch (IOException e) {
                e.printStackTrace();
                stopService();
            }
        }
    }

    /**
     * Streams the package body into apkFile in 1024-byte chunks, posting progress after each
     * chunk. When the stream ends it checks the byte count and the MD5, then posts success or
     * error. Every failure deletes the partial file and posts a matching error code.
     */
    class DownThread extends Thread {

        private boolean cancel = false;

        File file;

        public void run() {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(updateURL);
            HttpResponse response;
            InputStream is = null;
            try {
                response = client.execute(get);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    // A negative length means the server sent none; the size check below then
                    // accepts any count.
                    total = entity.getContentLength();
                    mHandler.sendEmptyMessage(GUI_PROGRESS_NOTIFIER);
                    is = entity.getContent();
                    if (is != null) {
                        file = new File(apkFile);
                        FileOutputStream fileOutputStream = null;
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        do {
                            // read returns -1 at the end of the stream. The cancel flag is tested
                            // only after a read returns data, so a cancel waits for the next
                            // chunk.
                            ch = is.read(buf);
                            if (ch == -1)
                                break;
                            if (cancel) {
                                throw new InterruptedException();
                            }
                            count += ch;
                            fileOutputStream.write(buf, 0, ch);
                            // One message per chunk, so a 2 MB package posts about 2000 progress
                            // updates.
                            mHandler.sendEmptyMessage(GUI_THREADING_NOTIFIER);

                        } while (true);
                        fileOutputStream.flush();
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        // Treated as complete when the bytes written equal the announced length or
                        // the length was unknown. For example, 4096 bytes against an announced
                        // 5000 posts an error without hashing.
                        if (count == total || total < 0) {
                            Log.d(TAG, "-------:MD5:" + SecurityMD5.getMD5(file));
                            Log.d(TAG, "---checksum:" + checksum);
                            // If the intent carried no checksum, equalsIgnoreCase(null) is false
                            // and the download counts as an error.
                            if (SecurityMD5.getMD5(file).equalsIgnoreCase(checksum)) {
                                mHandler.sendEmptyMessage(GUI_STOP_NOTIFIER);
                            } else {
                                mHandler.sendEmptyMessage(GUI_ERROR_NOTIFIER);
                            }
                        } else {
                            mHandler.sendEmptyMessage(GUI_ERROR_NOTIFIER);
                        }

                    }
                } else {
                    throw new IOException("StatusCode!=200");
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(GUI_ERROR_NOTIFIER);
                // Each failure path removes the partially written file so only a finished download
                // is left at apkFile.
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (IOException e) {
                if (file != null && file.exists()) {
                    file.delete();
                }
                e.printStackTrace();
                mHandler.sendEmptyMessage(GUI_IO_NOTIFIER);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (file != null && file.exists()) {
                    file.delete();
                }
                mHandler.sendEmptyMessage(GUI_INTERRUPTED_NOTIFIER);
            } finally {
                // Only the network stream is closed here; the output file is closed inside the try
                // once the loop ends.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException el) {
                    el.printStackTrace();
                }
            }
        }

        private void setCancel(boolean cancel) {
            // Called from the main thread's cancel button and read by the download loop on this
            // thread.
            this.cancel = cancel;
        }
    }
}
