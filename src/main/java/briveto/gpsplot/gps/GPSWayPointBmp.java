/*
 * Keeps a waypoint icon and an optional shadow in two forms. The original bitmaps are PNG-encoded
 * into the waypointbmp table, and copies scaled to the static wayPointBmp sizes are used for
 * drawing. get and getFromName decode the stored blobs and pass them back through set. commit
 * inserts while id is -1, otherwise it updates by id.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import briveto.gpsplot.Global;

public class GPSWayPointBmp {
	public static final String TABLE_NAME="waypointbmp";
	public static final String TABLE_ROW="id INTEGER PRIMARY KEY AUTOINCREMENT, "
										+"name TEXT, "
										+" bitmap BLOB, "
										+" bitmapShadow BLOB, "
										+" bitmapDate INTEGER";
	
	public short id;
	public String name;
	public Bitmap bitmap;
	public Bitmap orgBitmap;
	public long bitmapDate;
	public Bitmap bitmapShadow;
	public Bitmap orgBitmapShadow;
	
	/**
	 * These sizes must be positive before set receives a bitmap, since Bitmap.createScaledBitmap
	 * rejects zero dimensions.
	 */
	public static int wayPointBmpWidth; 
	public static int wayPointBmpHeight; 
	public static int wayPointBmpSize; 


	public GPSWayPointBmp(){ init(); }
	
	public GPSWayPointBmp(String name){ init(); this.name=name; }

	public void set(GPSWayPointBmp w){ 
		id=w.id;
		name=w.name;
		bitmap=w.bitmap;
		bitmapShadow=w.bitmapShadow;
		orgBitmap=w.orgBitmap;
		orgBitmapShadow=w.orgBitmapShadow;
		bitmapDate=w.bitmapDate;
	}

	public void set(Bitmap b, Bitmap shadow, long date){
		// In low-memory mode the shadow is dropped before anything is kept.
		if( Global.LOW_MEMORY ) shadow=null;
		
		if( b==null ){
			orgBitmap=null;
			orgBitmapShadow=null;
			bitmap=null;
			bitmapShadow=null;
			bitmapDate=0;
		}
		else{
			orgBitmap=b;
			bitmap=Bitmap.createScaledBitmap(orgBitmap, wayPointBmpSize, wayPointBmpHeight, true);
			orgBitmapShadow=shadow;
			bitmapShadow=(shadow!=null)?Bitmap.createScaledBitmap(orgBitmapShadow, wayPointBmpWidth, wayPointBmpHeight, true): null;
			bitmapDate=date;
		}		
	}
	
	/**
	 * Uses the image unscaled for display and discards any shadow and date.
	 */
	public void setOrginalBmp(Bitmap b){
		if( b==null ){
			orgBitmap=null;
			orgBitmapShadow=null;
			bitmap=null;
			bitmapShadow=null;
			bitmapDate=0;
		}
		else{
			orgBitmap=b;
			orgBitmapShadow=null;
			bitmap=orgBitmap;
			bitmapShadow=null;
			bitmapDate=0;
		}		
	}
	
	public void init(){
		id=-1;
		name="";
		bitmap=null;
		bitmapDate=0;
	}

	protected ContentValues updateContentValues(ContentValues values){
		if( values==null ) values=new ContentValues();
		
		values.put("name",name);
		
		if( orgBitmap!=null ){
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect; the original is
			// saved, not the scaled copy.
			orgBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			values.put("bitmap",baos.toByteArray());
			ByteArrayOutputStream baos1 =new ByteArrayOutputStream();
			// Without a shadow an empty array is stored, which get and getFromName read back as no
			// shadow.
			if( orgBitmapShadow!=null ) orgBitmapShadow.compress(Bitmap.CompressFormat.PNG, 100, baos1);
			values.put("bitmapShadow",baos1.toByteArray());
			values.put("bitmapDate",bitmapDate);
		}
		else{
			// A null bitmap blob is what get and getFromName turn back into set(null, null, 0).
			values.put("bitmap",(byte[])null);
			values.put("bitmapDate",0);
		}
			
		return values;
	}
	
	protected short insert(){
		ContentValues values=updateContentValues(null);
		return (short)Global.dbManager.insert(
     		TABLE_NAME,
     		values
     	);
	}
	
	protected short update(){
		short ret=-1;
		if( id!=-1 ) ret=(short)Global.dbManager.update(
     		TABLE_NAME,
     		id,
     		updateContentValues(null)
     	);
		return ret;
	}
	
	protected int remove(){
    	return (int)Global.dbManager.remove(TABLE_NAME, id);
	}

	/**
	 * Returns the id, which after an insert is the new row id cast to short.
	 */
	public long commit(){
		if( id==-1 ) id=insert();
		else update();
		return id;
	}	

	public boolean get(){ 
     	Cursor c=Global.dbManager.get(TABLE_NAME, new String[]{"name", "bitmap", "bitmapShadow", "bitmapDate"}, id); 
    	if (c.moveToFirst()) {
	    	name=c.getString(0);
	    	byte[] img = c.getBlob(1);
	    	byte[] img1= c.getBlob(2);
	    	// A row with a null bitmap blob clears every bitmap field and the date.
	    	if( img!=null ) set(
	    		BitmapFactory.decodeByteArray(img, 0, img.length),
	    		(img1==null || img1.length<=0)?null: BitmapFactory.decodeByteArray(img1, 0, img1.length),
	    		c.getLong(3)
			);
	    	else set(null, null, 0);
		}
    	c.close();
 		return true;
	}
	
	public short getFromName(){ 
		Cursor c=Global.dbManager.get(
			TABLE_NAME, 
			new String[]{"id", "bitmap", "bitmapShadow", "bitmapDate"}, "name="+DatabaseUtils.sqlEscapeString(String.valueOf(name))
		);
		// Reset first, so a name with no row returns -1.
		id=-1;
    	if( c.moveToFirst() ){
	    	id=c.getShort(0);
	    	byte[] img = c.getBlob(1);
	    	byte[] img1= c.getBlob(2);
	    	if( img!=null ) set(
	    		BitmapFactory.decodeByteArray(img, 0, img.length),
	    		(img1==null || img1.length<=0)?null: BitmapFactory.decodeByteArray(img1, 0, img1.length),
	    		c.getLong(3)
			);
	    	else set(null, null, 0);
		}
    	c.close();
 		return id;
	}

	public String toString(){
		return 	id+") "+
				"name="+name;
	}
	
	

}
