/*
 * Opens the polar screen from the intent that MyActivity starts for IDM_POLAR, so it receives
 * whatever extras the main screen put in. It checks the sample total, the wind value, the course
 * table and the diagram colours for the speed, VMG and live views. Data comes either from the
 * bundled sample statistics on the Service menu or from tester fixes, and touch events on the
 * diagram move the wind.
 */
package zenralor.root.ssst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The polar screen, opened from the main screen's menu with the extras MyActivity puts in. */
public class PolarTest extends AppTest {

    Polar openPolar() {
        menu(MyActivity.IDM_POLAR);
        // Builds Polar from the started intent rather than a bare one, so its extras carry over.
        return Robolectric.buildActivity(Polar.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String table(Polar polar) {
        // Joins the stBackshtag values, then " | ", then the stBeidewind values; with empty fields
        // the result is "   |   ".
        return text(polar, R.id.stBackshtagDL) + " " + text(polar, R.id.stBackshtagDR) + " " + text(polar, R.id.stBackshtagVMG)
                + " | " + text(polar, R.id.stBeidewindDL) + " " + text(polar, R.id.stBeidewindDR) + " " + text(polar, R.id.stBeidewindVMG);
    }

    @Test
    public void sampleStatisticsFromTheServiceMenuShowTheirFourCourses() {
        launch();
        // IDM_TEST loads sample statistics of 10557 samples with the wind at 0.
        menu(MyActivity.IDM_TEST);
        Polar polar = openPolar();
        assertEquals("10557", text(polar, R.id.polTotal));
        assertEquals("0", text(polar, R.id.polWind));
        ImageView diagram = (ImageView) polar.findViewById(R.id.imageView);
        polar.findViewById(R.id.stat_show_speed).performClick();
        assertTrue(MainScreenTest.pixels(diagram, Color.rgb(0, 0, 128)) > 0);
        assertEquals("150 214 32.4 / 29.5 | 49 316 13.6 / 14.1", table(polar));
        polar.findViewById(R.id.stat_show_vmg).performClick();
        assertTrue(MainScreenTest.pixels(diagram, Color.rgb(0, 137, 49)) > 0);
        // The VMG view draws no red until the live view is switched on.
        assertEquals(0, MainScreenTest.pixels(diagram, Color.RED));
        polar.findViewById(R.id.stat_show_live).performClick();
        assertTrue(MainScreenTest.pixels(diagram, Color.RED) > 0);
    }

    @Test
    public void underFiveHundredSamplesOnlyTheWindIsShown() {
        launch();
        // 100 taps give 99 samples, since the first fix only sets the position.
        testFixes(100);
        Polar polar = openPolar();
        // Below 500 samples, the speed view only toasts FewMeasurements and leaves the table and
        // the speed colour empty.
        assertEquals("99", text(polar, R.id.polTotal));
        polar.findViewById(R.id.stat_show_speed).performClick();
        assertEquals(polar.getString(R.string.FewMeasurements), ShadowToast.getTextOfLatestToast());
        assertEquals("   |   ", table(polar));
        assertEquals(0, MainScreenTest.pixels((ImageView) polar.findViewById(R.id.imageView), Color.rgb(0, 0, 128)));
    }

    @Test
    public void draggingTheWindMarkerSetsANewWindAndRecomputesTheCourses() {
        launch();
        menu(MyActivity.IDM_TEST);
        Polar polar = openPolar();
        polar.findViewById(R.id.stat_show_vmg).performClick();
        String courses = table(polar);
        ImageView diagram = (ImageView) polar.findViewById(R.id.imageView);
        // A drag from 0.7 radius above the centre to 0.7 radius right of it turns the wind to 90.
        touch(diagram, MotionEvent.ACTION_DOWN, Polar.x0, Polar.y0 - 0.7f * Polar.radius);
        touch(diagram, MotionEvent.ACTION_UP, Polar.x0 + 0.7f * Polar.radius, Polar.y0);
        assertEquals("90 / 0", text(polar, R.id.polWind));
        assertNotEquals(courses, table(polar));
    }

    static void touch(ImageView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
