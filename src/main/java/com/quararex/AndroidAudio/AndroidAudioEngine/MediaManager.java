/*
 * Wraps one swappable AndroidAudioEngine behind the MediaEngine interface, and builds either an
 * AndroidAudioManager or a MediaPlayerManager for each source. setDataSource must run before the
 * playback calls do anything. Until then, and after release, each call does nothing or returns a
 * fixed fallback: stop status, 0, false or -1. The completion and error listeners are adapted into
 * engine listeners and kept in fields. They are attached to the current engine at once and
 * attached again to the engine built by any later setDataSource.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

import com.quararex.AndroidAudio.Constant.Constant;

public class MediaManager implements MediaEngine {
    /**
     * Current engine; null before the first setDataSource and again after release.
     */
    private AndroidAudioEngine player = null;
    /**
     * Adapters built by the set-listener methods, kept here so a newly built engine can be given
     * them.
     */
    private AndroidAudioEngine.OnFileEndListener FileEndListener = null;
    private AndroidAudioEngine.OnNetErrListener NetErrListener = null;
	@Override
	public int setDataSource(String url, String tmpfilepath, int decoder) throws AndroidAudioException {
		// Decoder actually in use, returned to the caller; when the default path runs, it tells
		// which of the two engines was picked.
		int instant;
		// A new source replaces the engine, so the one before is let go first.
		if(player != null){
			player.Exit();
		}
		
		// DECODER_FFMPEG (1) builds AndroidAudioManager with the temp file path, and
		// DECODER_ANDROID (2) builds MediaPlayerManager, which takes no path.
		switch(decoder){
			case Constant.DECODER_FFMPEG:
				player = new AndroidAudioManager(tmpfilepath);
				player.SetSource(url);
				instant = Constant.DECODER_FFMPEG;
				break;
			case Constant.DECODER_ANDROID:
				player = new MediaPlayerManager();
				player.SetSource(url);
				instant = Constant.DECODER_ANDROID;
				break;
			// Any other value, including DECODER_DEFAULT (0), lands here.
			default:
				// try the system player first, fall back to the native decoder
				try{
					player = new MediaPlayerManager();
					player.SetSource(url);
					instant = Constant.DECODER_ANDROID;
				}catch (Exception e) {
					// MediaPlayerManager.SetSource throws when reset or setDataSource fails, or
					// when prepare fails with an IOException; the half-built engine is exited
					// before AndroidAudioManager is tried, and an exception from that second
					// engine goes to the caller.
					player.Exit();
					player = new AndroidAudioManager(tmpfilepath);
					player.SetSource(url);
					instant = Constant.DECODER_FFMPEG;	
				}
		}
		// Listeners set before this call are carried over to the new engine.
		if(FileEndListener != null){
			player.SetOnFileEndListener(FileEndListener);
		}
		if(NetErrListener != null){
			player.SetOnNetErrListener(NetErrListener);
		}
		return instant;
 	}

    @Override
	public void play() {
		if(player != null){
			player.Play();
		}
 	}
	
  	@Override
	public void pause() {
 		if(player != null){
 			player.Pause();
 		}
 	}
	
  	@Override
	public void stop() {
 		if(player != null){
 			player.Stop();
 		}
 	}
	
  	@Override
	public void release() {
 		if(player != null){
 			player.Exit();
 		}
 		// Clearing the field makes later calls take their fallbacks, and makes the next
 		// setDataSource skip Exit.
 		player = null;
 	}
	  	
 	@Override
	public int getStatus() {
 		// With no engine this reports IMG_STATUS_STOP (4).
 		return (player != null) ? player.GetStatus() : Constant.IMG_STATUS_STOP;
 	}

 	@Override
	public boolean seekTo(int msec) {		
 		return (player != null) ? player.SetCurPosition(msec) : false;
 	}

 	@Override
	public int getCurrentPosition() {		
 		return (player != null) ? player.GetCurPosition() : 0;
 	}

 	@Override
	public int getDuration() {		
 		return (player != null) ? player.GetDuration() : 0;
 	}
 	
 	@Override
	public void downloadPause(int flag) {		
 		if(player != null){
 			player.DownLoadPause(flag);
 		}
 	}
 	
 	@Override
	public int saveFile(String md5, String destination) {		
 		// -1 means there is no engine; otherwise the engine's own result is passed through.
 		return (player != null) ? player.SaveFile(md5, destination) : -1;
 	}
 	
 	@Override
	public int fileProbe(String md5) {		
 		return (player != null) ? player.FileProbe(md5) : -1;
 	}
 	
 	@Override
	public int getAvailableRawDataSize() {		
 		return (player != null) ? player.GetAvailableRawDataSize() : -1;
 	}
 	
 	@Override
	public int getAvailablePcmDataSize() {		
 		return (player != null) ? player.GetAvailablePcmDataSize()  : -1;
 	}
 	
	@Override
	public void setOnCompletionListener(MediaEngine.OnCompletionListener Listener) {
		final MediaEngine.OnCompletionListener cb = Listener;
		// The anonymous class captures the final copy cb; a later call replaces this adapter
		// rather than adding a second one.
		FileEndListener = new AndroidAudioEngine.OnFileEndListener() {
 			@Override public void onFileEnd() {
				cb.OnCompletion();
 			}
 		};
 		if(player != null){
 			player.SetOnFileEndListener(FileEndListener);
 		}
	}

	@Override
	public void setOnErrorListener(MediaEngine.OnErrorListener Listener) {
		final MediaEngine.OnErrorListener cb = Listener;
		// Built the same way as the completion adapter, and it replaces any earlier one.
		NetErrListener = new AndroidAudioEngine.OnNetErrListener() {
 			@Override public void OnNetErr() {
				cb.OnError();
 			}
 		};
 		if(player != null){
 			player.SetOnNetErrListener(NetErrListener);
 		}
	}
	
	@Override
	public void setVolume(float leftVolume, float rightVolume) {
 		if(player != null){
 			player.SetVolume(leftVolume, rightVolume);
 		}
	}
}
