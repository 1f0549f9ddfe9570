/*
 * Base for export writers: keeps the target path, a File only when that path is non-null, and
 * option bit flags, where EXPORT_COORDS (1) and EXPORT_TRACE (2) can be ORed together.
 */
package briveto.gpsplot.tools;

import android.app.Activity;

import java.io.File;

public abstract class MyWriter extends MyProcess {
	public static final int EXPORT_COORDS = 1;
	public static final int EXPORT_TRACE  = 1<<1;
	public String path;
	public File file;
	protected int option;
	public int nb1,nb2,nb3,nb4;
	
	public MyWriter(String path,  int option, Activity activity) {
		super(activity, null);
		this.path = path;
		this.option = option;
		if (path != null)
			file = new File(path);
	}

	abstract public String doProcess();
	
	abstract public String getCharset();
}
