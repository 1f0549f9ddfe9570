/*
 * Runs a long task, given by doProcess, while a horizontal progress dialog is shown, then reports
 * the outcome in an alert. run calls doProcess on whichever thread invokes it and wraps it in the
 * burst mode of Global.dbManager. It then posts the dialog's dismissal and sends a message to the
 * Handler made in the constructor, with arg1 set to 0 for cancel, -1 for error or 1 for success.
 * The subclass reports progress through update, updateMax and setDialogMessage, which post to that
 * Handler, and polls isCancel to stop early. resume rebinds the object to a recreated activity.
 */
package briveto.gpsplot.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public abstract class MyProcess implements Runnable, DialogInterface.OnCancelListener {
	protected Handler handler;
	protected Activity context;
	protected volatile boolean fisnishContext=true,cancel,cancelled,onError,silent;
	protected ProgressDialog progressDialog;
	private long nextSend;
	private String title;
	private String eventMessage;
	private volatile boolean onProcess;
	
	public MyProcess(Activity context,String title) {
		this.context=context;
		nextSend=System.currentTimeMillis()+500;
		// new Handler() binds to the Looper of the constructing thread, so the constructor needs a
		// thread that has one. All dialog updates and alerts then run on that thread.
		handler=new Handler() {
			public void handleMessage(Message msg) {
				final int st=msg.arg1;
				// The activity resume attached last, not the one the process was made with.
				final Activity context=MyProcess.this.context;
				if (context==null)
					return;
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				if (st==-1) {
					alertDialog.setTitle(R.string.process_error);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				} else {
					alertDialog.setTitle(R.string.process_info);
					alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				}
				if (st==0) {
					alertDialog.setMessage(context.getResources().getString(R.string.process_cancel));
					Global.application.notifyEvent(context.getResources().getString(R.string.process_cancel));					
				} else {					
					if (msg.obj!=null) {
						alertDialog.setMessage(msg.obj.toString());
						Global.application.notifyEvent(msg.obj.toString());
					} else {
						Global.application.notifyEvent(null);
					}
				}
				alertDialog.setCancelable(false);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getResources().
							getString(android.R.string.ok),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Only a success (arg1 1) runs onProcessDone and, when fisnishContext is
						// set, finishes the activity. The finish is posted, so it runs after this
						// click callback returns.
						if (st==1) {
							onProcessDone();
							if (fisnishContext) {
								handler.post(new Runnable(){
										public void run() {
											context.finish();
										}
									});
							}
						}
					}
				});
				alertDialog.show();
			}
		};
		if (title == null) {
			title=context.getResources().getString(R.string.please_wait);
			eventMessage=null;
		} else eventMessage=title;
		this.title=title;
		fisnishContext=true;		
		createDialog();
	}

	private void createDialog() {
		// silent stays true while the dialog is swapped, so update and updateMax post nothing
		// during the swap. The new dialog inherits the old one's max and progress.
		silent=true;
		if (progressDialog!=null) progressDialog.dismiss();
		ProgressDialog newprogressDialog = new ProgressDialog(context);
		newprogressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		newprogressDialog.setTitle(title);
		newprogressDialog.setOnCancelListener(this);
		newprogressDialog.setCancelable(true);		
		if (progressDialog!=null) {
			newprogressDialog.setMax(progressDialog.getMax());
			newprogressDialog.setProgress(progressDialog.getProgress());
		}
		newprogressDialog.show();
    	progressDialog=newprogressDialog;
    	silent=false;
	}

	/**
	 * Reattaches to an activity; null hides the dialog, and a result that comes while no activity
	 * is attached shows no alert. Returns true only while doProcess is running.
	 */
	public boolean resume(Activity context) {
		boolean res=false;
		this.context=context;
		if (onProcess) {			
			if (context==null) {
				silent=true;
				progressDialog.dismiss();
			} else {
				silent=false;
				if (progressDialog!=null) createDialog();
			}
			res=true;
		}
		return res;
	}
	
	protected void update(final int value) {
		Global.dbManager.burstModeWatch();
		if (!silent) {
			// Posts at most once per 500 ms. The percentage notice needs eventMessage and a
			// non-zero max, and a value of 50 with a max of 200 gives 25%. The progress post
			// itself does not depend on eventMessage.
			if (System.currentTimeMillis()>nextSend) {
				if (eventMessage!=null)
					if (progressDialog.getMax()!=0) {
						int ptc=(value*100) / progressDialog.getMax();
						Global.application.notifyEvent(eventMessage+" "+ptc+"%");
					}
					nextSend=System.currentTimeMillis()+500;
					handler.post(new Runnable() {
						public void run() {
							progressDialog.setProgress(value);
						}
					});
			}
		}
	}

	protected void updateMax(final int max,boolean force) {
		if (!silent) {
			if (force || (System.currentTimeMillis()>nextSend)) {
				nextSend=System.currentTimeMillis()+500;
				handler.post(new Runnable() {
					public void run() {
							progressDialog.setMax(max); 
					}
				});
			}
		}
	}
	
	protected void setDialogMessage(final String msg) {
		if (!silent) {		
			handler.post(new Runnable() {
				public void run() { 
					progressDialog.setMessage(msg); 
				}
			});
		}
	}
	
	public void run() {
		if (eventMessage!=null) Global.application.notifyEvent(eventMessage);
		onProcess=true;
		Message msg=new Message();
		Global.dbManager.startBurstMode();
		msg.obj=doProcess();
		// cancelled is set only after doProcess returns, and that is what releases a waiting
		// onCancel.
		if (cancel) cancelled=true;
		msg.arg1=cancel? 0 : onError? -1: 1;
		Global.dbManager.closeBurstMode();
		System.gc();
		handler.post(new Runnable() {
				public void run() {
                	progressDialog.hide();
					progressDialog.dismiss();
				}
			});
		handler.sendMessage(msg);
		onProcess=false;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on the thread that cancels the dialog and blocks it until doProcess returns and run
		// records the cancel.
		cancel=true;
		try {
			// A run that has ended before the cancel releases nothing.
			while (cancelled==false && onProcess) Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public boolean isOnProcess() {
		return onProcess;
	}

	public void onProcessDone() {
		
	}

	public void setEventMessage(String message) {
		eventMessage=message;
	}

	public void setEventMessage(int rsrc) {
		setEventMessage(context.getResources().getString(rsrc));
	}

	/**
	 * @return message shown when the process ends, or null for none
	 */
	
	public abstract String doProcess();

}
