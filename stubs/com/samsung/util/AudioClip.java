package com.samsung.util;

/**
 * Stand-in for the Samsung phone's sound API (a device API), compiled only so the game runs in
 * MicroEmulator: it takes the clips it is given and plays them silently. Only the members that
 * GameCanvas calls are here; a phone brings its own.
 */
public class AudioClip {
	private boolean playing;

	public AudioClip(int type, String file) {
	}

	public AudioClip(int type, byte[] data, int offset, int length) {
	}

	/**
	 * Only sets a flag and plays nothing, unlike the device class, which plays the clip.
	 */
	public void play(int loops, int volume) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
