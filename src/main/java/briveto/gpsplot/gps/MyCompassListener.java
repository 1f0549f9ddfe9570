/*
 * Combines the latest accelerometer and magnetometer readings into a device orientation and
 * reports it to myLocationListener. Each event stores its reading; once both kinds are present,
 * the rotation matrix is remapped to the current screen rotation and converted to degrees. Pitch
 * and roll are smoothed, with less smoothing when acceleration beyond gravity is small; azimuth is
 * passed unsmoothed. Nothing is computed until Global.display and myLocationListener are both set.
 */
package briveto.gpsplot.gps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import briveto.gpsplot.Global;

/* Compass listener */
public class MyCompassListener implements SensorEventListener {
	
	/* Variables */
	private final float G = 9.81f;
	private float acceleration;
	private float roll;
	private float pitch;
	private float[] rotationMatrix = new float[9];
	private float[] remappedMatrix = new float[9];
	private float[] inclinationMatrix = new float[9];
	private float[] orientation = new float[3];
    private float[] inclination = new float[3];
	private float[] mGravity;
	private float[] mGeomagnetic;
	private boolean first=true;
	
	/* Will receive orientation value */
	public MyLocationListener myLocationListener = null;

	/* Accuracy change */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/* Sensor change */
	public void onSensorChanged(SensorEvent event) {
				
		/* Ignore if too early or not initialized */
		if(Global.display!=null && myLocationListener!=null) {
			
			/* Magnetic/gravity update */
			if(event.sensor.getType()  == Sensor.TYPE_ACCELEROMETER) {
				acceleration = 0;
				// The magnitude of the acceleration vector is close to G when the device is at
				// rest.
				for(int i=0;i<3;i++) acceleration+=event.values[i]*event.values[i];
				acceleration=(float)Math.sqrt(acceleration);
				// The event's values array is kept by reference; no copy is made here.
				mGravity = event.values;
			} else if(event.sensor.getType()  == Sensor.TYPE_MAGNETIC_FIELD)
				mGeomagnetic = event.values;
			
			/* Full magnetic/gravity received ? */
			if(mGravity!= null && mGeomagnetic != null) {			
	
				/* Get new rotation matrix */
				if(SensorManager.getRotationMatrix(rotationMatrix,inclinationMatrix, mGravity, mGeomagnetic)) {
					
					/* Map into screen coordinate system */
					switch(Global.display.getRotation()) {
						case Surface.ROTATION_0:
							SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_X,SensorManager.AXIS_Z,remappedMatrix);
							break;
						case Surface.ROTATION_90:
							SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_Z,SensorManager.AXIS_MINUS_X,remappedMatrix);
							break;
						case Surface.ROTATION_180:
							SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_MINUS_Z,remappedMatrix);
							break;
						case Surface.ROTATION_270:
							SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_MINUS_Z,SensorManager.AXIS_X,remappedMatrix);
							break;
					}
		
					/* Get orientation */
					SensorManager.getOrientation(remappedMatrix,orientation);					
					float azimuth = MyDirection.round(orientation[0]*180f/(float)Math.PI);
					float tcpitch = MyDirection.round(orientation[1]*180f/(float)Math.PI);
					float tcroll = MyDirection.round(orientation[2]*180f/(float)Math.PI);
					
					/* Damp */
					float damp = ((acceleration-G)/3f);
					if(damp<0) damp=0;
					if(damp>1) damp=1;
					
					/* First or damp */
					if(first) {
						// The first reading is taken directly, so smoothing does not start from
						// zero.
						pitch = tcpitch;
						roll = tcroll;
						first = false;
					} else {
						// Each axis moves a fraction (1-damp) of MyDirection.diff toward the new
						// reading.
						pitch += (1-damp)*MyDirection.diff(pitch, tcpitch);
						roll += (1-damp)*MyDirection.diff(roll, tcroll);
					}
					pitch = MyDirection.round(pitch);
					roll = MyDirection.round(roll);
	
					/* Call */
					myLocationListener.onCompass(azimuth,pitch,roll);
				}
			}
		}
	}

}
