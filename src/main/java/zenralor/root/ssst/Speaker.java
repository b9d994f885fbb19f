/*
 * Speaks numbers by splicing raw PCM clips into one byte buffer and playing it on a background
 * thread. One of three clip sets is loaded into sPath and s0 to s300, with sign_load recording
 * which, and reloading the current set is skipped. Callers clear the buffer, append clips through
 * AddDigit or AddBuff, then call PlayBuff, which starts a thread that takes audio focus, streams
 * the buffer to an AudioTrack, resets it and waits for the sound's length before releasing. The
 * buffer and its fill position are shared with that thread and guarded by locking on the Speaker.
 */
package zenralor.root.ssst;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class Speaker {
	private static final String TAG = "Ermak";
	/**
	 * Buffer capacity in bytes; at 22050 Hz 16-bit mono that is about 3.4 seconds of audio.
	 */
	final private int positionMax;
	private int positionCurr;
	private byte[] buff, sPath, s0, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15, s16, s17, s18, s19, s20, s30, s40, s50,
			s60, s70, s80, s90, s100, s200, s300;
	/**
	 * Set true when a playback thread is started and false after its wait; volatile so other
	 * threads see the change.
	 */
	volatile boolean flagPlay;

	Resources r;
	static AudioManager manager;

	public Speaker(Activity ca) {
		positionMax = 150000;
		positionCurr = 0;
		buff = new byte[positionMax];

		sPath = null;
		s0 = null;
		s1 = null;
		s2 = null;
		s3 = null;
		s4 = null;
		s5 = null;
		s6 = null;
		s7 = null;
		s8 = null;
		s9 = null;
		s10 = null;
		s11 = null;
		s12 = null;
		s13 = null;
		s14 = null;
		s15 = null;
		s16 = null;
		s17 = null;
		s18 = null;
		s19 = null;
		s20 = null;
		s30 = null;
		s40 = null;
		s50 = null;
		s60 = null;
		s70 = null;
		s80 = null;
		s90 = null;
		s100 = null;
		s200 = null;
		s300 = null;

		flagPlay = false;
		sign_load = -1;

		r = ca.getResources();
		manager = (AudioManager) ca.getSystemService(Context.AUDIO_SERVICE);
	}

	public void LoadEN() {
		// s0 is left null in this set, so AddDigit speaks nothing for 0: it falls to the digit
		// path, where no case matches 0.
		if (sign_load == 1) return;
		s0 = null;
		sPath = Load0(r, R.raw.marshrut);
		s1 = Load0(r, R.raw.e1);
		s2 = Load0(r, R.raw.e2);
		s3 = Load0(r, R.raw.e3);
		s4 = Load0(r, R.raw.e4);
		s5 = Load0(r, R.raw.e5);
		s6 = Load0(r, R.raw.e6);
		s7 = Load0(r, R.raw.e7);
		s8 = Load0(r, R.raw.e8);
		s9 = Load0(r, R.raw.e9);
		s10 = Load0(r, R.raw.e10);
		s11 = Load0(r, R.raw.e11);
		s12 = Load0(r, R.raw.e12);
		s13 = Load0(r, R.raw.e13);
		s14 = Load0(r, R.raw.e14);
		s15 = Load0(r, R.raw.e15);
		s16 = Load0(r, R.raw.e16);
		s17 = Load0(r, R.raw.e17);
		s18 = Load0(r, R.raw.e18);
		s19 = Load0(r, R.raw.e19);
		s20 = Load0(r, R.raw.e20);
		s30 = Load0(r, R.raw.e30);
		s40 = Load0(r, R.raw.e40);
		s50 = Load0(r, R.raw.e50);
		s60 = Load0(r, R.raw.e60);
		s70 = Load0(r, R.raw.e70);
		s80 = Load0(r, R.raw.e80);
		s90 = Load0(r, R.raw.e90);
		s100 = Load0(r, R.raw.e100);
		s200 = Load0(r, R.raw.e200);
		s300 = Load0(r, R.raw.e300);
		sign_load = 1;
	}

	/**
	 * This set has no 200 or 300 clips, so s200 and s300 are cleared and add nothing.
	 */
	public void LoadFra() {
		if (sign_load == 2) return;
		s200 = null;
		s300 = null;
		sPath = Load0(r, R.raw.marshrut);
		s0 = Load0(r, R.raw.fra0);
		s1 = Load0(r, R.raw.fra1);
		s2 = Load0(r, R.raw.fra2);
		s3 = Load0(r, R.raw.fra3);
		s4 = Load0(r, R.raw.fra4);
		s5 = Load0(r, R.raw.fra5);
		s6 = Load0(r, R.raw.fra6);
		s7 = Load0(r, R.raw.fra7);
		s8 = Load0(r, R.raw.fra8);
		s9 = Load0(r, R.raw.fra9);
		s10 = Load0(r, R.raw.fra10);
		s11 = Load0(r, R.raw.fra11);
		s12 = Load0(r, R.raw.fra12);
		s13 = Load0(r, R.raw.fra13);
		s14 = Load0(r, R.raw.fra14);
		s15 = Load0(r, R.raw.fra15);
		s16 = Load0(r, R.raw.fra16);
		s17 = Load0(r, R.raw.fra17);
		s18 = Load0(r, R.raw.fra18);
		s19 = Load0(r, R.raw.fra19);
		s20 = Load0(r, R.raw.fra20);
		s30 = Load0(r, R.raw.fra30);
		s40 = Load0(r, R.raw.fra40);
		s50 = Load0(r, R.raw.fra50);
		s60 = Load0(r, R.raw.fra60);
		s70 = Load0(r, R.raw.fra70);
		s80 = Load0(r, R.raw.fra80);
		s90 = Load0(r, R.raw.fra90);
		s100 = Load0(r, R.raw.fra100);
		sign_load = 2;
	}

	public void LoadRU() {
		// Reloads every field, including s0, s200 and s300, so it fully replaces an earlier
		// English or French set.
		if (sign_load == 0) return;
		sPath = Load0(r, R.raw.marshrut);
		s0 = Load0(r, R.raw.s0);
		s1 = Load0(r, R.raw.s1);
		s2 = Load0(r, R.raw.s2);
		s3 = Load0(r, R.raw.s3);
		s4 = Load0(r, R.raw.s4);
		s5 = Load0(r, R.raw.s5);
		s6 = Load0(r, R.raw.s6);
		s7 = Load0(r, R.raw.s7);
		s8 = Load0(r, R.raw.s8);
		s9 = Load0(r, R.raw.s9);
		s10 = Load0(r, R.raw.s10);
		s11 = Load0(r, R.raw.s11);
		s12 = Load0(r, R.raw.s12);
		s13 = Load0(r, R.raw.s13);
		s14 = Load0(r, R.raw.s14);
		s15 = Load0(r, R.raw.s15);
		s16 = Load0(r, R.raw.s16);
		s17 = Load0(r, R.raw.s17);
		s18 = Load0(r, R.raw.s18);
		s19 = Load0(r, R.raw.s19);
		s20 = Load0(r, R.raw.s20);
		s30 = Load0(r, R.raw.s30);
		s40 = Load0(r, R.raw.s40);
		s50 = Load0(r, R.raw.s50);
		s60 = Load0(r, R.raw.s60);
		s70 = Load0(r, R.raw.s70);
		s80 = Load0(r, R.raw.s80);
		s90 = Load0(r, R.raw.s90);
		s100 = Load0(r, R.raw.s100);
		s200 = Load0(r, R.raw.s200);
		s300 = Load0(r, R.raw.s300);
		sign_load = 0;
	}

	int sign_load; // -1 none loaded, 0-ru, 1-en, 2-fra

	/**
	 * Sizes the array by available() and reads once; an IOException gives null, which AddBuff then
	 * ignores.
	 */
	private byte[] Load0(Resources r, int id) {

		byte[] res;
		InputStream is = r.openRawResource(id);
		try {
			res = new byte[is.available()];
			is.read(res);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * Hundreds from 1 to 3 only; any other count adds nothing.
	 */
	private void AddDigitSotni(int num) {
		switch (num) {
		case 1:
			AddBuff(s100);
			break;
		case 2:
			AddBuff(s200);
			break;
		case 3:
			AddBuff(s300);
			break;
		}
	}

	/**
	 * Tens from 2 to 9 only; 10 to 19 are whole clips in AddDigitEdiniza.
	 */
	private void AddDigitDesatki(int num) {
		switch (num) {
		case 2:
			AddBuff(s20);
			break;
		case 3:
			AddBuff(s30);
			break;
		case 4:
			AddBuff(s40);
			break;
		case 5:
			AddBuff(s50);
			break;
		case 6:
			AddBuff(s60);
			break;
		case 7:
			AddBuff(s70);
			break;
		case 8:
			AddBuff(s80);
			break;
		case 9:
			AddBuff(s90);
			break;
		}
	}

	/**
	 * Covers 1 to 19; 0 and negatives match no case and add nothing.
	 */
	private void AddDigitEdiniza(int num) {
		switch (num) {
		case 1:
			AddBuff(s1);
			break;
		case 2:
			AddBuff(s2);
			break;
		case 3:
			AddBuff(s3);
			break;
		case 4:
			AddBuff(s4);
			break;
		case 5:
			AddBuff(s5);
			break;
		case 6:
			AddBuff(s6);
			break;
		case 7:
			AddBuff(s7);
			break;
		case 8:
			AddBuff(s8);
			break;
		case 9:
			AddBuff(s9);
			break;
		case 10:
			AddBuff(s10);
			break;
		case 11:
			AddBuff(s11);
			break;
		case 12:
			AddBuff(s12);
			break;
		case 13:
			AddBuff(s13);
			break;
		case 14:
			AddBuff(s14);
			break;
		case 15:
			AddBuff(s15);
			break;
		case 16:
			AddBuff(s16);
			break;
		case 17:
			AddBuff(s17);
			break;
		case 18:
			AddBuff(s18);
			break;
		case 19:
			AddBuff(s19);
			break;
		}
	}

	/**
	 * Plays the route clip followed by the number, and only when the Russian set is loaded
	 * (sign_load 0); with another set it does nothing.
	 */
	public void PlayPath(int grad) {
		if (sign_load == 0) {
			ClearBuff();
			AddBuff(sPath);
			AddDigit(grad);
			PlayBuff();
		}
	}

	/**
	 * Values above 399 are clamped to 399. Example: 247 gives 2 hundreds (s200), and the remainder
	 * 47 gives s40 then s7; 315 gives s300 then s15 as one clip. Negative values reach no switch
	 * case and add nothing.
	 */
	public void AddDigit(int num_) {
		if (sign_load == -1) return;

		// Zero uses its own clip only when the set has one.
		if ((num_ == 0) && (s0 != null)) AddBuff(s0);
		else {
			int num = num_;
			if (num_ > 399) num = 399;
			int sotni = num / 100;
			if (sotni > 0) {
				AddDigitSotni(sotni);
			}

			int ostatok = num - sotni * 100;
			if (ostatok >= 20) {
				AddDigitDesatki(ostatok / 10);
				AddDigitEdiniza(ostatok % 10);
			} else {
				AddDigitEdiniza(ostatok);
			}
		}
	}

	/**
	 * A clip that would overflow the buffer is dropped whole, not cut; the lock keeps appends
	 * apart from the playback thread's reset.
	 */
	private void AddBuff(byte increment[]) {
		if (increment == null) return;
		synchronized (this) {
			if (positionCurr + increment.length <= positionMax) {
				System.arraycopy(increment, 0, this.buff, positionCurr, increment.length);
				positionCurr += increment.length;
			}
		}
	}

	public void ClearBuff() {
		synchronized (this) {
			positionCurr = 0;
		}
	}

	public void Test(int num) {
		AddDigit(num);
		PlayBuff();
	}

	/**
	 * Each call starts its own thread; an empty buffer starts none.
	 */
	public void PlayBuff() {
		if (positionCurr > 0) {
			flagPlay = true;
			new NewThread();
		}
	}

	class NewThread implements Runnable {
		Thread thread;

		NewThread() {
			thread = new Thread(this, "speaker");
			thread.start();
		}

		public void run() {
			// Playback length in ms plus 100: bytes divided by 44100 bytes per second (16-bit mono
			// at 22050 Hz); 44100 bytes gives 1000 + 100 = 1100 ms.
			int delayMsec = positionCurr * 1000 / (22050 * 2) + 100;

			int result = manager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

			// If focus is refused nothing plays and the buffer is kept, since positionCurr is
			// reset only inside this branch.
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// Start playback.
				AudioTrack at;
				synchronized (Speaker.this) {
					// The track buffer is sized to the data, and the whole buffer is written while
					// the lock is held; positionCurr is reset after that, so the next clips start
					// at the front.
					at = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
							positionCurr, AudioTrack.MODE_STREAM);
					at.play();
					at.write(buff, 0, positionCurr);
					at.setStereoVolume(1, 1);
					positionCurr = 0;
				}
				AudioTrack.getMinVolume();
				try {
					// Waits for the sound to play out before the track is stopped and released.
					Thread.sleep(delayMsec);
				} catch (InterruptedException e) {
				}
				AudioTrack.getMaxVolume();
				flagPlay = false;
				at.stop();
				at.release();
				manager.abandonAudioFocus(afChangeListener);
			}
		}
	}
}
