/*
 * Provides the shared Robolectric plumbing for the app's tests. Before each test, MyActivity's
 * static tracking state is reset and an AudioTrack listener is registered. The tests then launch
 * through the package's launch intent and act through menu clicks, dialog buttons, simulated
 * LocationManager fixes and the test-source button, idling the main looper after each step so that
 * queued work runs before the assertions. Spoken output is measured as bytes written to shadowed
 * AudioTracks and compared with the summed sizes of raw clips.
 */
package zenralor.root.ssst;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Launches the app as the launcher does and drives it through its views, menus, dialogs and the
 * LocationManager. Every launch shows the expiry dialog first; the tests work behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Taken once when the class loads, so the fix times that gps() builds share one starting
     * instant.
     */
    static final long NOW = System.currentTimeMillis();
    ActivityController<MyActivity> controller;
    MyActivity activity;
    /**
     * Atomic because the speaker writes from its own thread while the test thread reads the count
     * and resets it.
     */
    final AtomicInteger spokenBytes = new AtomicInteger();
    /**
     * Kept in a field so that stopListening removes the same listener that freshProcess added.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> spokenBytes.addAndGet(data.length);

    /** MyActivity keeps its tracking state in statics, which outlive a test in Robolectric's class loader. */
    @Before
    public void freshProcess() throws Exception {
        setStatic("first_position", true);
        setStatic("counter_avr", 0);
        Arrays.fill((int[]) getStatic("StatDirection"), 0);
        MyActivity.StatDirection_Counter = MyActivity.statCounter = 0;
        Arrays.fill(MyActivity.statAllCounter, 0);
        Arrays.fill(MyActivity.statAllSpeed, 0);
        MyActivity.distance = MyActivity.avr_lenght = MyActivity.maxSpeed = 0;
        MyActivity.GPS_state_off = true;
        MyActivity.tr = new SpeedTrend();
        // Added in each test and removed in stopListening, so listeners never pile up across the
        // tests of one run.
        ShadowAudioTrack.addAudioDataListener(audio);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(audio);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField with setAccessible reaches private statics such as first_position,
        // which a test cannot assign directly.
        Field f = MyActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object getStatic(String name) throws Exception { return field(name).get(null); }

    static void setStatic(String name, Object value) throws Exception { field(name).set(null, value); }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zenralor.root.ssst");
    }

    MyActivity launch() {
        // setup() runs create, start, resume and the other launch steps, so the expiry dialog
        // raised in onResume is already showing when launch returns.
        controller = Robolectric.buildActivity(MyActivity.class, launcherIntent()).setup();
        return activity = controller.get();
    }

    /**
     * Runs every task queued on the main looper, including the dialog and toast work that clicks
     * post.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix at second `sec` of the track. Each fix past the expiry year stops the updates
     * again, so the user reconnects through Service > GPS sleep before each one.
     */
    void gps(int sec, double lat, double lon, float speed, float bearing) {
        // The positive answer disconnects and the negative one reconnects, as
        // gpsSleepDisconnectsAndReconnects checks, so the fix below reaches a freshly registered
        // listener.
        menu(MyActivity.IDM_GPSOFF);
        answer(AlertDialog.BUTTON_POSITIVE);
        menu(MyActivity.IDM_GPSOFF);
        answer(AlertDialog.BUTTON_NEGATIVE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Example: sec 3 stamps the fix NOW + 3000 ms.
        location.setTime(NOW + sec * 1000L);
        location.setSpeed(speed);
        location.setBearing(bearing);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** Taps the test-source button n times. */
    void testFixes(int n) {
        // Uses the first Button found depth-first from the decor view, so the test-source button
        // must be the first Button in the layout.
        View button = find(activity.getWindow().getDecorView(), Button.class);
        for (int k = 0; k < n; k++) button.performClick();
        idle();
    }

    /**
     * Pre-order depth-first search: returns the view itself if it matches, otherwise the first
     * match among its children in order, otherwise null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Table cell tab<row><column>. */
    String cell(int row, int column) {
        // Example: cell(6, 8) looks up the id named tab68.
        int id = activity.getResources().getIdentifier("tab" + row + column, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Byte length of the named raw clips, joined. */
    static int clips(String... names) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int total = 0;
        for (String name : names) {
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            try (InputStream in = context.getResources().openRawResource(id)) {
                // File sizes are summed so that a test can compare them with the number of bytes
                // the speaker wrote.
                total += in.readAllBytes().length;
            }
        }
        return total;
    }

    /** Waits for the speaker thread to write its buffer to the AudioTrack. */
    int spoken() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, and stops as soon as the first bytes arrive.
        for (int k = 0; k < 50 && spokenBytes.get() == 0; k++) Thread.sleep(100);
        Thread.sleep(100); // the thread empties the buffer after writing it
        // getAndSet(0) resets the count, so each call measures only the next utterance.
        return spokenBytes.getAndSet(0);
    }
}
