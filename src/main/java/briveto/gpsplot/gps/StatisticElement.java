/*
 * A picker entry for one statistic, holding its title, group, level, hidden and exportable flags
 * and its value; the superclass is told whether the value is missing.
 */
package briveto.gpsplot.gps;

import briveto.gpsplot.units.UnitValue;
import briveto.gpsplot.view.PickerElementView;

public class StatisticElement extends PickerElementView {
	public String title;
	public String groupName;
	public int level;
	public boolean hidden;
	public UnitValue value;
	public boolean exportable;

	public StatisticElement(int id, String groupName, String code, String title, UnitValue value, int level,
			boolean exportable) {
		super(id, value == null, code);
		this.groupName = groupName;
		this.title = title;
		this.value = value;
		this.level = level;
		this.hidden = false;
		this.exportable = exportable;
	}
}
