/*
 * Turns each GPS fix into live speed, course and distance readings, a table of the last eight
 * straight-line runs, per-degree course histograms and optional spoken or beeped feedback. The
 * location listener hands every fix to MarkCurrentLocation2, which first runs the statistics path
 * (MarkCurrentLocation2_Stat) and then the speaker path (MarkCurrentLocation2_Speaker). The
 * statistics path updates the live column, closes an averaging window every few fixes, and then
 * starts, extends or closes the open segment. Nearly all state is static and survives activity
 * recreation: fix anchors, segment slots (slot 0 open, 1 to 7 closed history), histograms and the
 * settings that loadCFG reads on resume. Two wind-direction estimators read either the course
 * histogram or the segment history and write their result back to preferences.
 */
package zenralor.root.ssst;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single-screen activity. Its static fields keep readings, segments and the GPS subscription
 * across configuration changes, while each new instance rebinds the table views into tv and
 * resubscribes its own listener.
 */
public class MyActivity extends ActionBarActivity {

    private static final String TAG = "Ermak";
    /**
     * Menu item ids. The options menu, its submenus and the context menu all dispatch on these in
     * onOptionsItemSelected, so every value must stay distinct from the others.
     */
    public static final int IDM_SET = 101;

    public final static int IDM_SOUND = 301;
    public final static int IDM_GPSOFF  = 400;
    /**
     * IDM_EXIT and IDM_ABOUT also serve as dialog ids: showDialog passes them to onCreateDialog,
     * which matches on them.
     */
    public final static int IDM_EXIT  = 401;
    public final static int IDM_ABOUT  = 402;
    public final static int IDM_SAWD1 = 304;
    public final static int IDM_SAWD2 = 305;
    public final static int IDM_SAWD3 = 315;

    public final static int IDM_TEST  = 306;
    public final static int IDM_NEWTRACK  = 307;
    public final static int IDM_CLRSTAT   = 202;
    public final static int IDM_CLRODM    = 203;
    public final static int IDM_CLRPOL    = 204;
    public final static int IDM_CLRMSPEED = 201;
    public final static int IDM_POLAR     = 501;

    /**
     * Circumference in metres. Divided by 360 it gives about 111321 metres per degree, the scale
     * getLenghtLine applies to coordinate differences.
     */
    static final double EATH_CIRCLE =(40075.696*1000L);
    /**
     * Degrees per radian, about 57.2958. getAzimut uses it to turn the atan2 result into degrees.
     */
    static final double Koef_toGrad=(360/(2*Math.PI));
    /**
     * Radians per degree, about 0.0174533. It converts course differences before Math.cos, and
     * latitudes before the koefLat cosine.
     */
    static final double Koef_toRad=((2*Math.PI)/360);


    /**
     * Source of simulated fixes for MarkCurrentLocation2(View), which reads the current fix and
     * then advances the source. A new one is created in each onCreate.
     */
    static tester test;

    /**
     * Minimum length of a closed segment, in display distance units after GetDistance (km or
     * miles). Shorter segments are dropped instead of being moved into history.
     */
    static float cfg_ext_min_lenght_gals =0.30f;
    /**
     * Course tolerance in degrees. An averaging window that turns further than this from the open
     * segment starts a new one. It is also the half-width that ClearValofIndex zeroes, and the
     * minimum separation between the two slow courses in WindDirection_Calc2.
     */
    static int   cfg_ext_min_bearing_gals=25;
    /**
     * Number of fixes per averaging window. MarkCurrentLocation2_Stat closes a window when
     * counter_avr reaches this value.
     */
    static int   cfg_ext_avr_counter=3;
    /**
     * Incremented once a second by the timer task scheduled in onCreate.
     */
    static int timer_counter=0;
    /**
     * Number of samples added to StatDirection since the last WindDirection_Clear.
     * WindDirection_Calc1 refuses to run until it exceeds 100.
     */
    static public  int StatDirection_Counter;

    /**
     * Receives one averaged bearing, speed and vmg per speaker period and draws its chart into the
     * image view on request.
     */
    static SpeedTrend tr=new SpeedTrend();

    /**
     * Image view that anchors the context menu, plays the no-fix animation and receives the trend
     * chart.
     */
    ImageView iv;
    Animation animationEnlarge;

      /**
       * Static so it survives recreation. onCreate treats a non-null value as proof that an
       * earlier instance already created the speaker, timer and segment state.
       */
      private static LocationManager locationManager;
      static Timer myTimer;

    /**
     * Rebuilt in every onCreate. The three sound ids below index into the current pool only.
     */
    static SoundPool soundPool;
    static int soundID_lo, soundID_hi, soundID_max;

    /**
     * Odometer in metres: the sum of fix-to-fix lengths. Only the menu clears it.
     */
    static float distance=0;
    /**
     * Metres accumulated within the current averaging window. It is reset whenever a window
     * closes.
     */
    static float avr_lenght;
    /**
     * Highest receiver-reported speed in m/s, recorded even below the minimum speed. Only the menu
     * clears it.
     */
    static float maxSpeed=0;

    static Speaker speaker=null;
    static Location location_pred=null;

    /**
     * True until the first fix arrives, and again after the provider is disabled. Together with
     * first_position it decides what a tap on the image does.
     */
    static boolean    GPS_state_off=true;
    /**
     * Flags and numbers loaded by loadCFG. cfg_unitspeed selects km/h (1), mph (2) or knots (3);
     * any other value leaves speeds in m/s.
     */
    static boolean    cfg_auto_wind_on=false;
    static boolean    cfg_speaker_speed_on=false;
    static boolean    cfg_speaker_kspeed_on=false;

    static boolean    cfg_speaker_trend_on=false;
    /**
     * Seconds between spoken averages. The trend beeps also wait this long after a segment starts.
     */
    static int    cfg_speaker_period=10;
    static int    cfg_unitspeed=1;
    /**
     * Reference course in degrees for every vmg: vmg is the absolute value of speed times the
     * cosine of the angle between course and this direction.
     */
    static int    cfg_wind_direction=0;
    /**
     * Minimum speed in display units, compared against converted speeds. At or below it nothing is
     * spoken, and below it no histogram samples are taken and the windows count as slow.
     */
    static int    cfg_minspeed=12;
    static int    cfg_speaker_lang=0;

    static float avr_direction =0;
    static float avr_speed     =0;
    static float avr_speed_max =0;
    static float avr_vmg       =0;
    static int   avr_counter=0;

    /**
     * Segment slots. Slot 0 is the open segment and slots 1 to 7 hold closed ones, newest first.
     * Lengths are in metres, speeds in m/s and durations in milliseconds; seg_on marks valid
     * slots. Table column k shows slot k-1.
     */
    static float[]  seg_lenght   =new float[8];
    static float[]  seg_speed    =new float[8];
    static float[]  seg_speed_max=new float[8];
    static float[]  seg_vmg      =new float[8];
    static float[]  seg_direction=new float[8];
    static long[]   seg_msec     =new long[8];
    static boolean[]seg_on       =new boolean[8];
    /**
     * Highest instantaneous vmg in m/s since the last Segment_Clear call on any slot. Crossing it
     * plays the max sound.
     */
    static float    seg_vmg_max  =0;

    /**
     * Three anchor sets of latitude, longitude and fix time in ms: the start of the current
     * averaging window (AVR), the start of the current spoken period (Speaker) and the start of
     * the open segment (Seg).
     */
    private static double tLat_StartAVR;
    private static double tLong_StartAVR;
    private static long tTime_StartAVR;
    private static double tLat_StartSpeaker;
    private static double tLong_StartSpeaker;
    private static long tTime_StartSpeaker;
    private static double tLat_StartSeg;
    private static double tLong_StartSeg;
    private static long tTime_StartSeg;

    /**
     * One histogram bin per whole degree of course.
     */
    private static final int count_grad =360;
    /**
     * Table cells indexed as [row][column]. Rows are duration or time, distance, course, max
     * speed, mean speed and vmg. Column 0 shows live values and columns 1 to 8 show segment slots
     * 0 to 7.
     */
    static  TextView[][] tv =new TextView[6][9];
    /**
     * Number of samples in statAllCounter. statAllSpeed holds the per-degree sum of speeds in m/s,
     * so sum divided by count gives a bin's mean. All three are handed to Polar.
     */
    static int statCounter=0;
    static int[]  statAllCounter=new int[count_grad];
    static double[]  statAllSpeed=new double[count_grad];
    /**
     * Whether locationListener is currently registered with the GPS provider. It is toggled by the
     * sleep dialog and checked on recreation.
     */
    static boolean gps_subscribe = false;
    /**
     * Previous fix. It is the start point of the fix-to-fix length and the latitude used for
     * koefLat.
     */
    private static double Lat_pred;
    private static double Long_pred;
    // longitude scale factor, recomputed from the latitude of each new fix
    private static double koefLat=Math.cos(61.43*Koef_toRad);
    /**
     * True until the first fix has set the window and speaker anchors. No shown code sets it back
     * to true.
     */
    private static boolean first_position=true;
    /**
     * Fixes counted in the current averaging window.
     */
    private static int counter_avr=0;
    public static boolean state_off=false;
    /**
     * Course histogram used only by WindDirection_Calc1. It is separate from statAllCounter, so
     * the polar data and the wind data can be cleared independently.
     */
    private static int[]  StatDirection=new int[count_grad];

    int tmp_=0;

    /**
     * True from API level 11, where the framework ActionBar exists.
     */
    private boolean isHighVersionOs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Hides the action bar. On older systems, or when the framework bar is null, it requests the
     * window feature and hides the support bar instead. requestFeature only works before content
     * is set, which is why onCreate calls this before setContentView.
     */
    protected void BarHide() {
        if(!isHighVersionOs())
        {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getSupportActionBar().hide();
        }
        else
        {
            ActionBar actionBar = getActionBar();
            if(actionBar!=null)
                actionBar.hide();
            else
            {
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Runs only when the given year is past a fixed cutoff. It stops the timer, removes GPS
     * updates and releases the sound pool, then shows a dialog whose buttons both lead to finish.
     * onResume calls it with the device year and every real fix calls it with the fix year.
     */
    protected void TestExpiryFail(int year)
    {
        if(year>2016)
        {
            if(myTimer!=null) myTimer.cancel();
            if(locationManager!=null) locationManager.removeUpdates(locationListener);
            if (soundPool != null)  soundPool.release();
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("");
            adb.setMessage(getString(R.string.expidy_expired_message)+year);
            adb.setNeutralButton("Go VMG Speaker2", myClickListenerExpiryFail);
            adb.setNegativeButton("Finish", myClickListenerExpiryFail);
            adb.setCancelable(true);
            adb.show();
        }
    }

    /**
     * Handles both expiry buttons. Neutral opens the app's store page through ACTION_VIEW. Both
     * buttons then end the activity.
     */
    DialogInterface.OnClickListener myClickListenerExpiryFail = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
                case Dialog.BUTTON_NEUTRAL:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.
                            parse("http://play.google.com/store/apps/details?id=zenralor.root.ssst"));
                    if (intent != null) startActivity(intent);
                    break;
                case Dialog.BUTTON_NEGATIVE:

                    break;
            }
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Lets the volume keys control the music stream, which is the stream the sound pool plays
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must precede setContentView because BarHide may call requestFeature.
        BarHide();

        setContentView(R.layout.activity_my);
        // Landscape only, so the nine-column table fits the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        iv = (ImageView) findViewById(R.id.imageView);

        // A long press on the image opens a context menu built from the same items as the options
        // menu.
        registerForContextMenu(iv);

        // Binds the tv cells to this layout and fills them with placeholders. It must follow
        // setContentView, because findViewById needs the inflated layout.
        Init();

        test=new tester();
        // The sound pool is rebuilt on every create and the earlier one released; the sound ids
        // below are only valid for this pool.
        if (soundPool != null)  soundPool.release();
        // Allows up to four sounds at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundID_lo = soundPool.load(this, R.raw.s_lo, 1);
        soundID_hi = soundPool.load(this, R.raw.s_hi, 1);
        soundID_max = soundPool.load(this, R.raw.s_max, 1);

        // On recreation, the speaker and timer from the earlier instance are reused, the segment
        // history is kept and the GPS subscription moves to this instance's listener. After the
        // process was killed the statics are fresh, so everything starts as on a first create.
        if(savedInstanceState==null || locationManager==null) {
            speaker=new Speaker(this);
            locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // GPS fixes arrive at most every 1000 ms and are not filtered by distance (0 m).
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            gps_subscribe = true;
            TimerTask myTimerTask = new TimerTask() {@Override
                    public void run() {timer_counter++; }};
            // Clears all eight slots, and with them seg_vmg_max, so a fresh start shows an empty
            // table.
            for(int k=0; k<8; k++) Segment_Clear(k);
            myTimer = new Timer();
            // First tick after 5000 ms, then one tick every 1000 ms.
            myTimer.schedule(myTimerTask, 5000, 1000);

        }
        else if(gps_subscribe) locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    /**
     * Instance field, so it is true for every new instance and is set again before Pref opens.
     * Settings therefore reload on the first resume and after returning from the settings screen.
     */
    boolean flag_need_load_cfg=true;


    @Override
    public void onResume() {super.onResume();

        Calendar calendar = new GregorianCalendar();
        // GregorianCalendar uses the default time zone and the current time.
        TestExpiryFail(calendar.get(Calendar.YEAR));

        if(flag_need_load_cfg) { loadCFG();  flag_need_load_cfg=false; }

        // Redraws columns 1 to 8 from the static segment arrays. After recreation Init has reset
        // them to placeholders.
        ShowTable(true);
    }


    /**
     * Adds one sample to both course histograms. Bearings outside 0 to 359 are ignored. Example:
     * bearing 47 at 5.2 m/s raises statAllCounter[47] by 1, statAllSpeed[47] by 5.2 and
     * StatDirection[47] by 1.
     */
    public void  StatAdd(int Bearing, double speed)
    {
        if(Bearing<0 || Bearing>=count_grad) return;
        statCounter++;
        statAllCounter[Bearing]++;
        statAllSpeed[Bearing]+=speed;

        StatDirection_Counter++; StatDirection[Bearing]++;
    }
    /**
     * Clears only the polar histogram. StatDirection and StatDirection_Counter keep their values.
     */
    public void  StatReset()
    {
        statCounter=0;
        for(int direction=0; direction<count_grad; direction++) {statAllCounter[direction]=0;statAllSpeed[direction]=0;}
    }





    /**
     * Converts m/s to the display unit. Example with 5 m/s: 18.0 km/h (unit 1), 11.18 mph (unit 2)
     * or 9.72 knots (unit 3). Any other unit returns m/s unchanged.
     */
    private static float GetSpeed(float speed_ms) {
        switch (cfg_unitspeed) {
            case 1:
                speed_ms = (float) (speed_ms * 3.6);
                break;
            case 2:
                speed_ms = (float) (speed_ms * 2.236936);
                break;
            case 3:
                speed_ms = (float) (speed_ms * 1.943844);
                break;
        }
        return speed_ms;
    }

    /**
     * Double version with the same factors. Callers compare its result with cfg_minspeed, so the
     * threshold is always in display units.
     */
    private static double GetSpeed(double speed_ms) {
        switch (cfg_unitspeed) {
            case 1: speed_ms*=3.6; break;
            case 2: speed_ms*=2.236936; break;
            case 3: speed_ms*=1.943844; break;
        }
        return speed_ms;
    }

    /**
     * Converts metres to display distance. Unit 1 and any value other than 2 or 3 give km; 2 and 3
     * apply the mile factor. Example: 1500 m gives 1.5 or about 0.932.
     */
    private static double GetDistance(double dist_metr)
    {
        switch(cfg_unitspeed)
        {
            default: dist_metr*=0.001; break;
            case 2:  dist_metr*=0.00062137; break;
            case 3:  dist_metr*=0.00062137; break;
        }
        return dist_metr;
    }

    /**
     * Float version with the same factors. SegmentTestAddClear compares its result with
     * cfg_ext_min_lenght_gals.
     */
    private static float GetDistance(float dist_metr)
    {
        switch(cfg_unitspeed)
        {
            default: dist_metr=(float)(dist_metr*0.001); break;
            case 2:  dist_metr=(float)(dist_metr*0.00062137); break;
            case 3:  dist_metr=(float)(dist_metr*0.00062137); break;
        }
        return dist_metr;
    }

    /**
     * Absolute angle between two courses, from 0 to 180, for inputs in 0 to 360. Example: 350 and
     * 10 give k = 340, which wraps to -20, so the result is 20. Example: 10 and 350 give -340,
     * which wraps to 20.
     */
    static public float DeltaKurs(float k1,float k2)
    {
        float k;
        k=k1-k2;
        if(k>180)  k=k-360;
        if(k<-180) k=k+360;
        return Math.abs(k);
    }


    /**
     * Always clears the buffer first, so a skipped call leaves nothing queued. Arguments are
     * already rounded display-unit values. Speed, vmg or both are queued in that order, then
     * played.
     */
    private static void SpeakerActionSpeed(int speed_avr_, int vmg_avr_)
    {
        speaker.ClearBuff();
        if(!cfg_speaker_speed_on && !cfg_speaker_kspeed_on) return;
        if(speed_avr_<=cfg_minspeed) return;
        if(cfg_speaker_speed_on) speaker.AddDigit(speed_avr_);
        if(cfg_speaker_kspeed_on) speaker.AddDigit(vmg_avr_);
        speaker.PlayBuff();
    }

    /**
     * Fills column 0. Row 0 shows fix time as HH:MM:SS in the default zone. Rows 1, 2, 4 and 5
     * show pairs joined by an underscore: odometer and window distance, reported and window
     * bearing, reported and window speed, reported and window vmg. Row 3 shows max speed. Speeds
     * and distances pass through the unit converters; bearings are shown raw.
     */
    private static void  ShowCurrentLocation(long time, double avrMBearing, double avrBearing, double avrMSpeed,
                                           double avrSpeed, double avrMVMG,double avrVMG)
    {


        String str=String.format("%1$tT", new Date(time));
        tv[0][0].setText(str);
        str=String.format("%1$.3f_%2$.3f",
                GetDistance(distance),
                GetDistance( avr_lenght ) );
        tv[1][0].setText(str);

        str=String.format("%1$.1f_%2$.1f", avrMBearing ,avrBearing );
        tv[2][0].setText(str);

        str=String.format("%1$.1f", GetSpeed(maxSpeed) );
        tv[3][0].setText(str);

        str=String.format("%1$.1f_%2$.1f",
                GetSpeed(avrMSpeed),  GetSpeed( avrSpeed ) );
        tv[4][0].setText(str);

        str=String.format("%1$.1f_%2$.1f",
                GetSpeed(avrMVMG),  GetSpeed( avrVMG ) );
        tv[5][0].setText(str);

    }


    /**
     * Recomputes slot 0 from the segment start to this fix: straight-line length, mean speed
     * (length times 1000 divided by elapsed ms), azimuth and vmg. Example: 600 m in 120000 ms
     * gives 5 m/s; at course 60 with wind 0 the vmg is 5 times cos 60, which is 2.5 m/s.
     */
    private static void SegmentSet(Location location)
    {
        seg_lenght[0]   =(float)getLenghtLine(tLat_StartSeg,tLong_StartSeg, location.getLatitude(), location.getLongitude());
        seg_speed[0]=(float) ( 1000.0*seg_lenght[0]/(location.getTime()-tTime_StartSeg) );
        seg_direction[0]= (float)getAzimut(tLat_StartSeg,tLong_StartSeg, location.getLatitude(),location.getLongitude());
        seg_vmg[0]       =(float)Math.abs(seg_speed[0]*Math.cos(Koef_toRad*DeltaKurs(cfg_wind_direction,seg_direction[0])));
        seg_msec[0]=location.getTime()-tTime_StartSeg ;
        seg_on[0]=true;
    }

    /**
     * Flat-earth distance in metres. Each degree of latitude counts as 111321 m; longitude is
     * scaled by koefLat, the cosine of the previous fix's latitude. Example: 0.001 degrees of
     * latitude gives about 111.3 m. At latitude 60 (koefLat 0.5), 0.001 degrees of longitude gives
     * about 55.7 m.
     */
    private static double getLenghtLine(double Lat1, double Lon1,double  Lat2, double Lon2)
    {
        double tmp_Latitude, tmp_Longitude;
        tmp_Latitude = (Lat1-Lat2)*(EATH_CIRCLE/360);
        tmp_Longitude=koefLat*(Lon1-Lon2)*(EATH_CIRCLE/360);
        return Math.sqrt(tmp_Latitude * tmp_Latitude + tmp_Longitude * tmp_Longitude);
    }

    /**
     * Distance between the points divided by the time between them, in m/s. The sign is dropped,
     * so the order of the timestamps does not matter.
     */
    private static double getSpeed(double Lat1, double Lon1,long ms1,double  Lat2, double Lon2,long ms2)
    {
        double  res;
        res=getLenghtLine(Lat1,Lon1,Lat2,Lon2);
        res= 1000.0*res/(ms2-ms1);
        if(res<0) res=-res;
        return res;
    }

    /**
     * Course from point 1 to point 2 in degrees, clockwise from north. atan2 of the east and north
     * differences of point 1 minus point 2 gives the reverse course, and adding 180 flips it.
     * Example: point 2 due east gives atan2(-x, 0) = -90, then 90. Due north can give 360, which
     * DeltaKurs and hue coloring accept.
     */
    private static double getAzimut(double Lat1, double Lon1,double  Lat2, double Lon2)
    {
        double  len_Latitude,len_Longitude,res;
        len_Latitude = Lat1-Lat2;
        len_Longitude = Lon1-Lon2;
        len_Longitude*=koefLat;
        res=Math.atan2(len_Longitude,  len_Latitude)*Koef_toGrad;
        res+=180;

        return res;
    }

    /**
     * Entry point for real fixes. The first fix only sets the window and speaker anchors; the
     * segment anchor is set later, when the first window closes. Later fixes run the statistics
     * path and then the speaker path. The previous fix and koefLat are updated last, because both
     * paths need the values from the previous fix.
     */
    public void MarkCurrentLocation2(Location location)
    {
        Date dateL=new Date(location.getTime());
        // Date.getYear counts from 1900, hence the addition.
        TestExpiryFail( dateL.getYear()+1900);
        if(!first_position)
        {
            MarkCurrentLocation2_Stat(location);
            MarkCurrentLocation2_Speaker( location);
        }
        else
        {
            first_position=false;
            tLat_StartAVR=tLat_StartSpeaker=location.getLatitude();
            tLong_StartAVR=tLong_StartSpeaker=location.getLongitude();
            tTime_StartAVR=tTime_StartSpeaker=location.getTime();
        }
        Lat_pred     =location.getLatitude();
        Long_pred    =location.getLongitude();
        koefLat=Math.cos(Lat_pred*Koef_toRad);
    }

    /**
     * Same processing as the Location overload, but with the next simulated fix. It returns
     * quietly when the source has none and steps the source only after the fix is used.
     */
    public void MarkCurrentLocation2(View view)
    {
        Location location;
        location=test.getLocation();
        if(location==null) return;
        if(first_position)
        {
            first_position=false;
            tLat_StartAVR=tLat_StartSpeaker=location.getLatitude();
            tLong_StartAVR=tLong_StartSpeaker=location.getLongitude();
            tTime_StartAVR=tTime_StartSpeaker=location.getTime();
        }
        else
        {
            MarkCurrentLocation2_Stat(location);
            MarkCurrentLocation2_Speaker( location);
        }
        Lat_pred     =location.getLatitude();
        Long_pred    =location.getLongitude();
        koefLat=Math.cos(Lat_pred*Koef_toRad);
        test.StepNext();

    }

    /**
     * Handles one fix after the first. It shows the live column, feeds the histograms, and every
     * cfg_ext_avr_counter fixes closes the averaging window and decides whether the open segment
     * continues, closes or restarts.
     */
    public void MarkCurrentLocation2_Stat(Location location) {
        double  avrMBearing, avrMSpeed, avrMVMG;
        double  avrBearing, avrSpeed, avrVMG;
        float lenght_;

        // Values prefixed with M come directly from the receiver's reported bearing and speed. The
        // others are measured from the window anchor to this fix.
        avrMBearing = location.getBearing();
        avrMSpeed = location.getSpeed();
        avrMVMG = Math.abs(Math.cos(Koef_toRad * DeltaKurs(cfg_wind_direction, (float) avrMBearing)) * avrMSpeed);

        // Fix-to-fix length uses the previous fix, which is why the caller updates Lat_pred only
        // afterwards.
        lenght_ = (float) getLenghtLine(Lat_pred, Long_pred, location.getLatitude(), location.getLongitude());
        distance += lenght_;
        avr_lenght = avr_lenght + lenght_;

        avrBearing = getAzimut(tLat_StartAVR, tLong_StartAVR, location.getLatitude(), location.getLongitude());
        avrSpeed = getSpeed(tLat_StartAVR, tLong_StartAVR, tTime_StartAVR, location.getLatitude(), location.getLongitude(), location.getTime());
        avrVMG = Math.abs(Math.cos(Koef_toRad * DeltaKurs(cfg_wind_direction, (float) avrBearing)) * avrSpeed);

            // Only samples faster than the display-unit threshold enter the histograms. The int
            // cast truncates, so a bearing of 47.9 lands in bin 47.
            if(GetSpeed(avrMSpeed)>cfg_minspeed ) StatAdd((int)avrMBearing, avrMSpeed );
            if(avrMSpeed>maxSpeed) maxSpeed =(float)avrMSpeed;
            if(avrMSpeed>seg_speed_max[0]) seg_speed_max[0]=(float)avrMSpeed;

        ShowCurrentLocation(location.getTime(),
                avrMBearing, avrBearing,
                avrMSpeed, avrSpeed,
                avrMVMG,  avrVMG);

        counter_avr++;
        // With the default of 3, the window closes on every third fix after the first; counter_avr
        // and avr_lenght then start over.
        if (counter_avr >= cfg_ext_avr_counter)
        {
            counter_avr=0;
            avr_lenght=0;
            // Slow window. Example: with a threshold of 12 km/h, a window averaging 3 m/s (10.8
            // km/h) is slow. Any open segment is closed, the window restarts at this fix and no
            // new segment is begun.
            if(GetSpeed(avrSpeed)<cfg_minspeed)
            {
                if(seg_on[0]) SegmentTestAddClear(location);
                tLat_StartAVR =location.getLatitude();
                tLong_StartAVR=location.getLongitude();
                tTime_StartAVR=location.getTime();

                ShowTable(true);
                return;
            }

            // Continues the open segment when the window's course is within the tolerance of the
            // segment course. Example: segment 40, window 58, tolerance 25 gives a difference of
            // 18, so the segment is extended. Only column 1 is redrawn.
            if(seg_on[0]&&!(DeltaKurs((float)avrBearing,seg_direction[0])>cfg_ext_min_bearing_gals) )
            {
                SegmentSet( location);

                ShowTableColoms(1);

                tLat_StartAVR =location.getLatitude();
                tLong_StartAVR=location.getLongitude();
                tTime_StartAVR=location.getTime();
            }
            else
            {
                // No open segment, or the course changed. The old segment is closed at this fix.
                // The new segment starts at the window's start, so the window just measured is
                // part of it, and then the window anchor moves to this fix.
                if(seg_on[0]) SegmentTestAddClear(location);
                tLat_StartSeg=tLat_StartAVR;
                tLong_StartSeg=tLong_StartAVR;
                tTime_StartSeg=tTime_StartAVR;

                tLat_StartAVR =location.getLatitude();
                tLong_StartAVR=location.getLongitude();
                tTime_StartAVR=location.getTime();

                SegmentSet( location);
                ShowTable(true);
            }

        }
    };

    /**
     * Closes slot 0. A segment longer than the minimum display distance (for example 0.35 km
     * against 0.30) is updated to this fix and pushed into history. When auto wind is on, the
     * estimate runs first, over the slots as they stand. Slot 0 is cleared whether or not it was
     * kept.
     */
    private void SegmentTestAddClear(Location location)
    {
        if(seg_on[0] && GetDistance(seg_lenght[0])>cfg_ext_min_lenght_gals)
        {
            if(cfg_auto_wind_on) WindDirection_Calc2();
            SegmentSet( location);
            SegmentMove();
        }
        Segment_Clear(0);
    }

    /**
     * Speaker path for one fix. It plays trend beeps against the open segment and, once per
     * period, speaks averaged speed and vmg and records them in the trend.
     */
    public void MarkCurrentLocation2_Speaker(Location location) {

       float avrMBearing, avrMSpeed;
       float avrBearing, avrSpeed, avrVMG;
       double vmg;
       int soundID;

        avrMSpeed = location.getSpeed();
        // While the reported speed is below the threshold, the speaker anchor follows each fix, so
        // a period only counts time spent at speed.
        if(GetSpeed(avrMSpeed)<cfg_minspeed)
        {
            tLat_StartSpeaker=location.getLatitude();
            tLong_StartSpeaker=location.getLongitude();
            tTime_StartSpeaker=location.getTime();
        }
        else
        {
            if(cfg_speaker_trend_on && seg_on[0])
            {
                // Integer seconds since the segment start. Once they exceed the period, every fix
                // beeps: the max sound when vmg beats seg_vmg_max (which is then raised), the high
                // sound when it beats the segment's mean vmg, otherwise the low sound. All three
                // speeds are in m/s.
                if((location.getTime() - tTime_StartSeg)/1000L>cfg_speaker_period)
                {
                    soundID=soundID_lo;
                    avrMBearing=location.getBearing();
                    vmg=Math.abs(avrMSpeed *Math.cos(Koef_toRad*DeltaKurs(cfg_wind_direction, avrMBearing)));
                    if(vmg>seg_vmg_max)
                    {
                        seg_vmg_max=(float)vmg;
                        soundID=soundID_max;
                    }
                    else
                    if(vmg>seg_vmg[0]) soundID=soundID_hi;

                    // Left and right volume 1, priority 1, no loop, normal rate.
                    soundPool.play(soundID, 1, 1, 1, 0, 1);

                }
            }


            // Uses greater-or-equal on truncated seconds. Example: with a 10 s period and 1 s
            // fixes, a fix 10.4 s after the anchor triggers; one at 9.9 s does not.
            if((location.getTime() - tTime_StartSpeaker)/1000L>=cfg_speaker_period)
            {
                // The average is converted to display units here, so SpeakerActionSpeed and the
                // trend both receive display-unit values.
                avrSpeed  =(float)GetSpeed( getSpeed(tLat_StartSpeaker, tLong_StartSpeaker,tTime_StartSpeaker, location.getLatitude(), location.getLongitude(), location.getTime() ));
                avrBearing=(float) getAzimut(tLat_StartSpeaker, tLong_StartSpeaker, location.getLatitude(), location.getLongitude());
                avrVMG    =(float)Math.abs( avrSpeed*Math.cos(Koef_toRad*DeltaKurs(cfg_wind_direction, avrBearing)));

                // The next period starts at this fix.
                tLat_StartSpeaker=location.getLatitude();
                tLong_StartSpeaker=location.getLongitude();
                tTime_StartSpeaker=location.getTime();

                SpeakerActionSpeed( Math.round(avrSpeed), Math.round(avrVMG) );
                tr.AddAVR(avrBearing, avrSpeed, avrVMG);
            }
        }

    }



    /**
     * Estimates the wind from segment history. It needs at least three valid slots, takes the
     * overall mean speed (total length over total time) and picks the first slot, newest first,
     * that is slower than this mean. A later slow slot that differs from it by more than the
     * tolerance is then taken as the second course, and the wind is their circular midpoint.
     * Example: 20 and 300 differ by more than 180, so 20 becomes 380 and the midpoint is 340.
     * Without two such slots nothing changes.
     */
    private void WindDirection_Calc2()
    {
        long  time_all; float lenght_all;
        double  avr_speed;
        float  beidewind1_direction,beidewind2_direction,wind_direction;
        boolean  beidewind1_found,beidewind2_found;
        int index;

        int countcurs=0;
        for(int k=0; k<8; k++) if(seg_on[k]) countcurs++;
        if(countcurs<3) {Toast.makeText(this, R.string.FewMeasurements, Toast.LENGTH_LONG).show(); return; }

        time_all  =0;
        lenght_all=0;
        for(int k=0; k<8; k++) if(seg_on[k])
        {
            time_all  +=seg_msec[k];
            lenght_all+=seg_lenght[k];
        }
        avr_speed=1000.0*lenght_all/time_all;

        beidewind1_direction=0;
        beidewind1_found=false;
        for(index=0; index<8; index++)
            if(seg_on[index])
            {
               if(seg_speed[index]<avr_speed)
               {
                   beidewind1_direction=seg_direction[index];
                   beidewind1_found=true;
                   break;
               }
            }

        // second slow course is searched only after the first one
        beidewind2_direction=0;
        beidewind2_found=false;
        // When the first loop ended without a match, index is 8, so this loop does not run.
        for(index++; index<8; index++) {
            if (seg_on[index])
                if (seg_speed[index] < avr_speed &&
                        DeltaKurs(seg_direction[index], beidewind1_direction) > cfg_ext_min_bearing_gals
                   ) {
                    beidewind2_direction = seg_direction[index];
                    beidewind2_found = true;
                    break;
                }
        }

        if(beidewind1_found&& beidewind2_found)
        {
            // Crossing north: 360 is added to the smaller course so the midpoint lies between them
            // on the short arc.
            if(Math.abs(beidewind1_direction-beidewind2_direction)>180)
            {
                if(beidewind1_direction>beidewind2_direction) beidewind2_direction+=360;
                else beidewind1_direction+=360;
            }
            wind_direction=(beidewind1_direction+beidewind2_direction)/2;
            if(wind_direction>360) wind_direction-=360;
            WindDirection_SetCfg((int)wind_direction);

        }

    }

    /**
     * Shifts history one slot older, from slot 6 into 7 down to slot 0 into 1. Slot 7's old
     * content is lost. Only valid source slots are copied, and slot 0 itself is left for the
     * caller to clear.
     */
    private static void SegmentMove()
    {
        for(int k=7; k>0; k--)
            if(seg_on[k-1])
            {
                seg_lenght[k]=seg_lenght[k-1];
                seg_speed[k]=seg_speed[k-1];
                seg_speed_max[k]=seg_speed_max[k-1];
                seg_vmg[k]=seg_vmg[k-1];
                seg_direction[k]=seg_direction[k-1];
                seg_msec[k]=seg_msec[k-1];
                seg_on[k]=true;
            }
    }

    /**
     * Marks slot k empty and zeroes its values. seg_vmg_max is reset on every call, whatever slot
     * is given.
     */
    private static void Segment_Clear(int k) {
        seg_vmg_max=0;
        seg_lenght[k] = 0;
        seg_speed[k] = 0;
        seg_speed_max[k]=0;
        seg_vmg[k] = 0;

        seg_direction[k]=0;
        seg_on[k]=false;
    }


    /**
     * Builds the exit-confirmation and about dialogs for showDialog. The Activity keeps a dialog
     * per id once created. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        if (id == IDM_EXIT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.exit_dialogTitle);
            adb.setMessage(R.string.exit_dialog);
            adb.setIcon(R.drawable.finish_flag);
            adb.setPositiveButton(R.string.yes, myClickListenerExit);
            adb.setNegativeButton(R.string.no, myClickListenerExit);
            dialog = adb.create();
        } else if (id == IDM_ABOUT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.about);
            adb.setMessage(R.string.about);
            adb.setIcon(R.drawable.demo5);
            adb.setNeutralButton("Ok", myClickListenerAbout);
            dialog = adb.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * Builds the options tree: settings, a service submenu (sound test, GPS sleep, test data),
     * wind and clearing submenus, then polar, about and exit. The context menu is filled by this
     * same method.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenuEdit;
        menu.add(0, IDM_SET, 0, R.string.action_settings);
        subMenuEdit = menu.addSubMenu(R.string.Service);
        subMenuEdit.add(0, IDM_SOUND, 0, R.string.test_sound);
        subMenuEdit.add(0, IDM_GPSOFF, 0, R.string.GPS_SLEEP);
        subMenuEdit.add(0, IDM_TEST, 0, R.string.test_data);

        SubMenu subMenuSAWD = subMenuEdit.addSubMenu(R.string.GetWD);
        subMenuSAWD.add(0, IDM_SAWD1, 0, R.string.clearStat);
        subMenuSAWD.add(0, IDM_SAWD2, 0, R.string.Calculate2);
        subMenuSAWD.add(0, IDM_SAWD3, 0, R.string.Calculate3);

        SubMenu subMenuCLEAR = subMenuEdit.addSubMenu(R.string.clears);
        subMenuCLEAR.add(0, IDM_CLRMSPEED, 0, R.string.speedmax);
        subMenuCLEAR.add(0, IDM_CLRODM, 0, R.string.odometr);
        subMenuCLEAR.add(0, IDM_CLRSTAT, 0, R.string.trend);
        subMenuCLEAR.add(0, IDM_CLRPOL, 0, R.string.polary);


        menu.add(0, IDM_POLAR, 0, R.string.polary);
        menu.add(0, IDM_ABOUT, 0, R.string.about);
        menu.add(0, IDM_EXIT, 0, R.string.action_exit);


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Single dispatcher for options and context items. Unknown ids go to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId())
        {
            case IDM_SET:
                    // Set before Pref opens, so the next onResume reloads the settings the user
                    // may have changed.
                    flag_need_load_cfg=true;
                    i = new Intent(this, Pref.class);
                    startActivity(i);
                return true;
            case IDM_POLAR:
                    // Passes the polar histogram, its sample count and the unit, wind and
                    // tolerance settings to Polar as extras.
                    i = new Intent(this, Polar.class);

                    i.putExtra("statCounter",statCounter);
                    i.putExtra("statAllCounter",statAllCounter);
                    i.putExtra("statAllSpeed",statAllSpeed);
                    i.putExtra("cfg_unitspeed",cfg_unitspeed);
                    i.putExtra("cfg_wind_direction",cfg_wind_direction);
                    i.putExtra("cfg_ext_min_bearing_gals",cfg_ext_min_bearing_gals);
                    startActivity(i);
                    return true;
            case IDM_EXIT:
            case IDM_ABOUT:
                showDialog(item.getItemId());
                return true;
            case IDM_TEST:
                loadTestData();
                return true;
            case IDM_SAWD1:
                WindDirection_Clear();
                return true;
            case IDM_SAWD2:
                WindDirection_Calc1();
                return true;
            case IDM_SAWD3:
                WindDirection_Calc2();
                return true;
            // The dialog offers Disconnect only while subscribed and Connect only while
            // unsubscribed, so each press can only flip the current state.
            case IDM_GPSOFF:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.sleep_dialogTitle);
                adb.setMessage(gps_subscribe ? R.string.sleep_dialog_disc : R.string.sleep_dialog_conn);
                adb.setIcon(R.drawable.satellite);
                if(gps_subscribe) adb.setPositiveButton (R.string.Disconnect, myClickListenerSleep);
                adb.setNeutralButton (R.string.cancel,  myClickListenerSleep);
                if(!gps_subscribe) adb.setNegativeButton(R.string.Connect,    myClickListenerSleep);
                adb.show();
                return true;

            case IDM_CLRMSPEED:
                Toast.makeText(this, "Clear of maxSpeed Ok!", Toast.LENGTH_LONG).show();
                maxSpeed =0;
                return true;
            case IDM_CLRODM:
                Toast.makeText(this, "Clear of Odometer Ok!", Toast.LENGTH_LONG).show();
                distance =0;
                return true;
            case IDM_CLRSTAT:
                // Clears the trend averages and redraws the chart at once.
                tr.ClearAVR();
                tr.ShowData(iv,cfg_minspeed);
                return true;

            case IDM_CLRPOL:
                Toast.makeText(this, "Clear of Stat Ok!", Toast.LENGTH_LONG).show();
                StatReset();
                return true;
            case IDM_SOUND:
                Date cd=new Date();
                // Speaks the current seconds value, 0 to 59, and shows the same number in a toast.
                speaker.Test(cd.getSeconds());
                Toast.makeText(this, "Say .. "+cd.getSeconds(), Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The context menu reuses the options menu items, and onContextItemSelected routes them to the
     * same handler.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        onCreateOptionsMenu(menu);

    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Back does not leave directly; it asks for confirmation.
     */
    @Override
    public void onBackPressed() {
        showDialog(IDM_EXIT);
    }






    /**
     * Index of the fullest bin. Ties keep the lowest index because the comparison is strict.
     * Example: counts 5 at 40 and 5 at 300 give 40. An all-zero array gives 0.
     */
    private int getMaxIndexofCounter(int[] val)
    {
        int res=0;
        for(int k=1; k<count_grad; k++)  if(val[k]>val[res]) res=k;
        return res;
    }

    /**
     * Zeroes the bins within tolerance minus one of index_start on both sides, wrapping past 0 and
     * 359. With tolerance 25 and start 5 this clears 5 to 29, 0 to 4 and 341 to 359.
     */
    private void ClearValofIndex(int[] val, int index_start)
    {
        int index;
        for(int k=0; k<cfg_ext_min_bearing_gals; k++)
        {
            index=k+index_start;
            if(index>=360) index=index-360;
            val[index]=0;
            index=index_start-k;
            if(index<0) index=index+360;
            val[index]=0;
        }
    }

    /**
     * Weighted mean of two courses that takes the short way around north. A zero weight returns
     * the other course; if both are zero, Bearing2 is returned. Example: weight 3 at 350 and
     * weight 1 at 10. Their difference exceeds 180, so 10 becomes 370, and (1050 + 370) / 4 = 355.
     */
    static float CalcAvrDirection(int ves1, float Bearing1,int  ves2, float Bearing2)
    {
        float res;

        if(ves1==0) res=Bearing2;
        else if(ves2==0) res=Bearing1;
        else
        {
            if(Math.abs(Bearing1-Bearing2)>180)
            {
                if(Bearing1<Bearing2) Bearing1+=360;
                else Bearing2+=360;
            }
            res=(ves1*Bearing1+ves2*Bearing2)/(ves1+ves2);
            if(res>=360) res-=360;
        }
        return  res;
    }

    /**
     * Refines a histogram peak by folding in the bins from 10 below to 10 above it, skipping the
     * peak itself. Each step is a running weighted circular mean of the accumulated course with
     * one neighbour, weighted by counts, and indexes wrap across 0 and 359. The result is rounded,
     * and 360 becomes 0.
     */
    private int GetAVRDireiction(int[] val, int index_start)
    {
        int res,  index;
        float direction_res;
        int   all_counter;

        direction_res=index_start;
        all_counter=val[index_start];

        for(int k=index_start-10; k<=index_start+10; k++)
            if(k!=index_start)
            {
                index=k;
                if(index<0) index+=360;
                if(index>=360) index-=360;
                direction_res= CalcAvrDirection(all_counter, direction_res, val[index], index);
                all_counter+=val[index];
            }

        res=Math.round(direction_res);
        if(res>=360) res-=360;
        return res;
    }

    /**
     * Applies a new wind direction, announces it by toast and by the speaker, and stores it as a
     * string under the same "direction" key that loadCFG parses. The write is asynchronous via
     * apply.
     */
    private void WindDirection_SetCfg(int newValue)
    {

        cfg_wind_direction=newValue;
        Toast.makeText(this, "Wind Direction SET: "+cfg_wind_direction, Toast.LENGTH_LONG).show();
        speaker.PlayPath(cfg_wind_direction);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("direction", String.valueOf(cfg_wind_direction));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                        editor.apply();
                }
            }

    }

    /**
     * Clears only the wind histogram. The polar data is left intact.
     */
    private void WindDirection_Clear()
    {
        StatDirection_Counter=0;
        for(int k=0; k<count_grad; k++) StatDirection[k]=0;
        Toast.makeText(this, "Clear of wind Stat Ok!", Toast.LENGTH_LONG).show();
    }

    /**
     * Estimates the wind from the course histogram, which must hold more than 100 samples. It
     * works on a copy, so StatDirection is unchanged. It finds and refines the largest peak,
     * zeroes the tolerance band around it, and then finds and refines the next peak. Example:
     * peaks at 48 and 310 differ by more than 180, so 48 becomes 408, and (408 + 310) / 2 = 359 by
     * integer division.
     */
    private void WindDirection_Calc1()
    {




        if(StatDirection_Counter>100)
        {
            int path1; int path2; int wind_direction;
            int[] tmp=new int[count_grad];

            for(int k=0; k<count_grad; k++)
                tmp[k]=StatDirection[k];

            path1=getMaxIndexofCounter(tmp); path1=GetAVRDireiction(tmp, path1);
            ClearValofIndex(tmp, path1);
            path2=getMaxIndexofCounter(tmp); path2=GetAVRDireiction(tmp, path2);
            if(Math.abs(path1-path2)>180)
            {
                if(path1>path2) path2+=360;
                else            path1+=360;
            }
            wind_direction=(path1+path2)/2;
            if(wind_direction>360) wind_direction-=360;


            WindDirection_SetCfg(wind_direction);

        }
        else Toast.makeText(this, R.string.FewMeasurements, Toast.LENGTH_LONG).show();

    }

    /**
     * Sleep-dialog buttons. Positive unsubscribes and negative resubscribes, each only when the
     * current state allows. Neutral does nothing, and the dialog closes in every case.
     */
    DialogInterface.OnClickListener myClickListenerSleep = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    if(gps_subscribe)
                    {
                        if(locationManager!=null) locationManager.removeUpdates(locationListener);
                        gps_subscribe=false;
                    }
                    Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
                    break;
                case Dialog.BUTTON_NEUTRAL:break;
                case Dialog.BUTTON_NEGATIVE:
                    if(!gps_subscribe)
                    {
                        if(locationManager!=null) locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                        gps_subscribe=true;
                    }
                    Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

       /**
        * On confirmation it stops the timer, GPS updates and sounds before finishing. Static
        * readings and segments are left as they are.
        */
       DialogInterface.OnClickListener myClickListenerExit = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    if(myTimer!=null) myTimer.cancel();
                    if(locationManager!=null) locationManager.removeUpdates(locationListener);
                    if (soundPool != null)  soundPool.release();
                    finish(); break;
                case Dialog.BUTTON_NEUTRAL: break;
                case Dialog.BUTTON_NEGATIVE: break;
            }
        }
    };
    /**
     * The only button just closes the about dialog.
     */
    DialogInterface.OnClickListener myClickListenerAbout = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_NEUTRAL: break;
            }
        }
    };


    /**
     * Reloads every setting from the default shared preferences. Values are stored as strings and
     * parsed. The typed-in ones ("direction" and the segment parameters) fall back to their
     * defaults on a parse error, such as an emptied field. It also creates the speaker if needed
     * and loads its language: 1 and 2 select their sets, anything else uses LoadRU.
     */
    public int loadCFG()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        cfg_speaker_speed_on=prefs.getBoolean("speed_on", false);
        cfg_speaker_kspeed_on=prefs.getBoolean("kspeed_on", false);
        cfg_speaker_trend_on=prefs.getBoolean("trend_on", false);
        cfg_auto_wind_on=prefs.getBoolean("auto_wind_on", false);
        cfg_speaker_lang=Integer.parseInt(prefs.getString("language", "0"));

        cfg_speaker_period=Integer.parseInt(prefs.getString("period", "10"));
        cfg_unitspeed= Integer.parseInt( prefs.getString("unitspeed", "1") );

        try {
            cfg_wind_direction = Integer.parseInt(prefs.getString("direction", "0"));
        }
        catch (NumberFormatException ex) {
            cfg_wind_direction=0;
        }

        // Minimum speed in display units, so changing the unit setting changes its meaning.
        cfg_minspeed  = Integer.parseInt( prefs.getString("minspeed", "15"));
        if(speaker==null) speaker=new  Speaker(this);
        if(cfg_speaker_lang==1) speaker.LoadEN();
        else if(cfg_speaker_lang==2) speaker.LoadFra();
        else speaker.LoadRU();

        // Number of fixes per averaging window. Segment length and bearing tolerance follow; all
        // three fall back to their defaults on bad input.
        try { cfg_ext_avr_counter=Integer.parseInt(prefs.getString("stab_time", "3")); }
        catch (NumberFormatException ex) { cfg_ext_avr_counter=3; }
        try { cfg_ext_min_lenght_gals=Float.parseFloat(prefs.getString("min_lenght_curs", "0.3")); }
        catch (NumberFormatException ex) { cfg_ext_min_lenght_gals=0.3f; }
        try { cfg_ext_min_bearing_gals=Integer.parseInt(prefs.getString("min_bearing_curs", "25")); }
        catch (NumberFormatException ex) { cfg_ext_min_bearing_gals=25; }

        return 0;
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The listener belongs to this instance; a recreated one subscribes its own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(locationManager!=null) locationManager.removeUpdates(locationListener);
    }




    /**
     * Maps the layout cells into tv. Each id is built from the row plus one followed by the
     * column, for example tab53 becomes tv[4][3]. Because tv is static, it always points at the
     * newest instance's views.
     */
    public void Init()
    {

        tv[0][0]=(TextView) findViewById(R.id.tab10);
        tv[1][0]=(TextView) findViewById(R.id.tab20);
        tv[2][0]=(TextView) findViewById(R.id.tab30);
        tv[3][0]=(TextView) findViewById(R.id.tab40);
        tv[4][0]=(TextView) findViewById(R.id.tab50);
        tv[5][0]=(TextView) findViewById(R.id.tab60);

        tv[0][1]=(TextView) findViewById(R.id.tab11);
        tv[1][1]=(TextView) findViewById(R.id.tab21);
        tv[2][1]=(TextView) findViewById(R.id.tab31);
        tv[3][1]=(TextView) findViewById(R.id.tab41);
        tv[4][1]=(TextView) findViewById(R.id.tab51);
        tv[5][1]=(TextView) findViewById(R.id.tab61);

        tv[0][2]=(TextView) findViewById(R.id.tab12);
        tv[1][2]=(TextView) findViewById(R.id.tab22);
        tv[2][2]=(TextView) findViewById(R.id.tab32);
        tv[3][2]=(TextView) findViewById(R.id.tab42);
        tv[4][2]=(TextView) findViewById(R.id.tab52);
        tv[5][2]=(TextView) findViewById(R.id.tab62);

        tv[0][3]=(TextView) findViewById(R.id.tab13);
        tv[1][3]=(TextView) findViewById(R.id.tab23);
        tv[2][3]=(TextView) findViewById(R.id.tab33);
        tv[3][3]=(TextView) findViewById(R.id.tab43);
        tv[4][3]=(TextView) findViewById(R.id.tab53);
        tv[5][3]=(TextView) findViewById(R.id.tab63);

        tv[0][4]=(TextView) findViewById(R.id.tab14);
        tv[1][4]=(TextView) findViewById(R.id.tab24);
        tv[2][4]=(TextView) findViewById(R.id.tab34);
        tv[3][4]=(TextView) findViewById(R.id.tab44);
        tv[4][4]=(TextView) findViewById(R.id.tab54);
        tv[5][4]=(TextView) findViewById(R.id.tab64);

        tv[0][5]=(TextView) findViewById(R.id.tab15);
        tv[1][5]=(TextView) findViewById(R.id.tab25);
        tv[2][5]=(TextView) findViewById(R.id.tab35);
        tv[3][5]=(TextView) findViewById(R.id.tab45);
        tv[4][5]=(TextView) findViewById(R.id.tab55);
        tv[5][5]=(TextView) findViewById(R.id.tab65);

        tv[0][6]=(TextView) findViewById(R.id.tab16);
        tv[1][6]=(TextView) findViewById(R.id.tab26);
        tv[2][6]=(TextView) findViewById(R.id.tab36);
        tv[3][6]=(TextView) findViewById(R.id.tab46);
        tv[4][6]=(TextView) findViewById(R.id.tab56);
        tv[5][6]=(TextView) findViewById(R.id.tab66);

        tv[0][7]=(TextView) findViewById(R.id.tab17);
        tv[1][7]=(TextView) findViewById(R.id.tab27);
        tv[2][7]=(TextView) findViewById(R.id.tab37);
        tv[3][7]=(TextView) findViewById(R.id.tab47);
        tv[4][7]=(TextView) findViewById(R.id.tab57);
        tv[5][7]=(TextView) findViewById(R.id.tab67);

        tv[0][8]=(TextView) findViewById(R.id.tab18);
        tv[1][8]=(TextView) findViewById(R.id.tab28);
        tv[2][8]=(TextView) findViewById(R.id.tab38);
        tv[3][8]=(TextView) findViewById(R.id.tab48);
        tv[4][8]=(TextView) findViewById(R.id.tab58);
        tv[5][8]=(TextView) findViewById(R.id.tab68);

        // Placeholders: "---" in value rows 1 to 5 of every column, then "--:--" in row 0.
        String str="---";
        for(int k=0; k<9; k++)
            for(int r=1; r<6; r++)
                tv[r][k].setText(str);
        str="--:--";

        for(int k=0; k<9; k++)
            tv[0][k].setText(str);


    }

    /**
     * Redraws segment columns: from column 1 when all is true, otherwise from column 2, which
     * leaves the open segment's column alone.
     */
    private static void ShowTable(boolean all)
    {
        int n;
        if(all) n=1; else n=2;
        for(int k=n; k<9; k++) ShowTableColoms(k);
    }


    /**
     * Shows slot k-1 in table column k. Text color is a hue equal to the segment course, so runs
     * on the same course share a color (120 is green). Duration is shown as minutes and seconds:
     * 125000 ms becomes 02:05. Empty slots get placeholders.
     */
    private static void ShowTableColoms(int k)
    {
        int sec,  min,col;
        float   hsv[] = { 0f, 0.7f, 1.0f };
        String  str;

        if(seg_on[k-1])
        {
            hsv[0]=seg_direction[k-1] ;
            col=Color.HSVToColor(hsv);

            sec=(int)(seg_msec[k-1]/1000L);
            min=sec/60;
            sec=sec-min*60;
            str=String.format("%1$02d:%2$02d", min, sec);
            tv[0][k].setText(str); tv[0][k].setTextColor(col);

            str=String.format("%1$.3f",GetDistance(seg_lenght[k-1]) );
            tv[1][k].setText(str); tv[1][k].setTextColor(col);

            str=String.format("%1$.0f", seg_direction[k-1] );
            tv[2][k].setText(str); tv[2][k].setTextColor(col);

            str=String.format("%1$.1f", GetSpeed(seg_speed_max[k-1]) );
            tv[3][k].setText(str); tv[3][k].setTextColor(col);

            str=String.format("%1$.1f",  GetSpeed(seg_speed[k-1]) );
            tv[4][k].setText(str); tv[4][k].setTextColor(col);

            str=String.format("%1$.1f",  GetSpeed( seg_vmg[k-1] ));
            tv[5][k].setText(str); tv[5][k].setTextColor(col);
        }
        else
        {
            tv[0][k].setText("--:--");
            for(int n=1; n<6; n++) tv[n][k].setText("---");
        }
    }




    /**
     * Before any fix and while GPS is off, a tap only plays the enlarge animation. Otherwise it
     * draws the trend chart with the current minimum speed.
     */
    public void onClickImageView(View view)
    {
        if(GPS_state_off && first_position)
        {
            animationEnlarge = AnimationUtils.loadAnimation(this, R.anim.enlarge);
            iv.startAnimation (animationEnlarge);
            return;
        }
        tr.ShowData(iv,cfg_minspeed);
    }

    /**
     * GPS callbacks. Any location callback, even with a null location, marks GPS as on; disabling
     * the provider marks it off again.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            GPS_state_off=false;
            if(location!=null)
            {
                MarkCurrentLocation2( location);
            }
        }
        public void onProviderDisabled(String provider) { GPS_state_off=true; }
        public void onProviderEnabled(String provider) { GPS_state_off=false; }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    /**
     * Fills the polar histogram with fixed per-degree sample counts and speed sums, and sets the
     * total count, so the polar view can be opened without recording. Existing polar data is
     * overwritten.
     */
    public void loadTestData()
    {
        statCounter =10557;
        statAllCounter[0] =0;
        statAllCounter[1] =0;
        statAllCounter[2] =0;
        statAllCounter[3] =0;
        statAllCounter[4] =0;
        statAllCounter[5] =0;
        statAllCounter[6] =0;
        statAllCounter[7] =0;
        statAllCounter[8] =0;
        statAllCounter[9] =0;
        statAllCounter[10] =0;
        statAllCounter[11] =0;
        statAllCounter[12] =0;
        statAllCounter[13] =0;
        statAllCounter[14] =0;
        statAllCounter[15] =0;
        statAllCounter[16] =0;
        statAllCounter[17] =0;
        statAllCounter[18] =1;
        statAllCounter[19] =0;
        statAllCounter[20] =0;
        statAllCounter[21] =0;
        statAllCounter[22] =0;
        statAllCounter[23] =2;
        statAllCounter[24] =2;
        statAllCounter[25] =0;
        statAllCounter[26] =4;
        statAllCounter[27] =1;
        statAllCounter[28] =4;
        statAllCounter[29] =8;
        statAllCounter[30] =6;
        statAllCounter[31] =15;
        statAllCounter[32] =18;
        statAllCounter[33] =15;
        statAllCounter[34] =16;
        statAllCounter[35] =25;
        statAllCounter[36] =36;
        statAllCounter[37] =37;
        statAllCounter[38] =39;
        statAllCounter[39] =48;
        statAllCounter[40] =54;
        statAllCounter[41] =76;
        statAllCounter[42] =63;
        statAllCounter[43] =98;
        statAllCounter[44] =111;
        statAllCounter[45] =135;
        statAllCounter[46] =136;
        statAllCounter[47] =152;
        statAllCounter[48] =153;
        statAllCounter[49] =181;
        statAllCounter[50] =155;
        statAllCounter[51] =166;
        statAllCounter[52] =143;
        statAllCounter[53] =149;
        statAllCounter[54] =133;
        statAllCounter[55] =128;
        statAllCounter[56] =110;
        statAllCounter[57] =138;
        statAllCounter[58] =124;
        statAllCounter[59] =106;
        statAllCounter[60] =126;
        statAllCounter[61] =97;
        statAllCounter[62] =81;
        statAllCounter[63] =93;
        statAllCounter[64] =74;
        statAllCounter[65] =72;
        statAllCounter[66] =63;
        statAllCounter[67] =43;
        statAllCounter[68] =29;
        statAllCounter[69] =24;
        statAllCounter[70] =29;
        statAllCounter[71] =15;
        statAllCounter[72] =18;
        statAllCounter[73] =10;
        statAllCounter[74] =12;
        statAllCounter[75] =7;
        statAllCounter[76] =6;
        statAllCounter[77] =4;
        statAllCounter[78] =4;
        statAllCounter[79] =3;
        statAllCounter[80] =4;
        statAllCounter[81] =3;
        statAllCounter[82] =0;
        statAllCounter[83] =1;
        statAllCounter[84] =1;
        statAllCounter[85] =4;
        statAllCounter[86] =1;
        statAllCounter[87] =200;
        statAllCounter[88] =0;
        statAllCounter[89] =0;
        statAllCounter[90] =1;
        statAllCounter[91] =0;
        statAllCounter[92] =0;
        statAllCounter[93] =1;
        statAllCounter[94] =1;
        statAllCounter[95] =0;
        statAllCounter[96] =1;
        statAllCounter[97] =0;
        statAllCounter[98] =0;
        statAllCounter[99] =0;
        statAllCounter[100] =0;
        statAllCounter[101] =0;
        statAllCounter[102] =0;
        statAllCounter[103] =0;
        statAllCounter[104] =0;
        statAllCounter[105] =1;
        statAllCounter[106] =0;
        statAllCounter[107] =0;
        statAllCounter[108] =0;
        statAllCounter[109] =1;
        statAllCounter[110] =0;
        statAllCounter[111] =2;
        statAllCounter[112] =0;
        statAllCounter[113] =0;
        statAllCounter[114] =0;
        statAllCounter[115] =0;
        statAllCounter[116] =0;
        statAllCounter[117] =1;
        statAllCounter[118] =7;
        statAllCounter[119] =2;
        statAllCounter[120] =2;
        statAllCounter[121] =0;
        statAllCounter[122] =1;
        statAllCounter[123] =1;
        statAllCounter[124] =5;
        statAllCounter[125] =7;
        statAllCounter[126] =4;
        statAllCounter[127] =10;
        statAllCounter[128] =16;
        statAllCounter[129] =11;
        statAllCounter[130] =21;
        statAllCounter[131] =23;
        statAllCounter[132] =18;
        statAllCounter[133] =24;
        statAllCounter[134] =24;
        statAllCounter[135] =11;
        statAllCounter[136] =26;
        statAllCounter[137] =21;
        statAllCounter[138] =32;
        statAllCounter[139] =28;
        statAllCounter[140] =38;
        statAllCounter[141] =50;
        statAllCounter[142] =45;
        statAllCounter[143] =59;
        statAllCounter[144] =74;
        statAllCounter[145] =77;
        statAllCounter[146] =61;
        statAllCounter[147] =81;
        statAllCounter[148] =89;
        statAllCounter[149] =91;
        statAllCounter[150] =94;
        statAllCounter[151] =76;
        statAllCounter[152] =64;
        statAllCounter[153] =53;
        statAllCounter[154] =32;
        statAllCounter[155] =49;
        statAllCounter[156] =32;
        statAllCounter[157] =24;
        statAllCounter[158] =20;
        statAllCounter[159] =22;
        statAllCounter[160] =40;
        statAllCounter[161] =29;
        statAllCounter[162] =17;
        statAllCounter[163] =15;
        statAllCounter[164] =7;
        statAllCounter[165] =3;
        statAllCounter[166] =2;
        statAllCounter[167] =1;
        statAllCounter[168] =0;
        statAllCounter[169] =0;
        statAllCounter[170] =2;
        statAllCounter[171] =1;
        statAllCounter[172] =0;
        statAllCounter[173] =1;
        statAllCounter[174] =1;
        statAllCounter[175] =0;
        statAllCounter[176] =2;
        statAllCounter[177] =1;
        statAllCounter[178] =0;
        statAllCounter[179] =1;
        statAllCounter[180] =2;
        statAllCounter[181] =2;
        statAllCounter[182] =0;
        statAllCounter[183] =0;
        statAllCounter[184] =2;
        statAllCounter[185] =1;
        statAllCounter[186] =1;
        statAllCounter[187] =0;
        statAllCounter[188] =1;
        statAllCounter[189] =0;
        statAllCounter[190] =0;
        statAllCounter[191] =2;
        statAllCounter[192] =3;
        statAllCounter[193] =4;
        statAllCounter[194] =3;
        statAllCounter[195] =5;
        statAllCounter[196] =6;
        statAllCounter[197] =4;
        statAllCounter[198] =9;
        statAllCounter[199] =12;
        statAllCounter[200] =13;
        statAllCounter[201] =25;
        statAllCounter[202] =22;
        statAllCounter[203] =25;
        statAllCounter[204] =31;
        statAllCounter[205] =32;
        statAllCounter[206] =46;
        statAllCounter[207] =14;
        statAllCounter[208] =42;
        statAllCounter[209] =33;
        statAllCounter[210] =35;
        statAllCounter[211] =37;
        statAllCounter[212] =51;
        statAllCounter[213] =42;
        statAllCounter[214] =72;
        statAllCounter[215] =56;
        statAllCounter[216] =41;
        statAllCounter[217] =58;
        statAllCounter[218] =32;
        statAllCounter[219] =46;
        statAllCounter[220] =45;
        statAllCounter[221] =48;
        statAllCounter[222] =40;
        statAllCounter[223] =45;
        statAllCounter[224] =58;
        statAllCounter[225] =46;
        statAllCounter[226] =48;
        statAllCounter[227] =36;
        statAllCounter[228] =26;
        statAllCounter[229] =35;
        statAllCounter[230] =27;
        statAllCounter[231] =26;
        statAllCounter[232] =32;
        statAllCounter[233] =17;
        statAllCounter[234] =6;
        statAllCounter[235] =7;
        statAllCounter[236] =11;
        statAllCounter[237] =10;
        statAllCounter[238] =8;
        statAllCounter[239] =9;
        statAllCounter[240] =8;
        statAllCounter[241] =6;
        statAllCounter[242] =1;
        statAllCounter[243] =3;
        statAllCounter[244] =9;
        statAllCounter[245] =2;
        statAllCounter[246] =2;
        statAllCounter[247] =4;
        statAllCounter[248] =2;
        statAllCounter[249] =4;
        statAllCounter[250] =3;
        statAllCounter[251] =7;
        statAllCounter[252] =4;
        statAllCounter[253] =10;
        statAllCounter[254] =0;
        statAllCounter[255] =1;
        statAllCounter[256] =0;
        statAllCounter[257] =3;
        statAllCounter[258] =3;
        statAllCounter[259] =5;
        statAllCounter[260] =5;
        statAllCounter[261] =5;
        statAllCounter[262] =1;
        statAllCounter[263] =7;
        statAllCounter[264] =3;
        statAllCounter[265] =1;
        statAllCounter[266] =5;
        statAllCounter[267] =0;
        statAllCounter[268] =6;
        statAllCounter[269] =1;
        statAllCounter[270] =6;
        statAllCounter[271] =0;
        statAllCounter[272] =1;
        statAllCounter[273] =4;
        statAllCounter[274] =3;
        statAllCounter[275] =4;
        statAllCounter[276] =3;
        statAllCounter[277] =1;
        statAllCounter[278] =1;
        statAllCounter[279] =3;
        statAllCounter[280] =5;
        statAllCounter[281] =8;
        statAllCounter[282] =11;
        statAllCounter[283] =12;
        statAllCounter[284] =8;
        statAllCounter[285] =13;
        statAllCounter[286] =16;
        statAllCounter[287] =15;
        statAllCounter[288] =19;
        statAllCounter[289] =28;
        statAllCounter[290] =25;
        statAllCounter[291] =40;
        statAllCounter[292] =47;
        statAllCounter[293] =38;
        statAllCounter[294] =40;
        statAllCounter[295] =70;
        statAllCounter[296] =72;
        statAllCounter[297] =57;
        statAllCounter[298] =76;
        statAllCounter[299] =90;
        statAllCounter[300] =99;
        statAllCounter[301] =98;
        statAllCounter[302] =108;
        statAllCounter[303] =96;
        statAllCounter[304] =93;
        statAllCounter[305] =95;
        statAllCounter[306] =96;
        statAllCounter[307] =99;
        statAllCounter[308] =95;
        statAllCounter[309] =113;
        statAllCounter[310] =111;
        statAllCounter[311] =99;
        statAllCounter[312] =109;
        statAllCounter[313] =109;
        statAllCounter[314] =102;
        statAllCounter[315] =112;
        statAllCounter[316] =127;
        statAllCounter[317] =88;
        statAllCounter[318] =119;
        statAllCounter[319] =100;
        statAllCounter[320] =96;
        statAllCounter[321] =99;
        statAllCounter[322] =102;
        statAllCounter[323] =110;
        statAllCounter[324] =87;
        statAllCounter[325] =84;
        statAllCounter[326] =73;
        statAllCounter[327] =57;
        statAllCounter[328] =62;
        statAllCounter[329] =57;
        statAllCounter[330] =50;
        statAllCounter[331] =43;
        statAllCounter[332] =35;
        statAllCounter[333] =31;
        statAllCounter[334] =26;
        statAllCounter[335] =17;
        statAllCounter[336] =14;
        statAllCounter[337] =15;
        statAllCounter[338] =11;
        statAllCounter[339] =14;
        statAllCounter[340] =5;
        statAllCounter[341] =5;
        statAllCounter[342] =2;
        statAllCounter[343] =3;
        statAllCounter[344] =3;
        statAllCounter[345] =0;
        statAllCounter[346] =0;
        statAllCounter[347] =0;
        statAllCounter[348] =1;
        statAllCounter[349] =1;
        statAllCounter[350] =0;
        statAllCounter[351] =0;
        statAllCounter[352] =0;
        statAllCounter[353] =0;
        statAllCounter[354] =0;
        statAllCounter[355] =0;
        statAllCounter[356] =0;
        statAllCounter[357] =0;
        statAllCounter[358] =0;
        statAllCounter[359] =0;
        statAllSpeed[0] =0.0;
        statAllSpeed[1] =0.0;
        statAllSpeed[2] =0.0;
        statAllSpeed[3] =0.0;
        statAllSpeed[4] =0.0;
        statAllSpeed[5] =0.0;
        statAllSpeed[6] =0.0;
        statAllSpeed[7] =0.0;
        statAllSpeed[8] =0.0;
        statAllSpeed[9] =0.0;
        statAllSpeed[10] =0.0;
        statAllSpeed[11] =0.0;
        statAllSpeed[12] =0.0;
        statAllSpeed[13] =0.0;
        statAllSpeed[14] =0.0;
        statAllSpeed[15] =0.0;
        statAllSpeed[16] =0.0;
        statAllSpeed[17] =0.0;
        statAllSpeed[18] =18;
        statAllSpeed[19] =0.0;
        statAllSpeed[20] =0.0;
        statAllSpeed[21] =0.0;
        statAllSpeed[22] =0.0;
        statAllSpeed[23] =35.8;
        statAllSpeed[24] =44.8;
        statAllSpeed[25] =0.0;
        statAllSpeed[26] =88.8;
        statAllSpeed[27] =26.1;
        statAllSpeed[28] =90;
        statAllSpeed[29] =177.6;
        statAllSpeed[30] =124.2;
        statAllSpeed[31] =352.5;
        statAllSpeed[32] =419.4;
        statAllSpeed[33] =349.5;
        statAllSpeed[34] =379.2;
        statAllSpeed[35] =572.5;
        statAllSpeed[36] =853.2;
        statAllSpeed[37] =884.3;
        statAllSpeed[38] =889.2;
        statAllSpeed[39] =1128;
        statAllSpeed[40] =1193.4;
        statAllSpeed[41] =1725.2;
        statAllSpeed[42] =1411.2;
        statAllSpeed[43] =2205;
        statAllSpeed[44] =2553;
        statAllSpeed[45] =3051;
        statAllSpeed[46] =3032.8;
        statAllSpeed[47] =3344;
        statAllSpeed[48] =3396.6;
        statAllSpeed[49] =4000.1;
        statAllSpeed[50] =3425.5;
        statAllSpeed[51] =3668.6;
        statAllSpeed[52] =3131.7;
        statAllSpeed[53] =3352.5;
        statAllSpeed[54] =2939.3;
        statAllSpeed[55] =2828.8;
        statAllSpeed[56] =2420;
        statAllSpeed[57] =3132.6;
        statAllSpeed[58] =2728;
        statAllSpeed[59] =2385;
        statAllSpeed[60] =2784.6;
        statAllSpeed[61] =2211.6;
        statAllSpeed[62] =1814.4;
        statAllSpeed[63] =2129.7;
        statAllSpeed[64] =1702;
        statAllSpeed[65] =1648.8;
        statAllSpeed[66] =1417.5;
        statAllSpeed[67] =976.1;
        statAllSpeed[68] =623.5;
        statAllSpeed[69] =528;
        statAllSpeed[70] =623.5;
        statAllSpeed[71] =325.5;
        statAllSpeed[72] =390.6;
        statAllSpeed[73] =211;
        statAllSpeed[74] =262.8;
        statAllSpeed[75] =144.2;
        statAllSpeed[76] =136.2;
        statAllSpeed[77] =90.4;
        statAllSpeed[78] =86.8;
        statAllSpeed[79] =58.8;
        statAllSpeed[80] =74.8;
        statAllSpeed[81] =67.8;
        statAllSpeed[82] =0.0;
        statAllSpeed[83] =22.5;
        statAllSpeed[84] =24.1;
        statAllSpeed[85] =70;
        statAllSpeed[86] =20.4;
        statAllSpeed[87] =0;
        statAllSpeed[88] =0.0;
        statAllSpeed[89] =0.0;
        statAllSpeed[90] =15.7;
        statAllSpeed[91] =0.0;
        statAllSpeed[92] =0.0;
        statAllSpeed[93] =18.7;
        statAllSpeed[94] =15.8;
        statAllSpeed[95] =0.0;
        statAllSpeed[96] =21.4;
        statAllSpeed[97] =0.0;
        statAllSpeed[98] =0.0;
        statAllSpeed[99] =0.0;
        statAllSpeed[100] =0.0;
        statAllSpeed[101] =0.0;
        statAllSpeed[102] =0.0;
        statAllSpeed[103] =0.0;
        statAllSpeed[104] =0.0;
        statAllSpeed[105] =17.1;
        statAllSpeed[106] =0.0;
        statAllSpeed[107] =0.0;
        statAllSpeed[108] =0.0;
        statAllSpeed[109] =20.1;
        statAllSpeed[110] =0.0;
        statAllSpeed[111] =33.4;
        statAllSpeed[112] =0.0;
        statAllSpeed[113] =0.0;
        statAllSpeed[114] =0.0;
        statAllSpeed[115] =0.0;
        statAllSpeed[116] =0.0;
        statAllSpeed[117] =43;
        statAllSpeed[118] =290.5;
        statAllSpeed[119] =82.6;
        statAllSpeed[120] =73.8;
        statAllSpeed[121] =0.0;
        statAllSpeed[122] =39.2;
        statAllSpeed[123] =41.2;
        statAllSpeed[124] =189;
        statAllSpeed[125] =271.6;
        statAllSpeed[126] =166.4;
        statAllSpeed[127] =370;
        statAllSpeed[128] =606.4;
        statAllSpeed[129] =418;
        statAllSpeed[130] =787.5;
        statAllSpeed[131] =864.8;
        statAllSpeed[132] =703.8;
        statAllSpeed[133] =1005.6;
        statAllSpeed[134] =936;
        statAllSpeed[135] =420.2;
        statAllSpeed[136] =899.6;
        statAllSpeed[137] =791.7;
        statAllSpeed[138] =1203.2;
        statAllSpeed[139] =1069.6;
        statAllSpeed[140] =1478.2;
        statAllSpeed[141] =1875;
        statAllSpeed[142] =1678.5;
        statAllSpeed[143] =2295.1;
        statAllSpeed[144] =2834.2;
        statAllSpeed[145] =2964.5;
        statAllSpeed[146] =2324.1;
        statAllSpeed[147] =3102.3;
        statAllSpeed[148] =3426.5;
        statAllSpeed[149] =3530.8;
        statAllSpeed[150] =3647.2;
        statAllSpeed[151] =2941.2;
        statAllSpeed[152] =2483.2;
        statAllSpeed[153] =2056.4;
        statAllSpeed[154] =1257.6;
        statAllSpeed[155] =1906.1;
        statAllSpeed[156] =1305.6;
        statAllSpeed[157] =976.8;
        statAllSpeed[158] =830;
        statAllSpeed[159] =932.8;
        statAllSpeed[160] =1660;
        statAllSpeed[161] =1261.5;
        statAllSpeed[162] =731;
        statAllSpeed[163] =652.5;
        statAllSpeed[164] =270.9;
        statAllSpeed[165] =126.6;
        statAllSpeed[166] =77.2;
        statAllSpeed[167] =32;
        statAllSpeed[168] =0.0;
        statAllSpeed[169] =0.0;
        statAllSpeed[170] =72;
        statAllSpeed[171] =32.3;
        statAllSpeed[172] =0.0;
        statAllSpeed[173] =24.4;
        statAllSpeed[174] =34.2;
        statAllSpeed[175] =0.0;
        statAllSpeed[176] =49.4;
        statAllSpeed[177] =23.1;
        statAllSpeed[178] =0.0;
        statAllSpeed[179] =29.3;
        statAllSpeed[180] =44.8;
        statAllSpeed[181] =51.6;
        statAllSpeed[182] =0.0;
        statAllSpeed[183] =0.0;
        statAllSpeed[184] =82.6;
        statAllSpeed[185] =16.5;
        statAllSpeed[186] =21.3;
        statAllSpeed[187] =0.0;
        statAllSpeed[188] =23.8;
        statAllSpeed[189] =0.0;
        statAllSpeed[190] =0.0;
        statAllSpeed[191] =79.6;
        statAllSpeed[192] =97.2;
        statAllSpeed[193] =120;
        statAllSpeed[194] =72.6;
        statAllSpeed[195] =162.5;
        statAllSpeed[196] =234.6;
        statAllSpeed[197] =158.4;
        statAllSpeed[198] =350.1;
        statAllSpeed[199] =453.6;
        statAllSpeed[200] =518.7;
        statAllSpeed[201] =1030;
        statAllSpeed[202] =897.6;
        statAllSpeed[203] =1002.5;
        statAllSpeed[204] =1187.3;
        statAllSpeed[205] =1260.8;
        statAllSpeed[206] =1867.6;
        statAllSpeed[207] =551.6;
        statAllSpeed[208] =1587.6;
        statAllSpeed[209] =1273.8;
        statAllSpeed[210] =1309;
        statAllSpeed[211] =1420.8;
        statAllSpeed[212] =1841.1;
        statAllSpeed[213] =1558.2;
        statAllSpeed[214] =2692.8;
        statAllSpeed[215] =2094.4;
        statAllSpeed[216] =1508.8;
        statAllSpeed[217] =2146;
        statAllSpeed[218] =1161.6;
        statAllSpeed[219] =1725;
        statAllSpeed[220] =1669.5;
        statAllSpeed[221] =1756.8;
        statAllSpeed[222] =1488;
        statAllSpeed[223] =1710;
        statAllSpeed[224] =2059;
        statAllSpeed[225] =1734.2;
        statAllSpeed[226] =1785.6;
        statAllSpeed[227] =1296;
        statAllSpeed[228] =972.4;
        statAllSpeed[229] =1214.5;
        statAllSpeed[230] =963.9;
        statAllSpeed[231] =904.8;
        statAllSpeed[232] =1088;
        statAllSpeed[233] =610.3;
        statAllSpeed[234] =205.8;
        statAllSpeed[235] =241.5;
        statAllSpeed[236] =382.8;
        statAllSpeed[237] =317;
        statAllSpeed[238] =267.2;
        statAllSpeed[239] =272.7;
        statAllSpeed[240] =188.8;
        statAllSpeed[241] =187.8;
        statAllSpeed[242] =24.1;
        statAllSpeed[243] =87.9;
        statAllSpeed[244] =246.6;
        statAllSpeed[245] =67.8;
        statAllSpeed[246] =39.4;
        statAllSpeed[247] =98;
        statAllSpeed[248] =40.8;
        statAllSpeed[249] =104.8;
        statAllSpeed[250] =93.9;
        statAllSpeed[251] =157.5;
        statAllSpeed[252] =110;
        statAllSpeed[253] =277;
        statAllSpeed[254] =0.0;
        statAllSpeed[255] =28.1;
        statAllSpeed[256] =0.0;
        statAllSpeed[257] =73.2;
        statAllSpeed[258] =69;
        statAllSpeed[259] =108;
        statAllSpeed[260] =104.5;
        statAllSpeed[261] =106;
        statAllSpeed[262] =25.2;
        statAllSpeed[263] =124.6;
        statAllSpeed[264] =61.5;
        statAllSpeed[265] =24.2;
        statAllSpeed[266] =77.5;
        statAllSpeed[267] =0.0;
        statAllSpeed[268] =114.6;
        statAllSpeed[269] =19.6;
        statAllSpeed[270] =116.4;
        statAllSpeed[271] =0.0;
        statAllSpeed[272] =20.4;
        statAllSpeed[273] =72.4;
        statAllSpeed[274] =69.9;
        statAllSpeed[275] =81.6;
        statAllSpeed[276] =67.5;
        statAllSpeed[277] =23.3;
        statAllSpeed[278] =21.2;
        statAllSpeed[279] =63.6;
        statAllSpeed[280] =91;
        statAllSpeed[281] =179.2;
        statAllSpeed[282] =234.3;
        statAllSpeed[283] =243.6;
        statAllSpeed[284] =188;
        statAllSpeed[285] =291.2;
        statAllSpeed[286] =339.2;
        statAllSpeed[287] =336;
        statAllSpeed[288] =416.1;
        statAllSpeed[289] =618.8;
        statAllSpeed[290] =547.5;
        statAllSpeed[291] =888;
        statAllSpeed[292] =987;
        statAllSpeed[293] =832.2;
        statAllSpeed[294] =872;
        statAllSpeed[295] =1519;
        statAllSpeed[296] =1584;
        statAllSpeed[297] =1259.7;
        statAllSpeed[298] =1717.6;
        statAllSpeed[299] =2007;
        statAllSpeed[300] =2277;
        statAllSpeed[301] =2244.2;
        statAllSpeed[302] =2505.6;
        statAllSpeed[303] =2131.2;
        statAllSpeed[304] =2120.4;
        statAllSpeed[305] =2118.5;
        statAllSpeed[306] =2121.6;
        statAllSpeed[307] =2237.4;
        statAllSpeed[308] =2137.5;
        statAllSpeed[309] =2486;
        statAllSpeed[310] =2497.5;
        statAllSpeed[311] =2168.1;
        statAllSpeed[312] =2387.1;
        statAllSpeed[313] =2365.3;
        statAllSpeed[314] =2142;
        statAllSpeed[315] =2430.4;
        statAllSpeed[316] =2692.4;
        statAllSpeed[317] =1927.2;
        statAllSpeed[318] =2570.4;
        statAllSpeed[319] =2150;
        statAllSpeed[320] =2025.6;
        statAllSpeed[321] =2118.6;
        statAllSpeed[322] =2193;
        statAllSpeed[323] =2332;
        statAllSpeed[324] =1835.7;
        statAllSpeed[325] =1764;
        statAllSpeed[326] =1503.8;
        statAllSpeed[327] =1128.6;
        statAllSpeed[328] =1295.8;
        statAllSpeed[329] =1162.8;
        statAllSpeed[330] =995;
        statAllSpeed[331] =855.7;
        statAllSpeed[332] =700;
        statAllSpeed[333] =626.2;
        statAllSpeed[334] =522.6;
        statAllSpeed[335] =340;
        statAllSpeed[336] =280;
        statAllSpeed[337] =306;
        statAllSpeed[338] =225.5;
        statAllSpeed[339] =267.4;
        statAllSpeed[340] =104.5;
        statAllSpeed[341] =104.5;
        statAllSpeed[342] =32.4;
        statAllSpeed[343] =52.2;
        statAllSpeed[344] =57.3;
        statAllSpeed[345] =0.0;
        statAllSpeed[346] =0.0;
        statAllSpeed[347] =0.0;
        statAllSpeed[348] =17.4;
        statAllSpeed[349] =17.5;
        statAllSpeed[350] =0.0;
        statAllSpeed[351] =0.0;
        statAllSpeed[352] =0.0;
        statAllSpeed[353] =0.0;
        statAllSpeed[354] =0.0;
        statAllSpeed[355] =0.0;
        statAllSpeed[356] =0.0;
        statAllSpeed[357] =0.0;
        statAllSpeed[358] =0.0;
        statAllSpeed[359] =0.0;


        // Divides each sum by 3.6, the inverse of the km/h factor in GetSpeed, so the sums are in
        // m/s like those StatAdd accumulates.
        for(int k=0; k<count_grad; k++) statAllSpeed[k] /=3.6;
    }


}
