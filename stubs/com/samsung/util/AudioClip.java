package com.samsung.util;

/**
 * Stand-in for the Samsung phone's sound API (a device API), compiled only so the game runs in
 * MicroEmulator. It holds the clip it is given and tracks whether it is playing; it makes no
 * sound. Only the members that GameCanvas calls are here; a phone brings its own.
 */
public class AudioClip {
	public static final int TYPE_MMF = 1;

	private final int type;
	private final String file;
	private final byte[] data;
	private boolean playing;

	public AudioClip(int type, String file) {
		this.type = type;
		this.file = file;
		this.data = null;
	}

	public AudioClip(int type, byte[] data, int offset, int length) {
		this.type = type;
		this.file = null;
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public void play(int loops, int volume) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
