/*
 * Generates a fixed simulated GPS track. getLocation builds a fix from the current position and
 * step but does not move on; only StepNext moves the position one second along the current heading
 * and counts the step, so callers alternate the two calls. The heading switches between the two
 * HEADING entries every LEG steps, and from step LEG * LEGS onwards getLocation returns null.
 */
package zenralor.root.ssst;

import android.location.Location;
import android.location.LocationManager;

/**
 * Source of simulated fixes for the test button: a boat beating to windward on two headings 90
 * degrees apart (wind from 55), one fix a second from the clock when it is created, tacking every
 * LEG fixes. getLocation returns null once the track is over.
 */
public class tester {
    static final int LEG = 90;
    static final int LEGS = 6;
    /**
     * m/s; 6 m/s is 21.6 km/h, above the default minimum speed, and a leg is 540 m.
     */
    static final float SPEED = 6f;
    static final float[] HEADING = {10f, 100f};

    private final long start = System.currentTimeMillis();
    private int step = 0;
    private double lat = 60.0, lon = 30.0;

    public Location getLocation() {
        if (step >= LEG * LEGS) return null;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(start + step * 1000L);
        location.setSpeed(SPEED);
        location.setBearing(heading());
        return location;
    }

    public void StepNext() {
        double h = heading() * MyActivity.Koef_toRad;
        double metresPerDegree = MyActivity.EATH_CIRCLE / 360;
        lat += SPEED * Math.cos(h) / metresPerDegree;
        // A degree of longitude is shorter away from the equator, so the east component is divided
        // by cos(lat), using the latitude already moved on this step.
        lon += SPEED * Math.sin(h) / metresPerDegree / Math.cos(lat * MyActivity.Koef_toRad);
        step++;
    }

    private float heading() {
        // Example: step 95 gives 95 / 90 = 1 and 1 % 2 = 1, so heading 100; steps 0 to 89 use 10.
        return HEADING[step / LEG % 2];
    }
}
