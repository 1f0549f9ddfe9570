/*
 * Gives the sine and cosine of whole-degree angles from 721-entry float tables covering 0 to 720
 * degrees, each built on first use. The table index comes from MyDirection.round.
 */
package briveto.gpsplot.tools;

import briveto.gpsplot.gps.MyDirection;

public class FastMath {
	private static float[] COS=null;
	private static float[] SIN=null;
	public final static float PI = (float) Math.PI;
	public final static float HPI = (float) (Math.PI/2);
	public static float cos (int a) {
		if (COS==null) {
			COS=new float[360*2+1];
			for (int i=0;i!=360*2+1;i++) {
				COS[i]=(float)Math.cos(i*Math.PI/180);
			}
		}
		a=MyDirection.round(a);
		return COS[a];
	}
	public static float sin (int a) {
		// sin first adds 360 until the angle is non-negative, so -30 becomes 330.
		for (;a<0;a+=360){}
		for (;a>360*2;a-=360*2){}
		if (SIN==null) {
			SIN=new float[360*2+1];
			for (int i=0;i!=360*2+1;i++) {
				SIN[i]=(float)Math.sin(i*Math.PI/180);
			}
		}
		a=MyDirection.round(a);
		return SIN[a];
	}
}
