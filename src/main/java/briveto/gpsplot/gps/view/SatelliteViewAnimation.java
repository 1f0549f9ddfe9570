/*
 * Tweens the satellite and direction display between two snapshots. setSatellites copies the
 * on-screen state into the start arrays and the new readings into the next arrays. doAnimation
 * writes interpolated values into satellites, directions and nbSat for each frame, and commit
 * copies the next state over both the displayed and start arrays at the end. In each satellite
 * slot, extra1 marks a satellite used in a fix, while extra2 and extra3 mark an occupied slot; all
 * three fade along with position and signal. Updates arriving during an animation are dropped, and
 * no animation starts when nothing changed.
 */
package briveto.gpsplot.gps.view;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.MyDirection;
import briveto.gpsplot.gps.MyGpsSatellite;
import briveto.gpsplot.gps.MyLocation;

public class SatelliteViewAnimation extends AnimationTimer {
	Object lock = new Object();

	/**
	 * Values currently shown; written by doAnimation and commit, and read by the view.
	 */
	protected MyGpsSatellite[] satellites = new MyGpsSatellite[MyLocation.MAX_NB_SAT];
	protected MyDirection[] directions = new MyDirection[SatelliteView.MAX_NB_DIRECTION];

	private MyGpsSatellite[] startSatellites = new MyGpsSatellite[MyLocation.MAX_NB_SAT];
	protected MyDirection[] startDirections = new MyDirection[SatelliteView.MAX_NB_DIRECTION];
	
	private MyGpsSatellite[] nextSatellites = new MyGpsSatellite[MyLocation.MAX_NB_SAT];
	protected MyDirection[] nextDirections = new MyDirection[SatelliteView.MAX_NB_DIRECTION];

	protected final int MAX_SIGNAL_LEVEL = 45;

	protected float nbSat;
	private float nextNbSat, startNbSat;
	private boolean compact = true;

	public SatelliteViewAnimation(NoniView view) {
		super(view, 750);

		MyLocation.allocSatellite(satellites);
		nbSat = 0;
		MyLocation.allocSatellite(nextSatellites);
		nextNbSat = 0;
		MyLocation.allocSatellite(startSatellites);
		startNbSat = 0;

		for (int i = 0; i != SatelliteView.MAX_NB_DIRECTION; i++) {
			directions[i] = new MyDirection();
			startDirections[i] = new MyDirection();
			nextDirections[i] = new MyDirection();
		}
		// The first direction is always shown at full weight; doAnimation, setSatellites and init
		// all keep its extra at 1.
		directions[0].setExtra(1);
	}

	@Override
	protected boolean doAnimation(long curTime, float percent) {
		// fade rises from 0 to 1 and eases out, about 0.707 at percent 0.5; move falls from 1 to 0
		// at the midpoint and rises back to 1, for example 0.5 at percent 1/3.
		float fade = (float)Math.sin(percent * Math.PI / 2.);
		float ifade = 1f - fade;
		float move = Math.abs((float)Math.cos(percent * Math.PI));
		nbSat = nextNbSat * fade + startNbSat * ifade;
		for (int i = 0; i != MyLocation.MAX_NB_SAT; i++) {
			// The PRN flips from old to new at the halfway point. Azimuth and elevation advance
			// from the start value by the fraction fade of the offset MyDirection.diff returns,
			// and signal blends linearly by fade.
			satellites[i].set(percent < .5f ? startSatellites[i].getPrn() : nextSatellites[i].getPrn(),
							  Math.round(startSatellites[i].getAzimuth() + MyDirection.diff(startSatellites[i].getAzimuth(), nextSatellites[i].getAzimuth()) * fade),
							  Math.round(startSatellites[i].getElevation() + MyDirection.diff(startSatellites[i].getElevation(), nextSatellites[i].getElevation()) * fade),
							  nextSatellites[i].getSignalLevel() * fade + startSatellites[i].getSignalLevel() * ifade, 
							  false);
			satellites[i].setExtra1(nextSatellites[i].getExtra1() * fade + startSatellites[i].getExtra1() * ifade);
			satellites[i].setExtra3(nextSatellites[i].getExtra3() * fade + startSatellites[i].getExtra3() * ifade);
			// When a slot changes satellite, extra2 shrinks the old one to zero by the midpoint
			// and grows the new one back, so the PRN swaps while that weight is zero.
			if (startSatellites[i].getPrn() != nextSatellites[i].getPrn()) {
				if (percent < .5f)
					satellites[i].setExtra2(startSatellites[i].getExtra2() * move);
				else
					satellites[i].setExtra2(nextSatellites[i].getExtra2() * move);
			}
		}
		for (int i = 0; i != SatelliteView.MAX_NB_DIRECTION; i++) {
			// A direction absent from the new reading is marked unset at once rather than faded
			// out.
			if (nextDirections[i].isSet()) {
				directions[i].set(Math.round(startDirections[i].getDirection() + startDirections[i].diff(nextDirections[i]) * fade));
				directions[i].setExtra(i == 0 ? 1 : nextDirections[i].getExtra() * fade + startDirections[i].getExtra() * ifade);
			} else
				directions[i].setSet(false);
		}

		view.setDisplayUpdated(7001);
		return true;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public void setSatellites(MyGpsSatellite[] sat, MyDirection[] dir) {
		// Readings that arrive mid-animation are discarded rather than queued.
		if (isAnimating())
			return;
		boolean same = true;
		synchronized (lock) {
			for (int i = 0; i != MyLocation.MAX_NB_SAT; i++)
				startSatellites[i].set(satellites[i]);
			for (int i = 0; i != SatelliteView.MAX_NB_DIRECTION; i++)
				startDirections[i].set(directions[i]);
			startNbSat = nbSat;
			for (int i = 0; i != MyLocation.MAX_NB_SAT; i++) {
				nextSatellites[i].set(0, 0, 0, 0, false);
				nextSatellites[i].setExtra1(0);
				nextSatellites[i].setExtra2(0);
				nextSatellites[i].setExtra3(0);
			}
			int nb = 0;
			// Input entries that are not set, or have a PRN of MAX_NB_SAT or above, are skipped.
			// In compact mode the kept satellites are packed into slots 0, 1, 2 in input order, so
			// with PRNs 7 and 3 set, 7 goes to slot 0 and 3 to slot 1. Otherwise each goes to the
			// slot equal to its PRN.
			for (int i = 0; i != MyLocation.MAX_NB_SAT; i++) {
				int id = sat[i].getPrn();
				if (id >= MyLocation.MAX_NB_SAT || (!sat[i].isSet()))
					continue;
				if (compact)
					id = nb;
				nextSatellites[id].set(sat[i]);
				// extra1 is 1 only when the satellite is used in the fix and the location reports
				// a GPS fix.
				if (sat[i].isUsedInFix() && Global.currentLocation.isGPSFixed())
					nextSatellites[id].setExtra1(1);
				nextSatellites[id].setExtra2(1);
				nextSatellites[id].setExtra3(1);
				nb++;
			}
			// Non-compact mode always reserves every slot.
			if (compact)
				nextNbSat = nb;
			else
				nextNbSat = MyLocation.MAX_NB_SAT;
			// Each direction starts unset with extra 0, or 1 for index 0. It takes the reading and
			// full weight only when the input direction is set.
			for (int i = 0; i != SatelliteView.MAX_NB_DIRECTION; i++) {
				nextDirections[i].setSet(false);
				nextDirections[i].setExtra(i == 0 ? 1 : 0);
				if (dir[i].isSet()) {
					nextDirections[i].set(dir[i]);
					nextDirections[i].setExtra(1);
				}
				if (!nextDirections[i].equals(startDirections[i]))
					same = false;
			}

			for (int i = 0; i != MyLocation.MAX_NB_SAT; i++) {
				if (!nextSatellites[i].equals(startSatellites[i]))
					same = false;
			}

			if (nextNbSat != startNbSat)
				same = false;
		}

		// Only a change in a satellite, a direction or the count starts a new tween.
		if (!same)
			startAnimate();
	}

	@Override
	protected void commit() {
		// After the tween, both the displayed and start arrays hold the target, so the next
		// setSatellites begins from it.
		super.commit();

		for (int i = 0; i != MyLocation.MAX_NB_SAT; i++) {
			satellites[i].set(nextSatellites[i]);
			startSatellites[i].set(nextSatellites[i]);
		}
		nbSat = nextNbSat;
		startNbSat = nextNbSat;
	}

	@Override
	public void init() {
		// Stops any running tween before clearing state under the lock.
		endAnimate();
		synchronized (lock) {
			for (int i = 0; i != MyLocation.MAX_NB_SAT; i++) {
				startSatellites[i].set(0, 0, 0, 0, false);
				startSatellites[i].setExtra1(0);
				startSatellites[i].setExtra2(0);
				nextSatellites[i].set(0, 0, 0, 0, false);
				nextSatellites[i].setExtra1(0);
				nextSatellites[i].setExtra2(0);
				satellites[i].set(0, 0, 0, 0, false);
				satellites[i].setExtra1(0);
				satellites[i].setExtra2(0);
			}
			nbSat = 0;
			nextNbSat = 0;
			startNbSat = 0;
			for (int i = 0; i != SatelliteView.MAX_NB_DIRECTION; i++) {
				directions[i].set(0);
				if (i != 0) //First direction vector always available
					directions[i].setExtra(0);
			}
		}
	}

}
