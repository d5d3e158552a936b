/*
 * Declares the player contract that AndroidAudioFactory hands out: a data source with a directory
 * and memory size, playback control, status and position queries, file save and probe, volume,
 * buffered data sizes, and completion and error listeners.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

public interface MediaEngine {
	
	int setDataSource(String path, String dir, int memSize) throws AndroidAudioException;
	
	void downloadPause(int download);
	
	interface OnCompletionListener{
		void OnCompletion();
	}
	
	interface OnErrorListener{
		void OnError();
	}
	
	void play();
	void pause();
	void stop();
	void release();
	
	int getStatus();
	int getDuration();
	int getCurrentPosition();
	boolean seekTo(int msec);
	
	int saveFile(String url, String path);
	int fileProbe(String url);
	
	void setVolume(float f1, float f2);
	
	int getAvailableRawDataSize();
	int getAvailablePcmDataSize();
	
	void setOnCompletionListener(OnCompletionListener Listener);
	void setOnErrorListener(OnErrorListener Listener);
}
