/*
 * Opens the settings screen from the intent MyActivity starts for IDM_SET, with the main activity
 * paused and stopped as if the user navigated away. It checks the default summaries, changes two
 * preferences, and then confirms that the main activity reads the new values only when it resumes.
 */
package zenralor.root.ssst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen, opened from the main screen's menu. */
public class SettingsTest extends AppTest {

    @Test
    public void settingsShowTheirEntriesPlayOnTrendAndAreReadOnReturn() {
        launch();
        menu(MyActivity.IDM_SET);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Stopping the main activity first lets restart().resume() below replay the return from
        // settings.
        controller.pause().stop();
        Pref pref = Robolectric.buildActivity(Pref.class, intent).setup().get();
        assertEquals("Russian", pref.findPreference("language").getSummary());
        assertNotNull(pref.findPreference("language").getIcon());
        assertEquals("km/h", pref.findPreference("unitspeed").getSummary());
        assertEquals("10 s", pref.findPreference("period").getSummary());
        assertEquals("15", pref.findPreference("minspeed").getSummary());
        assertEquals("0", pref.findPreference("direction").getSummary());

        ((CheckBoxPreference) pref.findPreference("trend_on")).setChecked(true);
        ((ListPreference) pref.findPreference("unitspeed")).setValue("2");
        // Checking trend_on plays the s_all sample through Pref's own pool, and the unit summary
        // follows the new value.
        idle();
        assertTrue(shadowOf(Pref.soundPool).wasResourcePlayed(R.raw.s_all));
        assertEquals("mph", pref.findPreference("unitspeed").getSummary());

        // The main activity still holds the old flag until it resumes and reads the preferences
        // again.
        assertFalse(MyActivity.cfg_speaker_trend_on);
        controller.restart().resume();
        assertTrue(MyActivity.cfg_speaker_trend_on);
        assertEquals(2, MyActivity.cfg_unitspeed);
    }
}
