/*
 * Abstract Android view base that times each frame, draws two kinds of buttons and routes
 * animation callbacks to fading push buttons. onDraw holds paintLock and runs startDraw, the
 * subclass's myDraw, the push buttons, endDraw, and then the info line. Row buttons are described
 * by bit flags in buttonStatus; drawButton records their positions in buttonPos, and
 * getButtonPressed hit-tests against those positions. Push buttons get their alpha from
 * AnimationButton callbacks that arrive through onAnimation. initData must run, and animation must
 * be set, before any push button is added.
 */
package briveto.gpsplot.gps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.tools.ViewTools;
import briveto.gpsplot.view.MyView;

public abstract class NoniView extends MyView {
    /**
     * Default target alpha that the shorter addPushButton passes to each button's animations.
     */
    static final int BUTTON_ALPHA=200;
    
    // Bit flags stored in buttonStatus.
    final static int BUTTON_ACTIVE=1;
    final static int BUTTON_DISPLAYED=2;
    final static int BUTTON_SELECTED=4;

    /**
     * One decimal place with no forced leading zero, so 0.5 prints as ".5" and 12.34 as "12.3".
     */
    static protected final DecimalFormat df1d=new DecimalFormat("#.0");
    
    protected boolean rendering,compact;
    protected int displayTime,fullDisplayTime, animTime,nbFrame,dspSeparator;
    private long start,startInvalidate;
    private long lastStart;
    protected float maxFPS,FPS;
    protected Paint pButton,pButtonRecord,pButtonActive,pInfo,pInfoBack,pSel;
    protected int buttonPressed,buttonOffset;
    protected Point[] buttonPos;
    protected int[] buttonStatus;
    private int infoLineIdx;
    protected AnimationSet animation;
    protected Vector<PushButton> pushButtons;
    /**
     * Points at this view once initView has run; PushButton hands it to its animations.
     */
    protected NoniView noniView;

	public NoniView(Context context) {
		super(context);
	}

	public NoniView(Context context, int theme, int theme2) {
		super(context, theme, theme2);
	}

	public NoniView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoniView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override protected void initView() {
    	super.initView();
        noniView=this;
    }

    
    public final static int VALUE_MAPHHeight=1,VALUE_CTRX=2,VALUE_CTRY=3,VALUE_VIEWDIR=4,VALUE_VIEWZOOM=5;
    
    // Override to activate.
    public void infoLine(Canvas canvas,String txt) {
    }
    
    /*  Display methods */
    @Override protected void startDraw(Canvas canvas) {
        super.startDraw(canvas);
        rendering=true;
        start=System.currentTimeMillis();
        // Gap between consecutive frame starts. On the first frame lastStart is still 0, so this
        // value is huge.
        animTime=(int)(start-lastStart);
        lastStart=start;
        infoLineIdx=20;
    	// In the fake case the context is never cast to MyActivity and nbFrame is not counted.
    	if (!Global.isFake()) {
    		if (((MyActivity)getContext()).getActionBar()!=null) infoLineIdx+=((MyActivity)getContext()).getActionBar().getHeight();
    		nbFrame++;
    	}
    }

    protected void endDraw(Canvas canvas) {
        displayTime=(int)(System.currentTimeMillis()-start);
        // Exponential average with weight 0.8 that settles at 1000/displayTime. For example, 20 ms
        // draws add 10 per frame and converge to 50 fps of pure drawing capacity.
        if (displayTime!=0) maxFPS=maxFPS*0.8f+200f/displayTime;
        // Weight 0.9 settles at 1000/animTime. For example, frames 40 ms apart converge to 25 fps.
        if (animTime!=0) FPS=FPS*0.9f+100f/animTime;
        // Measured only when startInvalidate is nonzero, then cleared so each start is counted
        // once.
        if (startInvalidate!=0) fullDisplayTime=(int)(System.currentTimeMillis()-startInvalidate);
        startInvalidate=0;
        super.endDraw(canvas);
        rendering=false;
    }

    /* Button functions */
	protected int getButtonPressed(float x,float y) {
		// Push buttons are tested first, so they win over row buttons beneath them. The test also
		// activates the hit push button.
		int bt=getPushButtonPressed(x,y);
		if (bt!=-1) return(bt);
    	for (int it = 0; it!=Global.BUTTON_NB; it++) {
    		if ((buttonStatus[it]&BUTTON_DISPLAYED)!=0) {
    			// The box spans the icon plus one cap width on each side, matching the open and
    			// close caps drawn around it. The first displayed button in index order wins.
    			if ((x>=buttonPos[it].x-Global.buttonOpenSel.getWidth() && x<=buttonPos[it].x+Global.buttons[it].getWidth()+Global.buttonOpenSel.getWidth())
    					&& 
    					(y>=buttonPos[it].y && y<=buttonPos[it].y+Global.buttons[it].getHeight())) return(it);  
    		}
    	}
    	return(-1);
    }

    protected boolean initFrame() {
    	// A true result from the parent is passed on unchanged and skips this setup.
    	if (!super.initFrame()) {
    		// Compact when fewer than seven rows of button 18 plus a 10*dspScale gap fit. For
    		// example, height 500, icon 64 and dspScale 1 give 500/74 ≈ 6.8, which is compact.
    		compact=(height/(Global.buttons[18].getHeight()+10*dspScale)<7);
    		if (compact) dspSeparator=(int)(5*dspScale); else dspSeparator=(int)(10*dspScale);

    		if (animation!=null) animation.startAnimation();

    		return(false);
    	} else return(true);
    }
    
    @Override protected boolean initData() {
    	if (super.initData()) return(true);
    	
    	// Created here, so every push-button method needs initData to have run first.
    	pushButtons=new Vector<PushButton>();

        // Matching black and white bold paints of the same size for info text.
        pInfoBack=new Paint();
        pInfoBack.setTypeface(Typeface.DEFAULT_BOLD);
        pInfoBack.setTextAlign(Paint.Align.LEFT);
        pInfoBack.setColor(Color.rgb(0,0,0));
        pInfoBack.setTextSize(14*dspScale);
        pInfo=new Paint();
        pInfo.setTypeface(Typeface.DEFAULT_BOLD);
        pInfo.setTextAlign(Paint.Align.LEFT);
        pInfo.setColor(Color.rgb(255,255,255));
        pInfo.setTextSize(14*dspScale);

        pSel=new Paint();
        pSel.setColor(MyView.getSelectedColor());

        pButton=new Paint();
        // Inactive row buttons are drawn with alpha 0; active ones use the default opaque
        // pButtonActive.
        pButton.setAlpha(0);
        pButtonActive=new Paint();
        pButtonRecord=new Paint();
        pButtonRecord.setAlpha(200);
        
        buttonPos=new Point[Global.BUTTON_NB];
        for (int it = 0; it!=Global.BUTTON_NB; it++) {
        	buttonPos[it]=new Point();
        }
        buttonStatus=new int[Global.BUTTON_NB];
        // -1 means no button, the same value getButtonPressed returns on a miss.
        buttonPressed=-1;
        buttonOffset=0;

    	return(false);
    }

    protected abstract void myDraw(Canvas canvas);
    
    protected void onDraw(Canvas canvas) {
    	synchronized (paintLock) {
	        startDraw(canvas);
	        // Without an application the frame is still timed, but nothing is drawn.
	        if (Global.application!=null) {
	        	myDraw(canvas); 
	        	drawPushButton(canvas);
	        }
	        endDraw(canvas);
	    	// if not properly initialised check application exist.
	        if (Global.application!=null) {
	        	infoLine(canvas,animTime+"ms = "+df1d.format(FPS)+" fps / "+displayTime+"ms = "+df1d.format(maxFPS)+" fps ("+nbFrame+") +full:"+fullDisplayTime);
	        	if (animation!=null) animation.dspInfo(canvas);
	        }
    	}

    }

    public void onResume() {
    	super.onResume();
    	if (animation!=null) animation.resume();
    }

	public void onPause() {
		super.onPause();
		if (animation!=null) animation.pauseAnimate();
	}

    
    /**
     * The sender selects the handler. For button action 0, arg1 is rounded and clamped to 0..255
     * and applied to every push button with that id, so 300.4 becomes 255. A redraw is requested
     * only when the alpha actually changes.
     */
    protected void onAnimation(int sender,int item,int action,double arg1,double arg2) {
    	switch (sender) {
    		case AnimationItem.ANIMATION_BUTTON:
				switch(action) {
            		case 0:
            			int a=(int)Math.round(arg1);
            			if (a<0) a=0;
            			if (a>255) a=255;
            			for (int ii=0;ii<pushButtons.size();ii++) {
            				PushButton pb=pushButtons.get(ii);
            				if (pb.id==item) {
            					if (a!=pb.paint.getAlpha()) {
                					pb.paint.setAlpha(a);
                					setDisplayUpdated(2);
            					}
            				}
                		}
                		return;
    			}
    			break;
    		// The first push button whose id matches is deactivated. Toggle buttons also end their
    		// button animation.
    		case AnimationItem.ANIMATION_EVENT:
    			Log.e(this.getClass().toString(),"Event "+item);
            	for (int ii=0;ii<pushButtons.size();ii++) {
            		PushButton pb=pushButtons.get(ii);
            		if (item==pb.id) {
            			pb.activated=false;
            			if (pb.toogle) pb.end();
            			return;
            		}
            	}
            	break;
        }
        // Reached for unknown senders, for button actions other than 0, and for events with no
        // matching id.
        Log.e (this.getClass().toString(),"Unable to handler animation from "+sender+" action "+action);
    }


    public boolean isRendering() {
        return rendering;
    }

    /**
     * Lays out the displayed buttons from index from up to, but not including, to in one row at
     * height py. Each is drawn as an open cap, the icon and a close cap, and the icon's position
     * is stored in buttonPos for hit-testing. The loop uses !=, so from must not exceed to.
     */
    protected void drawButton(Canvas canvas,int from,int to,int py) {
        int nbbt=0,first=-1;
        for (int it=from;it!=to;it++) {
        	if ((buttonStatus[it]&BUTTON_DISPLAYED)!=0) {
            	if (first==-1) first=it;
            	nbbt++;
        	}
        }

        // Layout uses button 2's width for every icon.
        int bw=Global.buttons[2].getWidth();
        int obw=Global.buttonOpen.getWidth();
        
        // compute Offset
        buttonOffset=Math.min(buttonOffset,(obw*2+bw)*nbbt+bw-width);
        buttonOffset=Math.max(buttonOffset, 0);

    	int px=bw/2-buttonOffset;
    	
    	for (int it=from;it!=to;it++) {
        	if ((buttonStatus[it]&BUTTON_DISPLAYED)!=0) {
	    		int psx=px;
            	ViewTools.drawBitmapSync(canvas,((buttonStatus[it]&BUTTON_SELECTED)!=0)?Global.buttonOpenSel:Global.buttonOpen,px,py,((buttonStatus[it]&BUTTON_ACTIVE)!=0)?pButtonActive:pButton);
            	px+=obw;
            	ViewTools.drawBitmapSync(canvas,Global.buttons[it],px,py,((buttonStatus[it]&BUTTON_ACTIVE)!=0)?pButtonActive:pButton);
            	buttonPos[it].x=px;
            	buttonPos[it].y=py;
            	px+=bw;
            	ViewTools.drawBitmapSync(canvas,((buttonStatus[it]&BUTTON_SELECTED)!=0)?Global.buttonCloseSel:Global.buttonClose,px,py,((buttonStatus[it]&BUTTON_ACTIVE)!=0)?pButtonActive:pButton);
            	px+=obw;
            	// Highlights the whole span, from before the open cap to after the close cap.
            	if ((buttonStatus[it]&BUTTON_ACTIVE)!=0) canvas.drawRect(psx,py,px,py+Global.buttons[it].getHeight(),pSel);
        	}
    	}
    }

    private void drawPushButton(Canvas canvas) {
    	for (int i=0;i<pushButtons.size();i++) {
    		PushButton pb=pushButtons.get(i);
    		// Each button draws with its own paint, whose alpha the animation drives.
    		ViewTools.drawBitmapSync(canvas, Global.buttons[pb.id], pb.px, pb.py, pb.paint);
    		if (pb.activated) canvas.drawRect(pb.px, pb.py, pb.px+Global.buttons[pb.id].getWidth(),pb.py+Global.buttons[pb.id].getHeight(), pSel);
    	}
    }
    
	protected int getPushButtonPressed(float x,float y) {
    	for (int i=0;i<pushButtons.size();i++) {
    		PushButton pb=pushButtons.get(i);
    		// Only buttons that are visible (alpha above 10) or flagged actionNoDisplay respond.
    		// Edges are exclusive here, unlike the row buttons. A hit on a hidden button forces
    		// its fade-in, and the event animation restarts.
    		if (((pb.paint.getAlpha()>10)||pb.actionNoDisplay)&&(x>pb.px)&&(x<pb.px+Global.buttons[pb.id].getWidth())&&(y>pb.py)&&(y<pb.py+Global.buttons[pb.id].getHeight())) {
    			pb.activated=true;
    			if (pb.paint.getAlpha()<=10) pb.animButton.force();
    			pb.event.reset();
    			setDisplayUpdated(3);
    			return(pb.id);
    		}
    	}
    	return(-1);
    }
	
	/**
	 * Ends every event animation and deactivates every button, requesting a redraw once per
	 * button.
	 */
	protected void cancelButtons() {
    	for (int i=0;i<pushButtons.size();i++) {
    		PushButton pb=pushButtons.get(i);
    		pb.event.end();
    		pb.activated=false;
			setDisplayUpdated(4);
    	}
		
	}

	/**
	 * Only the list is cleared; the animation set is left as it is.
	 */
	protected void clearPushButton() {
		pushButtons.clear();
	}

	protected PushButton addPushButton(int id,boolean toogle,boolean neverEnd,boolean startDisplay,boolean actionNoDisplay,int px,int py,int alpha) {
    	PushButton pushButton=new PushButton(id,toogle,neverEnd,startDisplay,actionNoDisplay,px,py,alpha);
    	pushButtons.add(pushButton);
    	return(pushButton);
	}

	protected PushButton addPushButton(int id,boolean toogle,boolean neverEnd,boolean startDisplay,int px,int py) {
		// Uses actionNoDisplay false and the default alpha.
		return(addPushButton(id,toogle,neverEnd,startDisplay,false,px,py,BUTTON_ALPHA));
	}

	protected class PushButton {
		public boolean activated;
		public boolean toogle;
		public boolean actionNoDisplay;
		public int px,py,id;
		public Paint paint;
    	public AnimationButton animButton;
        public AnimationEvent event;
		
    	/**
    	 * Starts invisible at alpha 0. The constructor registers a button animation and an event
    	 * animation with the shared animation set, so that set must already exist. startDisplay
    	 * begins the fade-in at once.
    	 */
    	public PushButton(int id,boolean toogle,boolean neverEnd,boolean startDisplay,boolean actionNoDisplay,int px,int py,int alpha) {
    		this.id=id;
    		this.px=px;
    		this.py=py;
    		this.toogle=toogle;
    		this.actionNoDisplay=actionNoDisplay;

			paint=new Paint();
			paint.setAlpha(0);

    		animButton=new AnimationButton(NoniView.this.noniView,id,alpha,neverEnd);
    		event=new AnimationEvent(NoniView.this.noniView,id,alpha);
    		animation.add(animButton);
    		animation.add(event);
    		if (startDisplay) animButton.startAnimate();
    	}

    	public boolean status;

		public void reset() {
			animButton.reset();
		}
		
		public void end() {
			animButton.end();
		}
	}
	
}
