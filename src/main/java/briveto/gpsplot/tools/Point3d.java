package briveto.gpsplot.tools;

/** A point in 3d space, projected by Referential3d. */
public class Point3d {
	public float x, y, z;

	public Point3d() {
	}

	public Point3d(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
