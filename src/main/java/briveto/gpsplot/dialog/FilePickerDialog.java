/*
 * Lets the user browse folders and pick a folder, an existing file or a name to save under, and
 * reports the chosen path string through PickerDialog.onSelected. The PickerDialog constructor
 * calls init, which loads the layout and wires the buttons; set then strips the layout to the mode
 * in the low byte of option and opens the first folder. Every move goes through setPath, which
 * records the folder in a short history and calls updateFiles to rebuild the filtered, sorted list
 * that FilesAdapter draws with updateElement; the back key walks that history.
 */
package briveto.gpsplot.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.MyFile;

public class FilePickerDialog extends PickerDialog {
	
	/**
	 * The low byte of option holds a mode, and any other value there selects the save mode. The
	 * flags below sit above that byte and can be or-ed in, e.g. SELECT_FOLDER | SELECT_RW_FLAG is
	 * 513.
	 */
	public static final int SELECT_FOLDER 		= 1;
	public static final int SELECT_EXISTING		= 2;
	// *** option
	public static final int SELECT_EXPORT_FLAG 	= 256;
	public static final int SELECT_RW_FLAG 		= 512;
	public static final int SELECT_OTHER_MAPS 	= 1024;
	
	/**
	 * Rows in display order, with the parent row first outside the root; indices are the ListView
	 * positions.
	 */
	private ArrayList<FileView>		files;
	private String 					path;
	private Vector<String> 			pathHistory;
	private FilesAdapter 			adapter;
	private ListView 				listFiles;
	private ImageButton 			btOkFile, btOkFolder, btAddFolder;
	private Button 					btExternal;
	private TextView 				filePath, fileName;
	private String[]				filter;
	/**
	 * Starts at -1 so set applies the mode only once; this initializer runs after init, whose body
	 * never reads it.
	 */
	private int 					option = -1;
	/**
	 * Each element holds a storage root path at index 0 and its label at index 1.
	 */
	private Vector<String[]> 		listPath;
	private Context 				context;

	private class FileView extends File {

		public boolean parent;
		public View view = null;

		public FileView(String path) {
			super(path);
		}

		public FileView(File file) {
			super(file.getAbsolutePath());
		}

	}
	
	public FilePickerDialog(Context context, int theme) {
		super(context, android.R.style.Theme_Black, theme);
		this.context = context;
	}
	
	/**
	 * The preference value is parsed as an index into the string array arrayExt, and the text
	 * between the last '(' and the last ')' of that entry is split on commas into extensions, e.g.
	 * an entry ending "(gpx,kml)" gives {"gpx","kml"}. A null pref or an entry without brackets
	 * leaves the filter null; a non-numeric preference throws NumberFormatException.
	 */
	public FilePickerDialog(Context context, String path, int option, String pref, int arrayExt) {
		super(context, android.R.style.Theme_Black, -1);
		this.context = context;
		String[] ext = null;
		if (pref != null) {
			String s = Global.application.getResources().getStringArray(arrayExt)[Integer.parseInt(Global.preference.getString(pref, "0"))];
			if (s != null) {
				int b = s.lastIndexOf("(");
				if (b != -1) {
					int e = s.lastIndexOf(")");
					if (e > b) {
						ext = s.substring(b+1,e).split(",");
					}
				}				
			}
		}
		set(path, option, ext);
	}
	
	public FilePickerDialog(Context context, String path, int option, String[] filter) {
		super(context, android.R.style.Theme_Black, -1);
		this.context = context;
		set(path, option, filter);
	}
	
	public FilePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	private void set(String path, int option, String[] filter) {

		this.filter = filter;
		
		if (this.option == -1) {
			this.option = option;
			// Folder mode drops the name row; existing-file mode also drops the folder OK and add
			// buttons; save mode drops only the folder OK button. The fields of removed views are
			// nulled so later code tests for null.
			switch (option & 0xFF) {
			case SELECT_FOLDER:
				setTitle(R.string.select_folder);
				((LinearLayout)findViewById(R.id.FileMainLayout)).removeView(findViewById(R.id.FileLayout));
				btOkFile = null;
				fileName = null;
				break;
			case SELECT_EXISTING:
				setTitle(R.string.select_file);
				((LinearLayout)findViewById(R.id.FolderLayout)).removeView(findViewById(R.id.okFolder));
				((LinearLayout)findViewById(R.id.FolderLayout)).removeView(findViewById(R.id.addFolder));
				((LinearLayout)findViewById(R.id.FileMainLayout)).removeView(findViewById(R.id.FileLayout));
				btOkFile = null;
				btOkFolder = null;
				btAddFolder = null;
				fileName = null;
				break;
			default:
				setTitle(R.string.select_file_save);
				((LinearLayout)findViewById(R.id.FolderLayout)).removeView(findViewById(R.id.okFolder));
				btOkFolder = null;
				break;
			}
		}
		File cfile = new File(path);
		// A preselected file opens its folder, with its name in the name field.
		setPath(cfile.isFile() ? cfile.getParent() : path);

		if (cfile.isFile() && fileName != null) {
			fileName.setText(cfile.getName());
		}
		if (btOkFile != null) {
			btOkFile.setEnabled(fileName.getText().length() != 0);
		}
	}
	
	/**
	 * Returns true, after an error alert, only for a directory that MyFile.canWrite rejects, and
	 * callers stop on true. A missing path or a plain file returns false.
	 */
	protected boolean readWriteTest(final File file) {
		if (file.isDirectory() && !MyFile.canWrite(file)) {
			new AlertDialog.Builder(context)
			.setMessage( R.string.write_error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			return true;
		}
		return false;
		
	}
	
	/**
	 * Runs inside the superclass constructor, before this class's constructor body, so context is
	 * still null here; only the listeners read it later.
	 */
	@Override
	protected void init(int theme) {
		super.init(theme);
		
		Log.d("FilePickerDialog", "Init");
		sender = PickerListener.FILE_PICKER;
		files = new ArrayList<FileView>();
		pathHistory = new Vector<String>();
		
		setContentView(R.layout.file_list);
		
		listFiles = (ListView) findViewById(R.id.list);
		btOkFile = (ImageButton) findViewById(R.id.okFile);
		btOkFolder = (ImageButton) findViewById(R.id.okFolder);
		btAddFolder = (ImageButton) findViewById(R.id.addFolder);

		btOkFile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first filter extension is appended when the name lacks it, e.g. "trip" with
				// {"gpx"} becomes "trip.gpx"; only the built name is lowercased for the check. An
				// unwritable folder stops the save, and an existing file needs confirmation.
				String name = path + File.separator + fileName.getText();
				if (filter != null && !name.toLowerCase().endsWith("."+filter[0])) {
					name += "." + filter[0];
				}
				final File fl = new File(name);
				if (!readWriteTest(fl.getParentFile())) {
					if (fl.exists()){
						new AlertDialog.Builder(FilePickerDialog.this.context)
						.setMessage( R.string.conf_overwrite)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								FilePickerDialog.this.onSelected(fl.getAbsolutePath());
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
					}
					else {
						onSelected(name);
					}
				}
			}
		});

		listPath = Global.listDirs();

		((LinearLayout)findViewById(R.id.FolderLayout)).removeView(findViewById(R.id.path));
		btExternal = (Button) findViewById(R.id.external);
		btExternal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listPath = Global.listDirs();
				int sel = -1;
				String[] names = new String[listPath.size()];
				for (int i=0; i < listPath.size(); i++) {
					if (path.equals(listPath.get(i)[0])) {
						sel = i;
					}
					names[i] = listPath.get(i)[1];
				}
				DialogListBuilder.build(getContext(), "Select SDCard", names, -1, sel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// The export flag descends into the export folder of the root, and the
						// other-maps flag replaces the path through Global.getDefaultOther; mkdirs
						// creates the folder before it is listed.
						String p = listPath.get(which)[0];
						if ((option & SELECT_EXPORT_FLAG) != 0) {
							p += File.separator + MoveTilesProcess.folders[MoveTilesProcess.EXPORT_IDX];
						}
						if ((option & SELECT_OTHER_MAPS) != 0) {
							p = Global.getDefaultOther(p);
						}
						new File(p).mkdirs();
						setPath(p);
					}
				}).show();

			}
		});

		btOkFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((option & FilePickerDialog.SELECT_RW_FLAG) != 0) {
					File fl = new File(path);
					if (readWriteTest(fl)) {
						return;
					}
				}
				onSelected(path);
			}
		});

		btAddFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File fl = new File(path);
				if (!readWriteTest(fl)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(FilePickerDialog.this.context);
					// The cast requires an Activity context; with any other context it throws
					// ClassCastException.
					final Activity activity = (Activity)FilePickerDialog.this.context;

					final EditText groupName = new EditText(FilePickerDialog.this.context);
					alert.setTitle(R.string.folder)
					.setView(groupName);
					
					alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
							// Blank names are ignored and an existing name only shows a toast; a
							// new folder is created and opened.
							String name = groupName.getText().toString().trim();
							if (!name.equals("")) {
								File cfile = new File(path + File.separator + name);
								if (cfile.exists()) {
									Global.application.toast(
											activity.getResources().getString(R.string.error_already_exists,name));
								}
								else {
									cfile.mkdirs();
									setPath(cfile.getAbsolutePath());
								}
							}						
						}
					});
					alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alert.show();
				}
			}
		});
		
		fileName = (TextView) findViewById(R.id.fileName);
		fileName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				btOkFile.setEnabled(s.length() != 0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){} 
		});
		if (path == null) {
			path = "/";
		}
	}

	/**
	 * Drops the oldest entry once five are stored, so the history never exceeds five.
	 */
	private void setPath(String path) {
		if (pathHistory.size() > 4) {
			pathHistory.remove(0);
		}
		pathHistory.add(path);
		this.path = path;
		updateFiles();
	}

	private void updateFiles() {
		listFiles.setOnItemClickListener(null);
		files.clear();
		
		File[] pathFiles = new FileView(path).listFiles();
		// listFiles() returns null for a path that cannot be read or is not a directory. That case
		// is shown as an empty folder.
		if (pathFiles == null) {
			pathFiles = new File[0];
		}
		
		// filter, then sort folders first by lower-case path
		int nb = 0;
		// Rejected entries are nulled and the rest are counted. Dot names are hidden, folders are
		// kept, and files are hidden in folder mode. With a filter, a file must end with '.' plus
		// an extension, with only the name lowercased.
		for (int i=0; i != pathFiles.length; i++) {
			boolean invalidate = false;
			if (pathFiles[i].getName().startsWith(".")) {
				invalidate = true;
			}
			else if (pathFiles[i].isDirectory()) {
			}
			else if ((option & 0xFF) == SELECT_FOLDER) {
				invalidate = true;
			}
			else if (filter != null) {
				boolean found = false;
				for (int f=0; f != filter.length; f++) {
					if (pathFiles[i].getName().toLowerCase().endsWith("."+filter[f])) {
						found = true;
					}
				}
				if (!found) {
					invalidate = true;						
				}
			}
			if (invalidate) {
				pathFiles[i] = null;
			}
			else {
				nb++;
			}
		}
		String[] fold = null;
		if (nb != 0) {
			fold = new String[nb];
			nb = 0;
			for (int i=0; i != pathFiles.length; i++) {
				if (pathFiles[i] != null) {
					// The key is '0' for folders or '1' for files, then the lower-case path, then
					// the path itself, so folders sort first and case is ignored, e.g. the file
					// "/a/B" gives "1/a/b/a/B".
					fold[nb] = (pathFiles[i].isDirectory()?"0":"1") + pathFiles[i].getAbsolutePath().toLowerCase()
					+ pathFiles[i].getAbsolutePath();
					nb++;
				}
			}
			Arrays.sort(fold);
		}
		
		// *** list
		if (!path.equals("/")) {
			FileView parent = new FileView(path);
			parent.parent = true;
			files.add(parent);
		}
		
		if (fold != null) {
			for (int i=0; i != fold.length; i++) {
	    		// A key of length 1 + 2n holds the path from (len - 1) / 2 + 1: for "1/a/b/a/B",
	    		// (9 - 1) / 2 + 1 = 5 gives "/a/B". This needs lowercasing to keep the path's
	    		// length.
	    		String p = fold[i].substring((fold[i].length()-1)/2+1);
				files.add(new FileView(p));
			}
		}
		
		// The layout id is only passed along, because getView is overridden.
		adapter = new FilesAdapter(getContext(), R.layout.file_list, files);
		listFiles.setAdapter(adapter);
		listFiles.setOnItemClickListener(this);
		
		if (filePath != null) {
			filePath.setText(path);
		}
		if (btExternal != null) {
			btExternal.setText(path);
		}
	}

	private class FilesAdapter extends ArrayAdapter<FileView> {

		public FilesAdapter(Context context, int textViewResourceId, ArrayList<FileView> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position, convertView);
		}

	}

	/**
	 * In save mode a file tap fills the name field; in existing-file mode, where fileName is null,
	 * the path is reported at once.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileView fv = files.get(position);
		if (fv.parent) {
			setPath(fv.getParentFile().getAbsolutePath());			
		}
		else if (fv.isDirectory()) {
			setPath(fv.getAbsolutePath());
		}
		else {
			if (fileName != null) {
				fileName.setText(fv.getName());
			}
			else {
				onSelected(path + File.separator + fv.getName());
			}
		}
	}

	/**
	 * Each FileView keeps its own row view. A recycled convertView is adopted only by a row that
	 * already has one, and a row without a view inflates its own.
	 */
	public View updateElement(int position, View convertView) {

		FileView fv = files.get(position);
		if (convertView != null && fv.view != null) {
			fv.view = convertView;
		}
		if (fv.view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fv.view = inflater.inflate(R.layout.icon_string_element, null);
		}
		if (fv.parent) {
			((ImageView) fv.view.findViewById(R.id.icone)).setBackgroundResource(R.drawable.folderup);
		}
		else if (fv.isDirectory()) {
			((ImageView) fv.view.findViewById(R.id.icone)).setBackgroundResource(R.drawable.folder);
		}
		else {
			((ImageView) fv.view.findViewById(R.id.icone)).setBackgroundDrawable(null);
		}
		if (fv.parent) {
			((TextView) fv.view.findViewById(R.id.name)).setText("..");			
		}
		else {
			((TextView) fv.view.findViewById(R.id.name)).setText(fv.getName());
		}
		fv.view.invalidate();
		return fv.view;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back reopens the previous folder and drops the current one; updateFiles refreshes the
		// list without touching the history. With one entry left, the Dialog's default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && pathHistory.size() > 1) {
			path = pathHistory.get(pathHistory.size()-2);
			pathHistory.remove(pathHistory.size()-1);
			updateFiles();
			return true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
