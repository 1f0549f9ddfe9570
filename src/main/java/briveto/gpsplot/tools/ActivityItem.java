/*
 * Pairs an activity with a name and a list of progress monitors. It forwards the pause, resume and
 * destroy calls to every monitor in list order, so each monitor follows the activity's lifecycle.
 */
package briveto.gpsplot.tools;

import android.app.Activity;

import java.util.Vector;

public class ActivityItem {
	public Activity 				activity;
	public Vector<ProgressMonitor> progress;
	public String 				name="";
	
	public ActivityItem(String name,Activity activity) {
		this.activity=activity;
		this.name=name;
		this.progress=new Vector<ProgressMonitor>();
	}

	public void onPause() {
		for (int i=0;i!=progress.size();i++) {
			progress.get(i).onPause();
		}
	}

	public void onDestroy() {
		for (int i=0;i!=progress.size();i++) {
			progress.get(i).onDestroy();
		}
	}

	public void onResume() {
		for (int i=0;i!=progress.size();i++) {
			progress.get(i).onResume();
		}
	}
}
