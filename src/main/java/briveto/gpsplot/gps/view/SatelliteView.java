/*
 * Base view for satellite displays. initData builds the bar, border and id paints and a 17-step
 * color ramp, and attaches one satellite animation to the view's animation set. On each location
 * update, onLocationUpdated forwards the current satellites and three heading values to that
 * animation. Subclasses do the drawing. initData must have run before onLocationUpdated, because
 * the latter uses the animation it creates.
 */
package briveto.gpsplot.gps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.MyDirection;

public abstract class SatelliteView extends NoniView {
	protected final int NB_FADE_COLOR = 16;
	public static final int THEME_LIGHT = 1;

	protected int BORDER_COLOR, BAR_COLOR, BAR_COLOR_USED, ID_COLOR;
	/**
	 * Ramp of NB_FADE_COLOR + 1 colors, from BAR_COLOR at index 0 to BAR_COLOR_USED at the last
	 * index, filled in initData.
	 */
	protected int[] FADE_COLOR;
	protected Paint pBar, pBarBorder, pId;

	private MyDirection[] directions;

	SatelliteViewAnimation satAnim;

	public SatelliteView(Context context) {
		super(context);
	}

	public SatelliteView(Context context, int style, int theme) {
		super(context, style, theme);
	}

	public SatelliteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SatelliteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initColor() {
		BORDER_COLOR = Color.rgb(64, 64, 64);
		BAR_COLOR = Color.rgb(96, 96, 96);
		BAR_COLOR_USED = Color.rgb(151, 192, 37);
		ID_COLOR = Color.rgb(224, 224, 224);
		// Allocated only once, so repeated initialisation reuses the same array.
		if (FADE_COLOR == null)
			FADE_COLOR = new int[NB_FADE_COLOR + 1];
	}

	@Override
	protected boolean initData() {
		// When the parent reports true, nothing here is built and true is passed up.
		if (super.initData())
			return true;

		initColor();

		animation = new AnimationSet(this);

		satAnim = new SatelliteViewAnimation(this);
		animation.add(satAnim);

		pBar = new Paint();
		pBar.setAntiAlias(true);
		// Linear blend per channel; at i = 8, pct = 0.5, red (96+151)/2 = 123.5 truncates to 123,
		// green gives 144, and blue 66.5 truncates to 66.
		for (int i = 0; i != NB_FADE_COLOR + 1; i++) {
			float pct = ((float)i) / NB_FADE_COLOR;
			float ipct = 1f - pct;
			FADE_COLOR[i] = Color.rgb(
					(int)(Color.red(BAR_COLOR) * ipct + Color.red(BAR_COLOR_USED) * pct),
					(int)(Color.green(BAR_COLOR) * ipct + Color.green(BAR_COLOR_USED) * pct),
					(int)(Color.blue(BAR_COLOR) * ipct + Color.blue(BAR_COLOR_USED) * pct));
		}

		pBarBorder = new Paint();
		pBarBorder.setColor(BORDER_COLOR);
		pBarBorder.setStyle(Paint.Style.STROKE);
		pBarBorder.setAntiAlias(true);

		pId = new Paint();
		pId.setTextAlign(Paint.Align.CENTER);
		pId.setColor(ID_COLOR);
		pId.setAntiAlias(true);

		return false;
	}

	public static final int MAX_NB_DIRECTION = 4;

	@Override
	public void onLocationUpdated() {
		// The four slots are created on the first update and then reused; the fourth is not
		// written in this method, so it keeps its constructed state.
		if (directions == null) {
			directions = new MyDirection[MAX_NB_DIRECTION];
			for (int i = 0; i != MAX_NB_DIRECTION; i++)
				directions[i] = new MyDirection();
		}

		directions[0].setDirection(Math.round(Global.currentLocation.getDirection()));
		directions[1].setDirection(Math.round(Global.currentLocation.getBearing()));
		directions[2].setDirection(Math.round(Global.currentLocation.getCompass()));

		// setSatellites drops this update if an animation is already running.
		satAnim.setSatellites(Global.currentLocation.getGpsSatellites(), directions);
	}

	@Override
	protected abstract void myDraw(Canvas canvas);
}
