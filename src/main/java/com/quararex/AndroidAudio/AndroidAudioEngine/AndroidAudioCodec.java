/*
 * Runs the decode stage as its own thread. Once started, the run loop polls a command queue and,
 * while playing, calls the native DecodeFrame on the shared handle every few milliseconds. Other
 * threads post commands through SetCommand, which blocks until the loop reports the matching
 * status. A stop command ends the loop and so ends the thread.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AndroidAudioCodec extends Thread
{
	private int OrCJniHandle;
	private ConcurrentLinkedQueue<Command> CommandQueue;
	private int Cmd;
	private int Args;
	private int CmdPending;
	private int Result;
	private volatile int ThisStatus;

	static final public int COMUnitStop = 2;
	static final public int COMUnitPlay = 1;

	final static public int STATUS_STOP = 4;
	final static public int STATUS_PLAY = 1;
	final static public int STATUS_PAUSE = 2;

	public AndroidAudioCodec(int CJniHandle)
	{
		CommandQueue = new ConcurrentLinkedQueue<Command>();
		ThisStatus = STATUS_STOP;
		OrCJniHandle = CJniHandle;
	}

    /**
     * Returns only after the run loop has set ThisStatus to Status, polling every 50 ms, so the
     * thread must already be started and the command must lead to that status.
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
	
	public int GetThisStatus()
	{
		return ThisStatus;
	}
	
	public void run()
	{
		boolean LoopCmd = true;
		int OutPuting = 1;
		
		while(LoopCmd)
		{
			if(!CommandQueue.isEmpty())
			{
				Command Cmd = CommandQueue.remove();
				switch(Cmd.GetCommand())
				{
				case 0:
					OutPuting = 0;
					ThisStatus = STATUS_PAUSE;
					break;
				case 1:
					OutPuting = 1;
					ThisStatus = STATUS_PLAY;
					break;
				case 2:
					LoopCmd = false;
					ThisStatus = STATUS_STOP;
					// Skipping the rest of the pass means no frame is decoded after a stop; with
					// LoopCmd false, run then returns.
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
			
			int SleepTime = DecodeFrame(OrCJniHandle);
			// Only the -1 result is checked: it backs the loop off to 10 ms, while any other
			// result keeps a 2 ms pace.
			if(SleepTime == -1)
			{
				SleepTime = 10;
			}
			else 
			{
				SleepTime = 2;
			}
			
			try
			{
				this.sleep(SleepTime);
			} catch (InterruptedException e){e.printStackTrace();}
		}	
	}
	
    private native int DecodeFrame(int CJniHandle);
	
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
