/*
 * Builds an AlertDialog that lists only the strings whose bit is set in a flags mask. A picked row
 * is reported to the caller's listener with its index in the full list. The overloads resolve
 * title and list resources or default to no preselection, and all pass through the last build.
 */
package briveto.gpsplot.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * 
 * simple list dialog
 *
 */
public class DialogListBuilder {

	public static AlertDialog build(final Context context, int title, int listItems, int flags, int selected, final DialogInterface.OnClickListener listener) {
		return build(context, context.getResources().getString(title), context.getResources().getStringArray(listItems), flags, selected, listener);
	}

	public static AlertDialog build(final Context context, int title, int listItems, int flags, final DialogInterface.OnClickListener listener) {
		return build(context, context.getResources().getString(title), context.getResources().getStringArray(listItems), flags, -1, listener);
	}

	public static AlertDialog build(final Context context, final String title, String[] list, int flags, final DialogInterface.OnClickListener listener) {
		return build(context, title, list, flags, -1, listener);
	}

	public static AlertDialog build(final Context context, final String title, final String[] list, int flags, int selected, final DialogInterface.OnClickListener listener) {
		// The Handler binds to the calling thread, so build must run on a thread with a looper.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		final Handler handler = new Handler();

		// count the items enabled by the flags bit mask
		int i = 0;
		int nb = 0;
		int flag = flags;
		// Bit i of flags enables list[i]. With four items and flags 11 (binary 1011), items 0, 1
		// and 3 are shown.
		while (i != list.length) {
			if ((flag & 1) != 0) {
				nb++;
			}
			i++;
			flag = flag >> 1;
		}

		final String[] laylist = new String[nb];
		final int[] layIdx = new int[nb];
		nb = 0;
		int sel = 0;
		i = 0;
		flag = flags;
		while (i != list.length) {
			// Converts the full-list selected index to a visible position. With flags 1011,
			// selected 3 becomes position 2.
			if (i == selected) {
				sel = nb;
			}
			if ((flag & 1) != 0) {
				laylist[nb] = list[i];
				// layIdx maps a visible row back to its full-list index, so the listener always
				// receives the original index.
				layIdx[nb] = i;
				nb++;
			}
			i++;
			flag = flag >> 1;
		}
		// A selected value of -1 gives a plain list; any other value gives a single-choice list
		// with that row checked.
		if (selected == -1) {
			dialog.setItems(laylist, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, int which) {
					listener.onClick(dialog, layIdx[which]);
					// Dismissal is posted, so it runs after the listener's onClick has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}
			});
		} else {
			dialog.setSingleChoiceItems(laylist, sel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, int which) {
					listener.onClick(dialog, layIdx[which]);
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}
			});
		}
		return dialog.create();
	}
}
