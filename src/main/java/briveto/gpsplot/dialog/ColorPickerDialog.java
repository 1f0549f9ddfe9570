/*
 * Dialog that lets the user pick a color and a line width with a ColorPickerView and a SeekBar.
 * init looks up both views and wires the buttons. The seek bar drives the view's width, and OK
 * reports getColor through onSelected.
 */
package briveto.gpsplot.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import briveto.gpsplot.R;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.view.ColorPickerView;

/**
 * 
 * custom color picker
 *
 */
public class ColorPickerDialog extends PickerDialog implements SeekBar.OnSeekBarChangeListener {

	private ColorPickerView	colorPicker;
	private SeekBar			seekWidth;

	public ColorPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public ColorPickerDialog(Context context, int theme) {
		super(context, theme);
	}

	public ColorPickerDialog(Context context) {
		super(context);
	}

	@Override
	protected void init(int theme) {
		super.init(theme);
		// Picks are reported with the COLOR_PICKER sender.
		sender = PickerListener.COLOR_PICKER;
		setContentView(R.layout.color_list);
		setTitle(R.string.color_picker_title);

		seekWidth = (SeekBar) findViewById(R.id.width);
		seekWidth.setOnSeekBarChangeListener(this);

		colorPicker = (ColorPickerView) findViewById(R.id.colorPicker);

		Button okBt = (Button) findViewById(R.id.btOk);
		okBt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both buttons act on the initial press and return false, so the button's normal
				// touch handling still runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ColorPickerDialog.this.onSelected(getColor());
				}
				return false;
			}
		});

		Button cancelBt = (Button) findViewById(R.id.cancel);
		cancelBt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ColorPickerDialog.this.cancel();
				}
				return false;
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also runs when setColor moves the bar from code, since this ignores fromUser.
		colorPicker.setColorWidth(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public int getColor() {
		return colorPicker.getColor();
	}

	public void setColor(int color) {
		// Needs init to have run, because both views are looked up there; the bar is then moved to
		// the view's width.
		colorPicker.setColor(color);
		seekWidth.setProgress(colorPicker.getColorWidth());
	}
}
