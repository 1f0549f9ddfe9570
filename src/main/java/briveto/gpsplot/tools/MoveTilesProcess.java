/*
 * Moves the app's data folders from Global.dataPath to a new root as a background process with
 * progress. doProcess creates the target folders with .nomedia markers. count then walks the five
 * folders and queues each directory after its subdirectories, so move handles the deepest ones
 * first and renames whole folders where it can. On success the new root is saved in the
 * tiles_folder_path preference; on cancel the folders already moved go back.
 */
package briveto.gpsplot.tools;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.SettingsOthersActivity;

public class MoveTilesProcess extends MyProcess{
	/**
	 * These are the subfolders of the data root that get moved and created; the *_IDX constants
	 * index into this array, so MAPS_IDX is "maps".
	 */
	public static final String folders[]={"icons","maps","scaled","sounds","exports"};

	public static final int MAPS_IDX=1;
	public static final int SCALED_IDX=2;
	public static final int EXPORT_IDX=4;

	private Vector<File> toProcess;
	private File from;
	private File to;
	private int count;
	private boolean defOther;
	private String error=null;


	public MoveTilesProcess(Activity context,String to) {
		super(context,Global.application.getResources().getString(R.string.moving_tiles));
		this.fisnishContext=false;
		this.from=new File(Global.dataPath);
		this.to=new File(to);
		this.toProcess=new Vector<File>();
		MoveTilesProcess.mkNoMediaDirs(this.to);
	}

	/**
	 * Queues directories only, each after all its subdirectories, and reports the queue size as
	 * progress. The other-tiles folder is skipped when a separate path for it is set.
	 */
	private void count(File file) {
		if (file.exists() && !file.getName().equals(".") && !file.getName().equals("..")) {
			if (!defOther && file.getAbsolutePath().equals(Global.otherPath)) return;
			if (file.isDirectory()) {
				String[] child=file.list();
				if (child!=null) {
					for (String c:child) {
						File fc=new File(file.getAbsolutePath()+File.separator+c);
						count(fc);
					}
				}
				toProcess.add(file);
				update(toProcess.size());
			}
		}
	}

	/**
	 * Swaps the from prefix for the to prefix: with from /a and to /b, /a/maps/x becomes
	 * /b/maps/x. The file must lie under from.
	 */
	private File getToFile(File file) {
		return new File(to.getAbsolutePath()+file.getAbsolutePath().substring(from.getAbsolutePath().length()));
	}

	/**
	 * Moves one queued directory and advances count for progress. Once onError is set, later calls
	 * do nothing.
	 */
	private void move(File file)  {
		if (file.exists() && !file.getName().equals(".") && !file.getName().equals("..")) {
			if (!defOther && file.getAbsolutePath().equals(Global.otherPath)) return;

			File ft=getToFile(file);
			if (!onError) {
				// A whole-directory rename is tried first; if it fails, the direct children are
				// renamed one by one, falling back to copy and delete. A folder that holds the
				// other-tiles folder is never renamed whole, and that child stays where it is.
				boolean holdsOther=!defOther && Global.otherPath.startsWith(file.getAbsolutePath()+File.separator);
				if (holdsOther || !file.renameTo(ft)) {
					ft.mkdirs();
					String[] child=file.list();
					if (child!=null) {
						for (String c:child) {
							if (c.equals(".") || c.equals("..")) continue;
							File fc=new File(file.getAbsolutePath()+File.separator+c);
							// Skips the child that is the other-tiles folder or one of its
							// ancestors. The trailing separators stop a folder such as maps2 from
							// being taken for maps.
							if (holdsOther && (Global.otherPath+File.separator).startsWith(fc.getAbsolutePath()+File.separator)) continue;
							File fct=getToFile(fc);
							if (!fc.renameTo(fct)) {
								try {
									MyFile.copy(fc, fct);
									fc.delete();
								}catch (Exception e) {
									// A copy failure stores its message in error, which doProcess
									// returns, and sets onError, so no later directory is moved.
									e.printStackTrace();
									Log.e("NoniGPSPlot","Unable to copy "+c+" as "+fc.getAbsolutePath()+" to "+fct.getAbsolutePath()+" "+e.getMessage());
									error=Global.application.getResources().getString(R.string.error_copy_error, fc.getAbsolutePath());
									onError=true;
								}
							}
						}
					}
					// Deleting fails on a directory that is not empty, so one that still holds the
					// other-tiles folder stays in place.
					file.delete();
				}
				count++;
				update(count);
			}

		}
	}
	private void delete(File file) {
		if (file.isDirectory()) {
			String[] child=file.list();
			if (child!=null) {
				for (String c:child) {
					File fc=new File(file.getAbsolutePath()+File.separator+c);
					if (!cancel && !onError) delete(fc);
					else return;
				}
			}
		}
		count++;
		file.delete();
		update(count);
	}

	@Override
	public String doProcess() {
		Global.tileManager.reset();
		updateMax(0,true);
		// defOther is true when no separate other-tiles path is set. Only then is that folder
		// moved with the rest and afterwards reset through Global.getDefaultOther.
		defOther=Global.preference.getString("tiles_other_folder_path",null)==null;
		File[] toFolders=new File[folders.length];
		File[] fromFolders=new File[folders.length];
		for (int i=0;i<folders.length;i++) {
			fromFolders[i]=new File(from.getAbsolutePath()+File.separator+folders[i]);
			toFolders[i]=getToFile(fromFolders[i]);
		}
		for (int i=0;i<folders.length;i++) {
			MoveTilesProcess.mkNoMediaDirs(getToFile(fromFolders[i]));
		}
		for (int i=0;i<folders.length;i++) {
			count(fromFolders[i]);
		}
		// The progress maximum is the number of queued directories, which is known only after the
		// walk.
		updateMax(toProcess.size(),true);
		count=0;
		Vector<File> moved=new Vector<File>();
		// Each target is recorded before its move, so a cancel can move back every directory that
		// was attempted.
		for (File f:toProcess) {
			if (cancel) break;
			moved.add(getToFile(f));
			move(f);
		}
		// A cancel moves back what was already moved, so the data stays whole at the old place.
		if (cancel) {
			// Swapping from and to makes getToFile map the new place back to the old one.
			File t=from;
			from=to;
			to=t;
			for (File f:moved)
				move(f);
		}
		// Only a run that was not cancelled switches dataPath and saves it, and this also happens
		// when onError is set.
		if (!cancel){
			Global.dataPath=to.getAbsolutePath();
			Global.preference.edit().putString("tiles_folder_path",Global.dataPath).commit();
			if (defOther) Global.otherPath=Global.getDefaultOther();
		}
		// Returns the last copy error's text if any copy failed, else the success message.
		return onError?error:Global.application.getString(R.string.folder_path_changed);
	}

	@Override
	public void onProcessDone() {
		((SettingsOthersActivity)context).refresh();
	}

	public static boolean mkNoMediaDirs(String path) {
		return mkNoMediaDirs(new File(path));
	}

	/**
	 * Returns whether mkdirs created the folder, so an existing folder gives false; the .nomedia
	 * file is tried either way.
	 */
	public static boolean mkNoMediaDirs(File path) {
		boolean res=path.mkdirs();
		noMedia(path);
		return res;
	}

	/**
	 * Writes a one-byte .nomedia file unless one exists, and returns false only when writing it
	 * throws.
	 */
	public static boolean noMedia(File path) {
		File nm=new File(path.getAbsolutePath()+File.separator+".nomedia");
		if (!nm.exists()) {
			try {
				FileOutputStream fo=new FileOutputStream(nm);
				fo.write(' ');
				fo.flush();
				fo.close();
			}catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public static boolean initFolders(String path) {
		return initFolders(new File(path));
	}

	/**
	 * Creates the root and each subfolder with .nomedia markers. The result is true only if every
	 * mkdirs made a new folder, so an existing tree gives false.
	 */
	public static boolean initFolders(File path) {
		boolean res=true;
		res&=MoveTilesProcess.mkNoMediaDirs(path);
		for (String f:folders) {
			res&=MoveTilesProcess.mkNoMediaDirs(path.getAbsolutePath()+File.separator+f);
		}
		return res;
	}




}
