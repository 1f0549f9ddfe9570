/*
 * Renders the change_log string array as HTML in a WebView and saves the "show next time" checkbox
 * on pause. Each entry is split on "|": the first two fields form a heading and the rest become
 * list items, so "A|B|x|y" gives the heading "A-B" with items x and y.
 */
package briveto.gpsplot;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import briveto.gpsplot.activity.MyActivity;

public class ChangeLogActivity extends MyActivity {
	private WebView changeLog;
	private Button btOk;
	private CheckBox showNextTime;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }
 
	@Override
	protected void init() {
		setContentView(R.layout.change_log);
		changeLog = (WebView) findViewById(R.id.changeLog);
		btOk = (Button) findViewById(R.id.btOk);
		showNextTime = (CheckBox) findViewById(R.id.showNextTime);
		// The preference defaults to true, so the box starts checked until the user clears it.
		showNextTime.setChecked(Global.preference.getBoolean("show_change_log",true));
		
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			} });
		
		this.setTitle(R.string.change_log_text);
		String logTxt="";
		String[] logs = getResources().getStringArray(R.array.change_log);
		for (int i=0 ; i != logs.length ; i++) {
			// Each entry needs at least two fields, since val[0] and val[1] are read
			// unconditionally.
			String[] val = logs[i].split("\\|");
			logTxt +="<h2>"+val[0]+"-"+val[1]+"</h2>\n<ul>";
			for (int j=2 ; j < val.length ; j++) {
				logTxt +="<li>"+val[j]+"</li>\n";				
			}
			logTxt +="</ul>";
		}		
		changeLog.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body  style=\"background:#000000; color:#ffffff;\">"+
				logTxt+"</body></html>","text/html; charset=utf-8","utf-8");
		changeLog.invalidate();
	}
	
	@Override
	protected void onPause() {
		// Writing the flag in onPause saves the checkbox state whether the screen is closed with
		// OK or left another way.
		Global.preference.edit().putBoolean("show_change_log", showNextTime.isChecked()).commit();
		super.onPause();
	}
}
