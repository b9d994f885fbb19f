/*
 * Exercises the main screen as a user would. Fixes come either from gps(), which builds one exact
 * position per second, or from the test-source button, which plays the tester track. The tests
 * then read the table cells, the static counters, the toasts, the stored preferences and the bytes
 * spoken. Coordinates are built with the same metres-per-degree formula that tester uses, so both
 * kinds of fix describe distances the same way.
 */
package zenralor.root.ssst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs of the main screen, one test each, as a user reaches them. */
public class MainScreenTest extends AppTest {
    /**
     * Uses the same formula as tester.StepNext, so hand-built fixes line up with the simulated
     * track.
     */
    static final double METRES_PER_DEGREE = MyActivity.EATH_CIRCLE / 360;
    /** One second northwards at 6 m/s, in degrees of latitude. */
    static final double NORTH_6M = 6 / METRES_PER_DEGREE;

    /**
     * Uses create() alone, without resume, so the onCreate state is checked before the expiry
     * dialog stops GPS.
     */
    @Test
    public void startShowsTheTableAndStartsGpsSoundsSpeakerAndTimer() throws Exception {
        controller = Robolectric.buildActivity(MyActivity.class, launcherIntent()).create();
        activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("--:--", cell(1, 0));
        assertEquals("--:--", cell(1, 8));
        assertEquals("---", cell(6, 8));
        assertNotNull(activity.findViewById(R.id.imageView));
        // A 1000 ms request interval matches the one-fix-per-second tracks that the tests feed.
        assertEquals(1000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // The ids must be positive and rising from lo through hi to max.
        assertTrue(MyActivity.soundID_lo > 0 && MyActivity.soundID_hi > MyActivity.soundID_lo && MyActivity.soundID_max > MyActivity.soundID_hi);
        assertNotNull(MyActivity.speaker);
        assertNotNull(MyActivity.myTimer);

        // restored after the process was killed: its GPS updates and the static manager are gone
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        for (LocationListener listener : shadowOf(locationManager()).getLocationUpdateListeners())
            locationManager().removeUpdates(listener);
        // The process kill is simulated by dropping the listener and clearing the statics that
        // record the subscription, so recreation must subscribe again from scratch.
        setStatic("locationManager", null);
        MyActivity.gps_subscribe = false;
        controller = Robolectric.buildActivity(MyActivity.class, launcherIntent()).setup(saved);
        activity = controller.get();
        gps(0, 60, 30, 6, 0);
        gps(1, 60 + NORTH_6M, 30, 6, 0);
        // The second fix's time, formatted as %tT, shows that updates arrive again after the
        // restore.
        assertEquals(String.format("%1$tT", NOW + 1000), cell(1, 0));
    }

    @Test
    public void expiryDialogOnResumeStopsGpsAndBothButtonsFinish() {
        launch();
        // The message is the expired text followed by the current year.
        assertEquals(activity.getString(R.string.expidy_expired_message) + Calendar.getInstance().get(Calendar.YEAR),
                shadowOf(dialog()).getMessage().toString());
        // Showing the dialog in onResume leaves no GPS listener registered.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        answer(AlertDialog.BUTTON_NEUTRAL);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The neutral button opens a VIEW intent whose id query parameter is the app's package,
        // and then finishes.
        assertEquals("zenralor.root.ssst", store.getData().getQueryParameter("id"));
        assertTrue(activity.isFinishing());

        launch();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreLoadedOnResume() {
        // All values are stored as strings, as list and text preferences keep them, and the
        // activity parses them.
        prefs().edit().putString("unitspeed", "3").putString("period", "20").putString("minspeed", "5")
                .putString("direction", "north").putString("language", "2").putBoolean("kspeed_on", true)
                .putBoolean("auto_wind_on", true).putString("stab_time", "4").putString("min_lenght_curs", "0.5")
                .putString("min_bearing_curs", "30").commit();
        launch();
        assertEquals(3, MyActivity.cfg_unitspeed);
        assertEquals(20, MyActivity.cfg_speaker_period);
        assertEquals(5, MyActivity.cfg_minspeed);
        // The test expects the non-numeric direction "north" to read as 0.
        assertEquals(0, MyActivity.cfg_wind_direction);
        // speed_on is never set, so it stays false while the two flags that were set read true.
        assertTrue(MyActivity.cfg_speaker_kspeed_on && MyActivity.cfg_auto_wind_on && !MyActivity.cfg_speaker_speed_on);
        assertEquals(4, MyActivity.cfg_ext_avr_counter);
        assertEquals(0.5f, MyActivity.cfg_ext_min_lenght_gals, 0);
        assertEquals(30, MyActivity.cfg_ext_min_bearing_gals);
        assertEquals(2, MyActivity.speaker.sign_load);

        // an emptied field falls back to its default
        prefs().edit().putString("language", "1").putString("stab_time", "").commit();
        launch();
        assertEquals(1, MyActivity.speaker.sign_load);
        // The emptied stab_time is read as 3.
        assertEquals(3, MyActivity.cfg_ext_avr_counter);
    }

    @Test
    public void gpsFixesFillColumnZeroTheHistogramsAndTheFirstSegment() {
        launch();
        // Four fixes 6 m apart northwards give three 6 m steps: 18 m, shown as 0.018, and 6 m/s
        // times 3.6 = 21.6 km/h.
        for (int sec = 0; sec < 4; sec++) gps(sec, 60 + sec * NORTH_6M, 30, 6, 0);
        assertEquals(String.format("%1$tT", NOW + 3000), cell(1, 0));
        assertEquals("0.018_0.018", cell(2, 0));
        assertEquals("0.0_360.0", cell(3, 0));
        assertEquals("21.6", cell(4, 0));
        assertEquals("21.6_21.6", cell(5, 0));
        assertEquals("21.6_21.6", cell(6, 0));
        // Both counters are 3 rather than 4, because the first fix only sets the starting
        // position.
        assertEquals(3, MyActivity.statCounter);
        assertEquals(3, MyActivity.StatDirection_Counter);
        assertEquals("00:03", cell(1, 1));
        assertEquals("0.018", cell(2, 1));
        // The second segment column stays empty because the course never turned.
        assertEquals("---", cell(2, 2));
    }

    @Test
    public void testSourceFeedsItsTrackUntilItIsOver() {
        launch();
        // 540 taps play the whole track, LEG * LEGS fixes.
        testFixes(tester.LEG * tester.LEGS);
        // the open leg, then closed legs alternating between the two headings, each 0.54 km
        String[] directions = {"100", "12", "98", "12", "98", "12", "---"};
        for (int k = 0; k < directions.length; k++) assertEquals(directions[k], cell(3, k + 1));
        // Each closed leg is 90 fixes of 6 m = 540 m, shown as 0.540.
        assertEquals("0.540", cell(2, 6));
        // Adjacent segments are told apart by the colour of their distance cells.
        assertNotEquals(MyActivity.tv[2][1].getCurrentTextColor(), MyActivity.tv[2][2].getCurrentTextColor());
        String time = cell(1, 0);
        int samples = MyActivity.statCounter;
        // Past the end, tester returns no fix, so the time and the sample count stay as they were.
        testFixes(1);
        assertEquals(time, cell(1, 0));
        assertEquals(samples, MyActivity.statCounter);
    }

    @Test
    public void speedAndVmgAreSpokenEachPeriodAndTrendTonesPlay() throws Exception {
        // Turns on the spoken speed, the spoken VMG and the trend tones.
        prefs().edit().putBoolean("speed_on", true).putBoolean("kspeed_on", true).putBoolean("trend_on", true).commit();
        launch();
        // Eleven fixes cover one speaking period, 10 s by default, as the settings summary shows.
        testFixes(11);
        // 21.6 km/h is said as 20 + 2, its VMG against wind 0 on heading 10 (21.3) as 20 + 1
        assertEquals(clips("s20", "s2", "s20", "s1"), spoken());
        // No s_max tone has played after 11 fixes; the 12th fix plays it.
        assertFalse(shadowOf(MyActivity.soundPool).wasResourcePlayed(R.raw.s_max));
        testFixes(1);
        assertTrue(shadowOf(MyActivity.soundPool).wasResourcePlayed(R.raw.s_max));
    }

    @Test
    public void tapOnTheImageAnimatesBeforeAnyFixThenDrawsTheTrend() {
        launch();
        ImageView image = (ImageView) activity.findViewById(R.id.imageView);
        // With no fix yet, a tap starts an animation instead of drawing.
        image.performClick();
        assertNotNull(image.getAnimation());
        testFixes(2);
        image.performClick();
        // After 2 fixes the redrawn trend has red pixels; after 9 more it also has white ones.
        assertTrue(pixels(image, Color.RED) > 0);
        testFixes(9);
        image.performClick();
        assertTrue(pixels(image, Color.WHITE) > 0);
    }

    /**
     * Counts exact ARGB matches, so an anti-aliased edge or a different alpha does not count.
     */
    static int pixels(ImageView image, int colour) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) == colour) count++;
        return count;
    }

    @Test
    public void optionsMenuAndTheImagesContextMenuOfferTheSameItems() {
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++) titles.add(menu.getItem(k).getTitle().toString());
        assertEquals(List.of("Settings", "Service", "Polar", "About", "Exit"), titles);

        // A long press opens a list dialog whose items must match the option menu's titles in
        // order; item 3 is About.
        activity.findViewById(R.id.imageView).performLongClick();
        ListView list = dialog().getListView();
        List<String> context = new ArrayList<>();
        for (int k = 0; k < list.getAdapter().getCount(); k++) context.add(list.getAdapter().getItem(k).toString());
        assertEquals(titles, context);
        shadowOf(dialog()).clickOnItem(3);
        idle();
        assertEquals("About", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void testSoundSpeaksTheCurrentSecond() throws Exception {
        launch();
        menu(MyActivity.IDM_SOUND);
        // The toast reads "Say .. " followed by the second, which is the number spoken.
        int second = Integer.parseInt(ShadowToast.getTextOfLatestToast().replace("Say .. ", ""));
        String tens = "s" + second / 10 * 10, units = "s" + second % 10;
        // Worked cases: 14 is the single clip s14, 40 is s40 alone, and 37 is s30 followed by s7.
        int expected = second < 20 ? clips("s" + second) : second % 10 == 0 ? clips(tens) : clips(tens, units);
        assertEquals(expected, spoken());
    }

    @Test
    public void gpsSleepDisconnectsAndReconnects() {
        launch();
        menu(MyActivity.IDM_GPSOFF);
        assertEquals(activity.getString(R.string.sleep_dialog_disc), shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        menu(MyActivity.IDM_GPSOFF);
        assertEquals(activity.getString(R.string.sleep_dialog_conn), shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // Reconnecting registers exactly one listener, again with the 1000 ms interval.
        assertEquals(1000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());

        // after the screen is turned, Disconnect still stops the updates
        controller.recreate();
        // The recreated activity must still reach the listener registered before recreation, or
        // Disconnect would leave updates running.
        activity = controller.get();
        menu(MyActivity.IDM_GPSOFF);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void windDirectionIsEstimatedFromTheHistogramAndFromTheSegments() throws Exception {
        launch();
        String few = activity.getString(R.string.FewMeasurements);
        // Before any data, both the histogram estimate (SAWD2) and the segment estimate (SAWD3)
        // refuse with FewMeasurements.
        menu(MyActivity.IDM_SAWD2);
        assertEquals(few, ShadowToast.getTextOfLatestToast());
        menu(MyActivity.IDM_SAWD3);
        assertEquals(few, ShadowToast.getTextOfLatestToast());
        testFixes(tester.LEG * tester.LEGS);

        menu(MyActivity.IDM_SAWD2);
        // The histogram estimate is stored in preferences as the string "55".
        assertEquals("Wind Direction SET: 55", ShadowToast.getTextOfLatestToast());
        assertEquals("55", prefs().getString("direction", null));
        // The announcement is the marshrut clip followed by 50 and 5.
        assertEquals(clips("marshrut", "s50", "s5"), spoken());
        menu(MyActivity.IDM_SAWD3);
        // The segment estimate gives 54, one less than the histogram estimate for the same track.
        assertEquals("Wind Direction SET: 54", ShadowToast.getTextOfLatestToast());
        assertEquals(clips("marshrut", "s50", "s4"), spoken());

        menu(MyActivity.IDM_SAWD1);
        // Clearing the wind statistics leaves the histogram estimate too few samples again.
        assertEquals("Clear of wind Stat Ok!", ShadowToast.getTextOfLatestToast());
        menu(MyActivity.IDM_SAWD2);
        assertEquals(few, ShadowToast.getTextOfLatestToast());

        // legs north and west at 5 m/s with one east at 10 m/s between them, then a slow stop
        // closes the open segment: the estimate takes the three kept segments
        freshProcess();
        // Lowers the minimum segment length to 0.01, below the 60 m and 120 m legs, so these short
        // legs count as segments.
        prefs().edit().putString("min_lenght_curs", "0.01").commit();
        launch();
        double lat = 60, lon = 30;
        float[][] legs = {{0, 5, 12}, {90, 10, 12}, {270, 5, 12}, {270, 0.5f, 3}}; // heading, m/s, fixes
        int sec = 0;
        // The starting fix only sets the position; the loop below moves each fix by one second at
        // the leg's speed.
        gps(sec, lat, lon, 5, 0);
        for (float[] leg : legs)
            for (int k = 0; k < leg[2]; k++) {
                lat += leg[1] * Math.cos(leg[0] * MyActivity.Koef_toRad) / METRES_PER_DEGREE;
                // Longitude uses cos of the updated latitude, as tester does.
                lon += leg[1] * Math.sin(leg[0] * MyActivity.Koef_toRad) / METRES_PER_DEGREE / Math.cos(lat * MyActivity.Koef_toRad);
                gps(++sec, lat, lon, leg[1], leg[0]);
            }
        // The 0.5 m/s fixes close the open segment, leaving column 1 empty.
        assertEquals("--:--", cell(1, 1));
        menu(MyActivity.IDM_SAWD3);
        assertEquals("Wind Direction SET: 328", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoWindRunsWhenASegmentClosesAndIsSilentInEnglish() throws Exception {
        // Language 1 is the English set, which says nothing here.
        prefs().edit().putBoolean("auto_wind_on", true).putString("language", "1").commit();
        launch();
        testFixes(tester.LEG * tester.LEGS);
        // Closing segments sets the wind automatically to 54, the same value the segment estimate
        // gives on this track.
        assertEquals("54", prefs().getString("direction", null));
        assertEquals(54, MyActivity.cfg_wind_direction);
        // Waits 300 ms for any speech thread before asserting that no bytes were written.
        Thread.sleep(300);
        assertEquals(0, spokenBytes.get());
    }

    @Test
    public void clearsResetMaxSpeedOdometerTrendAndPolarStatistics() {
        launch();
        testFixes(11);
        ImageView image = (ImageView) activity.findViewById(R.id.imageView);
        menu(MyActivity.IDM_CLRMSPEED);
        assertEquals("Clear of maxSpeed Ok!", ShadowToast.getTextOfLatestToast());
        menu(MyActivity.IDM_CLRODM);
        assertEquals("Clear of Odometer Ok!", ShadowToast.getTextOfLatestToast());
        menu(MyActivity.IDM_CLRSTAT);
        // After the trend is cleared, the redrawn image still has red pixels.
        assertTrue(pixels(image, Color.RED) > 0);
        menu(MyActivity.IDM_CLRPOL);
        assertEquals("Clear of Stat Ok!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MyActivity.statCounter);
        testFixes(1);
        assertEquals("21.6", cell(4, 0));
        // With the odometer cleared, the next fix adds a single 6 m step, shown as 0.006.
        assertTrue(cell(2, 0).startsWith("0.006_"));
        // The polar clear restarts the sample count, so one new fix makes it 1.
        assertEquals(1, MyActivity.statCounter);
    }

    @Test
    public void exitAsksAndOnlyYesFinishes() {
        launch();
        // Back and menu Exit both ask; No keeps the activity running and only Yes finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_dialog), shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        menu(MyActivity.IDM_EXIT);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutDialogOpensFromTheOptionsMenu() {
        launch();
        menu(MyActivity.IDM_ABOUT);
        assertEquals("About", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().isShowing());
    }
}
