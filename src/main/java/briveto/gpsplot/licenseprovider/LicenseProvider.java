/*
 * Resolves a numeric license key and stores it in shared preferences. When offline, checkLicense
 * keeps a stored key. Otherwise it clears the key when the app's version code differs from the
 * stored one or its expiry time has passed. With no key, it either binds to a companion package's
 * ILicenseService and waits for its answer, or sends the donor code to a web service. Both paths
 * leave a text reply in serviceRes, which checkLicense turns into a key or a user message and
 * writes back along with the validation flag, version code and expiry. done is shared between the
 * waiting thread and the service callback.
 */
package briveto.gpsplot.licenseprovider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;

import java.net.URLEncoder;
import java.util.List;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.pro.licenseprovider.ILicenseService;
import briveto.gpsplot.tools.MyNetwork;

public class LicenseProvider {
	private Context ctx;
	private String serviceRes;
	/**
	 * Current key; 0 means no valid license.
	 */
	public long key;
	private String code;
	private boolean done = false;

	public LicenseProvider(Context ctx) {
		this.ctx = ctx;
	}

	public void checkLicense(boolean showOk) {
		// Without network, keep the stored license if there is one
		ConnectivityManager conman = (ConnectivityManager)Global.application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = conman.getActiveNetworkInfo();
		// Offline with a nonzero stored key, the key is kept without checking version or expiry.
		if ((nInfo == null) && (Global.preference.getLong("license", 0) != 0)) {
			key = Global.preference.getLong("license", 0);
			return;
		}
		
		int version = 0;
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A change of version code wipes the key and its expiry. This includes a failed lookup,
		// which leaves version at 0 against a stored nonzero value.
		if (version != Global.preference.getInt("license_versioncode", 0)) {
			Global.preference.edit().putLong("license", 0).commit();
			Global.preference.edit().putLong("license_date", 0).commit();
		}
		
		// An expiry of 0 is always in the past, so a key with no expiry set is cleared here.
		if (System.currentTimeMillis() > Global.preference.getLong("license_date", 0))
			Global.preference.edit().putLong("license", 0).commit();

		// Check if Pro edition
		List<ApplicationInfo> list = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		boolean foundPro = false;
		for (int i = 0; i < list.size(); i++) {
			ApplicationInfo ai = list.get(i);
			if (ai.packageName.equals("briveto.gpsplot.pro")) {
				foundPro = true;
				break;
			}
		}

		serviceRes = "";
		code = Global.preference.getString("donor_code", "");
		if (code.equals(""))
			Global.preference.edit().putBoolean("donor_code_validate", false).commit();
		key = Global.preference.getLong("license", 0);
		if (key == 0) {
			if (foundPro) {
				//	Request license from Pro
				requestLicenseFromPro();
				// Blocks the calling thread, polling every 10 ms, until onServiceConnected or
				// cancelLicenseFromDonor sets done. An interrupt returns before any reply is
				// handled.
				while (!done)
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				ctx.unbindService(serConnPro);
			} else {
				//	Request license from donor
				if ((!code.equals(""))&&(!Global.preference.getBoolean("donor_code_validate", false)))
					Global.licenseProvider.requestLicenseFromDonor();
			}
			done = true;
		}

		// An empty reply means no request was made or none answered, and it leaves preferences
		// untouched.
		if (!serviceRes.equals("")) {
			if (serviceRes.startsWith("E:")) {
				Global.application.message(Global.application.getResources().getString(R.string.license_error, serviceRes.substring(2)));
			} else if (serviceRes.startsWith("INVALID")) {
				Global.application.message(Global.application.getResources().getString(R.string.license_invalid));
			} else if (serviceRes.startsWith("TOOMANY")) {
				Global.application.message(Global.application.getResources().getString(R.string.license_toomany));
			} else if (serviceRes.startsWith("OK:")) {
				try {
					// The hex after OK: is left-padded to 16 digits and read four digits at a time
					// into a 64-bit key. For example, OK:1a2b becomes 0000000000001a2b and key
					// 0x1a2b = 6699. A longer value keeps only its last 16 digits, and a non-hex
					// digit shows the internal-error message.
					String k = "0000000000000000" + serviceRes.substring(3);
					k = k.substring(k.length() - 16);
					key = 0;
					for (int i = 0; i < 16; i += 4) {
						key <<= 16;
						key |= Integer.parseInt(k.substring(i, i + 4), 16);
					}
				} catch (Exception e) {
					Global.application.message(Global.application.getResources().getString(R.string.license_internal));
				}
			} else {
				Global.application.message(Global.application.getResources().getString(R.string.license_internal));
			}
			SharedPreferences.Editor edit = Global.preference.edit();
			edit.putLong("license", key);
			if (key != 0) {
				edit.putBoolean("donor_code_validate", true);
				edit.putInt("license_versioncode", version);
				// The first successful check sets an expiry twenty minutes ahead. A later success,
				// when an expiry already exists, sets it to Long.MAX_VALUE so it never passes.
				if (Global.preference.getLong("license_date", 0) == 0)
					edit.putLong("license_date", System.currentTimeMillis() + 20 * 60000).commit();
				else
					edit.putLong("license_date", Long.MAX_VALUE).commit();
				if (showOk)
					Global.application.toast(Global.application.getResources().getString(R.string.donor_validated));
			} else {
				// Any reply that yields no key resets the validation flag, version code and
				// expiry.
				edit.putBoolean("donor_code_validate", false);
				edit.putInt("license_versioncode", 0);
				edit.putLong("license_date", 0);
			}
			edit.commit();
		}
	}

	public String getCode() {
		return code;
	}

	/**
	 * A new code drops the key and its validated flag, so the next checkLicense requests a license
	 * with it.
	 */
	public void setCode(String code) {
		this.code = code;
		SharedPreferences.Editor edit = Global.preference.edit();
		edit.putLong("license", 0);
		edit.putString("donor_code", code);
		edit.putBoolean("donor_code_validate", false);
		edit.commit();
	}

	private ILicenseService licenseService;

	private ServiceConnection serConnPro = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			licenseService = ILicenseService.Stub.asInterface(service);
			try {
				// Sends the lowercased device ANDROID_ID. On a RemoteException serviceRes stays
				// empty, and done is set either way to release the waiting loop.
				serviceRes = licenseService.getQuote(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).toLowerCase());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			done = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			licenseService = null;
		}

	};

	public void cancelLicenseFromDonor() {
		// Releases the wait loop in checkLicense without a reply.
		done = true;
	}

	public void requestLicenseFromPro() {
		ctx.bindService(new Intent(ILicenseService.class.getName()), serConnPro, Context.BIND_AUTO_CREATE);
	}

	public void requestLicenseFromDonor() {
		// Lets this thread do network I/O under StrictMode, since the requests below run
		// synchronously on the caller's thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).toLowerCase();
		String res;
		try {
			// Failures become an E: reply carrying the exception text, which checkLicense shows as
			// a license error.
			res = MyNetwork.readFromUrlE("http://license-server.example/License/getlicense.php?code=" + URLEncoder.encode(code, "UTF-8") + "&id=" + id);
		} catch (Exception e) {
			e.printStackTrace();
			res = "E:" + e.toString();
		}

		if (res.startsWith("OK:")) {
			// On success a second request records the validation; its failure is ignored and does
			// not change the result.
			try {
				MyNetwork.readFromUrlE("http://license-server.example/License/register.php?id=" + id + "&app=NoniGPSPlotDonor&status=" + "OK" + "&comment=" + URLEncoder.encode(code, "UTF-8"));
			} catch (Exception e2) {
			}
		}
		serviceRes = res;
	}
}
