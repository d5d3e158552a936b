/*
 * Shared integer codes and settings for the audio engines: buffer sizes, playback status values,
 * decoder choices, thread commands, storage paths, and result codes for saving and initialisation.
 */
package com.quararex.AndroidAudio.Constant;

public class Constant 
{
	/**
	 * 200 << 10 is 204800, that is, 200 times 1024.
	 */
	public final static int BUFFERING_SIZE = 200 << 10;
	/**
	 * 5 << 20 is 5242880, that is, 5 times 1024 times 1024.
	 */
	public final static int C_RAW_BUFFER_SIZE = 5 << 20;
	
	/**
	 * MediaPlayerManager moves only between PLAY, PAUSE and STOP, and MediaManager reports STOP
	 * (4) when it has no engine.
	 */
	public final static int IMG_STATUS_PLAY = 1;
	public final static int IMG_STATUS_PAUSE = 2;
	public final static int IMG_STATUS_OPEN = 3;
	public final static int IMG_STATUS_STOP = 4;
	public final static int IMG_STATUS_FILEEND = 8;
	public final static int IMG_STATUS_BUFFERING = 16;
	public final static int IMG_STATUS_NETERROR = 32;
	
	/**
	 * MediaManager.setDataSource treats any value other than FFMPEG and ANDROID, including
	 * DEFAULT, as "try ANDROID, then FFMPEG".
	 */
	public final static int DECODER_DEFAULT = 0;
	public final static int DECODER_FFMPEG = 1;
	public final static int DECODER_ANDROID = 2;
	
	public final static int CMD_THREAD_PAUSE = 0;
	public final static int CMD_THREAD_RESUME = 1;
	public final static int CMD_THREAD_STOP = 2;
	
	public final static String FILEPATH = "/sdcard/Music/";
	public final static String TMPPATH = "/sdcard/tmp/";
	public final static String URLFILE = FILEPATH + "url.txt";
	public final static String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Of these codes, only TMP2FILE_OK and TMP2FILE_SOURCE_COMPLETE are positive.
	 */
	public final static int TMP2FILE_CANNOT_CREATE_DEST = -35;
	public final static int TMP2FILE_IO_ERROR = -36;
	public final static int TMP2FILE_SOURCE_COMPLETE = 16;
	public final static int TMP2FILE_SOURCE_NOT_COMPLETE = -34;
	public final static int TMP2FILE_SOURCE_NOT_EXIST = -33;
	public final static int TMP2FILE_OK = 32;
	
	/**
	 * MediaPlayerManager throws INITBUF_FAILED for every source setup failure.
	 */
	public final static int INITBUF_FAILED = -1;
	public final static int CREATE_THREADS_FAILED = -2;
	public static final int OPEN_FILE_FAILED = -3;
	public static final int GET_MUSIC_INFO_FAILED = -4;
	public static final int OPEN_AUDIO_TRACK_FAILED = -5;   
}
