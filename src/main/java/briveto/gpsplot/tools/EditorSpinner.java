/*
 * A simple spinner for an EditorActivity; each change is reported back to it as onChange with the
 * spinner id and the selected id.
 */
package briveto.gpsplot.tools;

import briveto.gpsplot.activity.EditorActivity;

public class EditorSpinner extends SimpleSpinner {

	public EditorSpinner(EditorActivity activity, int id,short selected) {
		super(activity, id, selected);
	}

	@Override
	protected void onChange() {
		((EditorActivity)activity).onChange(spinner.getId(),selectedId);
	}

}
