/*
 * Pulls source data through the native ReadFrame on its own thread, in a command-driven loop like
 * the other stages. Each result is split into a network-error code, a file-end flag and a read
 * result. File end is passed to the manager, the listed network errors pause this thread and post
 * a message to the manager's Handler, and the read result sets the polling pace.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AndroidAudioRead extends Thread
{
	private int OrCJniHandle;
	private ConcurrentLinkedQueue<Command> CommandQueue;
	private int Cmd;
	private int Args;
	private int CmdPending;
	private int Result;
	private volatile int ThisStatus;
	private AndroidAudioManager Parents;
	private boolean neterrflag;
	private Handler ErrorHandler;
	
	static final int COMUnitStop = 2;
	static final public int COMUnitPause = 0;
	static final public int COMUnitPlay = 1;
	
	final static public int STATUS_STOP = 4;
	final static public int STATUS_PLAY = 1;
	final static public int STATUS_PAUSE =2;
	
	public AndroidAudioRead(AndroidAudioManager ManagerThreadParam, int CJniHandle, Handler ManagerHandler)
	{
		CommandQueue = new ConcurrentLinkedQueue<Command>();
		neterrflag = false;
		ThisStatus = STATUS_STOP;
		Parents = ManagerThreadParam;
		OrCJniHandle = CJniHandle;
		ErrorHandler = ManagerHandler;
	}
	
    private native int ReadFrame(int CJniHandle);

    private native int SetRthd(int Value);
    
    public int SetCommand(int CmdIn, int ArgsIn, int Status)
	{
    	// SetRthd(1) runs on the calling thread before the stop is queued, while the run loop may
    	// still be inside ReadFrame.
    	if(CmdIn == COMUnitStop)
    	{
    		SetRthd(1);
    	}
		Command command = new Command(CmdIn, ArgsIn);
		CommandQueue.add(command);
		// Done when the status is reached or the thread has taken the command: a network error
		// can pause the reader again right after a play, before PLAY is seen here.
		while(ThisStatus != Status && CommandQueue.contains(command))
		{
			try
			{
				this.sleep(50);
			} catch (InterruptedException e){e.printStackTrace();}
		}
		return 0;
	}

	public int GetThisStatus()
	{
		// 0x20 is the network-error bit that the manager copies into its own status.
		if(neterrflag)
		{
			return (ThisStatus | 0x20);
		}
		else
		{
			return ThisStatus;
		}
	}
	
	public void run()
	{
		int OutPuting = 1;		
		boolean LoopCmd = true;
		int SleepTime=0;
		int neterr = 0;
		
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

			// result packs the network error, file end flag and read result into separate bytes
			int Ret = ReadFrame(OrCJniHandle);
			// The shifts sign-extend each byte: for Ret = 0x00980000, ret_neterr is 0x98000000 >>
			// 24 = -104 and the other two are 0.
			int ret_neterr = (Ret << 8) >> 24;
			int ret_fileend = (Ret << 16) >> 24;
			int ret_result = (Ret << 24) >> 24;
			if(ret_fileend == 1)
			{
				Parents.setFileEndFlag(true);
			}
			
			// -104 and -110 become message what 1, and -11 becomes what 2; each case also pauses
			// this thread just as a pause command would, until DownLoadPause(0) or Play resumes
			// it.
			if((ret_neterr == -11) || (ret_neterr == -104) || (ret_neterr == -110))
			{
				if((ret_neterr == -104) || (ret_neterr == -110))
				{
					neterr = 1;
				}
				else
				{
					neterr = 2;
				}
				OutPuting = 0;
				ThisStatus = STATUS_PAUSE;
				neterrflag = true;
			}
			else
			{
				// While paused, no frame is read, so the error bit stays set until the first read
				// after resuming.
				neterrflag = false;
			}
			
			if(neterr > 0)
			{           
	        	Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("network_err", true);				
				msg.setData(data);	
				if(neterr == 1)
				{
					msg.what = 1;
				}
				else
				{
					msg.what = 2;
				}
				
				ErrorHandler.sendMessage(msg);
				neterr = 0;
			}
			
			// Only the sign of the read result is used: a negative result backs off to 50 ms, and
			// any other result gives 5 ms.
			if(ret_result  < 0)
			{
				SleepTime = 50;
			}
			else
			{
				SleepTime = 5;
			}
			
			try
			{
				this.sleep(SleepTime);
			} catch (InterruptedException e){e.printStackTrace();}
		}
	}
		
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
}
