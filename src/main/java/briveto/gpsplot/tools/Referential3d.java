/*
 * Projects 3D points onto the screen for a view set by two integer angles, with vueY of 90 handled
 * as a flat view. setVue builds axis vectors VX, VY, VZ from FastMath sine and cosine, and
 * setScale multiplies them into sVX, sVY, sVZ. The convert methods add x·sVX + y·sVY + z·sVZ.y to
 * the center, so screen x never takes z.
 */
package briveto.gpsplot.tools;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class Referential3d {
	private boolean d2View = false; //90degree
	private PointF VX = new PointF();
	private PointF VY = new PointF();
	private PointF VZ = new PointF();
	private PointF sVX = new PointF();
	private PointF sVY = new PointF();
	private PointF sVZ = new PointF();
	private PointF center = new PointF();
	private float scale = 1.0f;
	
	public boolean isD2View() { return d2View; }
	
	public void setVue(int vueX,int vueY) {
		d2View = vueY==90;
		// extrict optimisation
		if (d2View) {
			VX.x = FastMath.sin(vueX);
			VY.x = FastMath.cos(vueX);
			VZ.x = 1;
			VX.y = -VY.x;
			VY.y = VX.x;
			VZ.y = 0;
		} else {
			// In the tilted view the x components are those of the flat view, while the y parts of
			// VX and VY are multiplied by sin(vueY), and z maps onto y through -cos(vueY).
			VX.x = FastMath.sin(vueX);
			VY.x = FastMath.cos(vueX);
			VZ.x = FastMath.sin(vueY);
			VX.y = -(VZ.x*FastMath.cos(vueX));
			VY.y = VZ.x*VX.x;
			VZ.y = -FastMath.cos(vueY);
		}
		// Refreshes the scaled vectors; calling setScale before any setVue scales zero vectors.
		setScale(scale);
	}
	
	/**
	 * For example, VX=(0.6,-0.8) with scale 2 gives sVX=(1.2,-1.6).
	 */
	public void setScale(float scale) {
		this.scale = scale;
		
		if (d2View) {
			sVX.x = VX.x * scale;
			sVY.x = VY.x * scale;
			sVZ.x = scale;
			sVX.y = -sVY.x;
			sVY.y = sVX.x;
			sVZ.y = 0;
		} else {
			sVX.x = VX.x * scale;
			sVY.x = VY.x * scale;
			sVZ.x = VZ.x * scale;
			sVX.y = VX.y * scale;
			sVY.y = VY.y * scale;
			sVZ.y = VZ.y * scale;
		}
	}
	
	/**
	 * Fills rec with a box of half-width scale*posx around the center; in the tilted view its
	 * height follows sVZ.x and it shifts by sVZ.y*posz.
	 */
	public void getZ(RectF rec,float posx,float posz) {		
		if (d2View) {
			rec.left = center.x - scale*posx;
			rec.right = center.x + scale*posx;
			rec.top = center.y - scale*posx;
			rec.bottom = center.y + scale*posx;
		} else {
			rec.left = center.x - scale*posx;
			rec.right = center.x + scale*posx;
			rec.top = center.y - sVZ.x*posx + sVZ.y*posz;
			rec.bottom = center.y + sVZ.x*posx + sVZ.y*posz;
		}
	}
	
	public void setCenter(float x,float y) {
		center.set(x,y);
	}

	public void setCenter(PointF center) {
		this.center.set(center);
	}
	
	public void convert(Point3d src,PointF dst) {
		// x=sVX+y=sVY;+z=sVZ 
		// extrict optimisation
		if (d2View) {
			// For example, center (100,50), sVX=(2,0), sVY=(0,2) and src (3,4,z) give (106,58).
			dst.x = center.x + src.x*sVX.x + src.y*sVY.x;
			dst.y = center.y + src.x*sVX.y + src.y*sVY.y;			
		} else {
			dst.x = center.x + src.x*sVX.x + src.y*sVY.x;
			dst.y = center.y + src.x*sVX.y + src.y*sVY.y + src.z*sVZ.y;
		}
	}
	
	public void convert(Point3d[] src,PointF[] dst) {
		for (int i=0;i!=src.length;i++)
			convert(src[i],dst[i]);
	}
	
	/**
	 * Writes x and then y at ipt and returns ipt+2, so dst needs two floats per point.
	 */
	public int convert(Point3d src,float[] dst,int ipt) {
		// x=sVX+y=sVY;+z=sVZ 
		// extrict optimisation
		if (d2View) {
			dst[ipt++] = center.x + src.x*sVX.x + src.y*sVY.x;
			dst[ipt++] = center.y + src.x*sVX.y + src.y*sVY.y;			
		} else {
			dst[ipt++] = center.x + src.x*sVX.x + src.y*sVY.x;
			dst[ipt++] = center.y + src.x*sVX.y + src.y*sVY.y + src.z*sVZ.y;			
		}
		
		return ipt;
	}
	
	public int convert(Point3d[] src,float[] dst) {
		int ipt = 0;
		for (int i=0;i!=src.length;i++)
			ipt=convert(src[i],dst,ipt);
		
		return ipt;
	}
		
	/**
	 * src must hold at least one point; close() joins the last point back to the first.
	 */
	public void convert(Point3d[] src,Path dst) {
		dst.reset();
		if (d2View) {
			dst.moveTo(center.x + src[0].x*sVX.x + src[0].y*sVY.x,center.y + src[0].x*sVX.y + src[0].y*sVY.y);	
			for (int i=1;i!=src.length;i++)
				dst.lineTo(center.x + src[i].x*sVX.x + src[i].y*sVY.x,center.y + src[i].x*sVX.y + src[i].y*sVY.y);
		} else {
			dst.moveTo(center.x + src[0].x*sVX.x + src[0].y*sVY.x,center.y + src[0].x*sVX.y + src[0].y*sVY.y + src[0].z*sVZ.y);
			for (int i=1;i!=src.length;i++)
				dst.lineTo(center.x + src[i].x*sVX.x + src[i].y*sVY.x,center.y + src[i].x*sVX.y + src[i].y*sVY.y + src[i].z*sVZ.y);			
		}
		dst.close();
	}
}
