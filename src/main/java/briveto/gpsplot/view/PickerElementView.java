/*
 * Holds one picker entry: its id, whether it is a group, its name, a selection flag that starts
 * false, and an optional view.
 */
package briveto.gpsplot.view;

import android.view.View;

public class PickerElementView {
    public int id;
    public boolean group;
    public String name;
    public boolean selected;
    public View view = null;

    public PickerElementView(int id, boolean group, String name) {
        this.id = id;
        this.group = group;
        this.name = name;
        selected = false;
    }

}
