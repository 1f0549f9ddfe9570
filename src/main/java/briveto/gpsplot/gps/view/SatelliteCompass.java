/*
 * Draws a perspective compass: the compass bitmap is warped onto a projected square, and over it
 * are painted a bearing marker, up to four direction arrows, a rim, a top bitmap, satellites
 * placed by azimuth and elevation, and a bearing button. initData builds the geometry, the paints
 * and the faded satellite bitmaps. initFrame maps the bitmap corners and sets ref3d's centre and
 * scale for the view size. myDraw projects every 3D point through ref3d, viewed at alpha minus the
 * first animated direction, so the dial turns with heading. Tapping the button toggles bearing
 * mode, in which horizontal drags rotate and persist the bearing.
 */
package briveto.gpsplot.gps.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.MyDirection;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.tools.FastMath;
import briveto.gpsplot.tools.Point3d;
import briveto.gpsplot.tools.Referential3d;
import briveto.gpsplot.tools.ViewTools;
import briveto.gpsplot.units.UVDirection;

public class SatelliteCompass extends SatelliteView 
{
	private static final float TOP_HEIGHT = 0.07f;

	private float prevX = 0f;
	/**
	 * Forces myDraw to recompute the view, the bitmap matrix and TopRect; it starts true and is
	 * set by initFrame and by subclasses that change alpha or beta.
	 */
	protected boolean vueChanged = true;
	protected Paint pBold, pBitmap, pBearingLine, pBearing;
	private Path dspPath;
	private Referential3d ref3d;
	/**
	 * Corners on the z=0 plane at ±0.9, in the same order as the bitmap corners in mapBmp, so
	 * setPolyToPoly pairs them one to one.
	 */
	private Point3d[] map3d;
	private Point3d[][] bearing3d, dir3d;
	private float[] bearing2d, mapBmp, mapDsp;
	private Matrix matrix;
	RectF TopRect; 

	protected Bitmap[] satBitmap;
	private Point3d[] sat3d;
	
	protected int alpha, beta;
	
	protected AnimationButton animButton;
	
	protected int[] DIRECTION_COLOR;
	protected int MAIN_DIRECTION_COLOR, SECOND_DIRECTION_COLOR; 

	
	// bearing
	protected Paint puvBearing, puvBUnit;
	/**
	 * Bearing in degrees after MyDirection.round; alloc sets it to -1 before applying the
	 * persisted value.
	 */
	protected float bearing;
	protected UVDirection uvBearing;
	/**
	 * True while bearing mode is on: drags rotate the bearing and the marker and text use
	 * BAR_COLOR_USED.
	 */
	protected boolean setBearing;
	

	private float oldDirection = -999;
	
	private int viewOption;

	private static int SATELLITE_BMP_SIZE;

	private void initColor()
	{
		MAIN_DIRECTION_COLOR = Color.rgb(255, 64, 64);
		SECOND_DIRECTION_COLOR = Color.rgb(64, 64, 255);
		
		if (DIRECTION_COLOR == null)
			DIRECTION_COLOR = new int[4];
	}
	
	
	public SatelliteCompass(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		alloc();
	}

	public SatelliteCompass(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		alloc();
	}
	
	public SatelliteCompass(Context context, int theme,		int themeOption)
	{
		super(context, theme, themeOption);
		alloc();
	}

	public SatelliteCompass(Context context)
	{
		super(context);
		alloc();
	}
	
	/**
	 * Runs from every constructor; outside fake mode it applies the persisted bearing, and
	 * setBearing writes into bearing3d and uvBearing, which initData allocates.
	 */
	private void alloc()
	{
		if (!Global.isFake())
		{
			bearing = -1;
			setBearing(Global.persistant.getCompassBearing());
		}
	}
	
	
	@Override
	protected boolean initData()
	{
		// A true result from the base class stops here; this method returns false once everything
		// is built.
		if (super.initData())
			return true;
		
		alpha = 0;
		beta = 90;

		SATELLITE_BMP_SIZE = (int) (24 * dspScale);
		
		satAnim.setCompact(false);
		
		
		initColor();

		
		dspPath = new Path();
		ref3d = new Referential3d();
		
		map3d = new Point3d[4];
		map3d[0] = new Point3d(-0.9f, -0.9f, 0);
		map3d[1] = new Point3d(-0.9f,  0.9f, 0);
		map3d[2] = new Point3d( 0.9f, -0.9f, 0);
		map3d[3] = new Point3d( 0.9f,  0.9f, 0);
		
		
		
		bearing3d = new Point3d[4][];
		for (int j = 0; j != 3; j++)
		{
			bearing3d[j] = new Point3d[3];
			for (int i = 0; i != 3; i++)
				bearing3d[j][i] = new Point3d();
		}

		bearing3d[3] = new Point3d[2];
		bearing3d[3][0] = new Point3d();
		bearing3d[3][1] = new Point3d();
		bearing2d = new float[4];
		uvBearing = new UVDirection();
		matrix = new Matrix();
		
		mapBmp = new float[8];
		mapDsp = new float[8];
		
		dir3d = new Point3d[4][];
		for (int d = 0; d != 4; d++)
		{
			int nb = 3;
			if (d == 0)
				nb = 3; 
			dir3d[d] = new Point3d[nb];
			for (int i = 0; i != nb; i++)
				dir3d[d][i] = new Point3d();
		}
		

		pBitmap = new Paint();
		pBitmap.setFilterBitmap(true);

		
		sat3d = new Point3d[MyLocation.MAX_NB_SAT];
		for (int sat = 0; sat != sat3d.length; sat++)
		{
			sat3d[sat] = new Point3d();
		}
				

		// create satellite bitmap for each fade color
		long tm = System.currentTimeMillis();
		
		satBitmap = new Bitmap[NB_FADE_COLOR + 1];
		
		{
			int[] al = new int[SATELLITE_BMP_SIZE * SATELLITE_BMP_SIZE];

			// create alpha fader 
			float v;
			int dx, dy;
			for (int i = 0, y = 0; y != SATELLITE_BMP_SIZE; y++)
			{
				dy = y - (SATELLITE_BMP_SIZE / 2);
				dy *= dy;
				for (int x = 0; x != SATELLITE_BMP_SIZE; x++)
				{
					dx = x - (SATELLITE_BMP_SIZE / 2);
					// v is the distance from the centre divided by half the size, raised to the
					// fourth power by the two squarings, and alpha is 255 minus 255v, clamped.
					// Example with size 24: a pixel 6 from the centre gives v 0.5, then 0.0625,
					// and 255*0.0625 truncates to 15, so alpha is 240.
					v = (float) ((Math.sqrt(dx*dx + dy) / (float) SATELLITE_BMP_SIZE * 2));
					v *= v;
					v *= v;
					dx = Math.min((int) (255 * v), 255);
					dx = 255 - dx;
					al[i++] = Color.argb(dx, 0, 0, 0);
				}
			}
			
			for (int j = 0; j != NB_FADE_COLOR + 1; j++)
			{
				int c = FADE_COLOR[j] & 0xffffff;
				for (int i = 0, y = 0; y != SATELLITE_BMP_SIZE; y++)
					for (int x = 0; x != SATELLITE_BMP_SIZE; x++)
						al[i] = (al[i++] & 0xff000000) | c;
				satBitmap[j] = Bitmap.createBitmap(al, SATELLITE_BMP_SIZE, SATELLITE_BMP_SIZE, Bitmap.Config.ARGB_8888);	
			}
		}
		
		DIRECTION_COLOR[0] = MAIN_DIRECTION_COLOR;
		// Secondary directions use the second colour with falling alpha: d=1 gives 240, d=2 gives
		// 190, d=3 gives 140.
		for (int d = 1; d < 4; d++)
		{
			int a = 240 - ((d - 1) * 100 / 2);
			DIRECTION_COLOR[d] = Color.argb(a, 
					((Color.red(SECOND_DIRECTION_COLOR))),
					((Color.green(SECOND_DIRECTION_COLOR))), 
					((Color.blue(SECOND_DIRECTION_COLOR))));
		}
		
		TopRect = new RectF();
		
		pBold = new Paint();
		pBold.setStyle(Paint.Style.STROKE);
		pBold.setColor(Color.rgb(62, 9, 1));
		pBold.setStrokeWidth(12 * dspScale);
		
		pBearing = new Paint();
		pBearing.setStyle(Paint.Style.FILL);
		pBearing.setAntiAlias(true);
		
		pBearingLine = new Paint();
		pBearingLine.setColor(Color.RED);
		pBearingLine.setAlpha(200);
		pBearingLine.setStyle(Paint.Style.STROKE);
		pBearingLine.setStrokeWidth(3 * dspScale);
		pBearingLine.setAntiAlias(true);
		
		puvBearing = new Paint();
		puvBearing.setTextSize(24 * dspScale);
		// Text alpha starts at 0; onAnimation raises it from animButton, and onTouchEvent ignores
		// button taps while it is 64 or less.
		puvBearing.setAlpha(0);

		puvBUnit = new Paint();
		puvBUnit.setTextSize(18 * dspScale);
		puvBUnit.setAlpha(0);
		

		pId.setTextAlign(Paint.Align.LEFT);
		
		animButton = new AnimationButton(this, 0, BUTTON_ALPHA, false);
		animation.add(animButton);
		animButton.startAnimate();
		
		return false;
	}
	

	
	@Override
	protected boolean initFrame()
	{
		if (super.initFrame())
			return true;
		
		int wh = Math.max(width, height);

		Runtime.getRuntime().gc();

		// Bitmap corners bottom-left, bottom-right, top-left, top-right, matched in order to
		// map3d.
		mapBmp[0] = 0;
		mapBmp[1] = Global.compassBmp.getHeight();
		mapBmp[2] = Global.compassBmp.getWidth();
		mapBmp[3] = Global.compassBmp.getHeight();
		mapBmp[4] = 0;
		mapBmp[5] = 0;
		mapBmp[6] = Global.compassBmp.getWidth();
		mapBmp[7] = 0;

		ref3d.setCenter(width / 2, height / 2);
		// One unit is the short side divided by 2.1: 1080 pixels give about 514 pixels per unit,
		// just under the 540-pixel half side.
		ref3d.setScale(Math.min(width, height) / 2.1f);
		vueChanged = true;
		
		return false;
	}
	
	@Override
	protected void myDraw(Canvas canvas)
	{
		long tm = System.currentTimeMillis(); 
		
		
		int wh2 = Math.min(width, height);
		RectF rt;
		
		boolean chgDir = false;
		if (satAnim.directions[0].getDirection() != oldDirection)
			chgDir = true;
		oldDirection = satAnim.directions[0].getDirection();

		// change vue
		if (vueChanged || chgDir)
			ref3d.setVue(alpha - satAnim.directions[0].getDirection(), beta);
		
		// change matrix vue
		if (vueChanged || chgDir)
		{
			ref3d.convert(map3d, mapDsp);
			matrix.setPolyToPoly(mapBmp, 0, mapDsp, 0, 4);
		}
		
		if (vueChanged)
		{
			ref3d.getZ(TopRect, 1.0f, TOP_HEIGHT);
		}
		
		long tm_start = System.currentTimeMillis(); 
		
	
		// draw compass
		ViewTools.drawBitmapSync(canvas, Global.compassBmp, matrix, pBitmap);

		long tm_bmp = System.currentTimeMillis();
		

		// The rim is drawn twice: the full ring before the marker and arrows, then the lower half
		// (0° to 180° is the bottom on Android) after them, so that half overlaps the arrows. In
		// the 2D view rt stays empty and both arcs are skipped.
		rt = new RectF();

		// draw side
		if (!ref3d.isD2View())
		{
			ref3d.getZ(rt, 0.95f, 0.035f);
			canvas.drawArc(rt, 180, 360, false, pBold);
		}


		long tm_arc1 = System.currentTimeMillis();
		
		ref3d.convert(bearing3d[3], bearing2d);
		canvas.drawLines(bearing2d, pBearingLine);

		
		for (int i = 0; i != 3; i++)
		{
			ref3d.convert(bearing3d[i], dspPath);
			canvas.drawPath(dspPath, pBearing);
		}

		for (int d = 0; d != 4; d++)
		{
			// Directions whose extra is 0.001 or less are not drawn; extra scales the arrow
			// length.
			if (satAnim.directions[d].getExtra() > 0.001)
			{
				int dr = satAnim.directions[d].getDirection();
				
				float ex = satAnim.directions[d].getExtra() * 0.8f;
				float ex2;
				// Height falls with d: 0.04, about 0.0367, 0.0333 and 0.03.
				float h = 0.04f - (0.010000002f * d / 3);
				// The main direction is a needle whose base runs 0.1·ex either side of the centre,
				// perpendicular to dr, out to a tip at length ex.
				if (d == 0)
				{
					float sn = FastMath.sin(dr) * ex;
					float cs = FastMath.cos(dr) * ex;
					
					float sn01 = sn * 0.1f;
					float cs01 = cs * 0.1f;
					
					dir3d[d][0].set(-sn01, cs01, h);
					dir3d[d][1].set(cs, sn, h);
					dir3d[d][2].set(sn01, -cs01, h);
				}
				else
				{
					ex *= 0.9f;
					ex2 = ex * 0.75f;
					// Secondary arrows are wedges: the tip is at 0.9 of the length, the sides at
					// 0.75 of that, opened by dr2 degrees (12, 8 and 4 for d=1..3). Example d=2,
					// extra 1: tip 0.72, sides 0.54 at ±8°.
					int dr2 = 12 - ((d - 1) * 12 / 3);

					dir3d[d][0].set(FastMath.cos(dr + dr2) * ex2, FastMath.sin(dr + dr2) * ex2, h);
					dir3d[d][1].set(FastMath.cos(dr) * ex, FastMath.sin(dr) * ex, h);
					dir3d[d][2].set(FastMath.cos(dr - dr2) * ex2, FastMath.sin(dr - dr2) * ex2, h);
				}
				
				
				ref3d.convert(dir3d[d], dspPath);
				pBar.setColor(DIRECTION_COLOR[d]);
				canvas.drawPath(dspPath, pBar);
			}
		}

		long tm_dir = System.currentTimeMillis();

		// draw side again
		if (!ref3d.isD2View())
		{
			canvas.drawArc(rt, 0, 180, false, pBold);
		}
		long tm_arc2 = System.currentTimeMillis();

		
		// top
		ViewTools.drawBitmapSync(canvas, Global.compassTopBmp, null, TopRect, pBitmap);
		long tm_bmptop = System.currentTimeMillis();
		

		// draw satellite
		if (theme != 1 && Global.persistant.isShowSatellite())
		{
			PointF ps = new PointF();
			PointF ps2 = new PointF();
			RectF dst = new RectF();
			for (int sat = 0; sat != MyLocation.MAX_NB_SAT; sat++)
			{
				if (satAnim.satellites[sat].getPrn() != 0)
				{
					float sz;
					// Rounded extra1 × NB_FADE_COLOR picks both the stem colour and the bitmap;
					// satBitmap has NB_FADE_COLOR+1 entries, so extra1 must stay within 0..1.
					int cl = Math.round(satAnim.satellites[sat].getExtra1() * NB_FADE_COLOR);
					float ex = satAnim.satellites[sat].getExtra3() * 0.8f;

					// Spherical to Cartesian: horizontal radius ex·cos(elevation) along the
					// azimuth, height ex·sin(elevation); elevation 90 puts the satellite straight
					// above the centre at height ex.
					float cse = ex * FastMath.cos(satAnim.satellites[sat].getElevation());
					float x = cse * FastMath.cos(satAnim.satellites[sat].getAzimuth());
					float y = cse * FastMath.sin(satAnim.satellites[sat].getAzimuth());
					float z = ex * FastMath.sin(satAnim.satellites[sat].getElevation());
					
					sat3d[sat].set(x, y, z);
					ref3d.convert(sat3d[sat], ps);

					// draw line to dot
					if (!ref3d.isD2View()) 
					{	
						pBar.setColor(FADE_COLOR[cl]);
						// The stem's lower end is at z·(1 - extra2): extra2 0 gives a zero-length
						// stem, 1 drops it to the dial plane.
						ex = 1.0f - satAnim.satellites[sat].getExtra2();
						z *= ex;
						sat3d[sat].set(x, y, z);
						ref3d.convert(sat3d[sat], ps2);
						canvas.drawLine(ps.x, ps.y, ps2.x, ps2.y, pBar);
					}

					// draw dot
					sz = SATELLITE_BMP_SIZE * satAnim.satellites[sat].getSignalLevel() / 45f;

					dst.left = ps.x - sz;
					dst.right = ps.x + sz;
					dst.top = ps.y - sz;
					dst.bottom = ps.y + sz;
					ViewTools.drawBitmapSync(canvas, satBitmap[Math.round(satAnim.satellites[sat].getExtra1() * NB_FADE_COLOR)], null, dst, pBitmap);
				}
			}
		}
		long tm_sat = System.currentTimeMillis();
		
		// bearing btn
		int c;
		// setColor also replaces the paint's alpha, so the animated alpha is saved here and
		// restored after the colours are set.
		int alpha = puvBearing.getAlpha();
		if (setBearing)
		{
			c = BAR_COLOR_USED;
			pBearing.setColor(c);
			puvBearing.setColor(c);
			puvBUnit.setColor(c);
		}
		else
		{
			c = Color.rgb(64, 64, 64);
			pBearing.setColor(c);
			puvBearing.setColor(Color.WHITE);
			puvBUnit.setColor(Color.WHITE);
		}
		puvBearing.setAlpha(alpha);
		puvBUnit.setAlpha(alpha);
		// This local alpha hides the view-angle field; from here on it is the button's x position,
		// 0.
		alpha = 0;

		if (setBearing)
			canvas.drawBitmap(Global.buttons[Global.LBUTTON_BEARING_SEL], alpha, dspSeparator, puvBearing);
		else
			canvas.drawBitmap(Global.buttons[Global.LBUTTON_BEARING], alpha, dspSeparator, puvBearing);
		uvBearing.draw(canvas, puvBearing, puvBUnit, Global.buttons[Global.LBUTTON_BEARING].getWidth(), puvBearing.getTextSize(), Paint.Align.LEFT);
		
		infoLine(canvas, "srt:"+(tm_start-tm)+" bmp:"+(tm_bmp-tm_start)+" a1:"+(tm_arc1-tm_bmp)+" dir:"+(tm_dir-tm_arc1)+" a2:"+(tm_arc2-tm_dir)+" top:"+(tm_bmptop-tm_arc2)+" sat:"+(tm_sat-tm_bmptop)+" tt:"+(tm_sat-tm));
	
		
		int i = (int) Global.currentLocation.getCompass();
		int i1 = (int) Global.currentLocation.getBearing();
		infoLine(canvas, "compass:"+i+" brearing:"+i1+" corr:"+ ((int) MyLocation.compassCorr)+" =>"+((int) Global.currentLocation.getDirection()));
	}
	
	
	protected void setBearing(float bearing)
	{
		bearing = MyDirection.round(bearing);

		if (this.bearing != bearing)
		{
			Global.persistant.setCompassBearing(Math.round(bearing));
			this.bearing = bearing; 
			int ib = Math.round(bearing);
			// Marker geometry on plane h: b and c lie 0.8 and 0.6 along the bearing, and the d
			// offsets point at bearing+90°. Triangles 0 and 1 are the halves of the arrowhead,
			// 0.06 apart, and triangle 2 is the tail on the opposite side. Example bearing 0:
			// triangle 0 is (0.6,0.03), (0.8,0.03), (0.8,0.12).
			float h = 0.01f;
			float dx1 = FastMath.cos(ib + 90) * 0.12f;
			float dy1 = FastMath.sin(ib + 90) * 0.12f;
			float dx2 = FastMath.cos(ib + 90) * 0.03f;
			float dy2 = FastMath.sin(ib + 90) * 0.03f;
			float dx3 = FastMath.cos(ib + 90) * 0.09f;
			float dy3 = FastMath.sin(ib + 90) * 0.09f;
			float bx = FastMath.cos(ib) * 0.8f;
			float by = FastMath.sin(ib) * 0.8f;
			float cx = FastMath.cos(ib) * 0.6f;
			float cy = FastMath.sin(ib) * 0.6f;
			bearing3d[0][0].set(cx+dx2, cy+dy2, h);
			bearing3d[0][1].set(bx+dx2, by+dy2, h);
			bearing3d[0][2].set(bx+dx1, by+dy1, h);
			bearing3d[1][0].set(cx-dx2, cy-dy2, h);
			bearing3d[1][1].set(bx-dx2, by-dy2, h);
			bearing3d[1][2].set(bx-dx1, by-dy1, h);
			bearing3d[2][0].set(-cx, -cy, h);
			bearing3d[2][1].set(-bx-dx3, -by-dy3, h);
			bearing3d[2][2].set(-bx+dx3, -by+dy3, h);
			bearing3d[3][0].set(-bx, -by, h);
			bearing3d[3][1].set(bx, by, h);
			
			uvBearing.set(bearing);
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Local width is the button bitmap's width; the hit area is a square of that size at x 0,
		// y dspSeparator.
		int width = Global.buttons[Global.LBUTTON_BEARING].getWidth();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				animButton.reset();
				if (event.getX() < width && event.getY() >= dspSeparator && event.getY() <= dspSeparator + (width)
						&& puvBearing.getAlpha() > 64)
				{
					if (setBearing)
					{
						setBearing = false;
						animButton.setAlpha(180);
						animButton.setNeverEnd(false);
						animButton.end();
					}
					else
					{
						setBearing = true;
						animButton.setAlpha(255);
						animButton.setNeverEnd(true);
						animButton.reset();
					}
					setDisplayUpdated(1001);
				}
				prevX = event.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				if (setBearing)
				{
					// Example: a 30-pixel drag to the right at dspScale 1 lowers the bearing by 10
					// degrees.
					float dx = (event.getX() - prevX) / 3 / dspScale;
					setBearing(bearing - dx);
					prevX = event.getX();
					setDisplayUpdated(1002);
					// Moves are consumed only in bearing mode; other events return false so a
					// subclass can still handle them.
					return true;
				}
				break;
		}

		return false;
	}
	
	
	public void setViewOption(int viewOption)
	{
		this.viewOption = viewOption;
	}

	
	@Override
	protected void onAnimation(int sender, int item, int action, double v, double v2)
	{
		switch (sender)
		{
			case AnimationItem.ANIMATION_BUTTON:
				if (action == 0)
				{
					int alpha = (int) Math.round(v);
					if (alpha < 0) alpha = 0;
					if (alpha > 255) alpha = 255;
					puvBearing.setAlpha(alpha);
					puvBUnit.setAlpha(alpha);
					setDisplayUpdated(112);
				}
				break;

			default:
				super.onAnimation(sender, item, action, v, v2);
		}
	}
	
}
