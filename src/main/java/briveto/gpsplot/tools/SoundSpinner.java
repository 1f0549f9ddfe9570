/*
 * Sound picker: lists the alert manager's sounds by id and name, and plays a sound whenever its
 * row is clicked in the dialog.
 */
package briveto.gpsplot.tools;

import android.app.Activity;

import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.AlertSound;

public class SoundSpinner extends OkCancelSpinner {
	public SoundSpinner(Activity activity,int spinnerId,short selectedId) {
		super(activity,spinnerId,selectedId);
	}
	
	@Override
	protected void init() {
		Vector<AlertSound> alertSounds = Global.alertManager.alertSound;
		clear();
		for (int i=0;i<alertSounds.size();i++) {
			String name = alertSounds.get(i).name;
			// A name wrapped in dots shows without them, e.g. ".bell." as "bell".
			if (name.startsWith(".") && name.endsWith(".")) name = name.substring(1,name.length()-1);
			add(alertSounds.get(i).id,name);
		}
		update();
	}
	
	@Override
	protected boolean onElementClick() {
		Global.alertManager.alertSound.get(selectedNb).player.start();
		return true;
	}
}
