/*
 * Settings screen built from the settings XML and locked to landscape. While it exists it listens
 * to shared-preference changes: a change to language, period, minspeed, unitspeed or direction
 * refreshes every summary, and switching trend_on to true plays a clip through a SoundPool. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package zenralor.root.ssst;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Pref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "Ermak";
	/**
	 * Static, so one pool is shared by all instances; each onCreate replaces it with a new one.
	 */
	static SoundPool soundPool;
	int soundID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Context context = getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		SetAllSummary();
		// Up to 4 sounds can play at once on the music stream. The pool of an earlier visit is
		// released first.
		if (Pref.soundPool != null) Pref.soundPool.release();
		Pref.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		// SoundPool loads the clip asynchronously; the returned ID is what
		// onSharedPreferenceChanged plays later.
		soundID = Pref.soundPool.load(this, R.raw.s_all, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		Log.i(TAG, "onSharedPreferenceChanged: " + key);

		if (key.equals("language") || key.equals("period") || key.equals("minspeed") || key.equals("unitspeed")
				|| key.equals("direction"))
			SetAllSummary();

		if (key.equals("trend_on")) {
			// Plays only when the switch becomes true, at full left and right volume, priority 1,
			// no loop and normal rate.
			if (sharedPreferences.getBoolean(key, false)) Pref.soundPool.play(soundID, 1, 1, 1, 0, 1f);
		}
	}

	/**
	 * Preference icons exist from API 11 on, so SetAllSummary sets the language icon only when
	 * this holds.
	 */
	private boolean isHighVersionOs() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Shows each list's chosen entry text and the direction text as its summary; findPreference
	 * results are cast unchecked, so each key must exist in the settings XML with the matching
	 * preference type.
	 */
	private void SetAllSummary() {
		ListPreference list;
		list = (ListPreference) findPreference("language");
		// Values "1", "2" and "3" pick the eng, fra and fin drawables; any other value falls back
		// to the russia drawable.
		if (isHighVersionOs())
			list.setIcon(list.getValue().equalsIgnoreCase("1") ? R.drawable.eng
					: (list.getValue().equalsIgnoreCase("2") ? R.drawable.fra
							: (list.getValue().equalsIgnoreCase("3") ? R.drawable.fin : R.drawable.russia)));
		list.setSummary(list.getEntry());

		list = (ListPreference) findPreference("unitspeed");
		list.setSummary(list.getEntry());

		list = (ListPreference) findPreference("period");
		list.setSummary(list.getEntry());

		list = (ListPreference) findPreference("minspeed");
		list.setSummary(list.getEntry());

		EditTextPreference text = (EditTextPreference) findPreference("direction");
		text.setSummary(text.getText());
	}
}
