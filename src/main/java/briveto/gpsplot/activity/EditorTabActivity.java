/*
 * Tab-based counterpart of the single-screen editor base: after the tab setup in its parent, it
 * fills views through setValues and checks them through parseValues when the user leaves. OK and
 * back both validate, while Cancel calls the plain back handling and skips parsing. If parsing
 * throws, a dialog shows the message with an error note; Yes closes with RESULT_OK and No keeps
 * editing.
 */
package briveto.gpsplot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import briveto.gpsplot.R;

public abstract class EditorTabActivity extends MyTabActivity {
	/**
	 * Protected so subclasses can post work to the UI thread; it stays null if onCreate found the
	 * activity finishing.
	 */
	protected Handler mHandler;
	
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    	if(!isFinishing()) {
        	mHandler = new Handler();
        	setMenuId(R.menu.default_editor);
        	
        	setValues();
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = true;
    	switch (item.getItemId()) {
			case R.id.mnOk:
	    		onBackPressed();
				break;
			case R.id.mnCancel:
				doOnBack();
				break;
	        default:
	        	// Unknown items return false so the framework or subclasses can handle them.
	        	retVal = false;
	        	break;
	    }
    	return retVal;
    }

    public void doOnBack() {
    	super.onBackPressed();
    }
    
    public void onBackPressed() {
    	try {
    		if(parseValues() == Activity.RESULT_OK)
    			return;
    		setResult(parseValues());
		} catch (Exception e) {
			String msg = e.getMessage();
			if(msg == null)
				msg = e.toString();
			
			new AlertDialog.Builder(this)
			.setMessage(msg + "\n" + getResources().getString(R.string.error_editor))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mHandler.post(new Runnable() {
						public void run() {
							setResult(Activity.RESULT_OK);
							finish();
						}					
					});
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			return;
		}
    	super.onBackPressed();
    }

    public void onChange(int id, int what) {}
    protected abstract int parseValues() throws Exception;
	protected abstract void setValues();
	
}
