/*
 * Shows a polar diagram of sailing statistics that arrive as intent extras: a measurement count
 * and a speed sum for each of 360 one-degree headings. onResume loads the arrays, and
 * onToggleClicked recomputes the four preferred courses (calculeted_Kurses), redraws the image
 * (ShowStat) and fills the text table (ShowTable). Drawing works on the image view's drawing-cache
 * bitmap, in the static centre and radius that ShowStat derives from that bitmap. ShowWind records
 * the wind marker's bounding box, and touches inside that box let the user drag the wind
 * direction; a light preview is drawn while dragging and a full redraw happens on release.
 */
package zenralor.root.ssst;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Date;

public class Polar extends ActionBarActivity  implements OnTouchListener {
	
	/**
	 * Time of the last drag redraw; it only moves forward when the dragged direction actually
	 * changes.
	 */
	Date dateL_old;
    /**
     * azimut_set is the wind direction the user can drag and the one all calculations use; azimut
     * keeps the direction received in the extras.
     */
    int azimut_set;
    int azimut;
    /**
     * Half-width in degrees of the band that ClearValofIndex zeroes; onResume overwrites this
     * default.
     */
    static int cfg_ext_min_bearing_gals = 25;
    
    
    
    final double Koef_toRad = Math.PI/180;
    private final int count_grad =360;
    private final int minStatCounter = 500;
    /**
     * Total number of measurements, used as the denominator of getVes.
     */
    int statCounter;
	static int cfg_unitspeed;
	/**
	 * Defaults only; ShowStat replaces them from the bitmap size, and getDirection relies on the
	 * same centre.
	 */
	static float x0 = 230, y0 = 230, radius = 220;
	
	private static boolean wind_touch_on;
    private static boolean wind_XY_set;
    /**
     * Bounding box of the wind marker in bitmap pixels, filled by ShowWind and tested on
     * ACTION_DOWN.
     */
    private static  int wind_Xmin;
    private static  int wind_Xmax;
    private static  int wind_Ymin;
    private static  int wind_Ymax;
    
	private static final String TAG = "POLAR";
	
	/**
	 * Per-degree count and speed sum; the average speed of a degree is statAllSpeed[g] /
	 * statAllCounter[g].
	 */
	int[] statAllCounter;
    double[] statAllSpeed;
    
    boolean isChecked_Speed = false;
	boolean isChecked_VMG = false;
	boolean isChecked_Live = false;
	/**
	 * Threshold on getVes, which is a percentage, so 0.3 means 0.3 % of all measurements.
	 */
	static final float MinVes = 0.3f; 
    /**
     * Courses picked by calculeted_Kurses: indices 0 and 1 are the two fastest, 2 and 3 the two
     * slowest.
     */
    public int[] sportKurs = {0,0,0,0};
    @Override
 
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BarHide requests a window feature, which Android only allows before content is added, so
        // it must precede setContentView.
        BarHide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.polar_layout);  
       
        dateL_old= new Date();
        ImageView iv =(ImageView) findViewById(R.id.imageView);
        
        iv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN://0
					float sX = event.getX(); float sY = event.getY();
					// A drag only starts inside the wind marker, and only after ShowWind has drawn
					// it once and set wind_XY_set.
					if (wind_XY_set && sX >= wind_Xmin && sX <= wind_Xmax && sY >= wind_Ymin && sY <= wind_Ymax) {
						wind_touch_on=true;
					} else wind_touch_on=false;

					break;
				case MotionEvent.ACTION_UP://1
					if (wind_touch_on) { 
						azimut_set = getDirection(event.getX(), event.getY());
						// Releasing the drag triggers the full recompute and redraw with the new
						// direction.
						onToggleClicked(null);
					}
					wind_touch_on= false;
					break;
				case MotionEvent.ACTION_MOVE://2
					if (wind_touch_on) {
						Date dateL = new Date();
						// Integer division of the elapsed milliseconds by 50 is above zero only
						// once at least 50 ms have passed.
						if ((dateL.getTime()-dateL_old.getTime())/50 > 0) { // redraw at most every 50 ms
							int azimut_new =getDirection(event.getX(), event.getY());
							if (azimut_set != azimut_new) { 
								dateL_old=dateL;
								azimut_set=azimut_new;
								calculeted_Kurses();
								ShowTable();

								final ImageView iv =(ImageView) findViewById(R.id.imageView); 
								if (iv != null) {
									// Resetting the drawable gives a fresh background, so the
									// preview draws only the label and, when VMG is on, the VMG
									// curve and course dots, instead of the full layer set.
									iv.setImageResource(R.drawable.stat_layer); 
									iv.setDrawingCacheEnabled(true); 
									Bitmap bitmap = iv.getDrawingCache(); 
									if(bitmap != null) 
									{ 
										Canvas canvas = new Canvas(bitmap);
										iv.setImageBitmap(bitmap);							
										ShowLabel(canvas,azimut_set);
										if (isChecked_VMG && statCounter >= minStatCounter) {
											ShowStatSpeed(canvas, Color.argb(255, 0,137,49), false);
											ShowStatKurs(canvas);
										}
									} 
								}
							}
						}
					}
				}

				return true;
			}
        });   
    }
	/**
	 * Only logs; the image view uses the anonymous listener set in onCreate.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i(TAG, "onTouch2: " + event.getActionMasked());
    	return false;
    } 
	
	/**
	 * Reads all three toggle states, so it behaves the same whether called from a button or with
	 * null from the touch handler.
	 */
	public void onToggleClicked(View view) {

		ToggleButton toogleButton = ((ToggleButton) findViewById(R.id.stat_show_speed));
		isChecked_Speed =  toogleButton.isChecked();
		
		toogleButton = ((ToggleButton) findViewById(R.id.stat_show_vmg));
		isChecked_VMG =  toogleButton.isChecked();
		
		toogleButton = ((ToggleButton) findViewById(R.id.stat_show_live));
		isChecked_Live =  toogleButton.isChecked();
		
		
		        
        calculeted_Kurses();
		ShowStat();
		ShowTable();
 
	}
    
    private boolean isHighVersionOs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }   
    
    protected void BarHide() {
    	// On API 11 and above the platform action bar is hidden when one exists, otherwise the
    	// support bar is requested and hidden.
    	if (isHighVersionOs()) {
    		ActionBar actionBar = getActionBar();
    		if (actionBar != null) {    	
    			actionBar.hide();
    		} else {
    			this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    			getSupportActionBar().hide();   			
    		}
    	} else {    		
    		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    		getSupportActionBar().hide();
    	}

    }
    /**
     * Places a red dot 7 px outside the rim at each of the four chosen courses, using 0° at the
     * top and angles growing clockwise.
     */
    private void ShowStatKurs(Canvas canvas) {
   	    Paint paint = new Paint();
   	    paint.setAntiAlias(true);
	    paint.setColor(Color.RED);   	    
   		for (int k = 0; k < 4; k++) {
   			int g = sportKurs[k];   			
   			float x2 = (float) (x0 + (radius+7) *  Math.sin(g*Koef_toRad));
   			float y2 = (float) (y0 - (radius+7) *  Math.cos(g*Koef_toRad));
   			canvas.drawCircle(x2, y2, 5, paint);
    	}
   	}
    private void ShowStatCounter(Canvas canvas) {
    	
    	
	    int maxValue =getMaxCounter();
	    // Scale is cut to 92 % of the largest count and rounded down to a multiple of 4, so counts
	    // near the maximum reach past the rim; e.g. max 100 gives 92.
	    maxValue = (int)(maxValue*0.92)/4*4;    
	    float koef = radius/maxValue;
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setStrokeWidth(3);
	    paint.setColor(Color.argb(128, 128, 128, 128));
	    RectF oval = new RectF(); 
	     int g;   
	    for (g = 0; g < count_grad; g++) { 
	    	float d = koef * getCounter(g);
	    	oval.set(x0-d, y0-d, x0+d, y0+d);
			// Android measures arc angles clockwise from 3 o'clock, so adding 270 puts degree 0 at
			// the top; the 1.5° sweep makes neighbouring wedges overlap.
			canvas.drawArc(oval,g +270-0.5f,1.5f, true, paint);
		}    
	    
	    paint.setColor(Color.BLACK);
	    paint.setStrokeWidth(3);
    	float x2,y2; 
   	 	for (g = 0; g < count_grad; g++) { 
   	 		// Black rim points mark degrees holding more than MinVes percent of the measurements.
   	 		if (getVes(g)>MinVes) { 	
   	 			x2 = (float) (x0 + (radius+3) *  Math.sin(g*Koef_toRad));
   	 			y2 = (float) (y0 - (radius+3) *  Math.cos(g*Koef_toRad));   	 		
   	 	   	    canvas.drawPoint(x2, y2, paint);
   	 		}
		}
    }
      
    
    /**
     * With sign true the curve uses average speed, otherwise the wind-projected speed from
     * getKSpeed; the scale rounds the integer part of the maximum up to a multiple of 4, e.g. 9.7
     * gives 12.
     */
    private void ShowStatSpeed(Canvas canvas, int col, final boolean sign) {   	
   	    Paint paint = new Paint();
   	    paint.setAntiAlias(true);
	    paint.setColor(col);
	    paint.setStrokeWidth(2);
	    int maxValue =(int)getMaxSpeed();
	    maxValue =(maxValue +3)/4*4;

		float koef = radius/maxValue;
	
		float x1 = x0;float y1 = y0; 
		if (sign) { 
			y1 = y0 - getSpeed(0)*koef;
		} else { 
			y1 = y0 - getKSpeed(0)*koef;
		}
		float x2,y2; 
		// Starts at degree 1 because the first point, degree 0, was computed above.
		for (int g = 1; g < count_grad; g++) { 
			// These checks skip runs of one to three sparse degrees that are followed by a
			// populated one, so the curve bridges short gaps; longer sparse runs are drawn at
			// distance 0, through the centre. getVes returns 0 past 359, so lookahead at the end
			// counts as sparse.
			if (getVes(g) <= MinVes && getVes(g+1) > MinVes) {
				continue;
			} 
				if (getVes(g) <= MinVes && getVes(g+1) <= MinVes && getVes(g+2) > MinVes) {
				g++;
				continue;
			} 
			if (getVes(g) <= MinVes && getVes(g+1) <= MinVes && getVes(g+2) <= MinVes && getVes(g+3) > MinVes) {
				g+=2;
				continue;
			} 
			if (getVes(g) <= MinVes && getVes(g+1) <= MinVes && getVes(g+2) <= MinVes && getVes(g+3) > MinVes && getVes(g+4) > MinVes) {
				g+=3;
				continue;
			} 
   	 		float d = (getVes(g) <= MinVes) ? 0 : ((sign) ? getSpeed(g) : getKSpeed(g)) * koef;
   	 			x2 = (float) (x0 + d *  Math.sin(g*Koef_toRad));
   	 			y2 = (float) (y0 - d *  Math.cos(g*Koef_toRad));   	 		
   	 			if (x1 != x2 || y1 != y2) { 
   	 				canvas.drawLine(x1, y1, x2, y2, paint);
   	 			}   	 			
   	 			x1 = x2;
   	 			y1 = y2;
		}
		// Closes the curve back to the degree-0 point.
		x2 = x0;
		if (sign) { 
			y2 = y0 - getSpeed(0)*koef;
		} else { 
			y2 = y0 - getKSpeed(0)*koef;
		}
		canvas.drawLine(x1, y1, x2, y2, paint);
		paint.setColor(Color.BLACK);
		// Scale labels at the full and half radius along the horizontal axis to the right of the
		// centre.
		canvas.drawText(""+ maxValue, x0 + radius-15, y0-5, paint);
		canvas.drawText(""+maxValue/2, x0 + radius/2-15, y0-5, paint);
		
		}
    
    private void ShowStat() {
    	final ImageView iv =(ImageView) findViewById(R.id.imageView); 
		iv.setDrawingCacheEnabled(true); 
		iv.setImageResource(R.drawable.stat_layer); 
		final Bitmap bitmap = iv.getDrawingCache(); 
		if(bitmap != null) 
		{ 
			Canvas canvas = new Canvas(bitmap);
			// Centre and radius come from the bitmap; e.g. 400×300 gives x0 200, y0 150, radius
			// 142.5.
			y0 = canvas.getHeight()/2; 
			x0 = canvas.getWidth()/2; 
			radius = 0.95f * ((x0 < y0) ? x0 : y0);
			
			ShowWind(canvas,azimut_set);
			// Below 500 measurements only the wind marker is drawn, and a toast explains why.
			if (statCounter < minStatCounter) {
				Toast.makeText(Polar.this, R.string.FewMeasurements, Toast.LENGTH_LONG).show();
			} else {
					if (isChecked_Speed) 	ShowStatSpeed(canvas, Color.argb(255, 0,0,128), true);
					if (isChecked_VMG) 	ShowStatSpeed(canvas, Color.argb(255, 0,137,49), false);
					if (isChecked_Live) {
						ShowStatCounter(canvas);
						ShowStatKurs(canvas); 
					} 
			}
			iv.setImageBitmap(bitmap);
		} 
		
	}
    
    private void ShowTable() {
    	TextView textView = null;
		String stx = "";
    	textView = (TextView) findViewById(R.id.polTotal);
	    if (textView != null )textView.setText(String.valueOf(statCounter));

	    
		textView = (TextView) findViewById(R.id.polWind);
	    if (textView != null ) {
	    	// Shows "set / received" once the user has dragged the wind away from the received
	    	// direction.
	    	if (azimut_set != azimut) {stx += azimut_set + " / " + azimut; } else stx = ""+ azimut;
	    	textView.setText(stx);
	    }
    	// Course and VMG fields are only updated with enough data; otherwise they keep their
    	// previous text.
    	if (statCounter >= minStatCounter) {
    	
	        		
			    textView = (TextView) findViewById(R.id.stBackshtagDL);
		    	if (textView != null )textView.setText(String.valueOf(sportKurs[0]));
		    	textView = (TextView) findViewById(R.id.stBackshtagDR);
		    	if (textView != null ) textView.setText(String.valueOf(sportKurs[1])); 
		    	textView = (TextView) findViewById(R.id.stBeidewindDL);
		    	if (textView != null )textView.setText(String.valueOf(sportKurs[2]));
		    	textView = (TextView) findViewById(R.id.stBeidewindDR);
		    	if (textView != null )textView.setText(String.valueOf(sportKurs[3]));
		    	textView = (TextView) findViewById(R.id.stBackshtagVMG);
		    	if (textView != null ) {
		    		// The two fastest courses are averaged with a 0.3 % density threshold and the
		    		// two slowest with 0.2 %.
		    		stx = String.format("%1$.1f / %2$.1f", getSpeedAVR(sportKurs[0],0.3f), getSpeedAVR(sportKurs[1],0.3f) );
		    		textView.setText(stx);
		    	} 
		    	textView = (TextView) findViewById(R.id.stBeidewindVMG);
		    	if (textView != null ) {
		    		stx = String.format("%1$.1f / %2$.1f", getSpeedAVR(sportKurs[2],0.2f), getSpeedAVR(sportKurs[3],0.2f) );
		    		textView.setText(stx);
		    	}
    	
    	}
	    
    
    }
    
    /**
     * Average over all measurements, i.e. total speed sum divided by total count, converted by
     * SpeedbyUnit.
     */
    private float getSpeedAVR() {
    	float sumSpeed = 0;
    	int counter = 0;
    	for (int k = 0; k < count_grad; k++) {
    		counter = counter+ statAllCounter[k];
    		sumSpeed += statAllSpeed[k];    		
    	}
    	return SpeedbyUnit(sumSpeed/counter) ;
    }
    
    /**
     * Returns the most frequent degree whose average speed is below maxSpeed; ties keep the lower
     * index, and degree 0 is the starting candidate without a speed check.
     */
    private int getMaxIndexofCounter(final int[] val, final float maxSpeed) {
    	int res  = 0;
    	int maxValue = val[0];
    	for (int k = 1; k < count_grad; k++) {
    			if (val[k] > maxValue && getSpeed(k) < maxSpeed) {
    				maxValue = val[k]; res = k;
    			}
    	}
		return res;
    }
    /**
     * Zeroes lenght0 - 1 degrees on each side of index_start plus the index itself, wrapping at
     * 360; e.g. 90 with 25 clears 66..114.
     */
    private void ClearValofIndex(int[] val, final int index_start, final int lenght0) {
    	int index;
    	for (int k = 0; k < lenght0; k++) {
    		index = k+index_start; if (index >= 360) index = index - 360; val[index] = 0;
    		index = index_start-k; if (index < 0) index = index + 360; val[index] = 0;
    	}
    }
    
    /**
     * Multiplies by the factor for the unit code; e.g. 10 with code 1 gives 36, and unknown codes
     * leave the value unchanged.
     */
    private static float SpeedbyUnit(final float val) {
        float speed_ms = val;
		switch (cfg_unitspeed) {
			case 0:break;
			case 1: speed_ms *= 3.6;break;
			case 2: speed_ms *= 2.236936;break;
			case 3: speed_ms *= 1.943844;break;
		}
		return speed_ms;
    }
    
    /**
     * Index of the largest of four values; ties go to the lowest index.
     */
    private int getIndexMaxValue4(float s0, float s1, float s2, float s3) {
    	if (s0 >= s1 && s0 >= s2 && s0 >= s3) return 0;
		if (s1 >= s0 && s1 >= s2 && s1 >= s3) return 1;
		if (s2 >= s0 && s2 >= s1 && s2 >= s3) return 2;
		return 3;
    }

    public void calculeted_Kurses() {
    	int[] index = new int[4];
    	float[] stmp = new float[4];
    	final float SpeedAVR;

		// Works on a copy so the stored counts stay intact while bands are cleared.
		int[] tmp = new int[count_grad]; for (int k =0; k < count_grad; k++) tmp[k] = statAllCounter[k];  
		SpeedAVR = getSpeedAVR();
		
		// Degrees within the band around wind ±90 are excluded before any course is picked.
		int galfwind =  azimut_set + 90; if (galfwind >= 360) galfwind -= 360;
		ClearValofIndex(tmp, galfwind, cfg_ext_min_bearing_gals);
		galfwind =  azimut_set - 90; if (galfwind < 0) galfwind += 360;
		ClearValofIndex(tmp, galfwind, cfg_ext_min_bearing_gals);
		
		// The first two picks must be slower than the overall average; the last two have no speed
		// limit. Each pick clears a band around itself so the next pick lands at least
		// cfg_ext_min_bearing_gals degrees away.
		index[0] = getMaxIndexofCounter(tmp,SpeedAVR); ClearValofIndex(tmp, index[0], cfg_ext_min_bearing_gals);
		index[1] = getMaxIndexofCounter(tmp,SpeedAVR); ClearValofIndex(tmp, index[1], cfg_ext_min_bearing_gals);
		index[2] = getMaxIndexofCounter(tmp,9999f); ClearValofIndex(tmp, index[2], cfg_ext_min_bearing_gals);
		index[3] = getMaxIndexofCounter(tmp,9999f); 
		
		stmp[0] = getSpeed(index[0]); stmp[1] = getSpeed(index[1]); 
		stmp[2] = getSpeed(index[2]); stmp[3] = getSpeed(index[3]); 
		// Orders the four picks by average speed, highest first; a picked slot is set to 0 so the
		// next call finds the next fastest.
		int n = getIndexMaxValue4(stmp[0], stmp[1],stmp[2],stmp[3]); sportKurs[0]=index[n]; stmp[n] = 0;
		n = getIndexMaxValue4(stmp[0], stmp[1],stmp[2],stmp[3]); sportKurs[1]=index[n]; stmp[n] = 0;
		n = getIndexMaxValue4(stmp[0], stmp[1],stmp[2],stmp[3]); sportKurs[2]=index[n]; stmp[n] = 0;
		n = getIndexMaxValue4(stmp[0], stmp[1],stmp[2],stmp[3]); sportKurs[3]=index[n]; 
		
		int swap;
		// Within pair 0/1 the shorter clockwise arc runs from [0] to [1]; e.g. 100 and 260 stay in
		// that order, while 20 and 340 become 340 then 20 because their difference exceeds 180.
		// Pair 2/3 uses the opposite order.
		if (Math.abs(sportKurs[0]-sportKurs[1]) < 180) {
			if (sportKurs[0] > sportKurs[1]) {swap = sportKurs[0]; sportKurs[0]=sportKurs[1]; sportKurs[1]=swap;}
		} else {
			if (sportKurs[0] < sportKurs[1]) {swap = sportKurs[0]; sportKurs[0]=sportKurs[1]; sportKurs[1]=swap;}
		}
		
		if (Math.abs(sportKurs[2]-sportKurs[3]) < 180) {
			if (sportKurs[2] < sportKurs[3]) {swap = sportKurs[2]; sportKurs[2]=sportKurs[3]; sportKurs[3]=swap;}
		} else {
			if (sportKurs[2] > sportKurs[3]) {swap = sportKurs[2]; sportKurs[2]=sportKurs[3]; sportKurs[3]=swap;}
		}
    }
    
    
    /**
     * Count-weighted average of getKSpeed over the sector around grad, extending up to 44 degrees
     * each way. A degree is taken while it or the next degree outward reaches min_ves, so single
     * sparse degrees are bridged. grad itself is always included; the result is already in display
     * units.
     */
    public float getSpeedAVR(final int grad, final float min_ves) {
		if (grad < 0 || grad >= count_grad) return 0;
		float sumSpeed = getKSpeed(grad)*statAllCounter[grad]; int counter = statAllCounter[grad];		
		int k, g, g2;
		for (k = 1; k < 45; k++) {
			g = grad + k; if (g >= 360) g -= 360; g2=g+1; if (g2 >= 360) g2 -=360;
			if (getVes(g) >= min_ves || getVes(g2) >= min_ves) {
				sumSpeed += (getKSpeed(g)*statAllCounter[g]); counter += statAllCounter[g];
			} else break;
		}
		for (k = 1; k < 45; k++) {
			g = grad - k; if (g < 0) g +=360; g2=g-1; if (g2 < 0) g2 +=360;
			if (getVes(g) >= min_ves || getVes(g2) >= min_ves) {
				sumSpeed += (getKSpeed(g)*statAllCounter[g]); counter += statAllCounter[g];
			} else break;
		}
    	return (counter != 0) ?  sumSpeed/counter : 0;
    }
    
        /**
         * Largest raw count of any single degree, or 0 when all are empty.
         */
        public int getMaxCounter() {
    	int res  = 0;
    	for (int k = 0; k < count_grad; k++) {
    			if (res < statAllCounter[k])  res = statAllCounter[k];
    	}
		return res;
    }
    
    /**
     * Smoothed count with weights 1-2-1 over the neighbours, wrapping at 0 and 359; e.g. 4, 8, 12
     * gives 8.
     */
    public float getCounter(final int grad) {
    	if (grad < 0 || grad >= count_grad) return 0;
    	if (grad == 0) { 
			return (statAllCounter[359] + statAllCounter[0] + statAllCounter[0] + statAllCounter[1])*0.25f;
		} else if (grad == 359) {
			return (statAllCounter[358] + statAllCounter[359] + statAllCounter[359] + statAllCounter[0])*0.25f;
		} else {							
			return (statAllCounter[grad-1] + statAllCounter[grad] + statAllCounter[grad]+ statAllCounter[grad+1])*0.25f;
		} 
    }
    
    /**
     * Highest per-degree average speed in display units; empty degrees are ignored.
     */
    public float getMaxSpeed() {
    	float max = 0f;
    	for (int k=0; k < count_grad; k++) {
    		final float val;
    		if (statAllCounter[k]>0) {
    			val =  (float)(statAllSpeed[k]/statAllCounter[k]);
    			if (max < val) { max=val; }
    		} 
    	}
    	return SpeedbyUnit(max);
    }
    
    public float getSpeed(final int grad) {
    	return (grad >= 0 && grad < count_grad) && statAllCounter[grad] != 0 ?
    			SpeedbyUnit((float)(statAllSpeed[grad]/statAllCounter[grad])) : 0;
    }
    
    /**
     * Average speed times |cos(wind - heading)|, the part of the speed along the wind axis; e.g. 5
     * at 45° off the wind gives about 3.54.
     */
    public float getKSpeed(final int grad) {
    	return  ((grad >= 0 && grad < count_grad) && statAllCounter[grad] != 0) ?
    			 SpeedbyUnit((float)Math.abs((statAllSpeed[grad]/statAllCounter[grad])*Math.cos(Koef_toRad*(azimut_set-grad)))) : 0;
    }
    
    /**
     * Share of all measurements in this degree, in percent; e.g. 3 of 1000 gives 0.3, which does
     * not exceed MinVes.
     */
    public float getVes(final int grad) {	
		return ((grad >= 0 && grad < count_grad) && statAllCounter[grad] != 0) ?
				(100f*statAllCounter[grad]/statCounter) : 0;
	}

   	@Override
    protected void onDestroy() {
        super.onDestroy();
       
    }
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    @Override
    protected void onRestart() {
        super.onRestart();

    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
   
    private void ShowWind(final Canvas canvas, final int direction) {
    	// Draws 19 radial strokes from direction - 9 to direction + 9. Each degree off centre
    	// moves the inner end out by 3 % of the radius and the outer end by 1 %, and lowers alpha
    	// by 10. That gives 0.5r–0.9r at alpha 120 in the centre and 0.77r–0.99r at alpha 30 at
    	// the edges.
    	float RR =1; int DelAng =9;    	
    	Paint paint = new Paint(); paint.setAntiAlias(true);  paint.setStrokeWidth(4);
    	// Reset to extreme values so the first stroke sets the box.
    	wind_Ymin=99999;  wind_Xmin =99999; wind_Ymax=0; wind_Xmax=0;
    	for (int g = direction - DelAng; g <= direction + DelAng; g++) {
    		double radius_out = (0.9 + RR*0.01*Math.abs(direction - g)) * radius; 
    		double radius_in = (0.5 + 0.03*RR*Math.abs(direction - g)) * radius;
    		float x1 = (float) (x0 + Math.sin(g*Koef_toRad) * radius_in);
	   	 	float y1 = (float) (y0 - Math.cos(g*Koef_toRad) * radius_in);
	   	 	float x2 = (float) (x0 + Math.sin(g*Koef_toRad) * radius_out);
	   	 	float y2 = (float) (y0 - Math.cos(g*Koef_toRad) * radius_out);	   	 	
	   	 	paint.setColor(Color.argb(120 - Math.abs(direction - g)*10, 0,0,128));	   	 	 
	   	 	canvas.drawLine(x1, y1, x2, y2, paint);
	   	 	// remember the bounding box of the wind marker for touch handling
	   	 	if (x1 < wind_Xmin) wind_Xmin = (int)x1; if (x2 < wind_Xmin) wind_Xmin = (int)x2;
	   	 	if (y1 < wind_Ymin) wind_Ymin = (int)y1; if (y2 < wind_Ymin) wind_Ymin = (int)y2;
	   	 	if (x1 > wind_Xmax) wind_Xmax = (int)x1; if (x2 > wind_Xmax) wind_Xmax = (int)x2;
	   	 	if (y1 > wind_Ymax) wind_Ymax = (int)y1; if (y2 > wind_Ymax) wind_Ymax = (int)y2;
    	}
    	wind_XY_set = true;
    }    
    
    /**
     * Red 15 px circle on the rim at the dragged direction, used as the drag preview.
     */
    private void ShowLabel(final Canvas canvas, final int direction) {
    	float x =  (float)(x0 + radius * Math.sin(direction*Koef_toRad));
   	 	float y =  (float)(y0 - radius * Math.cos(direction*Koef_toRad));
    	Paint paint = new Paint(); paint.setAntiAlias(true); paint.setColor(Color.RED);
    	canvas.drawCircle(x, y, 15, paint);     	
    }    
  
    /**
     * Inverse of the drawing convention: atan2(x - x0, y0 - y) gives 0 at the top and 90 to the
     * right; a point left of centre gives -90, which becomes 270. The int cast truncates toward
     * zero.
     */
    private static int getDirection(float x, float y) {  		 
  		final int directionNew = (int)(180/Math.PI*Math.atan2(x-x0, y0-y));  
  		return (directionNew < 0) ? directionNew+360 : directionNew;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Loads all statistics and settings from the intent extras each time the activity resumes;
        // nothing is drawn until onToggleClicked runs.
        final Bundle extras = getIntent().getExtras();
		
		statCounter = extras.getInt("statCounter");
		cfg_unitspeed = extras.getInt("cfg_unitspeed");
		azimut_set = extras.getInt("cfg_wind_direction");
		// azimut keeps the received direction so ShowTable can show it next to a dragged one.
		azimut = azimut_set;
		statAllCounter = extras.getIntArray ("statAllCounter");
		statAllSpeed = extras.getDoubleArray("statAllSpeed"); 
	    cfg_ext_min_bearing_gals = extras.getInt("cfg_ext_min_bearing_gals");

	    TextView textView = null;
    	textView = (TextView) findViewById(R.id.polTotal);
	    if (textView != null )textView.setText(String.valueOf(statCounter));

		textView = (TextView) findViewById(R.id.polWind);
	    if (textView != null ) textView.setText(""+ azimut);    	    

    }
}
