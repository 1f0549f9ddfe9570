/*
 * Downloads a new application package and hands it to the system installer. doProcess() first
 * requests a statistics URL, then streams the package named from the context string and the
 * lastVersion preference into the data folder, reporting progress per chunk. Cancelling returns an
 * empty string; the file is installed only if its package name and signatures match the installed
 * app, otherwise it is deleted and an error message returned. Any exception also yields the update
 * error message.
 */
package briveto.gpsplot.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class UpgradeProcess extends MyProcess {

	private String appCtx;
	
	public UpgradeProcess(Activity context, String ctx, String title) {
		super(context, title);
		fisnishContext = false;
		appCtx = ctx;
	}

	@Override
	public String doProcess() {
		try {
			Global.application.getPackageManager().getPackageInfo(Global.application.getPackageName(), PackageManager.GET_META_DATA);
			String statUrl = "http://downloads.example/Download/stat_download.php?page="+"NoniGPSPlot-release-" + Global.preference.getString("lastVersion", "") + "_UPD";
			MyNetwork.readFromUrl(statUrl);
			
			HttpURLConnection c = MyNetwork.connect("http://downloads.example/Download/NoniGPSPlot-"+appCtx+"-" + Global.preference.getString("lastVersion", "") + ".apk");
			c.connect();

			// HttpURLConnection returns -1 here when the server gives no length, and that value
			// becomes the progress maximum.
			int lenghtOfFile = c.getContentLength();
			progressDialog.setMax(lenghtOfFile);

			String filename = Global.dataPath + File.separator + "NoniGPSPlot.apk";
			
			OutputStream output = new FileOutputStream(filename);
			byte data[] = new byte[0x4000];
			int count;
			int all = 0;
	        while ((count = c.getInputStream().read(data, 0, data.length)) != -1) {
	        	all += count;
	        	output.write(data, 0, count);
	        	// On cancel the partly written file is closed and left on disk.
	        	if (cancel) {
					output.flush();
					output.close();
	        		return "";
	        	}
	        	update(all);
	        }
	        output.flush();
	        output.close();
	        
	        if (cancel) {
	        	return "";
	        }
			
			File file = new File(filename);
			if (!isSignedLikeInstalled(filename)) {
				file.delete();
				Log.e("NoniGPSNetwork", "Downloaded package does not match the installed application");
				return context.getResources().getString(R.string.updateError);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("NoniGPSNetwork", "Unable to download version" + e.toString());
			return context.getResources().getString(R.string.updateError);
		}
        
		return context.getResources().getString(R.string.updateDownloaded);
	}
	
	/**
	 * True only if the archive parses, its package name equals the installed one, the installed
	 * app has at least one signature, and both signature arrays are equal element by element.
	 */
	private boolean isSignedLikeInstalled(String apkPath) throws PackageManager.NameNotFoundException {
		PackageManager pm = Global.application.getPackageManager();
		PackageInfo installed = pm.getPackageInfo(Global.application.getPackageName(), PackageManager.GET_SIGNATURES);
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		return archive != null && installed.packageName.equals(archive.packageName)
				&& installed.signatures != null && installed.signatures.length > 0
				&& Arrays.equals(installed.signatures, archive.signatures);
	}

	/**
	 * Overridden with no action when the process finishes.
	 */
	@Override
	public void onProcessDone() {
	}

	
}
