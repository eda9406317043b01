/*
 * Holds up to 21 sound clips with their raw bytes and plays at most one at a time. initClips
 * creates both arrays, so loadClip must be called after it. playClip stops the current clip before
 * starting another and records the start time, which lets isPlaying judge from fixed durations for
 * clips 0 to 5. pause remembers a clip that is still running, and playPending starts it again;
 * vibration goes through the application's Display.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Display;

final class SoundPlayer {
	private static AudioClip[] clips = null;
	private static int playingIndex = -1;
	private static int pendingIndex = -1;
	private static long playStartTime;
	static boolean soundEnabled = false;
	static boolean vibrationEnabled = true;
	private static byte[][] soundData;
	/**
	 * Playing times in milliseconds for clips 0 to 5 only; isPlaying reports false for any other
	 * index.
	 */
	private static long[] clipDurations = new long[]{27000, 27000, 27000,
		6000, 5000, 5000};
	
	static void initClips(int count) {
		// Both arrays get 21 slots, whatever count is passed.
		soundData = new byte[21][];
		clips = new AudioClip[21];
	}
	
	static void startClip(int i){
		SoundPlayer.playClip(i);
	}
	
	static int playClip(int index) {
		// Returns 0 in every case; nothing plays when sound is off, the index is negative or out
		// of range, or the slot is empty.
		if (!soundEnabled||index<0){
			return 0;
		} else if (clips != null && index < clips.length && clips[index] != null) {
			try {
				stopClip();
				clips[index].play(1, 5);
				playStartTime = System.currentTimeMillis();
				playingIndex = index;
				System.out.println("iSound="+index);
			} catch (Exception e) {
				// A failed play leaves no clip marked as playing.
				playingIndex = -1;
			}
			return 0;
		}
		return 0;
	}
	
	public static void stopClip() {
		if (clips != null && playingIndex >= 0 && playingIndex < 21 && clips[playingIndex] != null) {
			try {
				clips[playingIndex].stop();
				playingIndex = -1;
			} catch (Exception e) {
				playingIndex = -1;
			}
		}
	}
	
	// One clip plays at a time, so the channel argument is ignored.
	static void stop(int channel) {
		stopClip();
	}

	// AudioClip has no volume control, so the fade is a plain stop.
	static void fadeOut(int duration) {
		stopClip();
	}

	static void release(int index) {
		if (soundData == null) {
			return;
		}
		if (index == playingIndex) {
			stopClip();
		}
		soundData[index] = null;
		clips[index] = null;
	}

	static void releaseAll() {
		if (soundData == null) {
			return;
		} else {
			stopClip();
			for (int i = 0; i < 21; i++) {
				soundData[i] = null;
				clips[i] = null;
			}
		}
	}
	
	static void loadClip(byte[] audioData, int index) {
		soundData[index] = audioData;
		if (clips != null && soundData[index] != null) {
			// "MThd" header: MIDI data, otherwise a sampled clip
			if (soundData[index][0] == 77 && soundData[index][1] == 84 && soundData[index][2] == 104
					&& soundData[index][3] == 100) {
				clips[index] = new AudioClip(3, soundData[index], 0, soundData[index].length);
			} else {
				clips[index] = new AudioClip(1, soundData[index], 0, soundData[index].length);
			}
		}
	}
	
	static boolean isPlaying() {
		if (playingIndex < 0 || playingIndex > 5) {
			return false;
		} else if (System.currentTimeMillis() - playStartTime < clipDurations[playingIndex]) {
			return true;
		} else {
			return false;
		}
	}
	static void startVibration(int duration) {
		int length = duration;
		// A negative duration falls back to 500 ms.
		if (duration < 0) {
			length = 500;
		}
		if (vibrationEnabled) {
			Display.getDisplay(GloftKOFI.midlet).vibrate(length);
		}
	}
	static void playPending() {
		if (pendingIndex != -1) {
			playClip(pendingIndex);
			pendingIndex = -1;
		}
	}
	
	static void pause() {
		if (isPlaying()) {
			// Only a clip still within its duration is remembered, and playPending restarts it
			// from the beginning rather than resuming it.
			pendingIndex = playingIndex;
		} else {
			pendingIndex = -1;
		}
		stopClip();
	}
	
}
