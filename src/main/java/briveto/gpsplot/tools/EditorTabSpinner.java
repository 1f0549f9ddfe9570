/*
 * A simple spinner for an EditorTabActivity; each change is reported back to it as onChange with
 * the spinner id and the selected id.
 */
package briveto.gpsplot.tools;

import briveto.gpsplot.activity.EditorTabActivity;

public class EditorTabSpinner extends SimpleSpinner {

	public EditorTabSpinner(EditorTabActivity activity, int id,short selected) {
		super(activity, id, selected);
	}

	@Override
	protected void onChange() {
		((EditorTabActivity)activity).onChange(spinner.getId(),selectedId);
	}

}
