/*
 * Keeps a history of up to 999 samples of direction, speed and VMG, newest first, and draws it as
 * a bar chart into an ImageView. AddAVR shifts older samples back and puts the new one at index 0;
 * ClearAVR only resets the count. ShowData scales bars between GetMinValue, taken from VMG, and
 * GetMaxValue, taken from speed, then draws white speed bars and direction-tinted VMG bars up from
 * the bottom edge, grid lines, an optional red threshold line and value labels.
 */
package zenralor.root.ssst;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class SpeedTrend {
	private static final String TAG = "ErmakTreand";
	final int max_num = 1000;
	float direction[], speed[], VMG[];

	int count_val;

	public SpeedTrend() {
		direction = new float[max_num];
		speed = new float[max_num];
		VMG = new float[max_num];
		count_val = 0;
	}

	private int getColorSpeed() {
		return Color.WHITE;
	}

	private int getColorVMG(float direction) {
		float[] hsv = { direction, 0.9f, 1.0f };
		return Color.HSVToColor(hsv);
	}

	/**
	 * When full, the count stays at 999 and the oldest sample is pushed past the counted range.
	 */
	public void AddAVR(float direction_, float speed_, float VMG_) {
		for (int k = count_val; k > 0; k--) {
			direction[k] = direction[k - 1];
			speed[k] = speed[k - 1];
			VMG[k] = VMG[k - 1];
		}
		direction[0] = direction_;
		speed[0] = speed_;
		VMG[0] = VMG_;
		if (count_val < (max_num - 1)) count_val++;
	}

	public void ClearAVR() {
		count_val = 0;
	}

	/**
	 * Rounds the top speed up to a whole number, then up to a multiple of 4, at least 4: 9.2 gives
	 * 10, then 12; no samples give 4.
	 */
	public int GetMaxValue() {
		float max_speed = 0;
		for (int k = 0; k < count_val; k++) {
			if (speed[k] > max_speed) max_speed = speed[k];
		}
		int maxValue = (int) (max_speed + 0.999);
		maxValue = ((maxValue + 3) / 4) * 4;
		if (maxValue < 4) maxValue = 4;
		return maxValue;
	}

	/**
	 * Uses VMG, not speed: it truncates the lowest value, lowers it by 2 and rounds down to an
	 * even number, with 2 or less giving 0; 7.6 gives 7, then 5, then 4.
	 */
	public int GetMinValue() {
		if (count_val == 0) {
			return 0;
		}

		float min_speed = 1000f;
		for (int k = 0; k < count_val; k++) {
			if (VMG[k] < min_speed) min_speed = VMG[k];
		}

		int minValue = (int) (min_speed);
		if (minValue <= 2) minValue = 0;
		else {
			minValue -= 2;
			minValue = (minValue / 2) * 2;
		}
		return minValue;
	}

	public void ShowData(ImageView iv, int cfg_min_speed) {

		// Draws into the view's drawing-cache bitmap, which is then set back as the image.
		iv.setDrawingCacheEnabled(true);
		Bitmap bitmap = iv.getDrawingCache();
		Canvas canvas = new Canvas(bitmap);
		int height = canvas.getHeight();
		int width = canvas.getWidth();

		int scale = 3;

		// draw background
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.BLACK);
		canvas.drawRect(0, 0, width, height, p);

		if (count_val != 0) {
			int minValue = GetMinValue();
			int maxValue = GetMaxValue();
			int delta = maxValue - minValue;

			// auto scale
			scale = width / count_val;
			if (scale < 3) scale = 3;
			if (scale > 20) scale = 20;

			Paint pen1 = new Paint();
			pen1.setAntiAlias(true);
			pen1.setStrokeWidth(scale - 1);
			pen1.setColor(getColorSpeed());

			Paint pen2 = new Paint();
			pen2.setAntiAlias(true);
			pen2.setStrokeWidth(scale - 1);
			// Every bar starts at the bottom edge.
			float first = canvas.getHeight();

			for (int k = 0; k < count_val; k++) {
				// The newest sample is leftmost at x = scale; samples past the width are not
				// drawn.
				float cur = (k + 1) * scale;
				if (cur >= width) break;

				// Maps minValue to the bottom and maxValue to the top; for example height 200, min
				// 4, max 12 and speed 8 give y 100.
				float next = height * (1f - (speed[k] - minValue) / delta);
				canvas.drawLine(cur, first, cur, next, pen1);

				next = height * (1f - (VMG[k] - minValue) / delta);
				// Hue comes from the direction value in degrees, with saturation 0.7.
				float[] hsv = { direction[k], 0.7f, 1.0f };
				pen2.setColor(Color.HSVToColor(hsv));
				canvas.drawLine(cur, first, cur, next, pen2);
			}

			// draw grid lines
			p.setColor(Color.GRAY);
			p.setStrokeWidth(1);
			canvas.drawLine(0, 0, width, 0, p);
			canvas.drawLine(0, height / 2, width, height / 2, p);
			canvas.drawLine(0, height / 4, width, height / 4, p);
			canvas.drawLine(0, height * 3 / 4, width, height * 3 / 4, p);

			// The red line marks cfg_min_speed on the same scale and is drawn only when it is
			// below maxValue.
			if (maxValue > cfg_min_speed) {
				p.setColor(Color.RED);
				p.setStrokeWidth(1);
				float next = height * (1f - ((float) cfg_min_speed - minValue) / delta);
				canvas.drawLine(0, next, width, next, p);
			}

			p.setColor(Color.WHITE);

			// Labels max at the top, min at the bottom and their integer midpoint at the centre,
			// on both sides.
			int x = width - 20;
			canvas.drawText("" + maxValue, x, 20, p);
			canvas.drawText("" + minValue, x, height - 5, p);
			canvas.drawText("" + ((maxValue + minValue) / 2), x, height / 2 - 5, p);

			x = 10;
			canvas.drawText("" + maxValue, x, 20, p);
			canvas.drawText("" + minValue, x, height - 5, p);
			canvas.drawText("" + ((maxValue + minValue) / 2), x, height / 2 - 5, p);
		} else {
			p.setTextSize(48);
			p.setTextAlign(Paint.Align.CENTER);
			p.setColor(Color.RED);
			canvas.drawText("No Data", width / 2, height / 2, p);
		}

		iv.setImageBitmap(bitmap);
	}

}
