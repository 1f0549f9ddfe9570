/*
 * Runs a job on a worker thread while a second, monitor thread shows a modal please-wait dialog
 * only if the job is still running after 300 ms. Showing and hiding are posted to the handler
 * given at construction, and both are skipped while the activity is paused. The monitor registers
 * with the global application for its activity and unregisters when the job ends, just before the
 * optional end callback is posted to the same handler.
 */
package briveto.gpsplot.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class ProgressMonitor {
	private Handler handler;
	private Activity ctx;
	/**
	 * 0 when a run starts, 1 once the dialog is shown, -1 once it is hidden; showWait does nothing
	 * after -1.
	 */
	private volatile int progressStatus;
	private volatile boolean activityPaused;
	private volatile Thread progressMonitor;
	private volatile boolean progressStarted;
	private ProgressDialog progress;
	
    public ProgressMonitor(Activity activity,Handler displayHandler) {
    	if (Global.application == null || Global.application.MainActivity == null) {
    		Log.e("NoiGPSPlotService","Unable to register ProgressMonitor without Main");
    		return;
    	}
    	
    	if (activity==null)
    		activity = Global.application.MainActivity;
    	ctx = activity;
		// Creating the dialog below needs a Looper on this thread.
		if (Looper.myLooper() == null)
			Looper.prepare();
		Global.application.registerProgressMonitor(activity,this);
		
		progress = new ProgressDialog(this.ctx); 
		progress.setMessage(Global.application.getResources().getText(R.string.please_wait));
		progress.setCancelable(false);
		
		handler = displayHandler;
    }
    
	private void showWait() {
		handler.post(new Runnable() {
            public void run() { 
		 		synchronized(progress) {
	        		if (progressStatus!=-1 && !activityPaused) {
						 try { progress.show(); } catch(Exception e){}
						 progressStatus = 1;
					}
				}
            }
        });
	}
	
	private void hideWait() {
		handler.post(new Runnable(){
            public void run() { 
		 		synchronized(progress) {
	        		if (!activityPaused) {
						 try { progress.hide(); progress.dismiss(); } catch(Exception e){}
						 progressStatus = -1;
					}
				}
            }
        });
	}
	
	private void startMonitor() {
 		// wait for preceding monitor to finish (force mono process of progress)
 		try {
 			// Only one monitor thread lives at a time: a new one starts after the previous one has
 			// cleared progressMonitor.
 			while (progressMonitor!=null)
 				Thread.sleep(1);
 		} catch (InterruptedException e) { }
 		
 		// start threadded progress monitor
		new Thread() {
			public void run() {
				try {
					progressMonitor = this;
					// If the job ends within 300 ms, the interrupt lands here, so showWait is
					// skipped and only hideWait runs, and no dialog flashes.
					sleep(300); // always wait
					showWait();
					sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) { 	}
				hideWait();
				progressMonitor = null;
			}
		}.start();
		// Returning only once progressMonitor is set keeps stopMonitor from reading null.
		try {
			while (progressMonitor==null)
				Thread.sleep(1);
		} catch (InterruptedException e) { }
	}
	
	public void run(final Runnable process,final Runnable endProcess) {
		progressStarted = false;
		progressStatus = 0;
		
		final ProgressMonitor monitor = this;
		new Thread() {
			public void run() {
				startMonitor();

				progressStarted = true;
				process.run();
		
				stopMonitor();
				
				Global.application.unregisterProgressMonitor(ctx,monitor);
				if (endProcess!=null)
					handler.post(endProcess);
			}
		}.start();
		// Blocks the caller until the worker has a monitor running and is about to start the job.
		try {
			while (!progressStarted)
				Thread.sleep(1);
		} catch (InterruptedException e) { }
	}
	
	private void stopMonitor() {
		// stop monitor
		progressMonitor.interrupt();
		
		// force mono process of progress
		try {
			while (progressMonitor!=null)
				Thread.sleep(1);
		} catch (InterruptedException e) { }
	}

	public void onPause() { activityPaused = true; }
	public void onResume() { activityPaused = false; }
	public void onDestroy() { activityPaused = false; }

}
