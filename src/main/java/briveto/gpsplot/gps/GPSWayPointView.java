/*
 * A waypoint extended with screen state (a displayed flag and projected coordinates), which init
 * clears along with the inherited fields.
 */
package briveto.gpsplot.gps;

public class GPSWayPointView extends GPSWayPoint {
	/* Display */
	public boolean displayed;
	public float dspX;
	public float dspY;
	
	/* Constructor */
	public GPSWayPointView(int id) {
		super(id);
	}
	
	/* Constructor */
	public GPSWayPointView() {
		super();
	}

	/* Setter */
	public GPSWayPointView set(GPSWayPoint p) {
		
		super.set(p);
		
		return this;
	}
	
	/* Initialize */
	public void init()
	{
		super.init();
		displayed = false;
		dspX = 0;
		dspY = 0;
	}
}
