/*
 * Lays out a user-editable dashboard as a grid of cells and lets the user add, edit, delete, move
 * and swap items in it. Each item is a ValueView with a grid origin and a size index into
 * elementSizes. buildValueView places the items as children of the RelativeLayout given to
 * setValues and records which item covers each cell in gridValuesIdx; hit tests, fit checks,
 * drawing and the menu all read that map. startAction, usually called from the menu built by
 * inflateMenu, puts the view into a mode held in action, and the next touch down carries out that
 * mode, sometimes through a picker dialog whose answer comes back in onPickerValue. The layout is
 * loaded per dashboard number and orientation and saved back on pause.
 */
package briveto.gpsplot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.widget.RelativeLayout;

import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.dialog.ButtonActionPickerDialog;
import briveto.gpsplot.dialog.StatisticPickerDialog;
import briveto.gpsplot.gps.view.GraphicView;
import briveto.gpsplot.gps.view.HorizonView;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.gps.view.SatelliteCompass;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.units.UnitValue;

/**
 * 
 * Grid dashboard
 * 
 * 
 *         The grid is 6x3 in landscape and 9x2 in portrait.
 * 
 */
public class GridValueView extends MyView implements PickerListener {
    /**
     * Mode codes kept in action. An add code is a type base from elementType plus an index into
     * elementSizes, so action % 100 gives the size and, from ACTION_ADD_COMPASS up, (action /
     * 1000) * 1000 gives the kind; for example 3006 adds a 2x6 map, since size 6 is 2x6 and its
     * mask allows type index 3.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_EDIT = 4;
    /**
     * Used only as a menu id: startAction handles it without storing it as a mode.
     */
    public static final int ACTION_RESET = -1;
    public static final int ACTION_ADD = 100;
    public static final int ACTION_ADD_ITEM = 150;
    public static final int ACTION_ADD_BUTTON = 1000;
    public static final int ACTION_ADD_COMPASS = 2000;
    public static final int ACTION_ADD_MAP = 3000;
    public static final int ACTION_ADD_GRAPH = 4000;
    public static final int ACTION_ADD_HORIZON = 5000;
    /**
     * Second step of a move: an item has been picked into selectedValueItem and the next tap
     * chooses where it goes. It is never offered as a menu entry.
     */
    private static final int ACTION_MOVE_DEST = 3;

    /**
     * Element kinds offered for adding, each row holding the base action code and its label
     * string. A row's index t is the bit tested in the third column of elementSizes, so a kind and
     * a size combine only where that bit is set; for example size 6 (2x6) has mask 0b101100,
     * allowing compass, map and horizon.
     */
    private static int[][] elementType = { { ACTION_ADD, R.string.value_add }, { ACTION_ADD_BUTTON, R.string.dashboard_button }, { ACTION_ADD_COMPASS, R.string.dashboard_compass },
            { ACTION_ADD_MAP, R.string.dashboard_map }, { ACTION_ADD_GRAPH, R.string.dashboard_graph }, { ACTION_ADD_HORIZON, R.string.dashboard_horizon } };

    /**
     * Occupancy map indexed [y][x], holding the valueItems index of the item covering that cell or
     * -1 for a free cell. It stays null until buildValueView first runs.
     */
    private int[][] gridValuesIdx;
    private Paint pLine;
    private Paint pSelected;
    private Paint pSelectedLine;
    private Paint pAction;
    /**
     * Index in valueItems of the item being moved in ACTION_MOVE_DEST, otherwise -1. It is passed
     * to getMaxItemMask so that the moving item does not block its own new spot.
     */
    private int selectedValueItem;
    private Bitmap bActionAdd;
    private Bitmap bActionMove;
    // width, height, bit mask of the element types (index in elementType) allowed for this size
    private int[][] elementSizes = { { 1, 1, 0b11 }, { 2, 2, 0b10001 }, { 2, 3, 0b10001 }, { 3, 3, 0b10001 }, { 3, 4, 0b1 }, { 1, 3, 0b100100 }, { 2, 6, 0b101100 } };
    private RelativeLayout valueContent;
    /**
     * Dashboard items in insertion order. Their list index is what gridValuesIdx stores, so
     * removing one shifts the indices of later items until the view is rebuilt. Loaded on the
     * first build.
     */
    private Vector<ValueView> valueItems;
    /**
     * Current mode, one of the ACTION_ codes; only in ACTION_NONE are touches passed through to
     * the items.
     */
    private int action;
    /**
     * Dashboard number set by setValues, used as the key for loading, saving and resetting the
     * layout.
     */
    private int number;

    public GridValueView(Context context) {
        super(context);
    }

    public GridValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before the grid can be built, since buildValueView does nothing while
     * valueContent is null.
     */
    public void setValues(RelativeLayout valueContent, int number) {
        this.valueContent = valueContent;
        this.number = number;
    }

    /**
     * Rebuilds the children and the occupancy map from valueItems. The item list is read from
     * persistence only when it is still null, or replaced by an empty list when Global.isFake()
     * returns true, so later calls just re-place the current items. Grid size and pixel positions
     * come from the current width and height.
     */
    public void buildValueView() {
        if (valueContent != null) {
            valueContent.removeAllViews();
            valueContent.clearDisappearingChildren();
            // Every cell starts at -1 so that cells no item reaches count as free.
            gridValuesIdx = new int[getGridHeight()][getGridWidth()];
            for (int y = 0; y < getGridHeight(); y++)
                for (int x = 0; x < getGridWidth(); x++)
                    gridValuesIdx[y][x] = -1;

            if (Global.isFake())
                valueItems = new Vector<ValueView>();
            else if (valueItems == null)
                valueItems = Global.persistant.getGridValue(number, getContext(), isLandSpace());
            for (int v = 0; v < valueItems.size(); v++) {
                ValueView value = valueItems.get(v);
                int w = elementSizes[value.gridSize][0];
                int h = elementSizes[value.gridSize][1];
                // An item w cells wide gets getXStart(w) pixels: on a 1200-pixel-wide landscape
                // grid of three 400-pixel columns, w = 2 gives 800 pixels.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getElementWidth(w), getElementHeight(h));
                params.leftMargin = getXStart(value.gridX);
                params.topMargin = getYStart(value.gridY);
                // A one-pixel right and bottom padding leaves a gap between neighbours; it is
                // dropped where the item reaches the right or bottom edge of the grid.
                value.getUsedView().setPadding(0, 0, value.gridX + w >= getGridWidth() ? 0 : 1, value.gridY + h >= getGridHeight() ? 0 : 1);
                valueContent.addView(value.getUsedView(), params);
                value.onResume();
                // Marks every covered cell with this item's index; if two items overlap, the later
                // one overwrites the earlier one's cells.
                for (int y = value.gridY; y < value.gridY + h; y++)
                    for (int x = value.gridX; x < value.gridX + w; x++)
                        gridValuesIdx[y][x] = v;
            }
            ((MyActivity) getContext()).invalidateOptionsMenu();
        }
    }

    @Override
    public void onLocationUpdated() {
        Global.statisticManager.update();
        if (valueItems != null)
            for (int v = 0; v < valueItems.size(); v++) {
                ValueView value = valueItems.get(v);
                value.onLocationUpdated();
                value.invalidate();
            }
    }

    @Override
    protected boolean initData() {
        if (super.initData())
            return true;
        pLine = new Paint();
        pLine.setColor(0x40BD0000);
        pLine.setStyle(Paint.Style.STROKE);
        pSelectedLine = new Paint();
        pSelectedLine.setColor(0x90808080);
        pSelectedLine.setStyle(Paint.Style.STROKE);
        pSelected = new Paint();
        pSelected.setColor(0x40808080);
        pAction = new Paint();
        bActionAdd = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_add, null);
        bActionMove = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_swap, null);
        action = ACTION_NONE;
        selectedValueItem = -1;
        return false;
    }

    @Override
    protected boolean initFrame() {
        if (super.initFrame())
            return true;
        buildValueView();
        return false;
    }

    /**
     * A view wider than it is tall counts as landscape. A square view counts as portrait, which
     * also selects the portrait layout in persistence.
     */
    private boolean isLandSpace() {
        return (getWidth() > getHeight());
    }

    public int getGridWidth() {
        return isLandSpace() ? 3 : 2;
    }

    public int getGridHeight() {
        return isLandSpace() ? 6 : 9;
    }

    public int getElementWidth(int w) {
        return getXEnd(w - 1);
    }

    public int getElementHeight(int h) {
        return getYEnd(h - 1);
    }

    /**
     * Integer pixel edge of column x. x may equal getGridWidth(), which gives the full width; for
     * example, width 1200 in landscape puts column 2 at 1200 * 2 / 3 = 800.
     */
    public int getXStart(int x) {
        return getWidth() * x / getGridWidth();
    }

    /**
     * The end of column x is the start of the next column, so the drawing code subtracts 1 to stay
     * inside the cell.
     */
    public int getXEnd(int x) {
        return getXStart(x + 1);
    }

    public int getYStart(int y) {
        return getHeight() * y / getGridHeight();
    }

    public int getYEnd(int y) {
        return getYStart(y + 1);
    }

    /**
     * Maps a pixel to a column by the inverse scaling: with width 1200 in landscape, px = 850
     * gives (int) 2.125 = 2. A point at or past the right edge gives a column outside the grid.
     */
    public int getValueItemX(float px) {
        return (int) (getGridWidth() * px / getWidth());
    }

    /**
     * Same for rows: height 600 in landscape gives six 100-pixel rows, so py = 250 maps to row 2.
     */
    public int getValueItemY(float py) {
        return (int) (getGridHeight() * py / getHeight());
    }

    /**
     * Returns the valueItems index of the item under the point, or -1 for a free cell.
     */
    public int getValueItemIdx(float px, float py) {
        int gx = getValueItemX(px);
        int gy = getValueItemY(py);
        // A touch outside the grid, e.g. at px == getWidth() or above the top edge, returns -1.
        return ((gx >= 0) && (gy >= 0) && (gy < gridValuesIdx.length) && (gx < gridValuesIdx[gy].length)) ? gridValuesIdx[gy][gx] : -1;
    }

    /**
     * Bit mask of the element sizes that fit at (x, y), treating the item at index ignore as free.
     */
    public int getMaxItemMask(int x, int y, int ignore) {
        // Starts with all bits set. Bit 0 (the 1x1 size) is never tested below, so it stays set
        // whenever the start cell is free; bits above the largest size index also stay set but
        // match no size.
        int res = 0xFFFFF;
        // An occupied start cell rules out every size.
        if ((gridValuesIdx[y][x] != -1) && (gridValuesIdx[y][x] != ignore))
            res = 0;
        else {
            // For each larger size, the bit is cleared as soon as one covered cell falls off the
            // grid or belongs to another item. Example on an empty landscape grid: at x = 2 the
            // 2x2 size needs column 3, so bit 1 is cleared, while the 1x3 size (bit 5) still fits
            // as long as y + 2 < 6.
            for (int g = 1; g < elementSizes.length; g++)
                for (int dy = 0; dy < elementSizes[g][1]; dy++)
                    for (int dx = 0; dx < elementSizes[g][0]; dx++)
                        if ((y + dy >= getGridHeight()) || (x + dx >= getGridWidth()) || ((gridValuesIdx[y + dy][x + dx] != -1) && (gridValuesIdx[y + dy][x + dx] != ignore))) {
                            res &= ~(1 << g);
                            break;
                        }
        }
        return res;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        startDraw(canvas);
        ValueView vv;
        // Placement mode: either adding, with the size taken from action % 100, or choosing a
        // destination for the moving item, with that item's own size.
        if ((action >= ACTION_ADD) || (action == ACTION_MOVE_DEST)) {

            int s = action % 100;
            if (action == ACTION_MOVE_DEST)
                s = valueItems.get(selectedValueItem).gridSize;
            // Other items of the same size are swap targets and get the move icon; the moving item
            // itself is skipped.
            if (action == ACTION_MOVE_DEST) {
                int i = 0;
                for (i = 0; i != valueItems.size(); i++) {
                    vv = valueItems.get(i);
                    if ((i != selectedValueItem) && (vv.gridSize == s)) {
                        // Each rectangle runs from the item's first cell to one pixel before the
                        // start of the cell after its last one.
                        canvas.drawRect(getXStart(vv.gridX), getYStart(vv.gridY), getXEnd(vv.gridX + elementSizes[vv.gridSize][0] - 1) - 1, getYEnd(vv.gridY + elementSizes[vv.gridSize][1] - 1)
                                - 1, pSelected);
                        canvas.drawRect(getXStart(vv.gridX), getYStart(vv.gridY), getXEnd(vv.gridX + elementSizes[vv.gridSize][0] - 1) - 1, getYEnd(vv.gridY + elementSizes[vv.gridSize][1] - 1)
                                - 1, pSelectedLine);
                        canvas.drawBitmap(bActionMove, getXStart(vv.gridX), getYStart(vv.gridY), pAction);
                    }
                }
            }
            // Every origin where size s fits, treating the moving item's cells as free, gets the
            // add icon; the moving item's current origin is left unmarked.
            for (int y = 0; y != getGridHeight(); y++) {
                int selX = -1;
                int selY = -1;
                // In add mode selectedValueItem is -1, so no origin is excluded.
                if (selectedValueItem != -1) {
                    vv = valueItems.get(selectedValueItem);
                    selX = vv.gridX;
                    selY = vv.gridY;
                }
                for (int x = 0; x != getGridWidth(); x++) {
                    if (((getMaxItemMask(x, y, selectedValueItem) & (1 << s)) != 0) && ((selX != x) || (selY != y))) {
                        canvas.drawRect(getXStart(x), getYStart(y), getXEnd(elementSizes[s][0] + x - 1) - 1, getYEnd(elementSizes[s][1] + y - 1) - 1, pSelected);
                        canvas.drawRect(getXStart(x), getYStart(y), getXEnd(elementSizes[s][0] + x - 1) - 1, getYEnd(elementSizes[s][1] + y - 1) - 1, pSelectedLine);
                        canvas.drawBitmap(bActionAdd, getXStart(x), getYStart(y), pAction);
                    }
                }
            }
        } else {
            // In the selection modes every item is outlined, so the user can see what a tap will
            // hit.
            if ((action == ACTION_DELETE) || (action == ACTION_EDIT) || (action == ACTION_MOVE)) {
                for (int i = 0; i != valueItems.size(); i++) {
                    vv = valueItems.get(i);
                    canvas.drawRect(getXStart(vv.gridX), getYStart(vv.gridY), getXEnd(vv.gridX + elementSizes[vv.gridSize][0] - 1) - 1, getYEnd(vv.gridY + elementSizes[vv.gridSize][1] - 1)
                            - 1, pSelected);
                    canvas.drawRect(getXStart(vv.gridX), getYStart(vv.gridY), getXEnd(vv.gridX + elementSizes[vv.gridSize][0] - 1) - 1, getYEnd(vv.gridY + elementSizes[vv.gridSize][1] - 1)
                            - 1, pSelectedLine);
                }
            }
        }
        endDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int gridXStart;
        int gridYStart;

        int sel = getValueItemIdx(event.getX(), event.getY());
        int sX = getValueItemX(event.getX());
        int sY = getValueItemY(event.getY());
        ValueView vv = null;
        int s;
        if (sel != -1)
            vv = valueItems.get(sel);

        if ((vv != null) && (action == ACTION_NONE)) {
            // Shifts the event into the item's own coordinates before forwarding it; the shifted
            // event is also what super.onTouchEvent receives at the end.
            event.setLocation(event.getX() - getXStart(vv.gridX), event.getY() - getYStart(vv.gridY));
            vv.onTouchEvent(event);
        }
        // Modes act only on the initial touch down, not on moves or on release.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                gridXStart = sX;
                gridYStart = sY;
                // Add mode: s is the size index taken from the action code.
                if (action >= ACTION_ADD) {
                    s = action % 100;
                    if (action == ACTION_ADD_BUTTON)
                        s = 0;
                    // The tapped cell must be free and the chosen size must fit from it; otherwise
                    // a toast reports the error. Buttons and statistics are chosen in a dialog
                    // that gets the cell packed as (x << 16) | y, so x = 1, y = 4 gives 65540.
                    // Compass, map, graph and horizon items are added at once, with valueIdx
                    // rounded down to the thousand, so 3006 becomes 3000.
                    if ((sel == -1) && ((getMaxItemMask(gridXStart, gridYStart, -1) & (1 << s)) != 0)) {
                        if (action == ACTION_ADD_BUTTON) {
                            ButtonActionPickerDialog buttonDialog = new ButtonActionPickerDialog(getContext(), action, (gridXStart << 16) | (gridYStart));
                            buttonDialog.setListener(this);
                            buttonDialog.show();
                        } else if (action >= ACTION_ADD_COMPASS) {
                            valueItems.add(allocValueView(valueItems.size(), getContext(), gridXStart, gridYStart, s, (action / 1000) * 1000));
                            selectedValueItem = -1;
                            buildValueView();
                        } else {
                            StatisticPickerDialog statisticDialog = new StatisticPickerDialog(getContext(), action, (gridXStart << 16) | (gridYStart));
                            statisticDialog.setListener(this);
                            statisticDialog.show();
                        }
                    } else
                        Global.application.toast(R.string.dashboard_move_error);
                    action = ACTION_NONE;
                } else
                    switch (action) {
                        case ACTION_NONE:
                            // With no mode active, a tap on a button item (valueIdx from
                            // ACTION_ADD_BUTTON up to, but not including, ACTION_ADD_COMPASS) runs
                            // its action and refreshes its label.
                            if ((sel != -1) && (vv.valueIdx >= ACTION_ADD_BUTTON) && (vv.valueIdx < ACTION_ADD_COMPASS)) {
                                ButtonActionHandler.process(vv.valueIdx);
                                vv.uValue.set(ButtonActionHandler.getButtonText(vv.valueIdx), null);
                            }
                            break;

                        case ACTION_DELETE:
                            if (sel != -1) {
                                // Removing an item shifts the indices of later items, so the view
                                // is rebuilt at once to keep gridValuesIdx in step.
                                valueItems.remove(sel);
                                buildValueView();
                            }
                            action = ACTION_NONE;
                            break;
                        case ACTION_MOVE:
                            // The first tap picks the item and switches to ACTION_MOVE_DEST; a tap
                            // on a free cell ends the mode instead.
                            if (sel != -1) {
                                selectedValueItem = sel;
                                Global.application.toast(R.string.dashboard_set_pos);
                                action = ACTION_MOVE_DEST;
                                break;
                            }
                            action = ACTION_NONE;
                            break;
                        case ACTION_MOVE_DEST:
                            vv = valueItems.get(selectedValueItem);
                            // A tap on a free cell, or on the moving item itself, is a plain move.
                            // It is allowed only where the item's size fits with its own cells
                            // treated as free.
                            if ((sel == -1) || (sel == selectedValueItem)) {
                                int maxItemMask = getMaxItemMask(gridXStart, gridYStart, selectedValueItem);
                                if ((maxItemMask & (1 << valueItems.get(selectedValueItem).gridSize)) == 0)
                                    Global.application.toast(R.string.dashboard_move_error);
                                else {
                                    vv.gridX = gridXStart;
                                    vv.gridY = gridYStart;
                                    buildValueView();
                                }
                            } else {
                                // A tap on another item swaps the two origins. The swap is
                                // accepted only when both items have the same size, so neither can
                                // end up overlapping anything.
                                ValueView vvTo = valueItems.get(sel);
                                if (vv.gridSize != vvTo.gridSize)
                                    Global.application.toast(R.string.dashboard_move_error);
                                else {
                                    int x = vvTo.gridX;
                                    int y = vvTo.gridY;
                                    vvTo.gridX = vv.gridX;
                                    vvTo.gridY = vv.gridY;
                                    vv.gridX = x;
                                    vv.gridY = y;
                                    buildValueView();
                                }
                            }
                            action = ACTION_NONE;
                            break;
                        case ACTION_EDIT:
                            if (sel != -1) {
                                // The dialog receives the item index as its extra, which
                                // onPickerValue uses to find the item.
                                StatisticPickerDialog statisticDialog = new StatisticPickerDialog(getContext(), action, sel);
                                statisticDialog.setListener(this);
                                statisticDialog.show();
                            }
                            action = ACTION_NONE;
                            break;
                        default:
                            break;
                    }
                // Redraws the highlights and rebuilds the menu for the new mode.
                invalidate();
                ((MyActivity) getContext()).invalidateOptionsMenu();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onPickerValue(int sender, int contextMenu, int value, int extra, String strValue) {
        if (sender == ACTION_EDIT) {
            ValueView vv = valueItems.get(extra);
            vv.valueIdx = value;
            vv.set(Global.statisticManager.getNewUnitValue(value));
        } else if (sender >= ACTION_ADD) {
            // The size is recovered as sender % 100, and the picked value becomes the new item's
            // valueIdx.
            int s = sender % 100;
            // extra holds the grid position as (x << 16) | y
            valueItems.add(allocValueView(valueItems.size(), getContext(), (extra >> 16), 0xFFFF & extra, s, value));
        }
        // The new or changed item only shows up after the rebuild.
        selectedValueItem = -1;
        buildValueView();
        invalidate();
    }

    /**
     * Creates an unattached item of the given size at the given cell, and valueIdx decides what it
     * shows. The three button codes from ACTION_ADD_BUTTON get a label from ButtonActionHandler on
     * a dark background, the compass, map, graph and horizon codes wrap their own view, and any
     * other value is a statistic from the statistic manager. Callers pass the next list index as
     * id, and the map, graph and horizon views receive it.
     */
    static public ValueView allocValueView(int id, Context context, int gridX, int gridY, int size, int valueIdx) {
        ValueView vv = new ValueView(context);
        vv.valueIdx = valueIdx;
        vv.gridX = gridX;
        vv.gridY = gridY;
        vv.gridSize = size;
        switch (valueIdx) {
            case ACTION_ADD_BUTTON:
                vv.set(new UnitValue("*").set(ButtonActionHandler.getButtonText(ACTION_ADD_BUTTON), null));
                vv.setBackgroundColor(0xFF404040);
                break;
            case ACTION_ADD_BUTTON + 1:
                vv.set(new UnitValue("*").set(ButtonActionHandler.getButtonText(ACTION_ADD_BUTTON + 1), null));
                vv.setBackgroundColor(0xFF404040);
                break;
            case ACTION_ADD_BUTTON + 2:
                vv.set(new UnitValue("*").set(ButtonActionHandler.getButtonText(ACTION_ADD_BUTTON + 2), null));
                vv.setBackgroundColor(0xFF404040);
                break;
            case ACTION_ADD_COMPASS:
                SatelliteCompass compass = new SatelliteCompass(context, 1, 0);
                vv.setExternalView(compass);
                break;
            case ACTION_ADD_MAP:
                NoniMapView mapView = new NoniMapView(context, 1, id);
                vv.setExternalView(mapView);
                break;
            case ACTION_ADD_GRAPH:
                GraphicView graphView = new GraphicView(context, 1, id);
                vv.setExternalView(graphView);
                break;
            case ACTION_ADD_HORIZON:
                HorizonView horizonView = new HorizonView(context, 1, id);
                vv.setExternalView(horizonView);
                break;
            default:
                vv.set(Global.statisticManager.getNewUnitValue(vv.valueIdx));
                break;
        }
        return vv;
    }

    public void save() {
        // The layout is stored per number and per orientation, once it has been loaded.
        if (valueItems != null)
            Global.persistant.setGridValue(number, valueItems, isLandSpace());
    }

    /**
     * Builds the options menu from the current state. Before the grid exists it adds nothing.
     * While a mode is active it offers only a cancel entry with id ACTION_NONE. Otherwise it
     * offers add, edit, delete, move and reset entries.
     */
    public void inflateMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        if (gridValuesIdx == null)
            menu.close();
        else {
            MyActivity act = (MyActivity) getContext();
            if (action != ACTION_NONE) {
                act.addMenu(menu, ACTION_NONE, android.R.string.cancel, android.R.drawable.ic_menu_close_clear_cancel);
            } else {
                // ORs the fit masks of all cells, so bit g is set when size g fits somewhere; a
                // full grid leaves s at 0, which hides the add submenu.
                int s = 0;
                for (int y = 0; y != getGridHeight(); y++)
                    for (int x = 0; x != getGridWidth(); x++)
                        s |= getMaxItemMask(x, y, -1);
                if (s != 0) {
                    MenuInflater inflater = act.getMenuInflater();
                    inflater.inflate(R.menu.submenuitem, menu);
                    MenuItem mi = menu.findItem(R.id.mbSubMenuNone);
                    mi.setTitle(R.string.value_add);
                    mi.setIcon(android.R.drawable.ic_menu_add);
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    SubMenu sm = mi.getSubMenu();
                    sm.clear();
                    // Adds one entry for each kind and size that fits somewhere and that the
                    // size's mask allows. Its id is the kind's base plus the size index, which
                    // startAction stores as the add mode. Its title is the kind's label plus the
                    // size, such as the map label followed by 2x6.
                    for (int t = 0; t != elementType.length; t++)
                        for (int g = 0; g != elementSizes.length; g++)
                            if (((s & (1 << g)) != 0) && ((elementSizes[g][2] & (1 << t)) != 0))
                                sm.add(0, elementType[t][0] + g, 0, getResources().getString(elementType[t][1]) + " " + elementSizes[g][0] + "x" + elementSizes[g][1]);

                }
                // Edit, delete and move are offered only when there is at least one item.
                if (valueItems.size() != 0) {
                    act.addMenu(menu, ACTION_EDIT, R.string.value_edit, R.drawable.ic_menu_edit);
                    act.addMenu(menu, ACTION_DELETE, R.string.value_delete, android.R.drawable.ic_menu_delete);
                    act.addMenu(menu, ACTION_MOVE, R.string.value_move, R.drawable.ic_menu_move_view);
                }
                act.addMenu(menu, ACTION_RESET, R.string.reset_default, R.drawable.ic_menu_revert);
            }
        }
    }

    /**
     * Handles a menu choice and ignores the id of the add submenu itself. Reset drops the stored
     * layout for this number and orientation and loads it again. Add and the selection modes need
     * Global.isPro to return true; otherwise the mode is left unchanged.
     */
    public void startAction(int action) {
        if (action != R.id.mbSubMenuNone) {
            selectedValueItem = -1;
            if (action == ACTION_RESET) {
                // Stores null for this layout, then reads back whatever persistence now returns
                // for it.
                Global.persistant.setGridValue(number, null, isLandSpace());
                valueItems = Global.persistant.getGridValue(number, getContext(), isLandSpace());
                buildValueView();
            } else {
                if (action >= ACTION_ADD) {
                    if (!Global.isPro(getContext()))
                        return;
                    Global.application.toast(R.string.dashboard_set_pos);
                } else if ((action == ACTION_DELETE) || (action == ACTION_EDIT) || (action == ACTION_MOVE)) {
                    if (!Global.isPro(getContext()))
                        return;
                    Global.application.toast(R.string.dashboard_selected_value);
                }
                // Any other id, such as the cancel entry ACTION_NONE, becomes the mode directly.
                this.action = action;
            }
            invalidate();
            ((MyActivity) getContext()).invalidateOptionsMenu();
        }
    }

    public int getAction() {
        return action;
    }

    @Override
    public void onResume() {
        onLocationUpdated();
        if (valueItems != null)
            for (int v = 0; v < valueItems.size(); v++) {
                ValueView value = valueItems.get(v);
                value.onResume();
            }
    }

    @Override
    public void onPause() {
        // Saves the layout before pausing the items.
        save();
        if (valueItems != null)
            for (int v = 0; v < valueItems.size(); v++) {
                ValueView value = valueItems.get(v);
                value.onPause();
            }
    }
}
