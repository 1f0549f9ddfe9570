/*
 * Draws a round attitude indicator: a compass ring turned by bearing, a sky disc with a ground
 * segment shifted by pitch and turned by roll, a roll scale, a pitch ladder, fixed wings and a
 * fading button for zeroing. onLocationUpdated gives pitch, roll and bearing targets to three
 * rotation animations. Those report each step through onAnimation, which stores the values that
 * myDraw reads. initData must run before initFrame, which sizes paints and paths from dspScale and
 * the centre point hWidth, hHeight; both must run before drawing.
 */
package briveto.gpsplot.gps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.MyDirection;

public class HorizonView extends NoniView {
	public HorizonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizonView(Context context) {
		super(context);
	}

	public HorizonView(Context context, int theme, int themeOption) {
		super(context, theme, themeOption);
	}

	public HorizonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static final int THEME_LIGHT=1;
	
	/**
	 * Item ids passed to the rotation animations and read back through getViewValue and
	 * onAnimation.
	 */
	public static final int VALUE_PITCH=1;
	public static final int VALUE_ROLL=2;
	public static final int VALUE_BEARING=3;
	// Compass point labels
	public static String[] CL = new String[] { "N", "NE", "E", "SE", "S", "SW",
			"W", "NW" };

	private float pitch;
	private float roll;
	private float bearing;

	private Paint pCompass;
	private Paint pSky;
	private Paint pGround;
	private Paint pGrad;
	private Paint pGradWings;
	private Paint pBack;
	private Paint pLine;
	private Paint pGradT;
	private Paint pGradLT;
	private Paint pGradRef;
	
	/**
	 * lRadius is the outer dial; radius is gradT smaller, leaving a ring for the compass labels.
	 */
	private float radius;
	private float lRadius;
	private float gradT;
	private float gradTxt;
	private float gradW;
	
	private Path upPath,wingsPath;
	private RectF outZone;

	private AnimationRotation animPitch;
	private AnimationRotation animRoll;
	private AnimationRotation animBearing;
	
	protected AnimationButton animButton;
	/**
	 * Paint used only to carry the zeroing button's alpha, which is also checked before a touch is
	 * accepted.
	 */
	protected Paint puvTar;
	
	private Paint nPaint(int col) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(col);
		p.setStyle(Paint.Style.FILL);
		return p;
	}
	
	/**
	 * Builds the animations and paints only when the base initData returns false, and passes that
	 * result on.
	 */
	protected boolean initData() {
		if (!super.initData()) {
			
			animation = new AnimationSet(this);
			animPitch = new AnimationRotation(this, VALUE_PITCH);
			animRoll = new AnimationRotation(this, VALUE_ROLL);
			animBearing = new AnimationRotation(this, VALUE_BEARING);
			animButton = new AnimationButton(this, 0, BUTTON_ALPHA, false);
			animation.add(animButton);
			animation.add(animPitch);
			animation.add(animRoll);
			animation.add(animBearing);
			animButton.startAnimate();
						
			puvTar = new Paint();
			// The button starts invisible; its fade animation raises the alpha through
			// onAnimation.
			puvTar.setAlpha(0);
			
			pCompass = nPaint(Color.rgb(0x20, 0x20, 0x20));

			pBack = nPaint(0xFF000000);
			pSky =nPaint(0xFF2060C0);
			pGround =nPaint(0xFFA07020);
			
			pGradRef =nPaint(Color.rgb(0x97, 0xC0, 0x25));
			pGradRef.setStyle(Paint.Style.STROKE);

			pGradWings =nPaint(Color.rgb(0x97, 0xC0, 0x25));
			pGradWings.setStyle(Paint.Style.STROKE);

			pGrad =nPaint(0xFFFFFFFF);
			pGrad.setStyle(Paint.Style.STROKE);

			pLine =nPaint(0xFFFFFFFF);
			pLine.setStyle(Paint.Style.STROKE);

			pGradT = nPaint(0xFFFFFFFF);
			pGradT.setTextAlign(Paint.Align.CENTER);

			pGradLT = nPaint(0xFFFFFFFF);
			pGradLT.setTextAlign(Paint.Align.LEFT);

			upPath = new Path();
			wingsPath = new Path();
			outZone = new RectF();
			return false;
		}
		return true;
	}

	protected boolean initFrame() {
		if (super.initFrame())
			return true;

		gradW = dspScale * 5.0f;
		pGradRef.setStrokeWidth(dspScale * 2.0f);
		pGradWings.setStrokeWidth(dspScale * 5.0f);
		pGrad.setStrokeWidth(dspScale * 2.0f);
		pLine.setStrokeWidth(dspScale);
		
		gradT = 12.0f*dspScale;
		gradTxt = gradT*1.5f;
		pGradT.setTextSize(gradTxt);
		pGradT.setTypeface(Typeface.DEFAULT_BOLD);
		pGradLT.setTextSize(gradT);
		
		// The dial fits the smaller of the two half sizes, so it stays round in any aspect ratio.
		lRadius = Math.min(hWidth, hHeight);
		radius = lRadius - gradT;

		// Small triangle pointing up just inside the top of the dial; drawn in the roll-rotated
		// frame, it marks the current roll on the scale.
		float x=hWidth;
		float y=hHeight-radius+gradW;
		upPath.reset();
		upPath.moveTo(x, y);
		upPath.lineTo(x-gradT*2f/3f, y+gradT);
		upPath.lineTo(x+gradT*2f/3f, y+gradT);
		upPath.lineTo(x, y);
		
		// Wing bars from both edges meet a V that dips gradTxt below the centre.
		wingsPath.reset();
		wingsPath.moveTo(hWidth-radius+gradTxt+gradT, hHeight);
		wingsPath.lineTo(hWidth-gradTxt, hHeight);
		wingsPath.lineTo(hWidth, hHeight+gradTxt);
		wingsPath.lineTo(hWidth+gradTxt, hHeight);
		wingsPath.lineTo(hWidth+radius-gradTxt-gradT, hHeight);
		
		// Bounding box of the sky disc, used by drawArc for the ground segment.
		outZone.set(hWidth - radius, hHeight - radius, hWidth + radius, hHeight+radius);
		return false;
	}

	/**
	 * Shows the magnitude only, so a roll or pitch of -12 reads "12".
	 */
	private String txtVal(float val) {
		return "" + (int) Math.abs(MyDirection.signedRound(val));
	}
	
	protected void myDraw(Canvas canvas) {
		Paint p=new Paint();
		p.setTextSize(30);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(0xFFFFFFFF);

		float rg=radius-gradW;
		int i;
		
		// background
		canvas.drawCircle(hWidth, hHeight, lRadius, pCompass);

		// compass labels
		canvas.save();
		// Turning by -bearing keeps the labels fixed to the world; each later 45° step places the
		// next of the eight labels.
		canvas.rotate(-bearing, hWidth, hHeight);
			pGradLT.setTypeface(Typeface.DEFAULT_BOLD);
			pGradLT.setTextAlign(Paint.Align.CENTER);
			for (i=0; i<CL.length; i++) {
				canvas.drawText(CL[i], hWidth, hHeight-radius-dspScale, pGradLT);
				canvas.rotate(45.0f, hWidth, hHeight);
			}
		canvas.restore();
		canvas.drawLine(hWidth, hHeight-lRadius, hWidth, hHeight-radius, pGrad);
		
		// sky
		canvas.drawCircle(hWidth, hHeight, radius, pSky);
		
		// ground
		float a;
		canvas.save();
		canvas.rotate(360-roll, hWidth, hHeight);
		// Pitch maps linearly to a horizon offset: ±60 degrees moves the line a full radius, and
		// anything beyond fills the disc with ground or leaves only sky.
		float vr=pitch/60.0f;
		if (vr<=-1) // ground only
			canvas.drawCircle(hWidth, hHeight, radius, pGround);
		else if (vr>=1f) {
			// sky only
		}
		else {
			// With useCenter false, a filled arc is the chord segment below the horizon. Example:
			// pitch 30 gives vr 0.5 and a = 30°, so the arc sweeps 120° from 30° to 150° and the
			// chord lies half a radius below centre. Pitch 0 gives the lower half, and negative
			// pitch sweeps more than 180°.
			a=(float)(Math.asin(vr)*180/Math.PI);
			canvas.drawArc(outZone, a, 180f-2f*a, false, pGround);
			canvas.drawLine(hWidth+radius*(float)Math.cos(a*Math.PI/180f), 
					hHeight+radius*(float)Math.sin(a*Math.PI/180f),
					hWidth+radius*(float)Math.cos(Math.PI-a*Math.PI/180f), 
					hHeight+radius*(float)Math.sin(Math.PI-a*Math.PI/180f), pLine);
		}
		canvas.restore();

		canvas.save();
		// Roll scale: seven ticks from -60° to +60°, 20° apart, labelled by magnitude.
		canvas.rotate(-60.0f, hWidth, hHeight);
			pGradLT.setTextAlign(Paint.Align.CENTER);
			pGradLT.setTypeface(Typeface.DEFAULT);
			for (i=-60; i<=60; i=i+20) {
				canvas.drawLine(hWidth, hHeight-rg, hWidth, hHeight-radius, pGrad);
				canvas.drawText(Math.abs(i)+"", hWidth, hHeight-rg+gradT, pGradLT);
				canvas.rotate(20f, hWidth, hHeight);
			}
		canvas.restore();
		
		canvas.save();
		canvas.rotate(360-roll, hWidth, hHeight);
			// 20° of pitch is the same pixel distance as in the vr mapping above, so ladder rungs
			// line up with the ground edge.
			float step=20.0f*radius/60.0f;
			int pt=0;
			pGradLT.setTextAlign(Paint.Align.LEFT);

			// The first rung sits on the horizon line; rungs go up, labelled 0, 20, 40, until they
			// near the top edge.
			float py=hHeight+vr*radius;
			while (py>gradT*3) {
				canvas.drawLine(hWidth-gradT, py, hWidth+gradT, py, pGrad);
				canvas.drawText(pt+"",hWidth+gradT+dspScale*4,py+gradT/2-dspScale*2,pGradLT);
				pt+=20;
				py-=step;
			}
			// The second loop goes down from the horizon, starting at 20, until it reaches the
			// scale ring.
			pt=20;
			py=hHeight+vr*radius+step;
			while (py<hHeight+rg) {
				canvas.drawLine(hWidth-gradT, py, hWidth+gradT, py, pGrad);
				canvas.drawText(pt+"",hWidth+gradT+dspScale*4,py+gradT/2-dspScale*2,pGradLT);
				pt+=20;
				py+=step;
			}
			// Black box behind the roll value, under the pointer, so the text reads over sky or
			// ground.
			py=hHeight-radius+gradW+gradT;
			canvas.drawRect(hWidth-gradT, py, hWidth+gradT, py+gradTxt, pBack);
			canvas.drawPath(upPath, pGradRef);
			canvas.drawText(txtVal(roll), hWidth, hHeight-radius+gradW+gradT+gradTxt-2f*dspScale, pGradT);
		canvas.restore();
		
		// Wings and the pitch readout are drawn after restore, so they stay level while the
		// horizon turns.
		canvas.drawPath(wingsPath, pGradWings);
		canvas.drawCircle(hWidth, hHeight, pGradWings.getStrokeWidth()/2f, pGradWings);
		
		canvas.drawRect(hWidth-radius, hHeight-gradTxt/2f,hWidth-radius+gradT*2f,hHeight+gradTxt/2f, pBack);
		canvas.drawText(txtVal(pitch), hWidth-radius+gradT, hHeight+gradTxt/2f-3f*dspScale, pGradT);
		
		// The zeroing button's visibility comes only from puvTar's alpha.
		canvas.drawBitmap(Global.buttons[Global.LBUTTON_HORIZON],0,dspSeparator,puvTar);
		
	}

	public void onLocationUpdated() {
		// Offsets come from the zeroing dialog. Pitch is offset minus reading, so the sign is
		// inverted; the int casts drop fractions before animating.
		animPitch.set((int) (Global.persistant.getPitchOffset()-Global.currentLocation.getPitch()));
		animRoll.set((int)(Global.currentLocation.getRoll()-Global.persistant.getRoolOffset()));
		animBearing.set((int) (Global.currentLocation.getDirection()));
	}

	public double getViewValue(int item) {
		switch (item) {
		case VALUE_PITCH:
			return pitch;
		case VALUE_ROLL:
			return roll;
		case VALUE_BEARING:
			return bearing;
		}
		return super.getViewValue(item);
	}
	
	protected void onAnimation(int sender,int item, int action, double v1, double v2) {
		int i;
		switch (sender) {
		case AnimationItem.ANIMATION_ROTATION: // rotation animation
			switch (action) {
			case 0:
				switch (item) {
				case VALUE_PITCH:
					pitch=(float)v1;
					break;
				case VALUE_ROLL:
					roll=(float)v1;
					break;
				case VALUE_BEARING:
					bearing=(float)v1;
					break;
				}
			}
			break;	
		case AnimationItem.ANIMATION_BUTTON: // button fade animation
			if (action==0) {
				// The fade value is rounded and clamped to the 0..255 alpha range.
				i=(int)Math.round(v1);
				if (i<0) i=0;
				if (i>255) i=255;
				puvTar.setAlpha(i);
				setDisplayUpdated(112);
			}
			break;
	    default:
	    	super.onAnimation(sender, item, action, v1, v2);
		}
	}
	
	
	public boolean onTouchEvent(MotionEvent event) {
		int bw=Global.buttons[26].getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Hits count only inside the button square below dspSeparator, and only while the
			// button is more than about a quarter visible.
			if ((event.getX()<bw)&&(event.getY()>=dspSeparator)&&((event.getY()<=dspSeparator+bw))&&(puvTar.getAlpha()>64)) {
				new AlertDialog.Builder(getContext())
				.setMessage(getResources().getString(R.string.tar_horizon))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores the current readings as offsets, then reapplies them, so pitch
						// and roll animate to zero.
						Global.persistant.setPitchOffset(Global.currentLocation.getPitch());
						Global.persistant.setRoolOffset(Global.currentLocation.getRoll());
						onLocationUpdated();
					}})
				.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}}).show();
				// Any other press resets the button animation instead.
				animButton.end();
			}
			else
				animButton.reset();
			break;
		}
		return super.onTouchEvent(event);
	}
	
}
