/*
 * Declares the playback API that AndroidAudioManager implements, with listener interfaces for file
 * end and network errors; in that class SetSource must succeed before Play, Pause, DownLoadPause
 * or SetCurPosition act.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

public interface AndroidAudioEngine {
	
	
	interface OnFileEndListener
	{
		void onFileEnd();
	}
	
	interface OnNetErrListener
	{
		void OnNetErr();
	}
	
	void SetSource(String filename)throws AndroidAudioException;
	void Play();
	void Pause();
	/**
	 * In the manager, a nonzero value pauses reading and 0 resumes it.
	 */
	void DownLoadPause(int p);
	void Stop();
	void Exit();
	int GetStatus();
	int GetDuration();
	boolean SetCurPosition(int sec);
	int GetCurPosition();
	
	int SaveFile(String url, String path);
	
	int FileProbe(String url);
	
	void SetVolume(float f1, float f2);
	
	int GetAvailableRawDataSize();
	int GetAvailablePcmDataSize();

	void SetOnFileEndListener(OnFileEndListener doWhenFileEnd);
	void SetOnNetErrListener(OnNetErrListener doWhenNetErr);
}
