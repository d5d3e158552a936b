/*
 * Creates a fresh MediaManager on each call, typed as MediaEngine.
 */
package com.quararex.AndroidAudio.AndroidAudioEngine;

public class AndroidAudioFactory {
	public static MediaEngine New(){
		MediaEngine engine = new MediaManager();
		return engine;
	}
}
