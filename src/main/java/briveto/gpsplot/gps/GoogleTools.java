package briveto.gpsplot.gps;

public class GoogleTools {
	
	/* Latitude/longitude coordinate mode */
	public final static int COORD_AS_DDD	= 0;
	public final static int COORD_AS_DMM	= 1;
	public final static int COORD_AS_DMS	= 2;
	public final static int COORD_AS_UTM	= 3;
	public final static int COORD_AS_SG		= 4;
	
	/* Convert longitude (as degrees) to google x (0..1) */
	public static double XFromLon(double lon) {
		// Longitude -180..180 maps to -0.5..0.5; for example, 90 degrees gives 0.25.
		return (lon/360);
	}
		
	/* Convert latitude (as degrees) to google y (0..1) */	
	public static double YFromLat(double lat) {
		double PY;
		
		// Clamped because at ±90 the log divides by zero.
		if(lat < -89) lat = -89;
		if(lat > 89) lat = 89;
		PY = Math.sin(lat/180*Math.PI);

		// Mercator projection; latitude 0 gives 0.
		return (0.5*Math.log((1+PY)/(1-PY)))/(2*Math.PI);
	}
	
	/* Convert google x (0..1) to longitude (as degrees) */
	public static double LonFromX(double X) {
		return (360* X);
	}
	
	/* Convert  google y (0..1) to latitude (as degrees) */
	public static double LatFromY(double Y) {
		
        double L,Exp;
        // Inverse of YFromLat: (Exp-1)/(Exp+1) equals tanh(L).
        L=Y*2*Math.PI;
        Exp=Math.exp(2*L);
        return ((Math.asin((Exp-1)/(Exp+1))/Math.PI)*180);
	}

}
