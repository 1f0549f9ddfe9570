package briveto.gpsplot.tools;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * Specialisation of android Path that clips lines to the canvas size
 * @see android.graphics.Path
 */

public class MyCanvasPath extends Path {
	/**
	 * Threshold below which intersectX treats a segment as vertical.
	 */
	private static final float EPS = (float) 0.0001;
	private PointF cur= new PointF();
	private PointF next= new PointF();
    private PointF [] calc=new PointF[10];
    private float [] calcOk;
    private float width; /** Size of the canvas (0 means disabled) if set the Path adjust lines to fit in canvas */
    private float height;
    private boolean in;

    public MyCanvasPath() {
    	super();
    	for (int i=0;i<calc.length;i++) calc[i]=new PointF();
    	calcOk=new float[calc.length]; 
    	reset();
    }
    
    /**
     * Set window size
     * @param width Window Width
     * @param height Window Height
     */
    public void setSize(float width,float height) {
    	this.width=width;
    	this.height=height;
    }
    
    /**
     * Returns the fraction k (0..1) along a->b where it crosses the horizontal line y, and fills
     * res. 10 means no usable crossing, so any real k sorts before it. Example: a.y=0, b.y=10, y=5
     * gives k=0.5.
     */
    private float intersectY(float y,PointF a,PointF b,PointF res) {
    	float k;
    	if (!(((a.y<y)&(b.y<y))||((a.y>y)&(b.y>y)))) {
    		float dy=b.y-a.y;
    		if (Math.abs(dy)<1e-6) k=10;
    		else {
    			k=(y-a.y)/dy;
    			if ((k<0) ||(k>1)) k=10;
    			else {
    				res.x=a.x+(b.x-a.x)*k;
    				// A crossing more than one pixel left or right of the canvas lies on the
    				// extended border line, not on the visible edge.
    				if ((res.x<-1)||(res.x>width+1)) k=10; else res.y=a.y+dy*k;
    			}
    		}
    	} else k=10; //If both point are on the same side of wanted Y value no intersection possible
    	return k;
    }
    
    private float intersectX(float x,PointF a,PointF b,PointF res) {
    	float k; 
    	if (!(((a.x<x)&(b.x<x))||((a.x>x)&(b.x>x)))) {
    		float dx=b.x-a.x;
    		if (Math.abs(dx)<EPS) k=10; //if both point have the same X value no intersection possible
    		else {
    			k=(x-a.x)/dx;
    			if ((k<0)||(k>1)) k=10;
    			else {
    				res.y=a.y+(b.y-a.y)*k; //Calc Y value at intersection
    				if ((res.y<-1)||(res.y>height+1)) k= 10; //if Y not in viewspace no useful intersection
    				else res.x=a.x+dx*k; //Calc X value at intersection
    			}
    		}
    	} else k=10; //If both point are on the same side of wanted X value no intersection possible
    	return k;
    }
    
    public void lineTo(float x, float y) {
    	// A width of 0 turns clipping off.
    	if (width==0) super.lineTo(x, y);
    	else {
        	if ((x!=cur.x)||(y!=cur.y)) {
        		boolean nIn=(x>=0)&(x<=width)&(y>=0)&(y<=height);
    			if (in&nIn) super.lineTo(x,y);
    			else {
    				boolean endLine=false;
    				next.x=x;
    				next.y=y;
    				// Borders sit one pixel outside the canvas, so clipped ends fall just
    				// off-screen.
    				calcOk[0]=intersectX(-1,cur,next,calc[0]);
    				calcOk[1]=intersectX(width+1,cur,next,calc[1]);
    				calcOk[2]=intersectY(-1,cur,next,calc[2]);
    				calcOk[3]=intersectY(height+1,cur,next,calc[3]);
    				// n1 is the crossing nearest cur, where the segment enters or leaves the
    				// canvas.
    				int n1=0;
    				for (int i=1;i<4;i++)
    					if (calcOk[i]<calcOk[n1]) n1=i;
    				// No border is crossed and one end is outside, so the whole segment is
    				// off-canvas and only the pen moves.
    				if (calcOk[n1]>2) { 
    					moveTo(x,y);
    				} else {
    					if (!in) {
    						super.moveTo(calc[n1].x,calc[n1].y);
    						endLine=true;
    					} else {
    						super.lineTo(calc[n1].x,calc[n1].y);
    					}
    					// n2 is the next nearest crossing. A second crossing means the segment
    					// passes right through the canvas.
    					int n2=0;
    					if (n1==0) n2=1;
    					for (int i=0;i<4;i++)
    						if ((i!=n1)&(calcOk[i]<calcOk[n2])) n2=i;
    					// With no second crossing, a segment that started outside ends inside, so
    					// it is drawn to the real end point.
    					if (calcOk[n2]<=2) super.lineTo(calc[n2].x,calc[n2].y);
    					else if (endLine) super.lineTo(x,y);
    				}
    			}
    			// Updated even when nothing was drawn, so the next segment is clipped from the
    			// true previous point.
    			in=nIn;
    			cur.x=x;
    			cur.y=y;
        	}
    	}
    }

    public void moveTo(float x,float y) {
    	if (width==0) super.moveTo(x, y);
    	else {
    		in=(x>=0)&(x<=width)&(y>=0)&(y<=height);
    		// An off-canvas start is not sent to Path; the next lineTo moves the pen to the border
    		// crossing.
    		if (in) super.moveTo(x, y);
    		cur.x=x;
    		cur.y=y;
    	}
    }

    public void reset() {
    	super.reset();
    	setSize(0,0);
    	in=false;
    	cur.x=0;
    	cur.y=0;
    }
    
    public void reset(float width,float height) {
    	reset();
    	setSize(width,height);
    }
    
}
