/*
 * Builds the import summary text and escapes XML text for the point importers and exporters.
 */
package briveto.gpsplot.tools.importexport.points;

import android.text.TextUtils;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class PointTools {
	/**
	 * Joins the non-zero counts with ", " in the order imported, updated, ignored. For example,
	 * counts 3, 0, 2 give only the imported and ignored strings, and all zeros give the
	 * no-waypoint message.
	 */
	public static String buildMessage(int nb1, int nb2, int nb3) {
		String ret = "";
		if (nb1 != 0) {
			ret += Global.application.getResources().getString(R.string.wp_imported, nb1);
		}
		if (nb2 != 0) {
			if (!ret.equals("")) {
				ret += ", ";
			}
			ret += Global.application.getResources().getString(R.string.wp_updated, nb2);
		}
		if (nb3 != 0) {
			if (!ret.equals("")) {
				ret += ", ";
			}
			ret += Global.application.getResources().getString(R.string.wp_ignored, nb3);
		}
		if (ret.equals("")) {
			ret = Global.application.getResources().getString(R.string.no_wp_found);
		}
		return ret;
	}

	// Escapes XML special characters; null stays null
	public static String escapeXml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
