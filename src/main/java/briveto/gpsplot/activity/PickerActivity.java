/*
 * Base screen for lists of groups and elements where the user selects rows and then applies
 * actions to them. A subclass supplies the adapter through doInvalidateList and the reactions
 * through onElementClick, onElementExpend and the menu callbacks. invalidateList rebuilds the list
 * through the ProgressMonitor and attaches the adapter through the Handler made in onCreate. Each
 * row's selected flag, its cached view background and the nbSelGroup/nbSelElement counters are
 * kept in step by onItemClick, setMultiSelect and onCreateContextMenu. The counters then decide
 * whether the options menu shows the context actions.
 */
package briveto.gpsplot.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.NoniGPSPlotService;
import briveto.gpsplot.R;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.ProgressMonitor;
import briveto.gpsplot.view.MyView;
import briveto.gpsplot.view.PickerElementView;

/**
 * 
 * activity base class to select several elements of the same type to apply actions on them
 *
 */
public abstract class PickerActivity extends MyActivity implements AdapterView.OnItemClickListener {

	/**
	 * Runs the list rebuild in invalidateList; created in onCreate together with uiThreadCallback.
	 */
	protected ProgressMonitor progressMonitor;
	/**
	 * Handler created in onCreate, so posted runnables run on that thread's looper; used to attach
	 * the rebuilt adapter to listElements.
	 */
	protected Handler			uiThreadCallback;

	/**
	 * Must be assigned before invalidateList is called, since a null list makes invalidateList do
	 * nothing.
	 */
	protected ListView listElements;

	// trace selection
	protected int nbSelGroup;
	/**
	 * Number of selected non-group rows; with nbSelGroup, a non-zero total makes
	 * onCreateOptionsMenu show the context actions.
	 */
	protected int nbSelElement;
	/**
	 * Current group shown; setGroup stores it and reloads the list.
	 */
	protected int groupId;
	protected int nbUpdate;

	// restrict element selection (no selection, only one group is selected, no element())
	protected boolean noElementSelect;
	/**
	 * When true, selecting a group clears every selection first, and selecting an element clears
	 * only selected groups.
	 */
	protected boolean noGroupSelect;
	/**
	 * Enables the long-press menu and lets the options menu show the same actions while rows are
	 * selected.
	 */
	protected boolean contextMenu;
	/**
	 * When true, onCreate skips the first list rebuild.
	 */
	protected boolean protectedElements;
	/**
	 * When true, the next onResume rebuilds the list once and clears the flag.
	 */
	protected boolean waitFromResume;

	// listener parameter for caller context / origin
	protected int sender;
	protected PickerListener listener;
	protected int listenerContext;
	// extra parameter set by the user of the picker dialog
	protected int extra;

	/**
	 * Cleared at the start of each rebuild; list positions index it directly in onItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private ArrayList<PickerElementView>	elements;
	private ArrayAdapter					adapter;
	private int								theme;

	public PickerActivity(String activityName) {
		ACTIVITY_NAME = activityName;
		this.theme = -1;
	}

	public PickerActivity(String activityName, int theme) {
		ACTIVITY_NAME = activityName;
		this.theme = theme;
	}

	protected void registerListForOnClick() {
		// Records the touch point of the last press; returning false lets the list still deliver
		// the item click that reads onClickX.
		listElements.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onClickX = event.getX();
				onClickY = event.getY();
				return false;
			}
		});
		listElements.setOnItemClickListener(this);
	}

	/************************************************************************/
	/**
	 * manage activity life cycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both helpers must exist before the invalidateList call below, which uses them.
		uiThreadCallback = new Handler();
		progressMonitor = new ProgressMonitor(this, uiThreadCallback);
		super.onCreate(savedInstanceState);
		if (!protectedElements)
			invalidateList();
	}

	protected float onClickX;
	protected float onClickY;

	protected void setElements(ArrayList elements) {
		// Keeps the given list itself, so later changes to it are what the picker sees.
		this.elements = elements;
	}

	public void setListener(PickerListener listener) {
		this.listener = listener;
	}

	public void setListerContext(int listenerContext) {
		this.listenerContext = listenerContext;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	/*************************************************************************/
	/**
	 * init list elements
	 */

	public void invalidateList() {
		// Click handling and the context menu are detached while the list is rebuilt and
		// reattached only once the new adapter is set, so no click reaches a half-built list.
		if (listElements != null) {
			unregisterForContextMenu(listElements);
			listElements.setOnItemClickListener(null);
			final PickerActivity activity = this;
			progressMonitor.run(new Runnable() {
				@Override
				public void run() {
					// Counters are reset with the list because all selection flags go away with
					// the cleared elements.
					nbSelGroup = 0;
					nbSelElement = 0;
					elements.clear();
					adapter = doInvalidateList(activity);
					// A null adapter leaves the list without its click listener or context menu.
					if (adapter != null) {
						uiThreadCallback.post(new Runnable() {
							@Override
							public void run() {
								listElements.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								listElements.setOnItemClickListener(activity);
								if (contextMenu) {
									registerForContextMenu(listElements);
								}
							}
						});
					}
				}
			}, null);
			invalidateOptionsMenu();
		}
	}

	public abstract ArrayAdapter doInvalidateList(PickerActivity activity);

	/*************************************************************************/

	protected void onSelected(int value) {
		if (listener != null) {
			// The string argument is null for numeric picks; the picker closes whether or not a
			// listener is set.
			listener.onPickerValue(sender, listenerContext, value, extra, null);
		}
		this.finish();
	}

	protected void onSelected(String strValue) {
		if (listener != null) {
			// Value is passed as 0 when the pick is a string.
			listener.onPickerValue(sender, listenerContext, 0, extra, strValue);
		}
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (waitFromResume) {
			invalidateList();
			waitFromResume = false;
		}
	}

	/**
	 * apply the selection action on all elements
	 */
	protected void setMultiSelect(int select) {
		setMultiSelect(select, -1);
	}

	/**
	 * apply the selection action on elements depending on filter values
	 */
	protected void setMultiSelect(int select, int filter) {
		nbSelGroup = 0;
		nbSelElement = 0;

		for (int i = 0; i != elements.size(); i++) {
			PickerElementView wp = elements.get(i);
			// A filter is a bit mask: bit 1 covers elements, bit 2 covers groups, and -1 sets
			// every bit. With filter 2, only group rows are toggled, cleared or set. Rows with id
			// -1 are never changed.
			if (wp.id != -1 && ((((filter & 2) != 0 && wp.group) || ((filter & 1) != 0 && (!wp.group))))) {
				// select -1 toggles, 0 clears and 1 sets the selection.
				switch (select) {
				case -1:
					wp.selected = !wp.selected;
					break;
				case 0:
					wp.selected = false;
					break;
				case 1:
					wp.selected = true;
					break;
				}

				// remove selection on non concerned elements
				if (((filter & 2) == 0) && wp.group) {
					wp.selected = false;
				}
				if (((filter & 1) == 0) && !wp.group) {
					wp.selected = false;
				}
				if (wp.view != null) {
					if (wp.selected) {
						wp.view.setBackgroundColor(MyView.getSelectedColor());
					} else {
						wp.view.setBackgroundColor(0);
					}
				}
			}
			// The counters are recounted from every row, including rows the filter skipped, so
			// they stay exact.
			if (wp.selected) {
				if (wp.group) {
					nbSelGroup++;
				} else {
					nbSelElement++;
				}
			}
		}
		invalidateOptionsMenu();
	}

	/**
	 * set view to the current group
	 * 
	 * @param groupId
	 */
	protected void setGroup(int groupId) {
		this.groupId = groupId;
		invalidateList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PickerElementView el = elements.get(position);
		// A group row with id -1 resets the current group to -1 and reloads the list instead of
		// being selected.
		if (el.group && el.id == -1) {
			setGroup(-1);
		} else {
			boolean onOpen = false;
			View open = el.view.findViewById(R.id.expender);
			if (open != null) {
				// The press counts as opening the row when it falls on the expander's width at the
				// right end. With a row 400 px wide and an expander 60 px wide, a press at x ≥ 340
				// opens.
				if (onClickX >= el.view.getWidth() - open.getWidth())
					onOpen = true;
				else
					onOpen = false;
			}
			if (!onOpen) {
				if (!noElementSelect) {
					if (el.selected) {
						el.selected = false;
						if (el.group) {
							nbSelGroup--;
						} else {
							nbSelElement--;
						}
						el.view.setBackgroundColor(0);
					} else {
						// remove selection on other group if only one group can
						// be selected
						if (noGroupSelect) {
							// A group press clears all rows (filter -1); an element press clears
							// only groups (filter 2).
							if (el.group) {
								setMultiSelect(0);
							} else {
								setMultiSelect(0, 2);
							}
						}
						el.selected = true;
						if (el.group) {
							nbSelGroup++;
						} else {
							nbSelElement++;
						}
						el.view.setBackgroundColor(MyView.getSelectedColor());
					}
				}
				onElementClick(el);
			} else {
				// Opening always marks the row selected and sets its counter to 1 without clearing
				// other rows.
				el.selected = true;
				if (el.group) {
					nbSelGroup = 1;
				} else {
					nbSelElement = 1;
				}
				onElementExpend(el);
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * action to execute on element click
	 * 
	 * @param el
	 */
	protected abstract void onElementClick(PickerElementView el);

	protected abstract void onElementExpend(PickerElementView el);

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		super.onCreateContextMenu(menu, v, menuInfo);
		PickerElementView el = elements.get(info.position);
		// The counters rise only if the long-pressed row was not yet selected, so it is not
		// counted twice.
		if (!el.selected && !el.group)
			nbSelElement++;
		if (!el.selected && el.group)
			nbSelGroup++;
		el.selected = true;
		el.view.setBackgroundColor(MyView.getSelectedColor());
		menu.clear();
		doCreateContextMenu(menu);
		invalidateOptionsMenu();
	}

	protected abstract boolean doCreateContextMenu(Menu menu);

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		invalidateOptionsMenu();
	}

	/**************************************************************************/
	/**
	 * default list elements view
	 */

	/**
	 * update element
	 */
	protected View updateElement(int position, View convertView, int groupRes, int elementRes) {
		// Positions beyond the list return convertView unchanged.
		if (position < elements.size()) {
			PickerElementView el = elements.get(position);
			// Each element keeps its own view: a recycled convertView may still be another
			// element's, of the other layout. An element without one gets a fresh view.
			if (el.view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (el.group)
					el.view = vi.inflate(groupRes, null);
				else
					el.view = vi.inflate(elementRes, null);
			}
			TextView text = (TextView) el.view.findViewById(R.id.name);
			text.setText(el.name);

			// The background is reapplied on every bind, so it always matches the selected flag.
			if (el.selected) {
				el.view.setBackgroundColor(MyView.getSelectedColor());
			} else {
				el.view.setBackgroundColor(0);
			}
			return el.view;
		}
		return convertView;
	}

	/**************************************************************************/
	/**
	 * default list menu
	 */

	protected String getQuerySelectedElements(String idName, String groupName) {
		StringBuffer grp = new StringBuffer();
		StringBuffer id = new StringBuffer();
		for (int i = 0; i != elements.size(); i++) {
			PickerElementView cwp = elements.get(i);
			if (cwp.selected) {
				if (cwp.group) {
					if (grp.length() != 0)
						grp.append(",");
					grp.append(cwp.id);
				} else {
					if (id.length() != 0)
						id.append(",");
					id.append(cwp.id);
				}
			}
		}
		// Builds a clause such as " a in (3,5) or  g in (7)" for selected elements 3 and 5 and
		// group 7. It is an empty string when nothing is selected. A null idName drops the element
		// ids, and a null groupName drops the group ids.
		if (idName != null && id.length() != 0) {
			id.insert(0, " " + idName + " in (").append(")");
		} else {
			id = new StringBuffer();
		}
		if (groupName != null && grp.length() != 0) {
			grp.insert(0, " " + groupName + " in (").append(")");
			if (id.length() != 0)
				grp.insert(0, " or ");
		}
		id.append(grp);
		return id.toString();
	}

	/**
	 * return only element is only one is selected, or null
	 */
	protected PickerElementView getSingleSelected() {
		PickerElementView sel = null;
		for (int i = 0; i != elements.size(); i++) {
			PickerElementView cwp = elements.get(i);
			if (cwp.selected) {
				// A second selected row returns null, so the result is non-null only for exactly
				// one selection.
				if (sel != null) {
					return null;
				} else {
					sel = cwp;
				}
			}
		}
		return sel;
	}

	/**
	 * Handle menu options
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No options menu is shown while the service is not started.
		if (!NoniGPSPlotService.isStarted)
			return false;
		// Keeps the first menu received; later calls reuse it without storing it again.
		if (activityMenu == null) {
			activityMenu = menu;
		}
		menu.clear();
		// While rows are selected and the context menu is enabled, the options menu shows the same
		// actions as the long-press menu.
		if (contextMenu && nbSelElement + nbSelGroup > 0) {
			return doCreateContextMenu(menu);
		} else {
			return super.onCreateOptionsMenu(menu);
		}

	}

	/**
	 * enable the context menu on the list
	 */

	protected void registerForContextMenu() {
		this.contextMenu = true;
		if (contextMenu)
			registerForContextMenu(listElements);
		else
			unregisterForContextMenu(listElements);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Applies the action to the long-pressed row, not to the current selection.
		boolean res = doContextItemSelected(item.getItemId(), elements.get(info.position));
		invalidateOptionsMenu();
		return res;
	}

	protected abstract boolean doContextItemSelected(final int itemId, final PickerElementView el);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Options items are first offered as context actions on the single selected row, or on
		// null when zero or several rows are selected. They fall through to doOptionsItemSelected
		// when not handled.
		PickerElementView single = getSingleSelected();
		if (doContextItemSelected(item.getItemId(), single))
			return true;
		return doOptionsItemSelected(item.getItemId());
	}

	protected abstract boolean doOptionsItemSelected(final int itemId);
}
