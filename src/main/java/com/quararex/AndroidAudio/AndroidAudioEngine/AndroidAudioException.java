/*
 * Carries the numeric code that AndroidAudioManager.SetSource throws, from -1 to -5.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

public class AndroidAudioException extends Exception {
	private int code;
	public AndroidAudioException(int errcode) {
		code = errcode;
	}

	public int getErrorCode(){
		return code;
	}
}
