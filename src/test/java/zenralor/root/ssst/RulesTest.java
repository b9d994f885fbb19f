/*
 * Checks the arithmetic the screens rely on. It feeds fixes in each unit, calls the static heading
 * helpers directly, drives a Speaker by hand and sets the SpeedTrend scale. Numbers are checked as
 * concatenated clip byte counts and headings as exact degrees, with wrap-around at north.
 */
package zenralor.root.ssst;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the jobs rest on: units, headings, segments, spoken numbers and the trend scale. */
public class RulesTest extends AppTest {
    static final double METRES_PER_DEGREE = MyActivity.EATH_CIRCLE / 360;

    @Test
    public void distancesAndSpeedsShowInTheChosenUnit() throws Exception {
        // one mile north in 100 s
        String[][] units = {{"0", "1.609_1.609", "16.1_16.1"}, {"1", "1.609_1.609", "57.9_57.9"},
                {"2", "1.000_1.000", "36.0_36.0"}, {"3", "1.000_1.000", "31.3_31.3"}};
        for (String[] unit : units) {
            // Each unit needs clean statics before the app is launched again.
            freshProcess();
            prefs().edit().putString("unitspeed", unit[0]).commit();
            launch();
            gps(0, 60, 30, 16.09344f, 0);
            gps(100, 60 + 1609.344 / METRES_PER_DEGREE, 30, 16.09344f, 0);
            assertEquals(unit[1], cell(2, 0));
            assertEquals(unit[2], cell(5, 0));
        }
    }

    @Test
    public void headingDifferencesAndMeansWrapAroundNorth() {
        // DeltaKurs gives the smaller angle between two headings, 20 across north, never more than
        // 180.
        assertEquals(20, MyActivity.DeltaKurs(350, 10), 0);
        assertEquals(20, MyActivity.DeltaKurs(10, 350), 0);
        assertEquals(180, MyActivity.DeltaKurs(0, 180), 0);
        // A weighted mean taken across north: 350 counts as -10, so (3 * -10 + 1 * 10) / 4 = -5,
        // which is 355.
        assertEquals(355, MyActivity.CalcAvrDirection(3, 350, 1, 10), 1e-4);
        assertEquals(5, MyActivity.CalcAvrDirection(1, 350, 3, 10), 1e-4);
        // With both weights 0, the second heading, 10, is returned.
        assertEquals(10, MyActivity.CalcAvrDirection(0, 350, 0, 10), 0);
    }

    @Test
    public void segmentsExtendOnCourseStartAnewOnATurnAndCloseWhenSlow() {
        prefs().edit().putString("min_lenght_curs", "0.01").commit();
        launch();
        // At 60 degrees, cos is 0.5, so a 6 m step east is twice as many degrees of longitude as
        // one north.
        double north = 6 / METRES_PER_DEGREE, east = north / Math.cos(60 * MyActivity.Koef_toRad);
        for (int sec = 0; sec <= 3; sec++) gps(sec, 60 + sec * north, 30, 6, 0);
        assertEquals("00:03", cell(1, 1));
        for (int sec = 4; sec <= 6; sec++) gps(sec, 60 + sec * north, 30, 6, 0);
        // Going straight on extends segment 1 to 6 s and opens no second one.
        assertEquals("00:06", cell(1, 1));
        assertEquals("--:--", cell(1, 2));

        for (int sec = 7; sec <= 9; sec++) gps(sec, 60 + 6 * north, 30 + (sec - 6) * east, 6, 90);
        // After the turn east, column 1 holds the new 3 s segment heading 90 and the previous one
        // moves to column 2.
        assertEquals("00:03", cell(1, 1));
        assertEquals("90", cell(3, 1));
        assertEquals("00:09", cell(1, 2));
        assertEquals("27", cell(3, 2));

        for (int sec = 10; sec <= 12; sec++) gps(sec, 60 + 6 * north, 30 + 3 * east + (sec - 9) * east / 12, 0.5f, 90);
        // Slow fixes close the open segment, and the closed ones shift one column to the right.
        assertEquals("--:--", cell(1, 1));
        assertEquals("90", cell(3, 2));
        assertEquals("27", cell(3, 3));
        // the slow fixes stay out of the histograms
        assertEquals(9, MyActivity.statCounter);
    }

    @Test
    public void numbersAreJoinedFromClipsAndClampedTo399() throws Exception {
        launch();
        Speaker speaker = new Speaker(activity);
        speaker.LoadRU();
        speaker.ClearBuff();
        speaker.AddDigit(257);
        speaker.PlayBuff();
        // 257 is joined from s200, s50 and s7; for 315, the teen number is a single s15 clip after
        // s300.
        assertEquals(clips("s200", "s50", "s7"), spoken());
        speaker.ClearBuff();
        speaker.AddDigit(315);
        speaker.PlayBuff();
        assertEquals(clips("s300", "s15"), spoken());

        // 1000 is said as 399; a clip that no longer fits the 150000-byte buffer is left out
        speaker.ClearBuff();
        // Each 1000 is clamped to 399, the clips s300, s90 and s9.
        for (int k = 0; k < 3; k++) speaker.AddDigit(1000);
        speaker.PlayBuff();
        int expected = 0;
        for (int k = 0; k < 3; k++)
            for (String clip : new String[] {"s300", "s90", "s9"})
                if (expected + clips(clip) <= 150000) expected += clips(clip);
        assertEquals(expected, spoken());

        // English has no zero clip, so nothing is played
        speaker.LoadEN();
        speaker.ClearBuff();
        speaker.AddDigit(0);
        speaker.PlayBuff();
        Thread.sleep(300);
        assertEquals(0, spokenBytes.get());

        // French has no 200 clip, and none is left from the language before
        speaker.LoadFra();
        speaker.AddDigit(257);
        // the playback thread waits for the speaker's lock before it reads the buffer
        synchronized (speaker) {
            // While the lock is held, no bytes may appear; once it is released, only the two
            // French clips for 257 play, since there is no 200 clip.
            speaker.PlayBuff();
            Thread.sleep(300);
            assertEquals(0, spokenBytes.get());
        }
        assertEquals(clips("fra50", "fra7"), spoken());
    }

    @Test
    public void trendScaleRoundsUpToFoursAndDownToEvens() {
        SpeedTrend trend = new SpeedTrend();
        // The empty scale runs from 0 to 4.
        assertEquals(4, trend.GetMaxValue());
        assertEquals(0, trend.GetMinValue());
        trend.AddAVR(0, 9.2f, 7.8f);
        // The maximum 9.2 rounds up to the next multiple of four, 12.
        assertEquals(12, trend.GetMaxValue());
        assertEquals(4, trend.GetMinValue());
        trend.AddAVR(0, 1f, 1.5f);
        assertEquals(0, trend.GetMinValue());
    }
}
