/*
 * Shows a picture decoded from a resource id passed in the launch intent and flood-fills the
 * tapped region with the colour last chosen in a ColorPickerDialog. A touch-up is mapped into
 * bitmap pixels, and startColoring then runs on a new thread. That thread copies the bitmap, lets
 * fillImage recolour the region in the copy, and posts the copy back to the view. The status field
 * is written by the touch listener, startColoring and fillImage, and keeps a second fill from
 * starting while one runs. newColor is set by colorChanged and read on both threads.
 */
package com.calronix.coloring.dora;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;
import java.util.Vector;

public class ColorActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {
	ImageView img;
	Bitmap bMapBg;
	/**
	 * Scratch buffer of picw * pich ARGB ints, sized in onCreate and refilled from bMapBg at the
	 * start of each fill.
	 */
	int[] pix;
	int pich, picw;
	/**
	 * oldColor is the seed pixel's colour; only pixels equal to it are repainted, and it is reset
	 * to -1 after each fill.
	 */
	int oldColor, newColor;
	int recrCount;
	/**
	 * Last touch point, in view coordinates at first and in bitmap pixels once ACTION_UP has
	 * mapped it.
	 */
	int X;
	int Y;
	Handler handler;
	ProgressDialog myProgressDialog = null;
	/**
	 * "Ended" means idle; "Started" and "Filling" both mean a fill is in progress, so the touch
	 * listener refuses new fills.
	 */
	String status = "Ended";
	/**
	 * Called directly on the UI thread, not posted. It creates a fresh dialog that touches outside
	 * can't dismiss, and stores it where startColoring can dismiss it.
	 */
	private Runnable showUpdate = new Runnable() {
		public void run() {
			myProgressDialog = new ProgressDialog(ColorActivity.this);
			myProgressDialog.show();
			myProgressDialog.setCanceledOnTouchOutside(false);
			myProgressDialog.setContentView(R.layout.input_color);
		}
	};

	private static final String COLOR_PREFERENCE_KEY = "color";

	private static final String EXTRA = "extra";
	private static final String LAUNCH_ACTION = "com.calronix.coloring.dora.COLOR";

	/**
	 * Builds the intent that opens this screen for a drawable; onCreate reads resId back under
	 * EXTRA. FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of this screen
	 * in the task.
	 */
	public static Intent createIntent(int resId) {
		Intent i = new Intent(LAUNCH_ACTION);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(EXTRA, resId);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		img = (ImageView) findViewById(R.id.ImageView01);
		Intent intent = getIntent();
		// Precondition: the extra must name a decodable drawable, because bMapBg is used without a
		// check just below.
		int resId = intent.getIntExtra(EXTRA, -1);
		bMapBg = BitmapFactory.decodeResource(getResources(), resId);
		img.setImageBitmap(bMapBg);
		pich = bMapBg.getHeight();
		picw = bMapBg.getWidth();
		pix = new int[picw * pich];
		// White stands for "nothing picked yet", and no fill starts until colorChanged replaces
		// it.
		newColor = Color.WHITE;

		img.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int eventaction = event.getAction();
				X = (int) event.getX();
				Y = (int) event.getY();

				switch (eventaction) {
				case MotionEvent.ACTION_UP:
					img.setClickable(false);
					X = (int) event.getX();
					Y = (int) event.getY();
					// Maps the touch point from view-local coordinates to the bitmap's pixels: past
					// the view's padding, then back through the image's scaling and offset.
					float[] point = { X - v.getPaddingLeft(), Y - v.getPaddingTop() };
					Matrix toBitmap = new Matrix();
					img.getImageMatrix().invert(toBitmap);
					toBitmap.mapPoints(point);
					// For example, with no padding and an image matrix that scales by 2, a touch
					// at (100, 60) maps to pixel (50, 30).
					X = (int) point[0];
					Y = (int) point[1];

					System.out.println("new color- " + newColor);

					// A fill starts only when a non-white colour has been picked, the tap lies on
					// the picture and no fill is running. The status changes before the thread
					// starts, so further taps are ignored until the fill ends.
					if (newColor != Color.WHITE && status == "Ended" && X >= 0 && Y >= 0
							&& X < picw && Y < pich) {
						// The dialog is shown before the thread starts, so myProgressDialog is
						// already set when startColoring checks it.
						showUpdate.run();
						status = "Started";

						// The fill runs off the UI thread, and the Runnable reads the X and Y
						// fields when it runs.
						new Thread(new Runnable() {
							@Override
							public void run() {
								startColoring(X, Y);
							}
						}).start();
					}
				}
				// This runs for every action, so the view is clickable again after ACTION_UP.
				// Returning true keeps the gesture's later events coming here.
				img.setClickable(true);
				return true;
			}

		});

		Button pick_color = (Button) findViewById(R.id.pick_color);
		pick_color.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on the colour last saved by colorChanged, or on white if none
				// was saved.
				int color = PreferenceManager.getDefaultSharedPreferences(
						ColorActivity.this).getInt(COLOR_PREFERENCE_KEY,
						Color.WHITE);
				new ColorPickerDialog(ColorActivity.this, ColorActivity.this,
						color).show();
			}
		});
	}

	/**
	 * Runs on the worker thread. It copies bMapBg into a new mutable bitmap of the same size and
	 * config, reads the seed colour from the copy and fills the copy. It then swaps the copy into
	 * bMapBg and posts it to the view, because views may only be changed on the UI thread.
	 */
	private void startColoring(int posX, int posY) {
		bMapBg.getPixels(pix, 0, picw, 0, 0, picw, pich);
		Bitmap bMapTemp = Bitmap.createBitmap(picw, pich, bMapBg.getConfig());
		bMapTemp.setPixels(pix, 0, picw, 0, 0, picw, pich);
		oldColor = bMapTemp.getPixel(posX, posY);
		Log.d("", "oldColor " + oldColor);
		Log.d("", "newColor " + newColor);

		System.out.println("oldColor " + oldColor);
		System.out.println("newColor " + newColor);
		status = "Started";
		// This repeats the touch listener's white check. Black pixels, and a region that already
		// has the picked colour, are never filled from.
		if ((newColor != Color.WHITE) && (oldColor != Color.BLACK) && (oldColor != newColor)) {
			fillImage(posX, posY, bMapTemp);
		}
		// Status is reset before the view update is posted, so a tap can start a new fill from
		// this point on.
		status = "Ended";
		bMapBg = bMapTemp;
		oldColor = -1;
		img.post(new Runnable() {
			public void run() {
				img.setImageBitmap(bMapBg);
			}
		});
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}

	/**
	 * Scanline flood fill of the 4-connected oldColor region around (posX, posY). Seeds are held
	 * as "x,y" strings. Each pass takes the last seed, paints its row both ways, then scans the
	 * rows above and below the painted span. New seeds go to the front of the list, so seeds are
	 * handled in the order they were added. The contains checks stop a waiting point from being
	 * queued twice.
	 */
	private void fillImage(int posX, int posY, Bitmap bMapTemp) {
		List<String> queue = new Vector<String>();
		int count = 0;

		Log.d("", "Fill Start ");
		status = "Filling";
		// If the seed no longer has oldColor, the loop never runs and nothing is painted.
		if (bMapTemp.getPixel(posX, posY) == oldColor)
			queue.add(posX + "," + posY);

		while (queue.size() > 0) {
			count++;

			String Pos = queue.get(queue.size() - 1);
			int ind = 0;
			while (ind < Pos.length() && Pos.charAt(ind) != ',') {
				ind++;
			}
			int x = Integer.parseInt(Pos.substring(0, ind));
			int y = Integer.parseInt(Pos.substring(ind + 1, Pos.length()));
			bMapTemp.setPixel(x, y, newColor);
			Log.d("", "value - " + bMapTemp.getPixel(x, y));
			int fillLeft = x;
			int fillRight = x;
			do {
				bMapTemp.setPixel(fillLeft, y, newColor);
				fillLeft--;
			} while ((fillLeft >= 0) && (fillLeft < picw) && (bMapTemp.getPixel(fillLeft, y) == oldColor));
			// Example: seed x=10 in a row where oldColor spans x=7..12. The left loop stops with
			// fillLeft=6, which becomes 7 here; the right loop stops at 13, which becomes 12. The
			// span is 7..12.
			fillLeft++;
			do {
				bMapTemp.setPixel(fillRight, y, newColor);
				fillRight++;
			} while ((fillRight > 0) && (fillRight < picw) && (bMapTemp.getPixel(fillRight, y) == oldColor));
			fillRight--;
			// firstAbove/firstBelow queue the first matching pixel above or below. borderAbove and
			// borderBelow mark a run of another colour, so the next matching pixel after it is
			// queued as a separate seed.
			boolean firstAbove = true;
			boolean firstBelow = true;
			boolean borderAbove = false;
			boolean borderBelow = false;
			// This holds for any seed inside the bitmap, since both ends were pulled back inside
			// above.
			if ((fillLeft >= 0) && (fillRight < picw)) {
				int x1 = fillLeft;
				while (x1 <= fillRight) {
					// Rows outside the bitmap are never queued, so any value works there
					int colorAbove = y > 0 ? bMapTemp.getPixel(x1, y - 1) : newColor;
					int colorBelow = y + 1 < pich ? bMapTemp.getPixel(x1, y + 1) : newColor;
					if ((firstAbove) && (y - 1 >= 0) && (colorAbove == oldColor)) {
						if (!queue.contains(x1 + "," + (y - 1))) {
							queue.add(0, x1 + "," + (y - 1));
						}
						firstAbove = false;
					}
					// Example above row old, old, black, old: the first old is queued through
					// firstAbove, black sets borderAbove, and the last old is queued as a second
					// seed.
					if (!borderAbove) {
						if ((y - 1 >= 0) && (colorAbove != oldColor)
								&& (colorAbove != newColor)) {
							borderAbove = true;
						}
					} else {
						if ((y - 1 >= 0) && (colorAbove == oldColor)) {
							borderAbove = false;
							if (!queue.contains(x1 + "," + (y - 1))) {
								queue.add(0, x1 + "," + (y - 1));
							}
						}
					}
					if ((firstBelow) && (y + 1 < pich)
							&& (colorBelow == oldColor)) {
						if (!queue.contains(x1 + "," + (y + 1)))
							queue.add(0, x1 + "," + (y + 1));
						firstBelow = false;
					}
					if (!borderBelow) {
						if ((y + 1 < pich) && (colorBelow != oldColor)
								&& (colorBelow != newColor)) {
							borderBelow = true;
						}
					} else {
						if ((y + 1 < pich) && (colorBelow == oldColor)) {
							borderBelow = false;
							if (!queue.contains(x1 + "," + (y + 1))) {
								queue.add(0, x1 + "," + (y + 1));
							}
						}
					}
					x1++;
				}
			}
			// The seed just processed is still last, because every seed added during this pass
			// went to the front.
			queue.remove(queue.size() - 1);
		}
		Log.d("", "Fill End");
	}

	@Override
	public void colorChanged(int color) {
		// Called by ColorPickerDialog. Saves the pick for the next picker and makes it the fill
		// colour. Choosing white disables filling, because both the touch listener and
		// startColoring reject white.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(COLOR_PREFERENCE_KEY, color).commit();
		newColor = color;
	}

}
