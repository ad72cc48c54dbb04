package com.calronix.coloring.dora;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Offers a fixed palette of colours as buttons. A click reports the colour to the listener and
 * closes the dialog. White is left out, as ColorActivity takes it for "nothing picked".
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { Color.RED, 0xFFFF8000, Color.YELLOW, 0xFF00A000,
			Color.BLUE, 0xFF8000C0, 0xFF8B4513, Color.BLACK };
	private static final String[] NAMES = { "Red", "Orange", "Yellow", "Green", "Blue", "Purple",
			"Brown", "Black" };

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a colour");
		LinearLayout palette = new LinearLayout(getContext());
		palette.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < COLORS.length; i++) {
			final int color = COLORS[i];
			Button button = new Button(getContext());
			// The colour it opened with is marked.
			button.setText(color == initialColor ? "[ " + NAMES[i] + " ]" : NAMES[i]);
			button.setBackgroundColor(color);
			int brightness = Color.red(color) * 299 + Color.green(color) * 587
					+ Color.blue(color) * 114;
			button.setTextColor(brightness > 128000 ? Color.BLACK : Color.WHITE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			palette.addView(button);
		}
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(palette);
		setContentView(scroll);
	}
}
