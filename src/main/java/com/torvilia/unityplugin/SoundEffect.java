/*
 * Wraps one SoundPool on the music stream; loadSound returns the id that playSound and unloadSound
 * then take.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * 音效播放：SoundPool 加载、播放、卸载音效文件。
 */
public class SoundEffect {
	SoundPool _soundPool = null;

	public SoundEffect(int maxStreams, Activity activity) {
		_soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		// 音量键调节音乐音量
		if (activity != null) activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public int loadSound(String path) {
		return _soundPool.load(path, 1);
	}

	public void playSound(int id, float volume) {
		// Same volume on both channels, priority 1, no loop and normal rate 1.0.
		_soundPool.play(id, volume, volume, 1, 0, 1.0f);
	}

	public void unloadSound(int id) {
		_soundPool.unload(id);
	}
}
