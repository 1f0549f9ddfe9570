/*
 * A named alert sound: the name and id live in the alertsound table, while the MediaPlayer is held
 * in memory only. commit inserts when id is -1 and otherwise updates the name; getFromName looks
 * up the id by exact name.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;

import briveto.gpsplot.Global;

public class AlertSound{
	public static final String TABLE_NAME="alertsound";
	public static final String TABLE_ROW=
			"id INTEGER PRIMARY KEY AUTOINCREMENT"+", "+
			"name TEXT";
	
	public short id;
	public String name;
	public MediaPlayer player;
	
	/**
	 * id -1 means the sound is not yet stored.
	 */
	public AlertSound(){
		init();
	}
	public AlertSound(String name,MediaPlayer player){
		init();
		this.name=name;
		this.player=player;
	}
	public void set(AlertSound alert){
		this.id		=alert.id;
		this.name	=alert.name;
		this.player	=alert.player;
	}
	public void init() {
		id   	=-1;
		name 	="";
		player	=null;
	}
	
	/**
	 * Only the name is stored; the player is never written.
	 */
	protected ContentValues updateContentValues(ContentValues values) {
		if (values==null)
			values=new ContentValues();

		values.put("name", name);
		return values;
	}
	protected short insert(){
		return (short)Global.dbManager.insert(AlertSound.TABLE_NAME,updateContentValues(null));
	}
	protected short update(){
		if (id!=-1)
			return (short)Global.dbManager.update(AlertSound.TABLE_NAME,id,updateContentValues(null));
		return -1;
	}
	protected int remove(){
		return (int)Global.dbManager.remove(AlertSound.TABLE_NAME,id);
	}
	
	public long commit(){
		if (id==-1)
				id=insert();
		else
				update();
		return id;
	}
	/**
	 * Returns true even when no row exists, and in that case the name is left unchanged.
	 */
	public boolean get(){
		Cursor cursor = Global.dbManager.get(
			AlertSound.TABLE_NAME,
			new String[] {
					"name"
					},
			id);
		
		if (cursor.moveToFirst()){
			name		=cursor.getString(0);
		}
		cursor.close();
		return true;
	}
	public boolean get(short id){
		init();
		this.id=id;
		return get();
	}
	/**
	 * Sets id to the id found, or to -1 when the name is absent, so a miss also drops any id set
	 * before.
	 */
	public short getFromName(){
		//quotes in the name are doubled for the SQL literal
		Cursor cursor = Global.dbManager.get(
			AlertSound.TABLE_NAME,
			new String[] {"id"},"name='"+String.valueOf(name).replace("'","''")+"'");
		id=-1;
		if (cursor.moveToFirst())
			id=cursor.getShort(0);
		
		cursor.close();
		return id;
	}
	public String toString(){
			return
					(int)id+") "+
					"name="+name;
	}
}
