package briveto.gpsplot.tools;

/**
 * Converts WGS84 degrees to and from UTM and the Swiss grid CH1903/LV03 (SW/SG).
 * UTM uses the Kruger series on the WGS84 ellipsoid with no false northing, so a southern
 * northing is negative (Sydney gives about -3747711) and comes back south without the band
 * letter. The Swiss grid uses the swisstopo approximate formulas (about 1 m): x is east
 * (600000 at Bern), y is north (200000).
 */
public class CoordConverterTools {

	/**
	 * res[0] easting (m), res[1] signed northing (m), res[2] zone, res[3] band letter as a char
	 * code. Zones follow the Norway and Svalbard exceptions; bands outside C..X are clamped.
	 */
	public static void latLonToUTM(double lat, double lon, double[] res) {
		int zone=(int)Math.floor((lon+180)/6)+1;
		zone=Math.max(1, Math.min(60, zone));
		if (lat>=56 && lat<64 && lon>=3 && lon<12)
			zone=32;
		if (lat>=72 && lat<84 && lon>=0 && lon<42)
			zone=lon<9 ? 31 : lon<21 ? 33 : lon<33 ? 35 : 37;
		int band=Math.max(0, Math.min(19, (int)Math.floor((lat+80)/8)));

		double n=1/(2*298.257223563-1);
		double e=2*Math.sqrt(n)/(1+n);
		double k0A=0.9996*6378137/(1+n)*(1+n*n/4+n*n*n*n/64);
		double[] alpha={n/2-2*n*n/3+5*n*n*n/16, 13*n*n/48-3*n*n*n/5, 61*n*n*n/240};

		double s=Math.sin(Math.toRadians(lat));
		double dl=Math.toRadians(lon-(zone*6-183));
		double t=Math.sinh(0.5*Math.log((1+s)/(1-s))-e*0.5*Math.log((1+e*s)/(1-e*s)));
		double xi=Math.atan2(t, Math.cos(dl));
		double u=Math.sin(dl)/Math.sqrt(1+t*t);
		double eta=0.5*Math.log((1+u)/(1-u));
		double x=eta, y=xi;
		for (int j=1;j<=3;j++) {
			x+=alpha[j-1]*Math.cos(2*j*xi)*Math.sinh(2*j*eta);
			y+=alpha[j-1]*Math.sin(2*j*xi)*Math.cosh(2*j*eta);
		}
		res[0]=500000+k0A*x;
		res[1]=k0A*y;
		res[2]=zone;
		res[3]="CDEFGHJKLMNPQRSTUVWX".charAt(band);
	}

	/**
	 * Inverse of latLonToUTM: y is the signed northing (negative south). res[0] lat, res[1] lon.
	 */
	public static void UTMToLatLon(double x, double y, int zone, double[] res) {
		double n=1/(2*298.257223563-1);
		double k0A=0.9996*6378137/(1+n)*(1+n*n/4+n*n*n*n/64);
		double[] beta={n/2-2*n*n/3+37*n*n*n/96, n*n/48+n*n*n/15, 17*n*n*n/480};
		double[] delta={2*n-2*n*n/3-2*n*n*n, 7*n*n/3-8*n*n*n/5, 56*n*n*n/15};

		double xi=y/k0A, eta=(x-500000)/k0A;
		double xp=xi, ep=eta;
		for (int j=1;j<=3;j++) {
			xp-=beta[j-1]*Math.sin(2*j*xi)*Math.cosh(2*j*eta);
			ep-=beta[j-1]*Math.cos(2*j*xi)*Math.sinh(2*j*eta);
		}
		double chi=Math.asin(Math.sin(xp)/Math.cosh(ep));
		double phi=chi;
		for (int j=1;j<=3;j++)
			phi+=delta[j-1]*Math.sin(2*j*chi);
		res[0]=Math.toDegrees(phi);
		res[1]=zone*6-183+Math.toDegrees(Math.atan2(Math.sinh(ep), Math.cos(xp)));
	}

	/**
	 * res[0] east (Swiss "y", 600000 at Bern), res[1] north (Swiss "x", 200000 at Bern).
	 */
	public static void LatLonToSW(double lat, double lon, double[] res) {
		double p=(lat*3600-169028.66)/10000;
		double l=(lon*3600-26782.5)/10000;
		res[0]=600072.37+211455.93*l-10938.51*l*p-0.36*l*p*p-44.54*l*l*l;
		res[1]=200147.07+308807.95*p+3745.25*l*l+76.63*p*p-194.56*l*l*p+119.79*p*p*p;
	}

	/**
	 * x east, y north as given by LatLonToSW; res[0] lat, res[1] lon. The approximate inverse is
	 * off by up to a few metres, so two steps through LatLonToSW make it its inverse.
	 */
	public static void SWToLatLon(double x, double y, double[] res) {
		double e=(x-600000)/1000000;
		double n=(y-200000)/1000000;
		res[0]=(16.9023892+3.238272*n-0.270978*e*e-0.002528*n*n-0.0447*e*e*n-0.0140*n*n*n)*100/36;
		res[1]=(2.6779094+4.728982*e+0.791484*e*n+0.1306*e*n*n-0.0436*e*e*e)*100/36;
		double[] f=new double[2];
		for (int i=0;i<2;i++) {
			LatLonToSW(res[0], res[1], f);
			res[0]+=(y-f[1])/308807.95/0.36;
			res[1]+=(x-f[0])/211455.93/0.36;
		}
	}

	/**
	 * Packs a typed easting (0 <= x < 1000000) and its zone into one double: zone*1000000+x,
	 * e.g. 31448251 for zone 31, easting 448251.
	 */
	public static double UTMXEncode(double x, int zone) {
		return zone*1000000.0+x;
	}

	/**
	 * res[0] easting, res[1] zone; the floor keeps a negative zone whole.
	 */
	public static void UTMXDecode(double encoded, double[] res) {
		res[1]=Math.floor(encoded/1000000);
		res[0]=encoded-res[1]*1000000;
	}
}
