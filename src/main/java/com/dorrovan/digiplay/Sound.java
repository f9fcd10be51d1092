/*
 * Plays short sound effects through one shared SoundPool and a single music track through a
 * MediaPlayer, and pauses or resumes both with the activity. load returns its own id at once and
 * resolves it to a pool id on the thread pool, so play returns -1 until that load has finished or
 * if it failed. All state is static and shared by every caller.
 */
package com.dorrovan.digiplay;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class Sound {
	/**
	 * Maps ids from load to SoundPool ids: -99 marks a pending load and -1 a failed one, so both
	 * are refused by play's negative check. Its monitor also guards soundIdGen.
	 */
	final static HashMap<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
	static int soundIdGen = 0;
	static SoundPool pool;
	static float musicVolume = 1f;
	
	static void init() {
		if(pool == null) {
			// Created once and reused; at most 16 streams play at the same time, on the music
			// stream that the volume keys control.
			pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
			GameActivity.I.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}
	
	static int tryLoadSound(String path) {
		int id = -1;
		try {
			AssetFileDescriptor afd = GameActivity.getAssetFileDescriptor(path);
			// Any exception, such as a missing asset, leaves id at -1.
			id = pool.load(afd, 1);
			afd.close();
		}catch (Exception e) {
		}
		return id;
	}
	
	static int load(final String path) {
		init();
		final int id;
		synchronized (soundIdMap) {
			// Ids count up from 0, so the first load returns 0 and the second returns 1, whether
			// or not they succeed.
			id = soundIdGen;
			++soundIdGen;
			soundIdMap.put(id, -99);
		}
		GameActivity.threadPool.execute(new Runnable() {
			public void run() {
				// The path has no extension: "sfx/click" tries "sfx/click.mp3" first, then
				// "sfx/click.wav".
				int poolId = tryLoadSound(path + ".mp3");
				if(poolId == -1) {
					poolId = tryLoadSound(path + ".wav");
				}
				synchronized (soundIdMap) {
					soundIdMap.put(id, poolId);
				}
			}
		});
		return id;
	}
	
	static int getSoundPoolId(int id) {
		synchronized (soundIdMap) {
			Integer poolId = soundIdMap.get(id);
			return poolId == null ? -1 : poolId; 
		}
	}
	
	static int play(int id) {
		if(id == -1) {
			return -1;
		}
		if(GameActivity.I.paused) {
			return -1;
		}
		int poolId = getSoundPoolId(id);
		if(poolId < 0) {
			return -1;
		}
		init();
		if(GameActivity.I.paused) {
			return -1;
		}
		// Full volume on both channels, priority 1, no loop, normal rate; the returned stream id
		// is what stop takes.
		return pool.play(poolId, 1, 1, 1, 0, 1);
	}
	
	static void stop(int streamId) {
		init();
		try {
			pool.stop(streamId);
		}catch (Exception e) {
		}
	}
	
	static MediaPlayer mediaPlayer;
	
	static void onPause() {
		if(pool != null) {
			pool.autoPause();
		}
		try {
			if(mediaPlayer != null) {
				mediaPlayer.pause();
			}
		}catch (Exception e) {
		}
	}
	
	static void onResume() {
		if(pool != null) {
			pool.autoResume();
		}
		if(mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
	
	static void stopMusic() {
		if(mediaPlayer != null) {
			try {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// The player is released and the field cleared, so onResume and setMusicVolume
				// skip it afterwards.
				mediaPlayer.seekTo(0);
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mediaPlayer = null;
	}
	
	static void playMusic(String path, boolean looping) {
		stopMusic();
		AssetFileDescriptor afd = null;
		try {
			System.out.println("play: " + path);
			afd = GameActivity.getAssetFileDescriptor(path);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.prepare();
			// Applies the stored volume, so a volume set before this track started still holds.
			mediaPlayer.setVolume(musicVolume, musicVolume);
			mediaPlayer.setLooping(looping);
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A track that fails to load or prepare is released, so onResume does not start it.
			try {
				if (afd != null) afd.close();
			} catch (Exception c) {
			}
			if (mediaPlayer != null) mediaPlayer.release();
			mediaPlayer = null;
		} 
	}
	
	static void setMusicVolume(double volume) {
		// Stored as well as applied, so the next track from playMusic uses it.
		musicVolume = (float)volume;
		if(mediaPlayer != null) {
			mediaPlayer.setVolume(musicVolume, musicVolume);
		}
	}
}
