/*
 * Plays decoded PCM through an AudioTrack on its own thread. OpenAudioTrack must run before start:
 * it checks the format, sizes the buffer and starts the track. The run loop then takes commands
 * from the queue and, while playing, pulls one buffer at a time from the native side with
 * Copy2JBuffer. It writes each buffer to the track, tracks the play time from the buffer header,
 * and raises file-end and buffering flags that GetThisStatus folds into its result.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AndroidAudioOutput extends Thread
{
	private int OrCJniHandle;
	private AudioTrack PlayerHandle;
	private byte[] PlayerBuffer;
	private int PlayerBufferSize;
	private ConcurrentLinkedQueue<Command> CommandQueue;
	private int Cmd;
	private int Args;
	private int CmdPending;
	private int Result;
	private int ThisStatus;
	private int CurPlayerTime;
	private int ModifyCurTimeTag;
	private Handler ManagerHandler;
	
	static final public int COMUnitStop = 2;	
	static final public int COMUnitPause = 0;
	static final public int COMUnitPlay = 1;
	
	final static public int STATUS_STOP = 4;
	final static public int STATUS_PLAY = 1;
	final static public int STATUS_PAUSE =2;
	
	public AndroidAudioOutput(int CJniHandle, Handler ManagerHandler)
	{
		CommandQueue = new ConcurrentLinkedQueue<Command>();
		ThisStatus = STATUS_STOP;
		OrCJniHandle = CJniHandle;
		CurPlayerTime = 0;
		ModifyCurTimeTag = 0;
		this.ManagerHandler = ManagerHandler;
	}

    /**
     * Blocks, polling every 50 ms, until the run loop has set the requested status.
     */
    public int SetCommand(int CmdIn, int ArgsIn, int Status)
	{
		CommandQueue.add(new Command(CmdIn, ArgsIn));
		while(ThisStatus != Status)
		{
			try
			{
				this.sleep(50);
			} catch (InterruptedException e){e.printStackTrace();}
		}
		
		return 0;
	}
	
	public int OpenAudioTrack(int SampleRate, int Channels, int SampleBits)
	{
		int inf = -1;
		int AFormat;
		int ChannelConfig;
		
		ThisStatus = STATUS_STOP;
		
		// Any failed check returns -1 before an AudioTrack exists, and the manager then frees the
		// handle.
		if(SampleRate < 1 || SampleRate > 768000)
		{
			return -1;
		}
		
		if(SampleBits == 16)
		{
			AFormat = AudioFormat.ENCODING_PCM_16BIT;
		}
		else if(SampleBits == 8)
		{
			AFormat = AudioFormat.ENCODING_PCM_8BIT;
		}
		else
		{
			return -1;
		}
		
		if(Channels == 2)
		{
			ChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}
		else if(Channels == 1)
		{
			ChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		}
		else
		{
			return -1;
		}
		
		PlayerBufferSize = AudioTrack.getMinBufferSize(SampleRate, ChannelConfig, AFormat);
		// A minimum under 1024 bytes is refused, and this includes the negative error codes that
		// getMinBufferSize returns.
		if(PlayerBufferSize < 1024)
		{
			return inf;
		}
		
		// 8-byte header in front of the PCM data carries the play time
		PlayerBuffer = new byte[PlayerBufferSize + 8];
		PlayerHandle = new AudioTrack(AudioManager.STREAM_MUSIC, 
                SampleRate,
                ChannelConfig, 
                AFormat, 
                PlayerBufferSize, 
                AudioTrack.MODE_STREAM);
		if(PlayerHandle == null)
		{
			return -1;
		}
		
		PlayerHandle.play();
		// 3 is a status outside the listed constants; it marks an open track until the first
		// command sets PAUSE or PLAY.
		ThisStatus = 3;
		
		inf = 0;
		
		return inf;
	}
	
	public void CloseAudioTrack()
	{
		if(PlayerHandle != null)
		{
			PlayerHandle.stop();
			PlayerHandle.release();
			PlayerHandle = null;
		}
		ThisStatus = STATUS_STOP;
	}
	
	public int GetCurTime()
	{
		return CurPlayerTime;
	}
	
	/**
	 * The tag makes the seek time stick: the run loop skips the next header time once and clears
	 * the tag, and a second call before then is ignored.
	 */
	public void SetCurTime(int curtime)
	{
		if(ModifyCurTimeTag == 0)
		{
			CurPlayerTime = curtime;
			ModifyCurTimeTag = 1;
		}
	}

	public int GetThisStatus()
	{
		int retStatus = ThisStatus;
		
		// Bit 8 marks file end and 0x10 marks buffering; buffering clears once the reader has
		// ended with no raw data left, or once more than 200 * 1024 = 204,800 bytes of PCM are
		// waiting.
		if(fileend)
		{
			retStatus |= 8;
		}
		
		if(buffering)
		{
			if((ReadEnd && RawDataLeft(OrCJniHandle) == 0) || PcmDataLeft(OrCJniHandle) > 200 * 1024)
			{
				buffering = false;
			}
			else
			{
				retStatus |= 0x10;
			}
		}
		
		return retStatus;
	}
	
	private boolean ReadEnd = false;
	public void setFileEndFlag(boolean readFlag)
	{
		ReadEnd = readFlag;
	}
	
	private boolean buffering = false;
	private boolean fileend = false;
	
	public void run()
	{
		int OutPuting = 1;
		int waitcount = 0;
		boolean LoopCmd = true;
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		while(LoopCmd)
		{	
			if(!CommandQueue.isEmpty())
			{
				Command Cmd = CommandQueue.remove();
				switch(Cmd.GetCommand())
				{
				case COMUnitPause:
					OutPuting = 0;
					ThisStatus = STATUS_PAUSE;
					break;
				case COMUnitPlay:
					OutPuting = 1;
					ThisStatus = STATUS_PLAY;
					break;
				case COMUnitStop:
					LoopCmd = false;
					ThisStatus = STATUS_STOP;
					continue;
				}				
			}
			
			if(OutPuting != 1)
			{
				try
				{
					this.sleep(100);
				} catch (InterruptedException e){e.printStackTrace();}
				
				continue;
			}
			
			int SleepTime;

			int Ret = Copy2JBuffer(OrCJniHandle, PlayerBuffer, PlayerBufferSize + 8);
			// Copy2JBuffer reports in bits: 0x04 for end of file, 0x01 when a buffer was filled,
			// and 0x02 when the header holds a time.
			if((Ret & 0x04) == 0x04)
			{
				// The file-end message goes out once per run of end results; a result without 0x04
				// rearms it.
				if(!fileend)
				{
					Message msg = new Message();					
					Bundle data = new Bundle();					
					data.putBoolean("FileEnd", true);					
					msg.setData(data);					
					msg.what = 0; 
					
					ManagerHandler.sendMessage(msg);
					fileend = true;
				}
			} else
			{
				fileend = false;
			}
			if((Ret & 0x01) == 0x01)
			{
				// The first 8 bytes are the header, so PCM starts at offset 8 and fills exactly
				// PlayerBufferSize bytes.
				PlayerHandle.write(PlayerBuffer, 8, PlayerBufferSize);
				SleepTime = 5;
				waitcount = 0;
			}
			else
			{
				SleepTime = 50;
				// Four empty polls in a row, about 200 ms at 50 ms each, switch buffering on
				// unless the file has ended.
				if((!fileend) && (++waitcount > 3))
				{
					buffering = true;
				}
			}
			
			if((Ret & 0x02) == 0x02)
			{
				if(ModifyCurTimeTag == 0)
				{
					// Bytes 4 to 7 hold the time in big-endian order; for example, 00 00 01 2C
					// gives 300.
					CurPlayerTime = ((PlayerBuffer[4] & 0xff) << 24) |
						((PlayerBuffer[5] & 0xff) << 16) |
						((PlayerBuffer[6] & 0xff) << 8) |
						(PlayerBuffer[7] & 0xff);
				}
				ModifyCurTimeTag = 0;
			}
			
			if(fileend)
			{
				SleepTime = 100;
			}
			
			try
			{
				this.sleep(SleepTime);
			} catch (InterruptedException e){e.printStackTrace();}
		}
		
		// The track is released only after the loop ends on a stop command.
		CloseAudioTrack();
	}
	
	private native int RawDataLeft(int CJniHandle);
	private native int PcmDataLeft(int CJniHandle);
	private native int Copy2JBuffer(int CJniHandle, byte[] PcmBuffer, int BufSize);
	
	private class Command
	{
		private int Cmd;
		private int Args;
		
		public Command(int Cmd, int Args)
		{
			this.Cmd = Cmd;
			this.Args = Args;
		}
		
		public int GetCommand()
		{
			return Cmd;
		}
	}

	public void setVolume(float f1, float f2) {
		if(PlayerHandle != null)
		{
			PlayerHandle.setStereoVolume(f1, f2);
		}
	}
}
