/*
 * Turns a Button into a picker that opens a single-choice dialog of (id, label) elements. The
 * constructor calls init() before wiring the click, so subclasses fill elements there and call
 * update() to build the labels and the checked row. Clicking a row moves selectedNb at once unless
 * onElementClick() refuses it. Only OK copies that row's id into selectedId, relabels the button
 * and reports to the hosting activity.
 */
package briveto.gpsplot.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.Vector;

import briveto.gpsplot.activity.EditorActivity;

public class OkCancelSpinner {
	protected Button spinner;
	protected Activity activity;
	/**
	 * Id of the accepted element; selectedNb is its row index in elements, or -1 when no row
	 * matches.
	 */
	protected int selectedId;
	protected int selectedNb;
	protected AdapterView.OnItemSelectedListener onItemSelectedListener;
	
	protected Vector<Element> elements;
	private String[] elementsStr;
	
	public OkCancelSpinner(Activity activity,int spinnerId,int selectedId) {
		this.selectedId = selectedId;
		this.activity = activity;
		spinner = (Button)activity.findViewById(spinnerId);
		
		elements = new Vector<Element>();
		init();
		spinner.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AlertDialog dialog  = new AlertDialog.Builder(activity)
				    .setSingleChoiceItems(elementsStr, selectedNb, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// prevNb lets a refused click put both the check mark and selectedNb
							// back on the previous row.
							int prevNb = selectedNb;
							selectedNb = which;
							
							if (!onElementClick()) {
								((AlertDialog)dialog).getListView().setItemChecked(selectedNb,true);
								((AlertDialog)dialog).getListView().setItemChecked(prevNb,true);
								selectedNb = prevNb;
							}
						}
				    })
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onOk();
				        }
				    })
				    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog: selectedNb keeps the last clicked row, so
						// reopening shows that row checked while selectedId is unchanged.
						public void onClick(DialogInterface dialog, int whichButton) {
							// nothing
				        }
				    })
				    .create();
				dialog.show();
			}
		});
	}
	
	protected void init() {
	}

	protected void clear() {
		elements.clear();
	}
	
	/**
	 * Rebuilds the label array and finds selectedId's row. For example, ids 5, 7, 9 with
	 * selectedId 7 give selectedNb 1 and the button text of 7. With no match the button text stays
	 * as it was.
	 */
	protected void update() {
		selectedNb=-1;
		elementsStr = new String[elements.size()];
		for (int i=0;i!=elements.size();i++) {
			Element s = elements.get(i);
			elementsStr[i] = s.label;
			
			if (s.id == selectedId) {
				selectedNb = i;
				spinner.setText(s.label);
			}
		}
	}
	
	protected void add(int id, String name) {
		elements.add(new Element(id,name));
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		onItemSelectedListener = l;
	}
	
	/**
	 * The listener gets selectedId in the position argument, with a null parent and view; -1 maps
	 * to onNothingSelected.
	 */
	protected void onChange() {
		if (onItemSelectedListener!=null) {
			if (selectedId==-1)
				onItemSelectedListener.onNothingSelected(null);
			else
				onItemSelectedListener.onItemSelected(null,null,selectedId,0);
		}
	}
	
	public int getSelectedId() {
		return selectedId;
	}
	
	protected boolean onElementClick() {
		return true;
	}
	
	protected void onOk() {
		// With no row picked (selectedNb -1) the choice stays as it was. Activity must be an
		// EditorActivity for the cast below.
		if (selectedNb==-1)
			return;
		selectedId = elements.get(selectedNb).id;
		spinner.setText(elements.get(selectedNb).label);
		((EditorActivity)activity).onChange(spinner.getId(),selectedId);
	}
	
	protected class Element {
		public int id;
		public String label;
		
		public Element(int id,String label)  {
			this.id=id;
			this.label=label;
		}
	}
}
