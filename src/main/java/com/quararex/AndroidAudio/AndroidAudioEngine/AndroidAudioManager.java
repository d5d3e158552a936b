/*
 * Builds playback on three worker threads that share one native handle. SetSource opens the source
 * through InitJni, checks the stream format, opens the audio track and starts the output, decode
 * and read threads, leaving output paused until Play. Control calls post commands to those threads
 * and wait for them to take effect, while the read and output threads report file end and network
 * errors back through a Handler that calls the registered listeners. Stop halts all three threads,
 * waits for them to finish and only then frees the native handle.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class AndroidAudioManager implements AndroidAudioEngine
{	
	private AndroidAudioRead ReadThread;
	private AndroidAudioCodec CodecThread;
	private AndroidAudioOutput OutputThread;
	private String tmpFilePath;

	private class CFileInfo
	{
		public int SampleRate = 0;
		public int SampleBits = 0;
		public int Channels = 0;
		public int FileDuration = 0;
		
		void Reset()
		{
			SampleRate = 0;
			SampleBits = 0;
			Channels = 0;
			FileDuration = 0;
		}
	}
	private CFileInfo FileInfo = new CFileInfo();
	private int CJniHandle = 0;
	private boolean buffering = false;

	private int neterr = 0;
	/**
	 * Created without a Looper argument, so it delivers on the thread that constructs the manager;
	 * what 0 carries the file-end flag from the output thread, and what 1 and 2 carry the
	 * network-error flag from the read thread.
	 */
	private Handler ManagerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);			
			switch (msg.what){
			case 0:
				boolean isFileEnd = msg.getData().getBoolean("FileEnd", false);
				if(isFileEnd && doWhenFileEnd != null){
					doWhenFileEnd.onFileEnd();
				}
				break;
			case 1:
			case 2:
				boolean isNetErr = msg.getData().getBoolean("network_err", false);
				if(isNetErr && doWhenNetErr != null){
					doWhenNetErr.OnNetErr();
				}
				break;
			}
		}        	                                   	            
    };

	private AndroidAudioEngine.OnFileEndListener doWhenFileEnd = null;
	
    private AndroidAudioEngine.OnNetErrListener doWhenNetErr = null;
	
	
    public AndroidAudioManager(String tmpfilepath)
    {
    	this.tmpFilePath = tmpfilepath;
		// This raises the priority of whichever thread runs the constructor, not of the worker
		// threads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    }
    
    // Load the native engine built for the CPU: NEON variant if the CPU reports it
    static {
    	try {
    		FileReader fr = new FileReader("/proc/cpuinfo");
    		BufferedReader br = new BufferedReader(fr, 4096);
    		String info;
    		while((info = br.readLine()) != null){
    			if(info.startsWith("Features")){
    				// Only the first Features line decides; if no such line exists, neither
    				// library is loaded.
    				if(info.indexOf("neon") == -1){
    					System.loadLibrary("mediaengine-noneon");
    				}
    				else{
    					System.loadLibrary("mediaengine-neon");
    				}
    				break;
    			}
    		}
    		br.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private native int InitJni(String url, String tmpFilePath, int[] FileInfo, int BlockSize);
    private native int UninitJni(int CJniHandle);
    private native int FileSeek(int CJniHandle, int sec);
    private native int DumpHttpTmp2File(String EncodeUrl, String filePath, int OnlyProbe);
    private native int RawDataLeft(int CJniHandle);
    private native int PcmDataLeft(int CJniHandle);
    
	public void SetSource(String url) throws AndroidAudioException
    {
    	// The temporary path is only checked when one is given; a missing path gives code -5
    	// before any native call.
    	if(tmpFilePath != null)
    	{
    		File tmppath = new File(tmpFilePath);
    		if(!tmppath.exists())
    		{
    			throw new AndroidAudioException(-5);
    		}     		
    	}
    	
		FileInfo.Reset();
		int[] FileInfoInts = new int[4];
		// The block size is 1024 * 1024 * 5 = 5,242,880 bytes; InitJni fills FileInfoInts as
		// duration, channels, sample bits and sample rate, in that order.
		CJniHandle = InitJni(url, tmpFilePath, FileInfoInts, 1024 * 1024 * 5);
		FileInfo.FileDuration = FileInfoInts[0];
		FileInfo.Channels = FileInfoInts[1];
		FileInfo.SampleBits = FileInfoInts[2];
		FileInfo.SampleRate = FileInfoInts[3];
		// A zero handle gives -1; a handle with any zero format field is freed first and then
		// gives -2, so no half-open source remains.
		if(CJniHandle == 0)
		{
			throw new AndroidAudioException(-1);
		} else if(FileInfo.SampleRate == 0 || FileInfo.Channels == 0 || FileInfo.SampleBits == 0)
		{
			UninitJni(CJniHandle);
			CJniHandle = 0;
			throw new AndroidAudioException(-2);
		}
		ReadThread = new AndroidAudioRead(this, CJniHandle, ManagerHandler);
		CodecThread = new AndroidAudioCodec(CJniHandle);
		OutputThread = new AndroidAudioOutput(CJniHandle, ManagerHandler);
		
		if(ReadThread == null || CodecThread == null || OutputThread == null)
		{
			UninitJni(CJniHandle);
    		throw new AndroidAudioException(-3);
		}
		
		if(OutputThread.OpenAudioTrack(FileInfo.SampleRate, FileInfo.Channels, FileInfo.SampleBits) == -1)
		{
		    UninitJni(CJniHandle);
		    // The handle is freed and no thread started: Play, Stop and the queries see no source.
		    CJniHandle = 0;
		    ReadThread = null;
		    CodecThread = null;
		    OutputThread = null;
			throw new AndroidAudioException(-4);
		}
		
    	// Each SetCommand blocks until its thread reaches the status, so by the end the output is
    	// paused, the decoder is running and the reader is reading.
    	OutputThread.start();
    	OutputThread.SetCommand(AndroidAudioOutput.COMUnitPause, 0, AndroidAudioOutput.STATUS_PAUSE);
    	CodecThread.start();
    	CodecThread.SetCommand(AndroidAudioCodec.COMUnitPlay, 0, AndroidAudioCodec.STATUS_PLAY);
    	ReadThread.start();  
    	DownLoadPause(0);
    }
    
    public void Play()
    {
    	if(OutputThread == null || CodecThread == null || ReadThread == null)
    	{
    		return;
    	}
    	
    	OutputThread.SetCommand(AndroidAudioOutput.COMUnitPlay, 0, AndroidAudioOutput.STATUS_PLAY);
    	// Resuming the reader here also restarts reading after the read thread has paused itself
    	// on a network error.
    	DownLoadPause(0);
    }
    
    public void Pause()
    {
    	if(OutputThread == null || CodecThread == null || ReadThread == null)
    	{
    		return;
    	}
    	
    	OutputThread.SetCommand(AndroidAudioOutput.COMUnitPause, 0, AndroidAudioOutput.STATUS_PAUSE);
    }
    
    public void DownLoadPause(int p)
    {
    	if(OutputThread == null || CodecThread == null || ReadThread == null)
    	{
    		return;
    	}
    	
    	if(p != 0)
    	{
    		ReadThread.SetCommand(AndroidAudioRead.COMUnitPause, 0, AndroidAudioRead.STATUS_PAUSE);
    	}
    	else
    	{
    		ReadThread.SetCommand(AndroidAudioRead.COMUnitPlay, 0, AndroidAudioRead.STATUS_PLAY);
    	}
    }

    public void Stop()
    {
    	if(ReadThread != null && OutputThread != null && CodecThread != null)
    	{
    		// The threads stop output first, then decoder, then reader, and the wait below lets
    		// all of them leave their loops before UninitJni frees the handle they use.
    		OutputThread.SetCommand(AndroidAudioOutput.COMUnitStop, 0, AndroidAudioOutput.STATUS_STOP);
    		CodecThread.SetCommand(AndroidAudioCodec.COMUnitStop, 0, AndroidAudioCodec.STATUS_STOP);
    		ReadThread.SetCommand(AndroidAudioRead.COMUnitStop, 0, AndroidAudioRead.STATUS_STOP);  
    	}
    	
    	if(OutputThread != null || CodecThread != null || ReadThread != null)
    	{
    		while(OutputThread.isAlive() || CodecThread.isAlive() || ReadThread.isAlive())
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e) {e.printStackTrace();}
			}
    	}
    	
		OutputThread = null;
		CodecThread = null;
		ReadThread = null;
		
		UninitJni(CJniHandle);
		CJniHandle = 0;
    }
    
    public void Exit()
    {
        Stop();
    }

	public int GetStatus()
	{
		// 4 matches STATUS_STOP and is returned when no source is open.
		int retStatus = 4;
		
		if(OutputThread == null || CodecThread == null || ReadThread == null)
		{
			return retStatus;
		}

		int ReadStatus = ReadThread.GetThisStatus();
		CodecThread.GetThisStatus();
		int OutputStatus = OutputThread.GetThisStatus();
		
		// The output status already carries its own 8 (file end) and 0x10 (buffering) bits; for
		// example, playing at file end with a read-side network error gives 1 | 8 | 0x20 = 0x29.
		retStatus = OutputStatus;
		// network error flag comes from the read thread
		if((ReadStatus & 0x20) == 0x20 )
		{
			retStatus |= 0x20;
		}
		
		return retStatus;
	}

	public int GetDuration()
	{
		return FileInfo.FileDuration;
	}

	public boolean SetCurPosition(int sec)
	{
		boolean ret = true;
		
		if(ReadThread == null || OutputThread == null || CodecThread == null)
		{
			return false;
		}
		
		// On success the seek time goes to the output thread, so GetCurPosition shows it before
		// new decoded time stamps arrive.
		if(FileSeek(CJniHandle, sec) == -1)
		{
			ret = false;
		}
		else
		{
			OutputThread.SetCurTime(sec);
			ret = true;
		}
		
		return ret;
	}
	
	public int GetCurPosition()
	{
		if(OutputThread == null)
		{
			return 0;
		}
		
		return OutputThread.GetCurTime();
	}
	
	public int SaveFile(String url, String path)
    {    	
    	// This and FileProbe call the same native routine; the last argument is 0 here and 1 in
    	// FileProbe, which passes an empty path.
    	int ret = DumpHttpTmp2File(url, path, 0);
    	return ret;
    }
    
    public int FileProbe(String url)
    {
    	return DumpHttpTmp2File(url, "", 1);
    }
    
    public int GetAvailableRawDataSize()
    {
		// -1 means no source is open.
		if(CJniHandle == 0)
		{
			return -1;
		}
		
    	return RawDataLeft(CJniHandle);
    }

    public int GetAvailablePcmDataSize()
	{
    	if(CJniHandle == 0)
		{
			return -1;
		}
		
		return PcmDataLeft(CJniHandle);
	}
    
    public void SetOnFileEndListener(AndroidAudioEngine.OnFileEndListener Listener)
    {
    	doWhenFileEnd = Listener;
    }
    
	public void SetOnNetErrListener(AndroidAudioEngine.OnNetErrListener Listener)
	{
		doWhenNetErr = Listener;
	}
    
	private boolean ReadEnd = false;
	/**
	 * Called from the read thread when ReadFrame reports file end; the flag goes on to the output
	 * thread, where it lets the buffering state clear once no raw data is left.
	 */
	public void setFileEndFlag(boolean readFlag)
	{
		ReadEnd = readFlag;
		OutputThread.setFileEndFlag(ReadEnd);
	}
	
	public void SetVolume(float f1, float f2)
	{
		if(OutputThread != null)
		{
			OutputThread.setVolume(f1, f2);
		}
	}
}
