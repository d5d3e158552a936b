/*
 * Adapts android.media.MediaPlayer to the AndroidAudioEngine interface, holding one MediaPlayer
 * from construction until Exit. SetSource resets the player, sets its source and prepares it
 * synchronously, leaving status at PAUSE. Play, Pause and Stop forward to the player and update
 * status themselves, because GetStatus only reads that field. The download, save, probe and
 * buffer-size methods do nothing and return 0, and the net-error listener is only stored.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

import android.media.MediaPlayer;

import com.quararex.AndroidAudio.Constant.Constant;

import java.io.IOException;

public class MediaPlayerManager  implements AndroidAudioEngine
{
 	private String url;
	
	/**
	 * Forwards MediaPlayer completion to the file-end listener, which is read when completion
	 * happens, so a listener set after SetSource still gets the call.
	 */
	private MediaPlayer.OnCompletionListener completionlistener = new MediaPlayer.OnCompletionListener() {
		@Override public void onCompletion(MediaPlayer mp) {
			if(doWhenFileEnd != null){
				doWhenFileEnd.onFileEnd();
			}
		}
	};    
	
	// no-op listener installed when preparing fails
	private MediaPlayer.OnCompletionListener completionlistener_reset = new MediaPlayer.OnCompletionListener() {
		@Override public void onCompletion(MediaPlayer mp) {
		}
	};   
 	
 	private OnFileEndListener doWhenFileEnd = null;
 	private OnNetErrListener doWhenNetErr = null;

	/**
	 * Created with the object; Exit releases it and sets it to null, so no method that touches the
	 * player may run after Exit.
	 */
	private MediaPlayer player = new MediaPlayer();
	
	private int status;  

 	MediaPlayerManager()
 	{	
 		player.reset();
 		status = Constant.IMG_STATUS_STOP;
 	}
	
	/**
	 * Throws AndroidAudioException with INITBUF_FAILED when the source cannot be set or when
	 * prepare fails with an IOException; MediaManager catches this to fall back to the other
	 * engine.
	 */
	public void SetSource(String url) throws AndroidAudioException
 	{
 		this.url = url;
 		try {
 			player.reset();
			player.setDataSource(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new AndroidAudioException(Constant.INITBUF_FAILED);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new AndroidAudioException(Constant.INITBUF_FAILED);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AndroidAudioException(Constant.INITBUF_FAILED);
		}
 		
 		try {
			// prepare blocks until the source is ready, so duration and seeking work once
			// SetSource returns.
			player.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// On this failure path the no-op listener is installed, so no completion reaches the
			// file-end listener.
			player.setOnCompletionListener(completionlistener_reset);
			throw new AndroidAudioException(Constant.INITBUF_FAILED);
		}
 		player.setOnCompletionListener(completionlistener);
 		// A prepared source starts out paused, not stopped.
 		status = Constant.IMG_STATUS_PAUSE;
    }
 	
	public void Play()
 	{
 		player.start();
 		status = Constant.IMG_STATUS_PLAY;
 	}
 	
	public void Pause()
 	{
 		player.pause();
 		status = Constant.IMG_STATUS_PAUSE;
 	}
 	
	public void Stop()
 	{
 		player.stop();
 		status = Constant.IMG_STATUS_STOP;
 	}
 	
	public int GetStatus()
 	{
 		return status;
 	}

	public boolean SetCurPosition(int position)
 	{
 		player.seekTo(position);
 		// Always reports success, since seekTo gives nothing back to check.
 		return true;
 	}

	public int GetCurPosition()
 	{
 		// While stopped, 0 is reported without asking the player.
 		if(status == Constant.IMG_STATUS_STOP)
 		{
 			return 0;
 		}

 		return player.getCurrentPosition();
 	}

	public void Exit()
 	{
 		player.stop();
 		player.release();
 		player = null;
 	}

	public void DownLoadPause(int flag)
 	{
 		
 	}

	public int GetDuration()
 	{
 		return player.getDuration();
 	}
	
	public int SaveFile(String md5, String dest)
 	{
 		return 0;
 	}
	
	public int FileProbe(String md5)
 	{
 		return 0;
 	}
	
	public int GetAvailableRawDataSize()
 	{
 		return 0;
 	}
	
	public int GetAvailablePcmDataSize()
 	{
 		return 0;
 	}
	
 	public void SetOnFileEndListener(AndroidAudioEngine.OnFileEndListener Listener)
 	{
 		doWhenFileEnd = Listener;
 	}
	
	public void SetOnNetErrListener(OnNetErrListener Listener)
 	{
 		doWhenNetErr = Listener;
 	}
	
	public void SetVolume(float leftVolume, float rightVolume)
 	{
 		player.setVolume(leftVolume, rightVolume);
 	}
}
