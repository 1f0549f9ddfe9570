/*
 * Holds one alert and stores it as a row of the "alert" table through Global.dbManager. commit
 * inserts the row when id is -1 and updates it otherwise; get and getFromName load a row by id or
 * by name. The distance is stored as an integer in thousandths. remove deletes the row and
 * detaches the waypoints that used the alert. init resets every field to its default value and is
 * called before each load.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.UVAltitude;
import briveto.gpsplot.units.UVClimbSpeed;
import briveto.gpsplot.units.UVDelay;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVSpeed;
import briveto.gpsplot.units.UnitValue;

public class Alert
{
	/**
	 * Values of type; NB_ALERT_TYPE is the number of types.
	 */
	public static final short PROXY = 0;
	public static final short ALTITUDE = 1;
	public static final short MOVING_BOTH = 2;
	public static final short SPEED = 3;
	public static final short CLIMB_SPEED = 4;
	public static final short TIMER = 5;
	public static final short NB_ALERT_TYPE = 6;

	/**
	 * Values of upDown.
	 */
	public static final short MOVING_UP = 0;
	public static final short MOVING_DOWN = 1;
	public static final short UNEVEN = 2;

	public static final String TABLE_NAME = "alert";
	/**
	 * Column definitions for the table; dist holds thousandths of the in-memory value.
	 */
	public static final String TABLE_ROW = "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
			+ " type INTEGER, "
			+ " dist INTEGER, "
			+ " sound_id INTEGER, "
			+ " enabled INTEGER, "
			+ " on_way INTEGER, "
			+ " repeat INTEGER, "
			+ " up_down INTEGER";

	public short id;
	public String name;
	public short type;
	public float dist;
	public boolean enabled;
	public boolean onTheWay;
	public byte upDown; // 0=ascent / 1=descent / 2=both
	public short sound_id;
	public boolean repeat;

	public Alert()
	{
		init();
	}

	/**
	 * Loads the row with this id; if no such row exists, the fields keep the defaults set by init.
	 */
	public Alert(short id)
	{
		init();
		this.id = id;
		get();
	}

	/**
	 * Prepares a new, unsaved alert: id -1 makes the next commit insert it, and a null name is
	 * replaced by a name built from type and dist. onTheWay, repeat and upDown are left as they
	 * were.
	 */
	public Alert set(String name, short type, short sound_id, float dist)
	{
		id = -1;
		this.name = name;
		this.type = type;
		this.dist = dist;
		enabled = true;
		this.sound_id = sound_id;
		if (this.name == null)
			setDefaultName();
		return this;
	}

	public void get(short id)
	{
		init();
		this.id = id;
		get();
	}

	public void init()
	{
		id = -1;
		type = PROXY;
		dist = 0;
		enabled = true;
		onTheWay = false;
		upDown = 0;
		// Without an alert manager, sound_id keeps its previous value.
		if (Global.alertManager != null)
			sound_id = Global.alertManager.alertSound.get(0).id;
		repeat = false;
		name = "";
	}

	protected int insert()
	{
		// Returns the new row id narrowed to int.
		return (int) Global.dbManager.insert("alert", updateContentValues(null));
	}

	protected int update()
	{
		// An unsaved alert touches nothing and returns -1.
		if (id != -1)
			return (int) Global.dbManager.update("alert", id,
					updateContentValues(null));
		return -1;
	}

	protected int remove()
	{
		int res = (int) Global.dbManager.remove("alert", id);
		// Waypoints that point at the removed alert are detached, so no dangling alert_id remains;
		// their speed and direction go back to "none" (-10, speed stored x1000), not 0 km/h and north.
		Global.dbManager
				.execSql("update waypoint set alert_id=-1, alert_speed=-10000, alert_direction=-10 where alert_id="
						+ id);
		return res;
	}

	public int commit()
	{
		// The new row id becomes this alert's id, so a second commit updates the row instead of
		// inserting another.
		if (id == -1)
			id = (short) insert();
		else
			update();
		return id;
	}

	protected ContentValues updateContentValues(ContentValues args)
	{
		if (args == null)
			args = new ContentValues();
		args.put("name", name);
		args.put("type", type);
		args.put("sound_id", sound_id);
		// Truncated to thousandths: 1.2345 is stored as 1234 and read back as 1.234.
		args.put("dist", (int) (dist * 1000));
		args.put("enabled", (enabled) ? 1 : 0);
		args.put("on_way", (onTheWay) ? 1 : 0);
		args.put("repeat", (repeat) ? 1 : 0);
		args.put("up_down", upDown);
		return args;
	}

	public boolean get()
	{
		Cursor cursor;
		boolean res = false;

		// Returns true for any id other than -1, even when no row matched and the fields stay
		// unchanged.
		if (id != -1)
		{
			cursor=Global.dbManager.get("alert",	new String[]
				{ "name", "type", "dist", "sound_id", "enabled", "on_way", "repeat", "up_down" }, id);
			if (cursor.moveToFirst())
			{
				name = cursor.getString(0);
				type = cursor.getShort(1);
				dist = (float) cursor.getInt(2) / 1000.0f;
				sound_id = cursor.getShort(3);
				enabled = (cursor.getInt(4) != 0);
				onTheWay = (cursor.getInt(5) != 0);
				repeat = (cursor.getInt(6) != 0);
				upDown = (byte) cursor.getShort(7);
			}
			cursor.close();
			res = true;
		}
		return res;
	}

	public short getFromName()
	{
		// quotes in the name are doubled so they stay inside the SQL literal
		Cursor cursor=Global.dbManager.get("alert", new String[]
				{"id"}, "name='"+String.valueOf(name).replace("'", "''")+"'");
		// Stays -1 when no row has this name; with duplicate names, the first row returned wins.
		id = -1;
		if (cursor.moveToFirst())
			id = cursor.getShort(0);
		cursor.close();
		return id;
	}

	public void setDefaultName()
	{
		UnitValue uvValue = null;
		// Picks the unit used to format dist. MOVING_BOTH shares the altitude unit; any other type
		// value leaves the name as the plain alert label.
		switch (type)
		{
			case PROXY:
				uvValue = new UVDistance(false);
				break;
			case ALTITUDE:
			case MOVING_BOTH:
				uvValue = new UVAltitude();
				break;
			case CLIMB_SPEED:
				uvValue = new UVClimbSpeed();
				break;
			case TIMER:
				uvValue = new UVDelay(false, false);
				break;
			case SPEED:
				uvValue = new UVSpeed(false);
				break;
		}
		name = Global.application.getResources().getString(R.string.alert);
		if (uvValue != null)
		{
			// For example, a SPEED alert gets the alert label followed by dist formatted as a
			// speed.
			uvValue.set(dist);
			name += " " + uvValue.toString();
		}
	}

	@Override
	public String toString()
	{
		// Text for logs and debugging; upDown, onTheWay and repeat are left out.
		return id + ") " + name + " type=" + type + " dist" + dist
				+ " sound_id " + sound_id + " enabled:" + enabled;
	}
}
