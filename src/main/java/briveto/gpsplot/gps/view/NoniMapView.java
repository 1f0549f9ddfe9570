/*
 * Renders a zoomable, rotatable tile map with recorded tracks, way points, proximity alert rings,
 * a distance measure and an info bar, and turns touches and animation callbacks into view changes.
 * The view state changes only through setVue, setVueZoom and setViewDir, which raise dirty flags.
 * That state is the center ctrX/ctrY in a world square of side 1 around 0, a fractional zoom and
 * the heading viewDir. At the start of each myDraw, update() turns those flags into a half-tile
 * lattice, projection coefficients and a scale bar, and the layers are then painted from map tiles
 * up to buttons and info bar. Animations report back through onAnimation, and a background thread
 * swaps in the nearest way points under dspPositionLock about once a second. Themes 0 and 1 are
 * interactive map screens, and any other theme shows one stored track and keeps it zoomed to fit.
 */
package briveto.gpsplot.gps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.WayPointEditorActivity;
import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.dialog.DialogListBuilder;
import briveto.gpsplot.gps.AlertManager;
import briveto.gpsplot.gps.GPSPoint;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.GPSWayPointBmp;
import briveto.gpsplot.gps.GPSWayPointView;
import briveto.gpsplot.gps.GoogleTools;
import briveto.gpsplot.gps.MyDirection;
import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.tile.MyTile;
import briveto.gpsplot.tile.MyTileCombiner;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.tools.FastMath;
import briveto.gpsplot.tools.MyCanvasPath;
import briveto.gpsplot.tools.MyString;
import briveto.gpsplot.tools.ViewTools;
import briveto.gpsplot.units.UVAltitude;
import briveto.gpsplot.units.UVCoordinates;
import briveto.gpsplot.units.UVDelay;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVSpeed;
import briveto.gpsplot.units.UVTime;
import briveto.gpsplot.units.Units;
import briveto.gpsplot.view.DirectionView;

/**
 * Fills in the NoniView hooks (initData, initFrame, myDraw, onAnimation, getViewValue) and uses
 * its inherited state such as width, height, hWidth, dspScale, theme, themeOption, buttonStatus,
 * pButton and the animation set.
 */
public class NoniMapView extends NoniView {


    public NoniMapView(Context context) {
        super(context);
    }

    /**
     * theme selects the screen kind; for themes other than 0 and 1, themeOption is also the index
     * of the track manager that is shown and fitted.
     */
    public NoniMapView(Context context, int theme, int themeOption) {
        super(context, theme, themeOption);
    }

    public NoniMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bit flags held together in config and persisted per themeOption. CENTER_LOCATION follows the
     * GPS fix, and AUTOZOOM refits the zoom to the tracks after each frame. NODISPLAY_CENTER hides
     * the center cross-hair, and ROTATING turns the map to the current heading.
     */
    public static final int CENTER_LOCATION = 0x01;
    public static final int AUTOZOOM        = 0x02;
    public static final int NODISPLAY_CENTER     = 0x04;
    public static final int ROTATING        = 0x08;
    /**
     * Theme value for which zoomToAll uses a fixed ceiling of 19 instead of the tile source's
     * maximum zoom.
     */
    public static final int THEME_DISPLAY_TRACK        = 10;


    /**
     * Pixel side of one tile bitmap before tileFact scales it to the current zoom and density.
     */
    final int TILE_SIZE = 256;
    final int NB_SATLEVEL_BAR = 4;

    private int config;
    private boolean paused;

    /**
     * World point under the middle of the view (hWidth, height/2). It differs from ctrX/ctrY
     * whenever mapHHeight is not height/2, and both the background refresh and the track culling
     * measure from it.
     */
    private double viewCtrX;
    private double viewCtrY;
    /**
     * Same point as viewCtrX/viewCtrY in tile units at zoomDn, counted from the world's left and
     * top edges.
     */
    private double viewSclCtrX;
    private double viewSclCtrY;
    /**
     * Map center drawn at (hWidth, mapHHeight); setVue wraps X into [-0.5, 0.5] and clamps Y
     * there. World Y grows northwards, so the projection subtracts it from the screen y.
     */
    private double ctrX;
    private double ctrY;
    /**
     * Latitude and longitude of ctrX/ctrY, recomputed by update whenever the center changes; the
     * measure and the info bar read them.
     */
    private double ctrLat;
    private double ctrLon;
    /**
     * Heading in whole degrees that the map is turned by, kept in [0, 360) by setViewDir.
     */
    private int viewDir;
    /**
     * Fractional zoom clamped to [1, 21]; its integer part picks the coarse tile level zoomDn and
     * the remainder scales those tiles up.
     */
    private double zoom;
    /**
     * Display density factor applied to every tile and point scale, so at a whole zoom one tile
     * covers 256 * viewZoom pixels.
     */
    private float viewZoom;


    // matrix used
    private Matrix dspmrot;
    private Matrix dspmmove;
    private Matrix dspmmap;


    // computed grid
    protected PointF tileGrid[][];
    /**
     * tileGrid moved to absolute screen coordinates each frame by myDraw.
     */
    protected PointF dspTileGrid[][];
    /**
     * Per-node outside mask: 1 left of the view, 2 right, 4 above, 8 below. drawMap skips a cell
     * only when all four corners share a bit, meaning the cell lies wholly beyond one edge.
     */
    protected byte dspTileGridIn[][];
    /**
     * Tile index at zoomDn for the cell at each node, with X wrapped around the world and Y
     * counted from the top edge.
     */
    protected Point coordTileGrid[][];
    /**
     * The quarter of that tile at zoomDn + 1 under each half-tile cell, chosen from the parity of
     * the node's row and column.
     */
    protected Point coordTileGridUp[][];

    /**
     * Scratch output for getXYFromPos, reused to avoid an array per call.
     */
    protected double tempDouble[];

    /**
     * Column and row at zoomDn of the tile holding the center, counted from the world's left and
     * bottom edges once update adds scaleDn/2.
     */
    protected int tileCtrX;
    protected int tileCtrY;
    /**
     * scaleDn is 2^zoomDn, the number of tiles across the world at the coarse level; scaleUp is
     * twice that, for the finer level.
     */
    private int scaleDn;
    private int scaleUp;
    private int zoomDn;
    /**
     * Nodes per side of every lattice array. The formula in initData always makes it odd, so a
     * true middle node exists.
     */
    protected int tileGridSize;
    /**
     * Screen y of the projected center. animationMapHHeight sets it so it eases between height/2
     * and four fifths of mapHeight instead of jumping.
     */
    private float mapHHeight;
    /**
     * Pixels of height left for the map above the info bar or the info-select button.
     */
    private int mapHeight;
    /**
     * Height of the action bar that overlaps the top of the view in theme 0; top widgets are
     * pushed down by it.
     */
    private int actionBarOverlay;


    // animation
    AnimationHandMove animationView;
    NoniMapViewZoom animationZoom;
    AnimationRotation animationRotation;
    AnimationFormToLin animationMapHHeight;
    AnimationFromTo animationMove;
    /**
     * Ten-slot rings of fade animations for way point info bubbles and alert rings. Their ids are
     * 1000 + slot and 2000 + slot, which onAnimation decodes to find the slot.
     */
    AnimationButton[] animationWPInfo;
    AnimationButton[] animationWPAlert;
    AnimationButton[] animationTileStatus;
    AnimationButton animationButton;
    AnimationEvent eventButton;

    /**
     * Next ring slot to hand out. Slots are reused in turn, so the one at this index is always the
     * oldest.
     */
    int animationWPInfoIdx;
    int animationWPAlertIdx;

    /**
     * Dirty flags raised by the setters and cleared at the end of update. A zoom change also
     * forces the center and direction steps, because both use the new scale.
     */
    boolean centerUpdated;
    boolean zoomUpdated;
    boolean directionUpdated;
    boolean shiftUpdated;

    /**
     * Pixel side of a zoomDn tile at the current fractional zoom, TILE_SIZE times tileFact.
     */
    private float tileSize;
    /**
     * Pixel offset of the middle lattice node after the sub-tile offset is turned by the heading.
     */
    private float viewDx;
    private float viewDy;
    /**
     * Lattice step vectors of half a tile: viewXX/viewXY for one column to the right and
     * viewYX/viewYY for one row.
     */
    private float viewXX;       // transformation matrix for view window
    private float viewXY;
    private float viewYX;
    private float viewYY;

    /**
     * Pixels per world unit turned by the heading. pointInvertK is the determinant of this 2×2
     * transform, used by getXYFromPos to invert it.
     */
    private float pointXX;       // transformation matrix for zoom level (drawn point)
    private float pointXY;
    private float pointYX;
    private float pointYY;
    private float pointInvertK;


    /**
     * Last touch position; moves are turned into deltas against it.
     */
    private float prevMouseX;
    private float prevMouseY;
    /**
     * Finger spacing at the previous pinch step; each move scales the zoom by the ratio to it.
     */
    private float prevScalingDist;
    private boolean viewScaling;
    private long prevClickTime;

    /**
     * Sub-tile offset of the center in pixels before rotation. X is negated and Y kept positive
     * because world Y points up while screen y points down.
     */
    private float affDx;
    private float affDy;

    /**
     * Scale of a 256-pixel bitmap at zoomDn, 2^(zoom - zoomDn) times density, so it lies in
     * [density, 2 * density).
     */
    private float tileFact;

    /**
     * Center in tile units at zoomDn, counted from the world's left and top edges.
     */
    private double sclCtrY;
    private double sclCtrX;
    /**
     * 2^zoom, the world's width in tiles at the fractional zoom.
     */
    private double scale;
    /**
     * pointLimit is half the view diagonal in world units and serves as the culling half-width for
     * tracks and way points. trackLimit is the track distance between points kept by
     * setFastTracks.
     */
    private float pointLimit;
    private float trackLimit;
    /**
     * Heading seen at the previous location update, so a redraw is requested only when it changes.
     */
    private int lastPointDir;

    // drawing delays (ms)
    private int delayInit;
    private int delayCalc;
    private int delayMap;
    private int delayTrack;
    private int delayPoint;
    private int delayOther;

    // info bar
    private float backOffset;
    private Paint pInfoBarBack;
    private Paint pInfoBar;
    private Paint pInfoBarUnit;
    private Paint pInfoBarLevel;
    private Paint pInfoBarLevelText;
    /**
     * Unit formatters for the measure label and the info bar, filled and drawn anew each frame.
     */
    private UVCoordinates dspcoord;
    private UVSpeed dspspeed;
    private UVAltitude dspalt;
    private UVDistance dspdist;
    private UVDistance dspuvdst;
    private UVTime dsptime;
    private UVDelay dspdelay;
    /**
     * Scratch path shared by the heading arrow, the compass and the info bubbles; each resets it
     * before use.
     */
    private Path dspPath;

    // distance mesuring
    private boolean distMesuring;
    /**
     * onTrack pins the center to point endOnTrack of the main track, and drags then walk along it.
     * startOnTrack is the other end of a selection, or -1. The Fast fields hold the same two ends
     * as positions in Global.fastTrack after setFastTracks.
     */
    private boolean onTrack;
    private int startOnTrack;
    private int endOnTrack;
    private int startFastOnTrack;
    private int endFastOnTrack;

    // point direction / compass
    private Paint pDirection;
    private Paint pDirectionOutline;
    private Paint pCompassN;
    private Paint pCompassS;

    // wayPoint
    private Paint pNameText;
    private Paint pNameTextBack;

    // up/down button
    private NoniView.PushButton displayCtr;
    private NoniView.PushButton addDist;
    private NoniView.PushButton trackTools;
    private NoniView.PushButton trackStartRec;
    private NoniView.PushButton trackEndRec;
    private NoniView.PushButton trackWait;
    private NoniView.PushButton trackReset;
    private NoniView.PushButton infoSelect;
    private NoniView.PushButton addImmedaite;


    /**
     * Each text paint is paired with a white stroked paint of the same size, drawn underneath as
     * an outline.
     */
    private Paint pText;
    private Paint pTextBack;
    private Paint pSmallText;
    private Paint pSmallTextBack;
    private Paint pTinyText;
    private Paint pTinyTextBack;

    private UVDistance mapScale;
    private Paint pMap,pMapAlpha;
    private Paint pPoint;
    private Paint pPointOutline;
    private Paint pScale;
    private Paint pScaleOutline;
    private Paint[] pTileStatus;


    /**
     * Paints whose alpha onAnimation animates for each bubble slot and each alert slot; an alpha
     * of 0 means the slot is hidden.
     */
    private Paint[] pWayPointInfo;
    private Paint[] pWayPointAlert;
    /**
     * Hit boxes of the bubbles drawn in the last frame, set to -1 on every side for slots not
     * shown.
     */
    RectF[] wayPointInfoRect;
    /**
     * Double buffer of nearest way points. dspPosition is drawn, dspPositionCalc is filled by the
     * background thread, and the two are swapped under dspPositionLock.
     */
    private Vector<GPSWayPointView> dspPosition;
    private Vector<GPSWayPointView> dspPositionCalc;
    private Object dspPositionLock;
    /**
     * Milliseconds the last background refresh took; it is subtracted from the next sleep.
     */
    private int pointUpdateDelay;

    private DecimalFormat df;
    /**
     * Ground kilometres per pixel at the center latitude.
     */
    private double kmPerPixel;
    /**
     * Scale bar length in pixels after update rounds the distance it stands for to one significant
     * digit.
     */
    private float mapScaleSize;
    /**
     * Extent of drawn track points around ctrX/ctrY in world units. update resets it each frame,
     * setFastTracks and drawDist widen it, and zoomToAll reads it.
     */
    private float minTrackDx;
    private float minTrackDy;
    private float maxTrackDx;
    private float maxTrackDy;

    private Paint pTrack;
    private Paint pTrackOutline;
    private MyCanvasPath trackPath;
    /**
     * Track distance already dragged in on-track mode but not yet used up by a step to the next or
     * previous track point.
     */
    private float onTrackMove;

    /**
     * Background way point refresh, started in initData and interrupted by onDestroy.
     */
    Thread displayThread;
    /**
     * Preference that puts record, wait, clear and add-immediate on separate push buttons instead
     * of the button bar.
     */
    private boolean action_button;

    /**
     * Color id given to main track points inside the on-track selection.
     */
    static final int TRACK_SELECTED_COLOR = 796;


    static final int MAX_DIST_START = 10;


    /**
     * Builds what does not depend on the view size: starting config and view for the theme,
     * paints, lattices, animations and the background thread. If the inherited initData returns
     * true, it returns true at once and builds nothing; otherwise it returns false when done.
     */
    @Override
    protected boolean initData() {
        if (super.initData()) {
            return true;
        }
        tempDouble = new double[5];
        viewZoom = getContext().getResources().getDisplayMetrics().density;
        // Theme 0 reads its config with CENTER_LOCATION as default but always starts with autozoom
        // off. Theme 1 offsets themeOption by 1000000, so its stored config and zoom are looked up
        // with a different option than theme 0, and it always follows the location. Other themes
        // show track themeOption at zoom 1 with no flags.
        switch (theme) {
            case 0:
                config = Global.persistant.getMapViewConfig(themeOption, CENTER_LOCATION);
                config &= ~AUTOZOOM;
                setVue(Global.persistant.getViewPosX(), Global.persistant.getViewPosY(), Global.persistant.getViewZoom(themeOption), 0);
                break;
            case 1:
                themeOption += 1000000;
                config = Global.persistant.getMapViewConfig(themeOption, CENTER_LOCATION | AUTOZOOM);
                config |= CENTER_LOCATION;
                setVue(Global.persistant.getViewPosX(), Global.persistant.getViewPosY(), Global.persistant.getViewZoom(themeOption), 0);
                break;
            default:
                config = 0;
                setVueZoom(1.0);
                centerOnTrack(themeOption);
                break;
        }
        // Registers this view with the shared tile manager; onResume registers it again after
        // another view may have taken it.
        Global.tileManager.setView(this);

        dspPath = new Path();
        dspmrot = new Matrix();
        dspmmove = new Matrix();
        dspmmap = new Matrix();
        dspuvdst = new UVDistance(false);
        dspcoord = new UVCoordinates();
        dspspeed = new UVSpeed();
        dspalt = new UVAltitude();
        dspdist = new UVDistance();
        dsptime = new UVTime(false);
        dspdelay = new UVDelay(false, true);

        distMesuring = false;
        onTrack = false;
        startOnTrack = -1;
        endOnTrack = -1;
        startFastOnTrack = -1;
        endFastOnTrack = -1;

        pInfoBar = new Paint();
        pInfoBar.setTextSize(Global.InfoHeight);
        pInfoBar.setAntiAlias(true);
        pInfoBarUnit = new Paint();
        // Unit text is half the value size and narrowed to 70 % width so value and unit fit one
        // info cell.
        pInfoBarUnit.setTextSize(pInfoBar.getTextSize() / 2);
        pInfoBarUnit.setTextScaleX(0.7f);
        pInfoBarUnit.setAntiAlias(true);
        pInfoBarBack = new Paint();
        pInfoBarBack.setColor(Color.BLACK);
        pInfoBarBack.setAlpha(150);
        pInfoBarLevel = new Paint();
        pInfoBarLevel.setStyle(Paint.Style.FILL);
        pInfoBarLevelText = new Paint();
        pInfoBarLevelText.setTextSize(Global.InfoHeight * 5 / 10);
        pInfoBarLevelText.setAntiAlias(true);
        pInfoBarLevelText.setTextAlign(Paint.Align.RIGHT);

        pPoint = new Paint();
        pPoint.setStyle(Paint.Style.STROKE);
        pPoint.setStrokeWidth(2 * dspScale);
        pPointOutline = new Paint();
        pPointOutline.setStyle(Paint.Style.STROKE);
        pPointOutline.setColor(Color.WHITE);
        pPointOutline.setStrokeWidth(4 * dspScale);

        pScale = new Paint();
        pScale.setStyle(Paint.Style.STROKE);
        pScale.setColor(Color.BLACK);
        pScale.setStrokeWidth(2 * dspScale);
        pScaleOutline = new Paint();
        pScaleOutline.setStyle(Paint.Style.STROKE);
        pScaleOutline.setColor(Color.WHITE);
        pScaleOutline.setStrokeWidth(4 * dspScale);

        pSmallText = new Paint();
        pSmallText.setColor(Color.BLACK);
        pSmallText.setTextSize(16 * dspScale);
        pSmallText.setTypeface(Typeface.DEFAULT_BOLD);
        pSmallText.setAntiAlias(true);
        pSmallTextBack = new Paint();
        pSmallTextBack.setStyle(Paint.Style.STROKE);
        pSmallTextBack.setColor(Color.WHITE);
        pSmallTextBack.setTextSize(16 * dspScale);
        pSmallTextBack.setTypeface(Typeface.DEFAULT_BOLD);
        pSmallTextBack.setAntiAlias(true);

        pTinyText = new Paint();
        pTinyText.setColor(Color.BLACK);
        pTinyText.setTextSize(12 * dspScale);
        pTinyText.setTypeface(Typeface.DEFAULT_BOLD);
        pTinyText.setAntiAlias(true);
        pTinyTextBack = new Paint();
        pTinyTextBack.setStyle(Paint.Style.STROKE);
        pTinyTextBack.setColor(Color.WHITE);
        pTinyTextBack.setTextSize(12 * dspScale);
        pTinyTextBack.setTypeface(Typeface.DEFAULT_BOLD);
        pTinyTextBack.setAntiAlias(true);

        pNameText = new Paint();
        pNameText.setColor(Color.BLACK);
        pNameText.setTextSize(12 * dspScale);
        pNameText.setTypeface(Typeface.DEFAULT_BOLD);
        pNameText.setAntiAlias(true);
        pNameText.setTextAlign(Paint.Align.CENTER);
        pNameTextBack = new Paint();
        pNameTextBack.setColor(Color.WHITE);
        pNameTextBack.setTextSize(12 * dspScale);
        pNameTextBack.setTypeface(Typeface.DEFAULT_BOLD);
        pNameTextBack.setAntiAlias(true);
        pNameTextBack.setTextAlign(Paint.Align.CENTER);

        pText = new Paint();
        pText.setColor(Color.BLACK);
        pText.setTextSize(18 * dspScale);
        pText.setTypeface(Typeface.DEFAULT_BOLD);
        pText.setAntiAlias(true);
        pTextBack = new Paint();
        pTextBack.setStyle(Paint.Style.STROKE);
        pTextBack.setColor(Color.WHITE);
        pTextBack.setTextSize(18 * dspScale);
        pTextBack.setTypeface(Typeface.DEFAULT_BOLD);
        pTextBack.setAntiAlias(true);

        // Filled by update with the rounded distance the scale bar stands for.
        mapScale = new UVDistance(true);
        mapScaleSize = 0;
        backOffset = 2 * dspScale;
        df = new DecimalFormat("###.000000");

        pMap = new Paint();
        pMap.setStyle(Paint.Style.STROKE);
        // Bitmap filtering of the map tiles follows the fast-display preference.
        pMap.setFilterBitmap(Global.persistant.isFastDisplay());
        pMapAlpha = new Paint();
        pMapAlpha.setStyle(Paint.Style.STROKE);
        pMapAlpha.setFilterBitmap(Global.persistant.isFastDisplay());

        pDirection = new Paint();
        pDirection.setColor(Color.RED);
        pDirection.setStyle(Paint.Style.FILL_AND_STROKE);
        pDirection.setAlpha(128);
        pDirectionOutline = new Paint();
        pDirectionOutline.setColor(Color.WHITE);
        pDirectionOutline.setStyle(Paint.Style.STROKE);
        pDirectionOutline.setStrokeWidth(3 * dspScale);
        pDirectionOutline.setAlpha(128);
        pCompassN = new Paint();
        pCompassN.setColor(Color.RED);
        pCompassN.setStyle(Paint.Style.FILL_AND_STROKE);
        pCompassN.setAlpha(128);
        pCompassS = new Paint();
        pCompassS.setColor(Color.GREEN);
        pCompassS.setStyle(Paint.Style.FILL_AND_STROKE);
        pCompassS.setAlpha(128);

        // One indicator per tile status, starting fully transparent until drawTileStatus animates
        // it in.
        pTileStatus = new Paint[Global.tileStatusId.length];
        for (int i = 0; i != Global.tileStatusId.length; i++) {
            pTileStatus[i] = new Paint();
            pTileStatus[i].setColor(Color.WHITE);
            pTileStatus[i].setAlpha(0);
            pTileStatus[i].setAntiAlias(true);
            pTileStatus[i].setTextSize(14 * dspScale);
            pTileStatus[i].setTypeface(Typeface.DEFAULT_BOLD);
            pTileStatus[i].setTextAlign(Paint.Align.CENTER);
        }

        // grid size: enough half tiles to cover the diagonal, rounded to a multiple of 4, plus margin
        tileGridSize = ((Global.diagonal + 255) / 256 * 2 + 3) / 4 * 4 + 5;
        // With a diagonal of 2203 pixels: (2203 + 255) / 256 = 9, times 2 is 18, plus 3 is 21, / 4
        // * 4 is 20, plus 5 gives 25 nodes and middle index 12.
        tileGrid = new PointF[tileGridSize][];
        dspTileGrid = new PointF[tileGridSize][];
        coordTileGrid = new Point[tileGridSize][];
        coordTileGridUp = new Point[tileGridSize][];
        dspTileGridIn = new byte[tileGridSize][];
        // Every PointF and Point is allocated once here; update and myDraw overwrite them in place
        // on each frame.
        for (int i = 0; i != tileGridSize; i++) {
            dspTileGridIn[i] = new byte[tileGridSize];
            tileGrid[i] = new PointF[tileGridSize];
            dspTileGrid[i] = new PointF[tileGridSize];
            coordTileGrid[i] = new Point[tileGridSize];
            coordTileGridUp[i] = new Point[tileGridSize];
            for (int j = 0; j != tileGridSize; j++) {
                tileGrid[i][j] = new PointF();
                dspTileGrid[i][j] = new PointF();
                coordTileGrid[i][j] = new Point();
                coordTileGridUp[i][j] = new Point();
            }
        }

        // All animations join one AnimationSet and report through onAnimation with their type and
        // id. The VALUE_ ids passed to them match the cases answered by getViewValue.
        animation = new AnimationSet(this);
        animationView = new AnimationHandMove(this);
        animationZoom = new NoniMapViewZoom(this);
        animationRotation = new AnimationRotation(this, VALUE_VIEWDIR);
        animationMapHHeight = new AnimationFormToLin(this, AnimationItem.ANIMATION_MAPHEIGHT, VALUE_MAPHHeight);
        animationMove = new AnimationFromTo(this, AnimationItem.ANIMATION_VIEWMOVE, VALUE_CTRX, VALUE_CTRY);
        // animationButton has id -1 and drives pButton's alpha. eventButton, also id -1, is the
        // event whose ANIMATION_EVENT callback clears the active button highlights.
        animationButton = new AnimationButton(this, -1, BUTTON_ALPHA, false);
        eventButton = new AnimationEvent(this, -1, 300);
        animationTileStatus = new AnimationButton[Global.tileStatusId.length];
        animation.add(animationView);
        animation.add(animationZoom);
        animation.add(animationRotation);
        animation.add(animationMapHHeight);
        animation.add(animationMove);
        animation.add(animationButton);
        animation.add(eventButton);
        for (int i = 0; i != Global.tileStatusId.length; i++) {
            animationTileStatus[i] = new AnimationButton(this, Global.tileStatusId[i], 255, false);
            animation.add(animationTileStatus[i]);
        }

        // Ten bubble slots fade up to 255 and ten alert slots up to 96. drawAlerts divides the
        // alert alpha by 96 to scale the ring radius with the fade.
        animationWPInfo = new AnimationButton[10];
        wayPointInfoRect = new RectF[10];
        for (int i = 0; i != animationWPInfo.length; i++) {
            wayPointInfoRect[i] = new RectF(-1, -1, -1, -1);
            animationWPInfo[i] = new AnimationButton(this, i + 1000, 255, false);
            animation.add(animationWPInfo[i]);
        }
        animationWPAlert = new AnimationButton[10];
        for (int i = 0; i != animationWPAlert.length; i++) {
            animationWPAlert[i] = new AnimationButton(this, i + 2000, 96, false);
            animation.add(animationWPAlert[i]);
        }

        pWayPointInfo = new Paint[animationWPInfo.length];
        for (int i = 0; i != animationWPInfo.length; i++) {
            pWayPointInfo[i] = new Paint();
            pWayPointInfo[i].setAlpha(0);
            pWayPointInfo[i].setAntiAlias(true);
            pWayPointInfo[i].setTextSize(14 * dspScale);
            pWayPointInfo[i].setTextAlign(Paint.Align.CENTER);
        }
        pWayPointAlert = new Paint[animationWPAlert.length];
        for (int i = 0; i != pWayPointAlert.length; i++) {
            pWayPointAlert[i] = new Paint();
            pWayPointAlert[i].setAlpha(0);
            pWayPointAlert[i].setColor(Color.RED);
            pWayPointAlert[i].setStyle(Paint.Style.FILL);
        }

        // dspPositionLock guards both vectors and the swap between them. Drawing, hit tests,
        // deletes and immediate adds all take it.
        dspPositionLock = new Object();
        dspPosition = new Vector<>();
        dspPositionCalc = new Vector<>();

        pTrack = new Paint();
        pTrack.setStyle(Paint.Style.STROKE);
        pTrackOutline = new Paint();
        pTrackOutline.setStyle(Paint.Style.STROKE);
        pTrackOutline.setColor(Color.WHITE);
        pTrackOutline.setStrokeWidth(5 * dspScale);
        trackPath = new MyCanvasPath();

        // background refresh of the nearest way points to display
        Runnable displayTask = new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Aims at one refresh per second. After a 300 ms refresh it sleeps 700 ms,
                        // and it never sleeps less than 100 ms.
                        Thread.sleep(Math.max(100, 1000 - pointUpdateDelay));
                        // At least one extra millisecond, then polling every millisecond for as
                        // long as the view is paused.
                        do {
                            Thread.sleep(1);
                        } while (paused);
                        long start = System.currentTimeMillis();
                        // Also stops on an interrupt raised while the thread was not sleeping.
                        if (Thread.interrupted()) {
                            return;
                        }
                        // updateNearest fills the spare vector around the view center. The buffers
                        // are swapped only when it reports true, so the drawing side always holds
                        // a complete list.
                        if (Global.waypointManager.updateNearest(dspPositionCalc, viewCtrX, viewCtrY, zoom, pointLimit)) {
                            synchronized (dspPositionLock) {
                                Vector<GPSWayPointView> tmp = dspPosition;
                                dspPosition = dspPositionCalc;
                                dspPositionCalc = tmp;
                            }
                        }
                        pointUpdateDelay = (int) (System.currentTimeMillis() - start);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        displayThread = new Thread(displayTask);
        // Runs one priority step below the thread that creates it.
        displayThread.setPriority(displayThread.getPriority() - 1);
        displayThread.start();

        // Starts the button alpha animation for the interactive themes.
        if (theme == 0 || theme == 1) {
            animationButton.startAnimate();
        }
        return false;
    }

    /**
     * Lays out what depends on the view size: map height, the theme 0 push buttons and the info
     * bar text squeeze. It is called again after an info bar choice, because the map height
     * changes.
     */
    @Override
    protected boolean initFrame() {
        if (super.initFrame()) {
            return true;
        }
        updateMapHeight();
        clearPushButton();
        // py is the bottom button row above the lower bar and py1 one row above it. py2 is the top
        // row under the action bar, lowered by one button height when the layout is not compact.
        int py = mapHeight - dspSeparator * 2 - Global.buttons[5].getHeight() - Global.buttons[18].getHeight();
        int py1 = py - Global.buttons[18].getHeight() - dspSeparator;
        int py2 = dspSeparator + actionBarOverlay;
        if (!compact) {
            py2 += Global.buttons[18].getHeight();
        }
        if (theme == 0) {
            displayCtr = addPushButton(Global.LBUTTON_POSTION, true, true, false, width - Global.buttons[Global.LBUTTON_POSTION].getWidth(), py2);
            addDist = addPushButton(Global.LBUTTON_ADD_DIST, false, true, false, 0, py2);
            addImmedaite = addPushButton(Global.LBUTTON_ADD_IMMEDIATE, false, true, false, 0, py2);
            trackTools = addPushButton(Global.LBUTTON_TOOLS, false, true, false, 0, py2);
            trackReset = addPushButton(Global.LBUTTON_CLEAR_TRACK, true, true, false, width - Global.buttons[18].getWidth(), py);
            trackWait = addPushButton(Global.LBUTTON_RECORD_WAIT, true, true, false, 0, py1);
            trackStartRec = addPushButton(Global.LBUTTON_START_RECORD, true, true, false, 0, py);
            trackEndRec = addPushButton(Global.LBUTTON_PAUSE_RECORD, true, true, false, 0, py);
            // Info-select button centered at the bottom edge.
            infoSelect = addPushButton(Global.LBUTTON_INFO_SELECT, true, false, true, true, (width - Global.buttons[Global.LBUTTON_INFO_SELECT].getWidth()) / 2,
                    height - Global.buttons[Global.LBUTTON_INFO_SELECT].getHeight(), 120);
            updateButtons();
        }
        // Narrows info text so a run eight times the text size fits the width, or half the width
        // in landscape, and never widens it. 1080 pixels with 150-pixel text gives 1080 / 1200 =
        // 0.9.
        float xs = width / (pInfoBar.getTextSize() * 8);
        if (landscape) {
            xs /= 2;
        }
        if (xs > 1) {
            xs = 1;
        }
        pInfoBar.setTextScaleX(xs);
        return false;
    }

    private void dumpGrid() {
        for(int y = 0 ; y < tileGridSize ; y++) {
            String tmp = "";
            for (int x = 0 ; x < tileGridSize ; x++) {
                tmp += " ("+df.format(tileGrid[y][x].x)+","+df.format(tileGrid[y][x].y)+")";
            }
        }
        for(int y = 0 ; y < tileGridSize ; y++) {
            String tmp = "";
            for (int x = 0 ; x < tileGridSize ; x++) {
                tmp += " ("+coordTileGrid[y][x].x+","+coordTileGrid[y][x].y+")";
            }
        }

    }

    /**
     * Placeholder for a tile whose load failed, over the cell spanning d lattice steps from node
     * (x, y). Grey lines cross it at a half, darker ones at a quarter and three quarters, and
     * white lines mark two of its edges; neighbouring cells draw the other edges.
     */
    private void drwMapGrid(Canvas canvas,int x,int y,int d,Paint pmap) {
        // dxx/dxy is the edge vector to the node d columns over and dyx/dyy the one d rows up.
        // Each inner line runs parallel to one edge, offset by a fraction of the other.
        float dxx = dspTileGrid[y][x+d].x - dspTileGrid[y][x].x;
        float dxy = dspTileGrid[y][x+d].y - dspTileGrid[y][x].y;
        float dyx = dspTileGrid[   y+d][x].x - dspTileGrid[y][x].x;
        float dyy = dspTileGrid[   y+d][x].y - dspTileGrid[y][x].y;

        // 1/2 grid, thin grey
        pmap.setStrokeWidth(dspScale);
        pmap.setColor(Color.rgb(128, 128, 128));
        dxx/=2; dxy/=2; dyx/=2; dyy/=2;
        canvas.drawLine(dspTileGrid[y][x].x+dxx, dspTileGrid[y][x].y+dxy, dspTileGrid[y+d][x].x+dxx, dspTileGrid[y+d][x].y+dxy, pmap);
        canvas.drawLine(dspTileGrid[y][x].x+dyx, dspTileGrid[y][x].y+dyy, dspTileGrid[y][x+d].x+dyx, dspTileGrid[y][x+d].y+dyy, pmap);

        // 1/4 grid, dark grey
        pmap.setStrokeWidth(2*dspScale);
        pmap.setColor(Color.rgb(64, 64, 64));
        dxx/=2; dxy/=2; dyx/=2; dyy/=2;
        canvas.drawLine(dspTileGrid[y][x].x+dxx, dspTileGrid[y][x].y+dxy, dspTileGrid[y+d][x].x+dxx, dspTileGrid[y+d][x].y+dxy, pmap);
        canvas.drawLine(dspTileGrid[y][x].x+dyx, dspTileGrid[y][x].y+dyy, dspTileGrid[y][x+d].x+dyx, dspTileGrid[y][x+d].y+dyy, pmap);

        // 3/4 grid, dark grey
        dxx*=3; dxy*=3; dyx*=3; dyy*=3;
        canvas.drawLine(dspTileGrid[y][x].x+dxx, dspTileGrid[y][x].y+dxy, dspTileGrid[y+d][x].x+dxx, dspTileGrid[y+d][x].y+dxy, pmap);
        canvas.drawLine(dspTileGrid[y][x].x+dyx, dspTileGrid[y][x].y+dyy, dspTileGrid[y][x+d].x+dyx, dspTileGrid[y][x+d].y+dyy, pmap);

        // big white border
        pmap.setStrokeWidth(3*dspScale);
        pmap.setColor(Color.WHITE);
        canvas.drawLine(dspTileGrid[y][x].x, dspTileGrid[y][x].y, dspTileGrid[y+d][x].x, dspTileGrid[y+d][x].y, pmap);
        canvas.drawLine(dspTileGrid[y][x].x, dspTileGrid[y][x].y, dspTileGrid[y][x+d].x, dspTileGrid[y][x+d].y, pmap);
    }


    /**
     * Draws one tile through mmap. A tile not yet known, or known without a bitmap, gets
     * Global.defTile. Only a tile in ERROR status returns false, so the caller draws drwMapGrid in
     * its place.
     */
    private boolean drawMapTile(Canvas canvas, Point coord, Matrix mmap, Paint pmap, int zoom) {
        MyTileCombiner tile = Global.tileManager.getTile(coord.x, coord.y, zoom);
        if (tile != null) {
           if (tile.getStatus() == MyTile.ERROR) {
               return false;
           } else {
               if (tile.bitmap != null) {
                   ViewTools.drawBitmapSync(canvas, tile.bitmap, mmap, pmap);
               } else {
                   ViewTools.drawBitmapSync(canvas, Global.defTile, mmap, pmap);
               }
           }
        } else {
              ViewTools.drawBitmapSync(canvas, Global.defTile, mmap, pmap);
        }

        return true;
    }
    /**
     * Uses one zoom level for the whole map. Below half a level past zoomDn it draws zoomDn tiles
     * over two lattice steps; otherwise it draws zoomDn + 1 tiles over one step at half scale. At
     * 10.3 the level-10 tiles are scaled by 2^0.3 * density; at 10.6 the level-11 tiles by 2^0.6 /
     * 2 * density.
     */
    private void drawMap(Canvas canvas) {

        float lgZoom = (float) zoom - zoomDn;
        float scl = tileFact;

        // less detailed tiles (zoomDn)
        dspmrot.reset();
        dspmrot.setScale(scl,scl);
        dspmrot.postRotate(-viewDir);
        dspmmove.reset();
        dspmmap.reset();
        if (lgZoom < 0.5f) {
            for(int y = 0 ; y < tileGridSize-2; y+=2) {
                for (int x = 0 ; x < tileGridSize-2; x+=2) {
                    // Rows above the top or below the bottom of the world have no tiles and are
                    // skipped; columns were already wrapped in update.
                    if (coordTileGrid[y][x].y >= 0 && coordTileGrid[y][x].y < scaleDn) {
                        // Skipped only when all four corners lie beyond the same view edge, so
                        // cells that straddle an edge or a corner are still drawn.
                        if ((dspTileGridIn[y][x] & dspTileGridIn[y][x + 2] & dspTileGridIn[y + 2][x] & dspTileGridIn[y + 2][x + 2]) == 0) {
                            dspmmove.setTranslate(dspTileGrid[y + 2][x].x, dspTileGrid[y + 2][x].y);
                            dspmmap.setConcat(dspmmove, dspmrot);
                            if (!drawMapTile(canvas, coordTileGrid[y][x], dspmmap, pMap, zoomDn)) {
                                drwMapGrid(canvas, x, y, 2, pMap);
                            }
                        }
                    }
                }
            }
        }

        // more detailed tiles (zoomDn + 1)
        dspmrot.setScale(scl/2,scl/2);
        dspmrot.postRotate(-viewDir);
        dspmrot.setScale(scl / 2, scl / 2);
        dspmrot.postRotate(-viewDir);
        if (lgZoom >= 0.5f) {
            for (int y = 0; y < tileGridSize - 1; y++) {
                for (int x = 0; x < tileGridSize - 1; x++) {
                    if (coordTileGrid[y][x].y >= 0 && coordTileGrid[y][x].y < scaleDn) {
                        if ((dspTileGridIn[y][x] & dspTileGridIn[y][x + 1] & dspTileGridIn[y + 1][x] & dspTileGridIn[y + 1][x + 1]) == 0) {
                            dspmmove.setTranslate(dspTileGrid[y + 1][x].x, dspTileGrid[y + 1][x].y);
                            dspmmap.setConcat(dspmmove, dspmrot);
                            // coordTileGridUp gives the level zoomDn + 1 tile under this half-tile
                            // cell, anchored at row y + 1, its top-left node.
                            if (!drawMapTile(canvas, coordTileGridUp[y][x], dspmmap, pMapAlpha, zoomDn + 1)) {
                                drwMapGrid(canvas, x, y, 1, pMapAlpha);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cross-hair at the projected center, only while the view is not following the GPS. It shows
     * in on-track mode with its own bitmap, when the center display is enabled, or when the info
     * bar shows center coordinates (choice 4).
     */
    private void drawCenter(Canvas canvas) {
        if ((config & CENTER_LOCATION)==0 && (onTrack || (config & NODISPLAY_CENTER)==0 || Global.persistant.getMapViewInfoBar() == 4)) {
            ViewTools.drawBitmapSync(canvas, onTrack ? Global.centerOnTrackBmp : Global.centerBmp, (width - Global.centerBmpSize) / 2, mapHHeight - Global.centerBmpSize / 2, pMap);
        }
    }


    /**
     * Distance measure overlay. With startOnTrack at -1 it draws the free measure track and labels
     * its length at its last point. Otherwise it labels the distance along the main track between
     * startOnTrack and endOnTrack, whose segment setFastTracks already colors.
     */
    private void drawDist(Canvas canvas) {
        if (distMesuring) {
            int startDrv,endDrv,sIdx,eIdx;
            if (startOnTrack == -1) {
                TrackManager tm = Global.trackManager[Global.LENGTH_TRACK_MANAGER];

                // The measure's moving end follows the GPS fix when the view follows it, and the
                // map center otherwise.
                if ((config & CENTER_LOCATION) != 0 && (Global.currentPoint.status & GPSPoint.DEFINED)!= 0) {
                    tm.setTrack(tm.nbTrack,Global.currentPoint.getLatitude(), Global.currentPoint.getLongitude());
                } else {
                    tm.setTrack(tm.nbTrack,ctrLat, ctrLon);
                }

                trackPath.reset(width, height);
                float dspX, dspY, x, y;
                pTrack.setColor(Color.BLACK);
                pTrack.setStrokeWidth(3*dspScale);
                pTrackOutline.setStrokeWidth(5*dspScale);
                // Projects each measure point, stores its screen position on the point and widens
                // the track extent that autozoom reads.
                for (int i = 0; i < tm.nbTrack; i++) {
                    dspX = (float) (tm.track[i].X - ctrX);
                    dspY = (float) (tm.track[i].Y - ctrY);
                    if (dspX > maxTrackDx) {
                        maxTrackDx = dspX;
                    }
                    if (dspX < minTrackDx) {
                        minTrackDx = dspX;
                    }
                    if (dspY > maxTrackDy) {
                        maxTrackDy = dspY;
                    }
                    if (dspY < minTrackDy) {
                        minTrackDy = dspY;
                    }
                    x = hWidth + pointXX * dspX + pointYX * dspY;
                    y = mapHHeight - (pointXY * dspX + pointYY * dspY);
                    tm.track[i].dispX = x;
                    tm.track[i].dispY = y;
                    if (i == 0) {
                        trackPath.moveTo(x, y);
                    } else {
                        trackPath.lineTo(x, y);
                    }
                }

                // Order matters: white dots and path first, then black dots and path over them, so
                // the white shows only as a border.
                for (int i = 0; i < tm.nbTrack; i++) {
                    canvas.drawCircle(tm.track[i].dispX, tm.track[i].dispY, pTrack.getStrokeWidth()/2, pTrackOutline);
                }

                canvas.drawPath(trackPath, pTrackOutline);

                for (int i = 0; i < tm.nbTrack; i++) {
                    canvas.drawCircle(tm.track[i].dispX, tm.track[i].dispY, pTrack.getStrokeWidth()/2, pTrack);
                }

                canvas.drawPath(trackPath, pTrack);

                // sIdx picks the track manager, startDrv/endDrv the index range the distance
                // spans, and eIdx the point that carries the label.
                sIdx = Global.LENGTH_TRACK_MANAGER;
                startDrv = 0;
                endDrv = Global.trackManager[Global.LENGTH_TRACK_MANAGER].nbTrack-1;
                eIdx = endDrv;
            } else {
                sIdx = 0;
                startDrv = Math.min(startOnTrack,endOnTrack);
                endDrv = Math.max(startOnTrack,endOnTrack);
                eIdx = endOnTrack;
            }

            float dx,dy;
            float startDx,startDy;
            double drvDst;
            // Reads the points under the manager's lock, the same lock the other track reads in
            // this view take.
            synchronized(Global.trackManager[sIdx]) {
                // Difference of cumulated distances, made positive because a selection can run
                // backwards along the track.
                drvDst = Math.abs(Global.trackManager[sIdx].track[endDrv].cumulatedDist - Global.trackManager[sIdx].track[startDrv].cumulatedDist);
                float dspX = (float) (Global.trackManager[sIdx].track[eIdx].X - ctrX);
                float dspY = (float) (Global.trackManager[sIdx].track[eIdx].Y - ctrY);
                dx = hWidth + pointXX * dspX + pointYX * dspY;
                dy = mapHHeight - (pointXY * dspX + pointYY * dspY);
                // Walks back from the point before the label over zero-length steps to a point at
                // another place, so the label side follows the last real segment.
                int sd = endDrv-1;
                while (sd > startDrv && Global.trackManager[sIdx].track[sd].dist == 0) {
                    sd--;
                }
                if (sd < 0) {
                    sd = 0;
                }
                float sdX = (float) (Global.trackManager[sIdx].track[sd].X - ctrX);
                float sdY = (float) (Global.trackManager[sIdx].track[sd].Y - ctrY);
                startDx = hWidth + pointXX * sdX + pointYX * sdY;
                startDy = mapHHeight - (pointXY * sdX + pointYY * sdY);
            }
            dspuvdst.set((float) (drvDst));
            Paint.Align dspAlign;
            // Label placed beyond the end point, away from the incoming segment. It is
            // left-aligned to the right when that segment comes from the left, and below the point
            // when it comes from above.
            if (startDx < dx) {
                dspAlign = Paint.Align.LEFT;
                dx += 4*dspScale;
            } else {
                dspAlign = Paint.Align.RIGHT;
                dx -= 5*dspScale;
            }
            if (startDy < dy) {
                dy += 2*dspScale+pText.getTextSize();
            } else {
                dy -= 5*dspScale;
            }
            dspuvdst.draw(canvas,pText,pSmallText,backOffset,pTextBack,pSmallTextBack,dx,dy,dspAlign);

        }

    }

    /**
     * Coordinates for the info bar. With onLocation they come from the GPS fix, or a "?" without
     * one; otherwise from the current track point in on-track mode, or from the map center. It
     * draws one centered line without a second row, else latitude above longitude.
     */
    private void drawInfoLatLong(Canvas canvas,Rect rectUp, Rect rectDn,boolean onLocation) {
        double lat;
        double lon;
        boolean dsp = true;
        if (onLocation) {
            if ((Global.currentPoint.status & GPSPoint.DEFINED)!= 0) {
                lat = Global.currentPoint.getLatitude();
                lon = Global.currentPoint.getLongitude();
            } else {
                dsp = false;
                lat = 0;
                lon = 0;
            }
        } else {
            if (onTrack) {
                synchronized (Global.trackManager[0]) {
                    lat = Global.trackManager[0].track[endOnTrack].linY * 180;
                    lon = Global.trackManager[0].track[endOnTrack].linX * 180;
                }
            } else {
                lat = ctrLat;
                lon = ctrLon;
            }
        }
        if (dsp) {
            dspcoord.set(lat, lon, " - ");
        }
        if (rectDn == null) {
            pInfoBar.setTextAlign(Paint.Align.CENTER);
            if (dsp) {
                canvas.drawText(dspcoord.toString(), (rectUp.left + rectUp.right) / 2, rectUp.bottom, pInfoBar);
            } else {
                canvas.drawText("?", hWidth, rectUp.bottom, pInfoBar);
            }
        } else {
            pInfoBar.setTextAlign(Paint.Align.LEFT);
            if (dsp) {
                canvas.drawText(dspcoord.getValueY(), rectUp.left, rectUp.bottom, pInfoBar);
                canvas.drawText(dspcoord.getValueX(), rectDn.left, rectDn.bottom, pInfoBar);
            } else {
                canvas.drawText("?", rectUp.left, (rectUp.bottom + rectDn.bottom) / 2, pInfoBar);
            }
        }
    }


    /**
     * Speed, altitude and total distance from the current track point in on-track mode. Otherwise
     * it uses the live location, with the distance of the track's last point, or 0 while the track
     * is empty. One row of three values, or two rows.
     */
    private void drawInfoSpeedAltDist(Canvas canvas,Rect rectUp,Rect rectDn) {
        float alt;
        float spd;
        float dst;
        if (onTrack) {
            synchronized(Global.trackManager[0]) {
                alt = Global.trackManager[0].track[endOnTrack].altitude;
                spd = Global.trackManager[0].track[endOnTrack].speed;
                dst = Global.trackManager[0].track[endOnTrack].cumulatedDist;
            }
        } else {
            alt = (float) Global.currentLocation.getAltitude();
            spd = Global.currentLocation.getSpeed();
            synchronized(Global.trackManager[0]) {
                if (Global.trackManager[0].nbTrack == 0) {
                    dst = 0;
                } else {
                    // The last point is read at index nbTrack, the same upper bound the loops of
                    // setFastTracks and centerOnTrack include.
                    dst = Global.trackManager[0].track[Global.trackManager[0].nbTrack].cumulatedDist;
                }
            }
        }
        if (rectDn == null) {
            dspspeed.set(spd).draw(canvas, pInfoBar, pInfoBarUnit, rectUp.left, rectUp.bottom, Paint.Align.LEFT);
            dspalt.set(alt).draw(canvas, pInfoBar, pInfoBarUnit, (rectUp.left + rectUp.right) / 2, rectUp.bottom, Paint.Align.CENTER);
            dspdist.set(dst).draw(canvas, pInfoBar, pInfoBarUnit, rectUp.right, rectUp.bottom, Paint.Align.RIGHT);
        } else {
            dspspeed.set(spd).draw(canvas, pInfoBar, pInfoBarUnit, rectUp.left, rectUp.bottom, Paint.Align.LEFT);
            dspalt.set(alt).draw(canvas, pInfoBar, pInfoBarUnit, rectUp.right, rectUp.bottom, Paint.Align.RIGHT);
            dspdist.set(dst).draw(canvas, pInfoBar, pInfoBarUnit, rectDn.left, rectDn.bottom, Paint.Align.LEFT);
        }
    }


    /**
     * Time and elapsed time since the first track point, for the current point in on-track mode or
     * for the last point. With an empty track it shows the location time and zero elapsed.
     * Everything, drawing included, happens inside the track lock.
     */
    private void drawInfoTimeDelay(Canvas canvas,Rect rectUp,Rect rectDn) {

        long tm;
        long dt;

        synchronized(Global.trackManager[0]) {
            if (Global.trackManager[0].nbTrack == 0) {
                tm = Global.currentLocation.getTime();
                dt = 0;
            } else {
                if (onTrack) {
                    tm = Global.trackManager[0].track[endOnTrack].time;
                    dt = Global.trackManager[0].track[endOnTrack].time - Global.trackManager[0].track[0].time;
                } else {
                    tm = Global.trackManager[0].track[Global.trackManager[0].nbTrack].time;
                    dt = Global.trackManager[0].track[Global.trackManager[0].nbTrack].time - Global.trackManager[0].track[0].time;
                }
            }

            pInfoBar.setTextAlign(Paint.Align.LEFT);
            if (rectDn == null) {
                canvas.drawText(dsptime.set(tm).toString(), rectUp.left, rectUp.bottom, pInfoBar);
                pInfoBar.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(dspdelay.set(dt).toString(), rectUp.right, rectUp.bottom, pInfoBar);
            } else {
                canvas.drawText(dsptime.set(tm).toString(), rectUp.left, rectUp.bottom, pInfoBar);
                canvas.drawText(dspdelay.set(dt).toString(), rectDn.left, rectDn.bottom, pInfoBar);
            }
        }
    }

    private void drawSignalLevel(Canvas canvas) {
        float sig;
        Bitmap slevel;
        if (onTrack) {
            pInfoBarLevel.setColor(Color.GREEN);
            synchronized(Global.trackManager[0]) {
                sig = Global.trackManager[0].track[endOnTrack].signalLevel;
            }
        } else {
            pInfoBarLevel.setColor(Color.WHITE);
            sig = Global.currentLocation.getSignalLevel();
        }
        if (sig > 0 ) {
            // Maps the level to a bitmap index. With four bitmaps, 38 gives (38 - 31) * 4 / 10 =
            // 2.8, so index 2. Positive levels up to 31 give index 0, and high ones are clamped to
            // the last index.
            sig = (sig-31)*Global.signalLevel.length/10;
            if (sig < 0) { sig = 0; }
            if (sig >= Global.signalLevel.length) { sig = Global.signalLevel.length-1; }
            if (onTrack) {
                slevel = Global.signalLevelT[(int)sig];
            } else {
                slevel = Global.signalLevel[(int)sig];
            }
        } else {
          slevel = Global.signalLevelNone;
        }
        // The signalLevelT set marks a stored track point's level; the plain set and the satellite
        // count describe the live fix.
        ViewTools.drawBitmapSync(canvas,slevel,width-Global.signalLevelNone.getWidth()-pInfoBarLevelText.getTextSize()/2,height-Global.signalLevelNone.getWidth(),null);
        if (!onTrack) {
          pInfoBarLevelText.setColor(Color.WHITE);
          canvas.drawText("" + Global.currentLocation.getNbSatInView(), width, height - pInfoBarLevelText.getTextSize() - Global.signalLevelNone.getWidth() / 6, pInfoBarLevelText);
        }
    }

    private void drawTileStatus(Canvas canvas) {
        // Centers the row of icons. n icons spaced 1.5 widths span about 1.5 * n widths, so the
        // first starts 0.75 * n widths left of the middle.
        float px = hWidth - Global.tileStatusBmpSize * Global.tileStatusId.length *0.75f;
        float py = dspSeparator + actionBarOverlay;

        Global.tileManager.updateNbTileProcess();
        for(int i = 0 ; i != Global.tileStatusId.length; i++) {
            // A state with pending tiles resets its indicator animation on each frame, and an idle
            // one ends it; the icon is drawn only while its alpha is above 0.
            if (Global.tileManager.nbTileProcess[i] != 0) {
                animationTileStatus[i].reset();
            } else {
                animationTileStatus[i].end();
            }
            if (pTileStatus[i].getAlpha() != 0) {
                ViewTools.drawBitmapSync(canvas,Global.tileStatus[i],px,py,pTileStatus[i]);
                // A count is drawn on the icon only when more than one tile is in that state.
                if (Global.tileManager.nbTileProcess[i] > 1) {
                    canvas.drawText(""+Global.tileManager.nbTileProcess[i],Global.tileStatusBmpSize / 2 + px,
                            Global.tileStatus[0].getHeight() + py - dspScale*2,pTileStatus[i]);
                }
            }
            px += Global.tileStatusBmpSize * 1.5;
        }
    }


    private void drawInfo(Canvas canvas) {
        if (Global.persistant.getMapViewInfoBar() != 0) {


            Rect rectUp;
            Rect rectDown = null;
            // Landscape uses one row, leaving room at the right for the signal bitmap; portrait
            // uses two rows split halfway between mapHeight and the bottom.
            if (landscape) {
                rectUp = new Rect(0,mapHeight, (int) (width - Global.InfoHeight - pInfoBarLevelText.getTextSize()), (int) (height - dspScale*4));
            } else {
                int sep = (height + mapHeight)/2;
                rectUp = new Rect(0,mapHeight, width, (int) (sep - dspScale*4));
                rectDown = new Rect(0, sep, (int) (width - Global.InfoHeight - pInfoBarLevelText.getTextSize()), (int) (height - dspScale*4));
            }
            canvas.drawRect(0, mapHeight, width, height, pInfoBarBack);
            // Green text marks values taken from a track point instead of the live location.
            if (onTrack) {
                pInfoBar.setColor(Color.GREEN);
                pInfoBarUnit.setColor(Color.GREEN);
            } else {
                pInfoBar.setColor(Color.WHITE);
                pInfoBarUnit.setColor(Color.WHITE);
            }
            switch (Global.persistant.getMapViewInfoBar()) {
                case 1:
                    drawInfoLatLong(canvas,rectUp,rectDown,true);
                    break;

                case 2:
                    drawInfoSpeedAltDist(canvas,rectUp,rectDown);
                    break;

                case 3:
                    drawInfoTimeDelay(canvas,rectUp,rectDown);
                    break;
                case 4:
                    drawInfoLatLong(canvas,rectUp,rectDown,false);
                    break;
            }
            drawSignalLevel(canvas);
        }
    }

    private void drawAlerts(Canvas canvas) {
        int idx;

        float dspx;
        float dspy;
        float x;
        float y;
        float dst;

        // check wayPoint alerts
        synchronized (Global.alertManager.proxyActivatedAlert) {
            for (int i = 0; i != Global.alertManager.proxyActivatedAlert.size(); i++) {
                AlertManager.ProxyActivatedAlert a = Global.alertManager.proxyActivatedAlert.get(i);
                // A new alert first looks for a slot already tagged with its point, so a repeat
                // alert for the same point reuses it. Otherwise it takes the next ring slot from
                // alpha 0, which may replace an older alert.
                if (a.animIdx == -1) {
                    for (idx = 0; idx != animationWPAlert.length; idx++) {
                        if (animationWPAlert[idx].extra == a.pointId) {
                            break;
                        }
                    }
                    if (idx == animationWPAlert.length) {
                        idx = -1;
                    }
                    if (idx != -1) {
                        a.animIdx = idx;
                        animationWPAlert[idx].extraObject = a;
                        animationWPAlert[idx].reset();
                    } else {
                        pWayPointAlert[animationWPAlertIdx].setAlpha(0);
                        animationWPAlert[animationWPAlertIdx].extraObject = a;
                        animationWPAlert[animationWPAlertIdx].extra = a.pointId;
                        animationWPAlert[animationWPAlertIdx].startAnimate();
                        a.animIdx = animationWPAlertIdx;
                        animationWPAlertIdx++;
                        if (animationWPAlertIdx == animationWPAlert.length) {
                            animationWPAlertIdx = 0;
                        }
                    }
                } else {
                    // A known alert keeps its animation alive by resetting it on every frame while
                    // it stays active.
                    animationWPAlert[a.animIdx].reset();
                }
            }
        }

        for (idx = 0; idx != animationWPAlert.length; idx++) {
            AlertManager.ProxyActivatedAlert a = (AlertManager.ProxyActivatedAlert) animationWPAlert[idx].extraObject;
            if (a != null) {
                if (pWayPointAlert[idx].getAlpha() != 0) {
                    dspx = (float) (a.X - ctrX);
                    dspy = (float) (a.Y - ctrY);
                    x = hWidth + pointXX * dspx + pointYX * dspy;
                    // Alert distance in pixels, used as the off-screen margin so a ring whose
                    // center is outside but reaches into the view still shows.
                    dst = a.dist / (float) kmPerPixel;
                    if (x >= -dst && x < width + dst) {
                        y = mapHHeight - (pointXY * dspx + pointYY * dspy);
                        if (y >= -dst && y < height + dst) {
                            // Radius is at least half a way point bitmap, then scaled by alpha /
                            // 96, so the ring grows with the fade. At alpha 48, a 200-pixel radius
                            // draws at 100.
                            dst = Math.max(dst,Global.wayPointBmpSize/2);
                            canvas.drawCircle(x, y, pWayPointAlert[idx].getAlpha() * dst / 96f, pWayPointAlert[idx]);
                        }
                    }
                } else {
                    // A slot is freed only once it has faded to 0 and its animation has stopped.
                    if (!animationWPAlert[idx].isAnimating()) {
                        animationWPAlert[idx].extraObject = null;
                    }
                }
            }
        }
    }

    private void drawPointDirection(Canvas canvas, float dspx, float dspy,int dir) {
        // Arrow for heading dir on the turned map. Adding 358, 356, 360, 364 and 362 gives offsets
        // of -2, -4, 0, +4 and +2 degrees: a thin shaft out to 130 dp, wings at ±4 degrees and the
        // tip at 150 dp. Angle 0 points up the screen.
        int angle = MyDirection.round(dir-viewDir);
        dspPath.reset();
        dspPath.moveTo(dspx,dspy);


        float size = 150*dspScale;
        float msize = 130*dspScale;
        dspPath.lineTo(dspx + FastMath.sin(angle+358)*msize,dspy - FastMath.cos(angle+358)*msize);
        dspPath.lineTo(dspx + FastMath.sin(angle+(358-2))*msize,dspy - FastMath.cos(angle+(358-2))*msize);
        dspPath.lineTo(dspx + FastMath.sin(angle+(358-2+4))*size,dspy - FastMath.cos(angle+(358-2+4))*size);
        dspPath.lineTo(dspx + FastMath.sin(angle+(358-2+4+4))*msize,dspy - FastMath.cos(angle+(358-2+4+4))*msize);
        dspPath.lineTo(dspx + FastMath.sin(angle+(358-2+4+4-2))*msize,dspy - FastMath.cos(angle+(358-2+4+4-2))*msize);
        dspPath.close();

        canvas.drawPath(dspPath,pDirectionOutline);
        canvas.drawPath(dspPath,pDirection);

    }

    /**
     * Projects a point, skips it outside the view and records dspX, dspY and displayed, which
     * findNearestPoint, getPointInfoAt and drawPointInfo rely on. A point without a bitmap stays
     * undisplayed. The current position is centered on its bitmap over its heading arrow. Way
     * points stand on the bitmap's bottom middle, with labels below.
     */
    private void drawPoint(Canvas canvas, GPSWayPointView p,boolean currentPoint,boolean shadow) {
        p.displayed = false;
        float dspx = (float) (p.X - ctrX);
        float dspy = (float) (p.Y - ctrY);
        float x = hWidth + pointXX * dspx + pointYX * dspy;
        if (x >= 0 && x < width) {
            float y = mapHHeight - (pointXY * dspx + pointYY * dspy);
            if (y >= 0 && y < height) {
                if (p.bitmap != null) {
                    p.dspX = x;
                    p.dspY = y;
                    p.displayed = true;
                    if (currentPoint) {
                        drawPointDirection(canvas,x,y,(int) Global.currentLocation.getDirection());
                        ViewTools.drawBitmapSync(canvas, p.bitmap.bitmap, x - Global.positionBmpSize / 2, y - Global.positionBmpSize / 2, pMap);
                    } else {
                        ViewTools.drawBitmapSync(canvas, shadow ? p.bitmap.bitmapShadow : p.bitmap.bitmap, x - GPSWayPointBmp.wayPointBmpSize / 2, y - GPSWayPointBmp.wayPointBmpSize, pMap);
                        // Group line only for DISPLAYNAME_GROUP_NAME with a non-empty group, then
                        // the name for both name modes; any other mode shows no text.
                        float ty = y + pNameText.getTextSize();
                        String name;
                        // displayName: 1 = name, 2 = group and name
                        if (p.displayName == GPSWayPoint.DISPLAYNAME_GROUP_NAME) {
                            name = p.getGroupName();
                            if (name != null && !name.equals("")) {
                                ViewTools.DrawTextIn(canvas, name, x, ty, width, pNameText, pNameTextBack);
                                ty += pNameText.getTextSize();
                            }
                        }
                        if (p.displayName == GPSWayPoint.DISPLAYNAME_GROUP_NAME || p.displayName == GPSWayPoint.DISPLAYNAME_NAME) {
                            name = p.name;
                            ViewTools.DrawTextIn(canvas, name, x, ty, width, pNameText, pNameTextBack);
                        }
                    }
                }
            }
        }
    }

    private void drawPointInfo(Canvas canvas) {
        float textWidth,lineHeight,extInfoWidth,extInfoHeight;
        float cx,cy;
        RectF rect = new RectF();
        String group;
        String name[];
        Rect textRt = new Rect();

        float margin = 10*dspScale;
        float extMargin = margin/2;

        int idx,alpha,infoIdx;
        int inverseColor = 0xFFFFFF;
        // Visits the slots from animationWPInfoIdx onward, the oldest first, so newer bubbles are
        // painted on top of older ones.
        for(idx=0;idx != animationWPInfo.length;idx++) {
            infoIdx = (animationWPInfoIdx+idx) % animationWPInfo.length;
            boolean drawInfo = false;
            if (pWayPointInfo[infoIdx].getAlpha() != 0) {
                // Fade alpha moved into the ARGB alpha byte; alpha 128 gives 0x80000000, black at
                // half opacity.
                alpha = pWayPointInfo[infoIdx].getAlpha()<<24;
                GPSWayPointView p = (GPSWayPointView) animationWPInfo[infoIdx].extraObject;
                // A bubble is drawn only while its point is on screen and the slot still belongs
                // to that point id.
                if (p.displayed && p.id == animationWPInfo[infoIdx].extra) {
                    textWidth = 0;
                    lineHeight = 0;
                    extInfoWidth = 0;
                    extInfoHeight = 0;
                    group = MyString.trunctate(p.getGroupName(),30);
                    if (!group.equals("")) {
                        pWayPointInfo[infoIdx].getTextBounds(group,0,group.length(),textRt);
                        textWidth = textRt.right;
                        lineHeight = 2*dspScale+pWayPointInfo[infoIdx].getTextSize();
                    }
                    name = MyString.limitTextSize(p.name,30).split("\n");
                    for(int i = 0 ; i != name.length ; i++) {
                        pWayPointInfo[infoIdx].getTextBounds(name[i], 0, name[i].length(), textRt);
                        if (textRt.right > textWidth) {
                            textWidth = textRt.right;
                        }
                    }
                    // textWidth ends as half the box width, margins included, so the box spans
                    // twice it around the point.
                    textWidth += 2*margin;
                    textWidth /= 2;

                    lineHeight += margin+name.length*pWayPointInfo[infoIdx].getTextSize();

                    // An alert adds a right column one icon wide, with a second icon height when
                    // the alert has a valid direction.
                    if (p.alertId != -1) {
                        extInfoWidth = Global.wayPointAlert.getWidth();
                        extInfoHeight += extInfoWidth;
                        if (Units.isDirectionValid(p.alertDirection)) {
                            extInfoHeight += extInfoWidth;
                        }
                    }
                    if (extInfoHeight > lineHeight) {
                        lineHeight = extInfoHeight;
                    }

                    dspPath.reset();
                    rect.left = p.dspX - textWidth - extInfoWidth / 2;
                    rect.right = p.dspX + textWidth + extInfoWidth / 2;
                    // Keeps the box inside the view by sliding it left or right, not by narrowing
                    // it.
                    if (rect.left < 0) {
                        rect.right -= rect.left;
                        rect.left = 0;
                    }
                    if (rect.right >= getWidth()) {
                        rect.left += (getWidth() - 1 - rect.right);
                        rect.right = getWidth() - 1;
                    }
                    dspPath.moveTo(p.dspX, p.dspY);
                    float ratio = extMargin;
                    // The box sits above the point unless it would cross the top; then it goes
                    // below, with rect.top under rect.bottom. ratio flips sign so the corner cuts
                    // still bend outward.
                    if (p.dspY < lineHeight + margin) {
                        rect.bottom = p.dspY + margin;
                        rect.top = rect.bottom + lineHeight;
                        ratio = -extMargin;
                    } else {
                        rect.bottom = p.dspY - margin;
                        rect.top = rect.bottom - lineHeight;
                    }

                    // Hit box for getPointInfoAt, grown by one margin on each side.
                    wayPointInfoRect[infoIdx].set(rect.left-margin,rect.top-margin,rect.right+margin,rect.bottom+margin);
                    // The tail's base points stay on the bottom edge at least a margin from the
                    // corners, then the outline runs round the cut corners back to the tip.
                    dspPath.lineTo(Math.min(Math.max(rect.left + margin, p.dspX - extMargin), rect.right - 2 * margin), rect.bottom);
                    dspPath.lineTo(rect.left + extMargin, rect.bottom);
                    dspPath.lineTo(rect.left, rect.bottom - ratio);
                    dspPath.lineTo(rect.left, rect.top + ratio);
                    dspPath.lineTo(rect.left + extMargin, rect.top);
                    dspPath.lineTo(rect.right - extMargin, rect.top);
                    dspPath.lineTo(rect.right, rect.top + ratio);
                    dspPath.lineTo(rect.right, rect.bottom - ratio);
                    dspPath.lineTo(rect.right - extMargin, rect.bottom);
                    dspPath.lineTo(Math.max(Math.min(rect.right - margin, p.dspX + extMargin), rect.left + 2 * margin), rect.bottom);
                    dspPath.lineTo(p.dspX, p.dspY);

                    // Filled white at the fade alpha, then outlined in black at the same alpha.
                    pWayPointInfo[infoIdx].setStyle(Paint.Style.FILL);
                    pWayPointInfo[infoIdx].setColor(inverseColor | alpha);
                    canvas.drawPath(dspPath, pWayPointInfo[infoIdx]);

                    pWayPointInfo[infoIdx].setStyle(Paint.Style.STROKE);
                    pWayPointInfo[infoIdx].setColor(alpha);
                    canvas.drawPath(dspPath, pWayPointInfo[infoIdx]);

                    // min(top, bottom) is the upper edge in either placement, so text starts just
                    // under it.
                    cy = Math.min(rect.top, rect.bottom) + dspScale + pWayPointInfo[infoIdx].getTextSize();
                    cx = (rect.left + rect.right - extInfoWidth) / 2;
                    if (!group.equals("")) {
                        pWayPointInfo[infoIdx].setTypeface(Typeface.DEFAULT_BOLD);
                        canvas.drawText(group, cx, cy, pWayPointInfo[infoIdx]);
                        cy += 2*dspScale + pWayPointInfo[infoIdx].getTextSize();
                        pWayPointInfo[infoIdx].setTypeface(Typeface.DEFAULT);
                    }
                    for(int i = 0 ; i != name.length ; i++) {
                        canvas.drawText(name[i], cx, cy, pWayPointInfo[infoIdx]);
                        cy += pWayPointInfo[infoIdx].getTextSize();
                    }


                    if (p.alertId != -1) {
                        cy = rect.top + 2*dspScale;
                        ViewTools.drawBitmapSync(canvas, Global.wayPointAlert, rect.right - extInfoWidth - 2*dspScale, cy, pWayPointInfo[infoIdx]);
                        cy += extInfoWidth;
                        if (Units.isDirectionValid(p.alertDirection)) {
                            pWayPointInfo[infoIdx].setStyle(Paint.Style.FILL);
                            pWayPointInfo[infoIdx].setColor(alpha);
                            DirectionView.drawArrow(canvas,MyDirection.round(p.alertDirection-viewDir),rect.right-extInfoWidth/2,cy+extInfoWidth/2,extInfoWidth/2-dspScale,null,null,pWayPointInfo[infoIdx]);
                        }
                    }
                    drawInfo = true;
                }
            }
            // Slots not drawn in this frame clear their hit box, so taps go through to the map.
            if (!drawInfo) {
                wayPointInfoRect[infoIdx].set(-1,-1,-1,-1);
            }
        }
    }


    /**
     * All shadows first, then all bitmaps, so no shadow covers another point, and the current
     * position is drawn last on top. The list is read under dspPositionLock because the background
     * thread swaps it.
     */
    private void drawWayPoints(Canvas canvas) {
        synchronized(dspPositionLock) {
            for(int idx = 0 ; idx != dspPosition.size(); idx++) {
                GPSWayPointView p = dspPosition.get(idx);
                drawPoint(canvas, p,false,true);
            }
            for(int idx = 0 ; idx != dspPosition.size(); idx++) {
                GPSWayPointView p = dspPosition.get(idx);
                drawPoint(canvas, p,false,false);
            }
        }
        drawPoint(canvas, Global.currentPoint,true,false);
    }

    /**
     * Decimates track manager into Global.fastTrack, the shared index list drawTrace reads next.
     * It keeps points spaced by trackLimit plus selection ends, the last point and breaks, and
     * keeps only those in or next to the view. It sets break and color flags, and on demand widens
     * the autozoom extent.
     */
    private void setFastTracks(int manager) {
        int pd,sep;

        TrackManager tm = Global.trackManager[manager];

        int start = -1;
        int end = -1;
        // A selection counts only on the main track of the interactive themes; otherwise the
        // fast-list selection positions are cleared.
        if ((theme == 0 || theme == 1) && manager == 0 && onTrack && startOnTrack != -1 && endOnTrack != -1) {
            start = Math.min(startOnTrack,endOnTrack);
            end = Math.max(startOnTrack, endOnTrack);
        } else {
            startFastOnTrack = -1;
            endFastOnTrack = -1;
        }
        double minLimitX = viewCtrX - pointLimit;
        double maxLimitX = viewCtrX + pointLimit;
        double minLimitY = viewCtrY - pointLimit;
        double maxLimitY = viewCtrY + pointLimit;
        boolean updateMax;
        // The main track feeds the autozoom extent unless a free measure is running, and other
        // tracks never do. In the track display themes the shown track always does.
        if (manager == 0 ) {
            updateMax =  distMesuring== false || startOnTrack != -1;
        } else {
            updateMax = false;
        }
        if (theme != 0 && theme != 1) {
            updateMax = true;
        }


        synchronized(tm) {
            Global.nbFastTrack = 0;
            // ln starts at trackLimit, so point 0 is always kept. After it a point is kept when
            // the distance since the last kept one reaches trackLimit, with steps of 0.1 and a
            // limit of 0.3 about every third point.
            float ln = trackLimit;
            if (tm.nbTrack != 0) {
                for(int i = 0 ; i <= tm.nbTrack ; i++) {
                    tm.track[i].status &= ~0x3a;
                    ln += tm.track[i].dist;
                    // Points from start up to but not including end take the selection color; all
                    // others keep their own.
                    if (i >= start && i < end) {
                        tm.track[i].dspColor = TRACK_SELECTED_COLOR;
                    } else {
                        tm.track[i].dspColor = tm.track[i].color;
                    }
                    if (ln >= trackLimit || i == start || i == end || i == tm.nbTrack || (tm.track[i].status & GPSTrackPoint.BREAK_START) != 0  || (tm.track[i].status & GPSTrackPoint.BREAK_END) != 0) {
                        // A break start also breaks the drawn path.
                        if ((tm.track[i].status & GPSTrackPoint.BREAK_START) != 0) {
                            tm.track[i].status |= GPSTrackPoint.BREAK_DISP;
                        }
                        Global.fastTrack[Global.nbFastTrack] = i;
                        if (updateMax) {
                            float dspx = (float) (tm.track[i].X - ctrX);
                            float dspy = (float) (tm.track[i].Y - ctrY);
                            if (dspx > maxTrackDx) {
                                maxTrackDx = dspx;
                            }
                            if (dspx < minTrackDx) {
                                minTrackDx = dspx;
                            }
                            if (dspy > maxTrackDy) {
                                maxTrackDy = dspy;
                            }
                            if (dspy < minTrackDy) {
                                minTrackDy = dspy;
                            }
                        }
                        // point inside the visible area
                        if (tm.track[i].X >= minLimitX && tm.track[i].X <= maxLimitX && tm.track[i].Y >= minLimitY && tm.track[i].Y <= maxLimitY) {
                            tm.track[i].status |= GPSTrackPoint.TRACE_DISPLAYABLE;
                        }
                        // startFastOnTrack is start's position in the fast list; endFastOnTrack is
                        // set after the increment, so it lies one past end's position.
                        if (i == start) {
                            startFastOnTrack = Global.nbFastTrack;
                        }
                        Global.nbFastTrack++;
                        if (i == end) {
                            endFastOnTrack = Global.nbFastTrack;
                        }
                        if (ln >= trackLimit) {
                            ln -= trackLimit;
                        }
                    }
                }
            }

            // mark hidden points next to a visible one
            for(int i = 0 ; i != Global.nbFastTrack ; i++) {
                // A hidden point next to a visible one gets TRACE_DISPLAYABLE2, so the segment
                // that crosses the view edge is still drawn.
                int fi = Global.fastTrack[i];
                if ((tm.track[fi].status & GPSTrackPoint.TRACE_DISPLAYABLE) == 0) {
                    if (i > 0 && (tm.track[Global.fastTrack[i - 1]].status & GPSTrackPoint.TRACE_DISPLAYABLE) != 0) {
                        tm.track[fi].status |= GPSTrackPoint.TRACE_DISPLAYABLE2;
                    }
                    if (i + 1 < Global.nbFastTrack && (tm.track[Global.fastTrack[i + 1]].status & GPSTrackPoint.TRACE_DISPLAYABLE) != 0) {
                        tm.track[fi].status |= GPSTrackPoint.TRACE_DISPLAYABLE2;
                    }
                }
            }

            // filtre
            pd = sep = 0;
            // Compacts the list in place to points with any display bit. Where points are dropped,
            // the last kept one gets BREAK_DISP so drawTrace does not join across the gap, and the
            // final kept point ends a path too.
            while(pd != Global.nbFastTrack) {
                if ((tm.track[Global.fastTrack[pd]].status & GPSTrackPoint.TRACE_DISPLAYABLE_ALL) != 0) {
                    Global.fastTrack[sep++] = Global.fastTrack[pd];
                } else {
                    if (sep > 0) {
                        tm.track[Global.fastTrack[sep-1]].status |= GPSTrackPoint.BREAK_DISP;
                    }
                }
                pd++;
            }
            if (sep > 0) {
                tm.track[Global.fastTrack[sep-1]].status |= GPSTrackPoint.BREAK_DISP;
            }
            Global.nbFastTrack = sep;

            // detect color change
            for(int i = 1 ; i < Global.nbFastTrack ; i++) {
                // A color change splits the path. BREAK_COLOR makes drawTrace start the next piece
                // at the previous point, so the two colors meet.
                int fi = Global.fastTrack[i];
                if (tm.track[fi].dspColor != tm.track[Global.fastTrack[i - 1]].dspColor) {
                    tm.track[fi].status |= GPSTrackPoint.BREAK_COLOR | GPSTrackPoint.BREAK_DISP;
                }
            }
        }
    }


    /**
     * Draws the fast-list positions from start to end as paths, flushing at each BREAK_DISP and at
     * the end. Each piece is drawn outline first, then in its color. start -1 means from the first
     * kept point and end -1 to past the last, with end capped at nbFastTrack.
     */
    private void drawTrace(Canvas canvas, TrackManager tm, boolean joinCircle, int start, int end) {
        float dx;
        float dy;
        float x;
        float y;
        int init = 1;
        float prevx = 0;
        float prevy = 0;
        float firstx = 0;
        float firsty = 0;
        boolean first = false;

        // Other tracks are half transparent; the main or shown track is opaque.
        int alpha = 120;
        if (joinCircle) {
            alpha = 255;
        }

        if (Global.nbFastTrack != 0) {
            if (start == -1) {
                start = 0;
            }
            if (end == -1) {
                end = Global.nbFastTrack;
            }
            if (end > Global.nbFastTrack) {
                end = Global.nbFastTrack;
            }
            // The paints begin with the color and widths of the first point drawn.
            pTrack.setColor(Global.getColor(tm.track[Global.fastTrack[start]].dspColor));
            pTrack.setAlpha(alpha);
            pTrack.setStrokeWidth(Global.getColorWidth(tm.track[Global.fastTrack[start]].dspColor));
            pTrackOutline.setStrokeWidth(Global.getColorWidthOut(tm.track[Global.fastTrack[start]].dspColor));
            pTrackOutline.setAlpha(alpha);
            for (int i = start; i < end; i++) {
                synchronized (tm) {
                    dx = (float) (tm.track[Global.fastTrack[i]].X - ctrX);
                    dy = (float) (tm.track[Global.fastTrack[i]].Y - ctrY);
                }
                x = hWidth + pointXX * dx + pointYX * dy;
                y = mapHHeight - (pointXY * dx + pointYY * dy);
                // init 1 starts a new path at this point, init 2 at the previous point, and 0
                // extends the current path.
                if (init != 0) {
                    // Only the track's very first point gets a round dot, drawn with each flush of
                    // the piece that starts there.
                    if (Global.fastTrack[i] == 0 ) {
                        first = true;
                    } else {
                        first = false;
                    }
                    if (first) {
                        firstx = x;
                        firsty = y;
                    }
                    trackPath.reset(width,height);
                    if (init==2) {
                        trackPath.moveTo(prevx, prevy);
                        trackPath.lineTo(x, y);
                    } else {
                        trackPath.moveTo(x, y);
                    }
                    init = 0;

                } else {
                    trackPath.lineTo(x, y);
                }

                // At a break, or at the last position, the path is drawn; the paints then switch
                // to the breaking point's color for the next piece.
                if ((tm.track[Global.fastTrack[i]].status & GPSTrackPoint.BREAK_DISP) != 0 || i == end - 1)  {
                    if (first) {
                        canvas.drawCircle(firstx,firsty,pTrack.getStrokeWidth()/2,pTrackOutline);
                    }
                    canvas.drawPath(trackPath, pTrackOutline);
                    if (first) {
                        canvas.drawCircle(firstx,firsty,pTrack.getStrokeWidth()/2,pTrack);
                    }
                    canvas.drawPath(trackPath, pTrack);
                    // on color change the next segment starts from the previous point
                    if ((tm.track[Global.fastTrack[i]].status & GPSTrackPoint.BREAK_COLOR) != 0) {
                        init = 2;
                    } else {
                        init = 1;
                    }
                    pTrack.setColor(Global.getColor(tm.track[Global.fastTrack[i]].dspColor));
                    pTrack.setAlpha(alpha);
                    pTrack.setStrokeWidth(Global.getColorWidth(tm.track[Global.fastTrack[i]].dspColor));
                    pTrackOutline.setStrokeWidth(Global.getColorWidthOut(tm.track[Global.fastTrack[i]].dspColor));
                    pTrackOutline.setAlpha(alpha);

                }
                prevx = x;
                prevy = y;
            }
        }

    }


    /**
     * Works out which button variants show this frame. All display and selection flags are
     * cleared, then set from config and state while the button alpha is above 10. The inherited
     * drawButton then draws them above the map's bottom edge.
     */
    private void drawButton(Canvas canvas) {

        for(int i = 0 ; i != Global.BUTTON_NB ; i++) {
            buttonStatus[i] &= ~(BUTTON_DISPLAYED | BUTTON_SELECTED);
        }

        if (pButton.getAlpha() > 10) {

            buttonStatus[Global.BUTTON_ZOOM_DN] |= BUTTON_DISPLAYED;
            buttonStatus[Global.BUTTON_ZOOM_UP] |= BUTTON_DISPLAYED;

            // Record/pause and add-immediate go on the bar only when the separate action buttons
            // are off, and never in theme 1.
            if (!action_button && theme != 1) {
                if (Global.persistant.isRecord()) {
                    buttonStatus[Global.BUTTON_PAUSE] |= BUTTON_DISPLAYED;
                } else {
                    buttonStatus[Global.BUTTON_RECORD] |= BUTTON_DISPLAYED;
                }
                buttonStatus[Global.BUTTON_ADD_IMMEDIATE] |= BUTTON_DISPLAYED;
            }

            if ((config & ROTATING) != 0) {
                buttonStatus[Global.BUTTON_ROTATE_SEL] |= BUTTON_DISPLAYED | BUTTON_SELECTED;
            } else {
                buttonStatus[Global.BUTTON_ROTATE] |= BUTTON_DISPLAYED;
            }

            if ((config & AUTOZOOM) != 0) {
                buttonStatus[Global.BUTTON_ZOOM_ALL_SEL] |= BUTTON_DISPLAYED | BUTTON_SELECTED;
            } else {
                buttonStatus[Global.BUTTON_ZOOM_ALL] |= BUTTON_DISPLAYED;
            }

            if (theme != 1) {
                if ((config & NODISPLAY_CENTER) == 0) {
                    buttonStatus[Global.BUTTON_DSPCENTER_SEL] |= BUTTON_DISPLAYED | BUTTON_SELECTED;
                } else {
                    buttonStatus[Global.BUTTON_DSPCENTER] |= BUTTON_DISPLAYED;
                }
            }

            if (theme != 1) {
                buttonStatus[Global.BUTTON_ROUND] |= BUTTON_DISPLAYED;
            }

            if (theme != 1) {
                if (distMesuring) {
                    buttonStatus[Global.BUTTON_DIST_SEL] |= BUTTON_DISPLAYED | BUTTON_SELECTED;
                } else {
                    buttonStatus[Global.BUTTON_DIST] |= BUTTON_DISPLAYED;
                }
            }

            if (theme != 1) {
                if (onTrack) {
                    buttonStatus[Global.BUTTON_ONTRACK_SEL] |= BUTTON_DISPLAYED | BUTTON_SELECTED;
                } else {
                    buttonStatus[Global.BUTTON_ONTRACK] |= BUTTON_DISPLAYED;
                }
            }

            drawButton(canvas,0,18,mapHeight-Global.buttons[2].getHeight()-dspSeparator);
        }
    }

    /**
     * Compass in rotating mode only, in the top right below the action bar, one button further
     * left in compact layout. Red north and green south triangles share a base across the center.
     * d = 360 - viewDir turns them so the red tip points north on the turned map.
     */
    private void drawCompass(Canvas canvas) {
        float compassSize = Global.buttons[18].getWidth() / 2;
        float cmsize = compassSize / 2.5f;
        int d;
        float cx,cy;

        cy = compassSize + dspSeparator;
        cx = width - cy;
        if (compact) {
            cx -= Global.buttons[18].getWidth() + dspSeparator;
        }
        cy += actionBarOverlay;
        if ((config & ROTATING) != 0) {
            dspPath.reset();
            d = MyDirection.round(360-viewDir);
            dspPath.moveTo(cx + FastMath.sin(d + 270) * cmsize, cy - FastMath.cos(d + 270) * cmsize);
            dspPath.lineTo(cx + FastMath.sin(d + 360) * compassSize, cy - FastMath.cos(d + 360) * compassSize);
            dspPath.lineTo(cx + FastMath.sin(d + 450) * cmsize, cy - FastMath.cos(d + 450) * cmsize);
            canvas.drawPath(dspPath, pDirectionOutline);
            canvas.drawPath(dspPath, pCompassN);

            dspPath.reset();
            dspPath.moveTo(cx + FastMath.sin(d + 450) * cmsize, cy - FastMath.cos(d + 450) * cmsize);
            dspPath.lineTo(cx + FastMath.sin(d + 540) * compassSize, cy - FastMath.cos(d + 540) * compassSize);
            dspPath.lineTo(cx + FastMath.sin(d + 270) * cmsize, cy - FastMath.cos(d + 270) * cmsize);
            canvas.drawPath(dspPath, pDirectionOutline);
            canvas.drawPath(dspPath, pCompassS);
        }

    }

    /**
     * Scale bar at the top left, below the tile status icons and right of the compact button
     * column. White outline first, then black, with the label centered above the bar.
     */
    private void drawScale(Canvas canvas) {


        float xstart = dspSeparator+(compact ? Global.buttons[18].getWidth() + dspSeparator : 0);
        float xend = xstart + mapScaleSize;
        float scaleHeight = 3*dspScale;
        float scaleOffset = 4*dspScale;
        float sy = Global.tileStatus[0].getHeight() + actionBarOverlay + pTinyText.getTextSize() - dspSeparator;
        canvas.drawLine(xstart, sy - scaleOffset, xstart, sy, pScaleOutline);
        canvas.drawLine(xend, sy - scaleOffset, xend, sy, pScaleOutline);
        canvas.drawLine(xstart, sy, xend, sy, pScaleOutline);
        canvas.drawLine(xstart, sy - scaleHeight, xstart, sy, pScale);
        canvas.drawLine(xend, sy - scaleHeight, xend, sy, pScale);
        canvas.drawLine(xstart, sy, xend, sy, pScale);

        mapScale.draw(canvas,pSmallText,pTinyText,backOffset,pSmallTextBack,pTinyTextBack,xstart+mapScaleSize/2,sy-pTinyText.getTextSize()/2,Paint.Align.CENTER);

    }


    /**
     * Turns the dirty flags into derived values in dependency order: zoom, then center, direction,
     * view-center shift and lattice. It also recomputes the map height each frame. Each block runs
     * only when its flag, or a flag it depends on, was raised.
     */
    private void update() {
        boolean affdUpdated = false;

        // The track extent restarts each frame; setFastTracks and drawDist widen it again before
        // zoomToAll reads it.
        minTrackDx = 0;
        minTrackDy = 0;
        maxTrackDx = 0;
        maxTrackDy = 0;

        updateMapHeight();

        if (zoomUpdated) {
            // At zoom 10.5 and density 2: scale ≈ 1448.2, zoomDn 10, scaleDn 1024, tileFact ≈
            // 2.83, and tileSize ≈ 724 pixels.
            scale = Math.pow(2.0,zoom);
            zoomDn = (int)zoom;

            scaleDn = (int) Math.pow(2.0,zoomDn);
            scaleUp = scaleDn*2;
            tileFact = (float) (scale / scaleDn * viewZoom);
            tileSize = TILE_SIZE * tileFact;

            centerUpdated = true;
            directionUpdated = true;
            // Decimation step that halves with each zoom level. At zoom 10 and density 2 it is
            // 20037.5 / (1024 * 2 * 30) ≈ 0.326, about 4.3 times kmPerPixel at the equator.
            trackLimit = (float) (20037.508342789242 / (scale*viewZoom* 30));
        }

        if (centerUpdated) {
            // ctrX 0.1 at scaleDn 1024 gives 102.4 tiles, so tileCtrX is 102 and affDx is -0.4 *
            // tileSize; the shift to a left-edge origin then makes tileCtrX 614.
            sclCtrX = ctrX*scaleDn;
            sclCtrY = ctrY*scaleDn;

            tileCtrX = (int) Math.floor(sclCtrX);
            tileCtrY = (int) Math.floor(sclCtrY);
            affDx = -(int) ((sclCtrX - tileCtrX) * tileSize);
            affDy = (int) ((sclCtrY - tileCtrY) * tileSize);

            tileCtrX += scaleDn/2;
            tileCtrY += scaleDn/2;

            sclCtrX += scaleDn/2;
            // sclCtrY is flipped here to count from the world's top edge, the row order of tile
            // indexes.
            sclCtrY = scaleDn/2 - sclCtrY;

            ctrLat = GoogleTools.LatFromY(ctrY);
            ctrLon = GoogleTools.LonFromX(ctrX);

            // Equator length times cos(latitude) over the world's width in pixels. At zoom 10,
            // density 2 and latitude 60 that is 40075 * 0.5 / 524288 ≈ 0.038 km per pixel.
            kmPerPixel = 40075.016685578485 * Math.cos(ctrLat*Math.PI/180) /(TILE_SIZE * scale*viewZoom);
            // Starts from a fifth of the view width and rounds it to one significant digit in the
            // display unit. 1080 pixels at 0.002 km give 0.432 km, 432 m, mult 100, round 4, 400
            // m, 0.4 km, so a 200-pixel bar.
            mapScaleSize = (float) (kmPerPixel*width / 5);
            float uvK = 1f;
            switch(Global.getPreferenceInt("display_unit",0)) {
                case Units.DISPLAY_UNITS_ANGLO:
                    uvK = Units.MI_FACT;           // in mile
                    // A length under 0.1 of the large unit switches to the small one.
                    if (mapScaleSize * uvK < 0.1) {
                        uvK = Units.FEET_FACT;     // in feet
                    }
                    break;
                case Units.DISPLAY_UNITS_MARINE:
                    uvK = Units.MN_FACT;       // in nautical mile
                    if (mapScaleSize * uvK < 0.1) {
                        uvK = 1f;      // in meter
                    }
                    break;
            }
            mapScaleSize *= 1000f * uvK;
            // The tiny offset guards against log10 of an exact power of ten landing just below the
            // whole number.
            int mult = (int) Math.pow(10,(int) (Math.log10(mapScaleSize)+0.000001));
            if (mult <= 1) { mult = 1; }

            float unit = Math.round(mapScaleSize/(float)mult);
            // A length that rounds to 0 units is shown as 1 unit.
            if (unit == 0) {
                unit = 1;
            } else {
                unit *= mult;
            }

            unit /= 1000f * uvK;
            mapScaleSize = unit / (float) kmPerPixel;
            mapScale.set(unit);

            affdUpdated = true;
            shiftUpdated = true;
        }

        if (directionUpdated) {
            // At viewDir 0 the point coefficients reduce to pointXX = pointYY = pointSize with
            // zero cross terms; callers subtract the y result from mapHHeight.
            float pointSize = (float) (TILE_SIZE * scale * viewZoom);
            // Half the view diagonal in world units, the half-width of the culling square around
            // the view center.
            pointLimit = Global.diagonal / 2f / pointSize;
            pointXX = FastMath.cos(viewDir) * pointSize;
            pointXY = FastMath.sin(viewDir) * pointSize;
            pointYX = -pointSize * FastMath.sin(viewDir);
            pointYY = FastMath.cos(viewDir) * pointSize;

            // Half-tile lattice steps. At viewDir 0, viewYY is negative, so rising row indexes
            // climb up the screen.
            float tileSizeHalf = tileSize / 2;
            viewXX = FastMath.cos(viewDir) * tileSizeHalf;
            viewXY = -tileSizeHalf * FastMath.sin(viewDir);
            viewYX = -tileSizeHalf * FastMath.sin(viewDir);
            viewYY = -tileSizeHalf * FastMath.cos(viewDir);
            // Determinant pointYX * pointXY - pointYY * pointXX of the point transform; at viewDir
            // 0 it is -pointSize².
            pointInvertK = pointYX*pointXY-pointYY*pointXX;
            affdUpdated = true;
            shiftUpdated = true;
        }

        // Runs after the direction and map-height values are current, since getXYFromPos uses
        // both.
        if (shiftUpdated) {
            getXYFromPos(hWidth, height/2,tempDouble);
            viewCtrX = tempDouble[0];
            viewCtrY = tempDouble[1];

            viewSclCtrX = viewCtrX*scaleDn+scaleDn/2;
            viewSclCtrY = scaleDn/2-viewCtrY*scaleDn;
        }

        if (affdUpdated) {
            // Turns the sub-tile offset by the heading to place the middle lattice node.
            viewDx = affDx * FastMath.cos(viewDir) + affDy * FastMath.sin(viewDir);
            viewDy = -affDx * FastMath.sin(viewDir) + affDy * FastMath.cos(viewDir);
            int org = tileGridSize/2;
            tileGrid[org][org].x = viewDx;
            tileGrid[org][org].y = viewDy;

            // Fills the middle row and column outward, then later rows right of the middle, then
            // columns left of it in the middle and later rows, then every earlier row. Each node
            // is one step from a node already set.
            for(int x = org+1 ; x <  tileGridSize ; x++) {
                tileGrid[org][x].x = tileGrid[org][x-1].x + viewXX;
                tileGrid[org][x].y = tileGrid[org][x-1].y + viewXY;
                tileGrid[  x][org].x = tileGrid[x-1][org].x + viewYX;
                tileGrid[  x][org].y = tileGrid[x-1][org].y + viewYY;
            }

            for(int y = org+1 ; y <  tileGridSize ; y++) {
                for (int x = org + 1; x < tileGridSize; x++) {
                    tileGrid[y][x].x = tileGrid[y][x - 1].x + viewXX;
                    tileGrid[y][x].y = tileGrid[y][x - 1].y + viewXY;
                }
            }

            for(int y = org ; y <  tileGridSize ; y++) {
                for(int x = org-1 ; x >= 0 ; x--) {
                    tileGrid[y][x].x = tileGrid[y][x+1].x - viewXX;
                    tileGrid[y][x].y = tileGrid[y][x+1].y - viewXY;
                }
            }

            for(int y = org-1 ; y >= 0 ; y--) {
                for(int x = 0 ; x != tileGridSize ; x++) {
                    tileGrid[y][x].x = tileGrid[y+1][x].x - viewYX;
                    tileGrid[y][x].y = tileGrid[y+1][x].y - viewYY;
                }
            }

            int tileX,tileY;
            for(int y = 0 ; y < tileGridSize ; y++) {
                // Two lattice nodes per tile, so x / 2 and y / 2 step tile indexes. tileGridSize /
                // 4 puts the middle node back on the center tile, and the row is flipped to count
                // from the top.
                tileY = scaleUp / 2 - 1 - ((tileCtrY+y/2) -tileGridSize/4);

                for(int x = 0 ; x < tileGridSize ; x++) {
                    tileX = (tileCtrX + x/2) - tileGridSize/4;
                    // Columns wrap around the world; rows outside [0, scaleDn) stay as computed
                    // and drawMap skips them.
                    while(tileX < 0) { tileX += scaleDn; }
                    while(tileX >= scaleDn) { tileX -= scaleDn; }
                    coordTileGrid[y][x].x = tileX;      // input left bottom -> output left top
                    coordTileGrid[y][x].y = tileY;

                    // Tile at zoomDn + 1: doubled index, plus one column for odd x and one row for
                    // even y, because rows are flipped.
                    coordTileGridUp[y][x].x = tileX * 2;
                    coordTileGridUp[y][x].y = tileY * 2;

                    if ((x&1) != 0) {
                       coordTileGridUp[y][x].x ++;
                    }

                    if ((y&1) == 0) {
                       coordTileGridUp[y][x].y ++;
                    }

                }
            }
        }

        centerUpdated = false;      // reset the flags
        zoomUpdated = false;
        directionUpdated = false;
        shiftUpdated = false;

    }

    /**
     * Sets the zoom at once, clamped to [1, 21]; scale-based values follow on the next update.
     */
    public void setVueZoom(double zoom) {
        if (zoom < 1.0) { zoom = 1.0; }
        if (zoom > 21.0) { zoom = 21.0; }
        this.zoom = zoom;
        zoomUpdated = true;
    }

    /**
     * Normalises into [0, 360), so -90 becomes 270, and marks the direction dirty only when it
     * changes.
     */
    private void setViewDir(int dir) {
        while(dir >= 360) { dir -= 360; }
        while(dir < 0) { dir += 360; }
        if (viewDir != dir)  {
            viewDir = dir;
            directionUpdated = true;
        }
    }

    /**
     * Wraps X by one world width, so 0.7 becomes -0.3, and clamps Y to the world's top and bottom.
     * An unchanged center raises no flag.
     */
    private void setVue(double X,double Y) {

        if (X < -0.5) { X += 1; }
        if (X > 0.5) { X -= 1; }
        if (Y < -0.5) { Y = -0.5; }
        if (Y > 0.5) { Y = 0.5; }
        if (ctrX != X || ctrY != Y) {
            ctrX = X; ctrY = Y;
            centerUpdated = true;
        }
    }

    public void setVue(double X,double Y,double zoom) {
        setVue(X,Y);
        setVueZoom(zoom);


    }

    /**
     * Sets center, zoom and heading together; all three only raise flags, so the next update
     * applies them in its own order.
     */
    public void setVue(double X,double Y,double zoom,int dir) {
        setVue(X,Y);
        setVueZoom(zoom);
        setViewDir(dir);
    }

    /**
     * Recomputes mapHeight and actionBarOverlay for the theme and sets the target for the animated
     * center height.
     */
    private void updateMapHeight() {
        mapHeight = height;
        actionBarOverlay = 0;
        switch(theme) {
            case 0:
                // In theme 0 the action bar overlaps the top of the view; its height pushes the
                // top widgets down.
                if (((MyActivity) getContext()).getActionBar() != null) {
                    actionBarOverlay = ((MyActivity) getContext()).getActionBar().getHeight();
                }
                // The info bar takes one InfoHeight row in landscape and two in portrait; without
                // it, the info-select button reserves its height instead.
                if (Global.persistant.getMapViewInfoBar() != 0) {
                    mapHeight -= Global.InfoHeight;
                    if (!landscape) {
                        mapHeight -= Global.InfoHeight;
                    }
                } else {
                    mapHeight -= Global.buttons[Global.LBUTTON_INFO_SELECT].getHeight();
                }
                break;
            case 1:
                break;
            // Themes other than 0 and 1 keep the center in the middle of the full height.
            default:
                animationMapHHeight.set(height/2);
                return;
        }

        // Following the GPS with rotation puts the position at four fifths of the map height,
        // leaving more map ahead; mapHeight 1500 gives 1200. The value is animated, not set at
        // once.
        if ((config & (CENTER_LOCATION|ROTATING)) == (CENTER_LOCATION|ROTATING)) {
            animationMapHHeight.set((mapHeight *4) / 5);
        } else {
            animationMapHHeight.set(height/2);
        }
    }

    /**
     * Frame pipeline: update the derived values, place the lattice on screen, then draw map, scale
     * and compass, tracks, alerts, way points, cross-hair and bubbles. Measure, buttons and info
     * bar follow per theme. Each phase's time goes into the delay fields, and autozoom runs last.
     */
    @Override
    protected void myDraw(Canvas canvas) {
        long start = System.currentTimeMillis();

        update();

        if (theme != 0 && theme != 1) { // autozoom initialisation
            if (nbFrame == 1) {         // need some frame to stabilise
                // On frame 1, five rounds of center, update, decimation and zoomToAll let the zoom
                // settle. Each round measures the track at the zoom the round before set, because
                // zoomTo applies it at once in these themes.
                for(int i = 0 ; i != 5 ; i++) {
                    zoomUpdated = true;
                    centerOnTrack(themeOption);
                    update();
                    setFastTracks(themeOption);
                    zoomToAll();
                }
            }
        }
        delayInit = (int) (System.currentTimeMillis() - start);

        // center + rotation
        start = System.currentTimeMillis();
        // Moves the lattice to screen coordinates and records beyond which view edges each node
        // lies.
        for(int y = 0 ; y < tileGridSize; y++) {
            for (int x = 0 ; x < tileGridSize ; x++) {
                dspTileGrid[y][x].x = tileGrid[y][x].x + hWidth;
                dspTileGrid[y][x].y = mapHHeight + tileGrid[y][x].y;
                dspTileGridIn[y][x] = 0;
                if (dspTileGrid[y][x].x < 0) { dspTileGridIn[y][x] |= 1; }
                if (dspTileGrid[y][x].x > width) { dspTileGridIn[y][x] |= 2; }
                if (dspTileGrid[y][x].y < 0) { dspTileGridIn[y][x] |= 4; }
                if (dspTileGrid[y][x].y > height) { dspTileGridIn[y][x] |= 8; }
            }
        }
        delayCalc = (int) (System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        drawMap(canvas);
        delayMap = (int) (System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        drawScale(canvas);
        drawCompass(canvas);

        switch(theme) {
            case 0:
            case 1:

                // current position as end of the distance measure
                if (Global.trackManager[Global.LENGTH_TRACK_MANAGER].nbTrack != 0) {
                    double lat;
                    double lon;
                    if ((config & CENTER_LOCATION) != 0 && (Global.currentPoint.status & GPSPoint.DEFINED) != 0) {
                        lat = Global.currentPoint.getLatitude();
                        lon = Global.currentPoint.getLongitude();
                    } else {
                        lat = ctrLat;
                        lon = ctrLon;
                    }
                    Global.trackManager[Global.LENGTH_TRACK_MANAGER].setTrack(Global.trackManager[Global.LENGTH_TRACK_MANAGER].nbTrack - 1,lat, lon);
                }

                // other tracks
                for (int tm = 1; tm != Global.NB_TRACK_MANAGER; tm++) {
                    // Each setFastTracks call rebuilds the shared fast list, so each track is
                    // drawn right after its own call.
                    setFastTracks(tm);
                    drawTrace(canvas, Global.trackManager[tm], false, -1, -1);
                }

                // main track
                setFastTracks(0);
                // With a selection, the parts before and after it are drawn first and the selected
                // part last, so it stays on top; the pieces share end positions so they meet.
                if (startFastOnTrack != -1) {
                    drawTrace(canvas, Global.trackManager[0], true, -1, startFastOnTrack + 1);
                    drawTrace(canvas, Global.trackManager[0], true, endFastOnTrack, -1);
                    drawTrace(canvas, Global.trackManager[0], true, startFastOnTrack, endFastOnTrack);
                } else {
                    drawTrace(canvas, Global.trackManager[0], true, -1, -1);
                }
                break;
            default:
                setFastTracks(themeOption);
                drawTrace(canvas, Global.trackManager[themeOption], true, -1, -1);
                break;
        }
        delayTrack = (int) (System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        if (theme == 0 || theme == 1) {
            drawAlerts(canvas);
        }
        drawWayPoints(canvas);
        if (theme == 0) {
            drawCenter(canvas);
        }
        drawPointInfo(canvas);
        delayPoint = (int) (System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        if (theme == 0) {
            drawDist(canvas);
            drawButton(canvas);
            drawInfo(canvas);
        } else if (theme == 1) {
            drawButton(canvas);
        } else {
          // Track display themes refit the zoom on every frame.
          zoomToAll();
        }
        drawTileStatus(canvas);
        delayOther = (int) (System.currentTimeMillis() - start);

        // Autozoom runs after drawing so it uses the extent gathered in this frame.
        if ((theme == 0 || theme == 1) && (config & AUTOZOOM)!= 0) {
            zoomToAll();
        }

        Global.tileManager.dspInfo(canvas);
    }

    /**
     * Centers on the middle of the bounding box of the given track's points. Bounds start at -1
     * and 1, outside the world, so any point inside it replaces them.
     */
    private void centerOnTrack(int manager) {
        double maxX,maxY;
        double minX,minY;
        TrackManager tm = Global.trackManager[manager];

        maxX = -1;
        minX = 1;
        maxY = -1;
        minY = 1;
        synchronized(tm) {
            for(int i = 0 ; i <= tm.nbTrack ; i++) {

                if (tm.track[i].X > maxX) {
                    maxX = tm.track[i].X;
                }
                if (tm.track[i].X < minX) {
                    minX = tm.track[i].X;
                }
                if (tm.track[i].Y > maxY) {
                    maxY = tm.track[i].Y;
                }
                if (tm.track[i].Y < minY) {
                    minY = tm.track[i].Y;
                }
            }
        }

        setVue((maxX + minX) / 2, (maxY + minY) / 2);
    }

    /**
     * Changes the zoom so the track extent around the center fits the view with a 10 % margin,
     * measured in pixels at the current zoom and heading. Deltas under a tenth of a level are
     * ignored unless the zoom ceiling applies.
     */
    private void zoomToAll() {
        double maxX,maxY;
        double minX,minY;

        double x,zoom;
        double v1,v2,v3,v4;
        double trigger = 0.1;

        // Ceiling from the tile source; THEME_DISPLAY_TRACK uses 19 instead, and -1 means no known
        // ceiling.
        int mz = Global.tileManager.getMaxZoom();
        if (theme == THEME_DISPLAY_TRACK) {
            mz = 19;
        }

        // Projects the four corners of the extent box to pixel offsets from the center. The bounds
        // start at 0, so the box always includes the center itself.
        v1 = maxTrackDx * pointXX + maxTrackDy * pointYX;
        v2 = minTrackDx * pointXX + minTrackDy * pointYX;
        v3 = maxTrackDx * pointXX + minTrackDy * pointYX;
        v4 = minTrackDx * pointXX + maxTrackDy * pointYX;
        minX = 0;
        if (v1 < minX) {
            minX = v1;
        }
        if (v2 < minX) {
            minX = v2;
        }
        if (v3 < minX) {
            minX = v3;
        }
        if (v4 < minX) {
            minX = v4;
        }
        maxX = 0;
        if (v1 > maxX) {
            maxX = v1;
        }
        if (v2 > maxX) {
            maxX = v2;
        }
        if (v3 > maxX) {
            maxX = v3;
        }
        if (v4 > maxX) {
            maxX = v4;
        }

        v1 = maxTrackDx * pointXY + maxTrackDy * pointYY;
        v2 = minTrackDx * pointXY + minTrackDy * pointYY;
        v3 = maxTrackDx * pointXY + minTrackDy * pointYY;
        v4 = minTrackDx * pointXY + maxTrackDy * pointYY;
        minY = 0;
        if (v1 < minY) {
            minY = v1;
        }
        if (v2 < minY) {
            minY = v2;
        }
        if (v3 < minY) {
            minY = v3;
        }
        if (v4 < minY) {
            minY = v4;
        }
        maxY = 0;
        if (v1 > maxY) {
            maxY = v1;
        }
        if (v2 > maxY) {
            maxY = v2;
        }
        if (v3 > maxY) {
            maxY = v3;
        }
        if (v4 > maxY) {
            maxY = v4;
        }

        // A track within one pixel of the center asks for the maximum zoom, a delta of 21 - zoom.
        if (maxX <= 1 && maxY <= 1 && minX >= -1 && minY >= -1) {
            zoom = 21.0 - this.zoom;
        } else {
            // Factor that fits the widest side into half the width, the upper part into mapHHeight
            // and the lower into the rest, then log2 of 90 % of it. A track reaching 1000 pixels
            // right of center in a 1080-wide view gives 0.54 and log2(0.486) ≈ -1.04 levels.
            x =  Math.max(maxX,-minX);
            zoom = 1;
            if (x != 0) {
                zoom = hWidth / x;
            }
            if (maxY != 0) {
                zoom = Math.min(zoom, (mapHHeight) / (maxY));
            }
            if (minY != 0) {
                zoom = Math.min(zoom, (height - (mapHHeight)) / (-minY));
            }
            zoom = Math.log(0.9*zoom)/Math.log(2.0);
        }

        // Past the ceiling the delta is cut to reach it exactly and trigger drops to 0 so it
        // always applies. With no known ceiling the view only zooms out.
        if (mz != -1) {
            if (zoom + this.zoom > mz) {
                zoom = mz - this.zoom;
                trigger = 0;
            }
        } else {
            if (zoom > 0) {
                return;
            }
        }
        if (Math.abs(zoom) > trigger) {
            zoomTo(this.zoom+zoom);
        }
    }

    /**
     * Only themes 0 and 1 react to touches, and every event is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (theme == 0 || theme == 1) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // A second finger commits any running pan or zoom animation and records the finger
                // spacing for the pinch.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (animationView.isAnimating()) {
                        animationView.commit();
                    }
                    if (animationZoom.isAnimating()) {
                        animationZoom.commit();
                    }
                    viewScaling = true;
                    if (event.getPointerCount() >= 2) {
                        float mx = event.getX(0) - event.getX(1);
                        float my = event.getY(0) - event.getY(1);
                        prevScalingDist = (float) Math.sqrt(mx * mx + my * my);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    viewScaling = false;
                    break;

                case MotionEvent.ACTION_DOWN:
                    prevMouseX = event.getX();
                    prevMouseY = event.getY();
                    buttonPressed = getButtonPressed(event.getX(),event.getY());
                    // A touch on empty map brings the buttons back, and outside on-track mode
                    // starts tracking finger speed for a fling.
                    if (buttonPressed == -1) {      // no Button hit
                        animationButton.reset();
                        if (infoSelect != null) {
                            infoSelect.reset();
                        }
                        if (!onTrack) {
                            animationView.commit(); // if necessary
                            animationView.initSpeedMove(event.getX(), event.getY());
                            animationView.updateSpeedMove(event.getX(), event.getY());
                            prevClickTime = System.currentTimeMillis();
                        }
                    } else {
                        if (buttonPressed < 18) {
                           animationButton.reset();
                           animationButton.end();
                        } else {
                           animationButton.end();
                           animationButton.reset();
                        }
                        // The button shows as active until eventButton's ANIMATION_EVENT clears
                        // all active flags.
                        buttonStatus[buttonPressed] |= BUTTON_ACTIVE;
                        eventButton.reset();
                        setDisplayUpdated(62);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (buttonPressed != -1) {
                        // Sliding off the pressed button cancels it. -2 skips this test on later
                        // moves and makes the release match no button case.
                        if (buttonPressed != -2 && getButtonPressed(event.getX(), event.getY()) != buttonPressed) {
                            buttonStatus[buttonPressed] &= ~BUTTON_ACTIVE;
                            eventButton.end();
                            cancelButtons();
                            buttonPressed = -2; // avoid button double selection
                        }
                        // Horizontal drag scrolls the button bar by the finger's movement.
                        float dx = prevMouseX - event.getX();
                        buttonOffset += dx;
                        animationButton.reset();
                        setDisplayUpdated(63);
                    } else if (viewScaling) {
                        if (event.getPointerCount() < 2) {
                            break;
                        }
                        setAutoZoom(false);
                        float mx = event.getX(0) - event.getX(1);
                        float my = event.getY(0) - event.getY(1);
                        float dist = (float) Math.sqrt(mx * mx + my * my);
                        // zoom * (1 + log(r) / (zoom * ln 2)) equals zoom + log2(r), so spreading
                        // the fingers from 200 to 400 pixels adds one level.
                        setVueZoom(zoom * (1 + Math.log(dist / prevScalingDist) / (zoom * Math.log(2.0))));
                        prevScalingDist = dist;
                        setDisplayUpdated(64);
                    } else if (onTrack) {
                        // On-track drag: pixels become kilometres and whole segments are used up
                        // one point at a time. Moving the finger left goes forward along the track
                        // and right goes back, stopping at either end.
                        float dx = prevMouseX - event.getX();
                        onTrackMove += (float) (kmPerPixel * dx);
                        if (onTrackMove > 0) {
                            while (onTrackMove > Global.trackManager[0].track[endOnTrack].dist) {
                                if (endOnTrack >= Global.trackManager[0].nbTrack) {
                                    onTrackMove = 0;
                                    break;
                                }
                                onTrackMove -= Global.trackManager[0].track[endOnTrack].dist;
                                endOnTrack++;
                                setVue(Global.trackManager[0].track[endOnTrack].X,Global.trackManager[0].track[endOnTrack].Y);
                                setDisplayUpdated(65);
                            }
                        } else if (onTrackMove < 0) {
                            if (endOnTrack != 0) {
                                while (endOnTrack > 0 && -onTrackMove > Global.trackManager[0].track[endOnTrack-1].dist) {
                                    if (endOnTrack <= 0) {
                                        onTrackMove = 0;
                                        break;
                                    }
                                    onTrackMove += Global.trackManager[0].track[endOnTrack-1].dist;
                                    endOnTrack--;
                                    setVue(Global.trackManager[0].track[endOnTrack].X,Global.trackManager[0].track[endOnTrack].Y);
                                    setDisplayUpdated(66);
                                }
                            } else {
                                onTrackMove = 0;
                            }
                        }
                    } else if (theme != 1) {
                        animationView.updateSpeedMove(event.getX(), event.getY());
                    }
                    prevMouseX = event.getX();
                    prevMouseY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    if (buttonPressed != -1) {
                        // Zoom buttons build on the animation's target, so quick taps add up.
                        double ezoom = zoom;
                        if (animationZoom.isAnimating()) {
                            ezoom = animationZoom.endZoom;
                        }
                        switch (buttonPressed) {
                            case Global.BUTTON_ZOOM_UP:     // zoom in
                                setAutoZoom(false);
                                // Next whole level: 10.0 and 10.3 go to 11, 10.7 to 12. Zoom out
                                // mirrors it: 10.0 goes to 9 and 10.7 to 10.
                                zoomTo(Math.min(21L,Math.round(0.8 + ezoom)));
                                break;

                            case Global.BUTTON_ROUND: {   // max zoom of the source at view center
                                setAutoZoom(false);
                                int maxZoom = Global.tileManager.getMaxZoom(viewCtrX, viewCtrY);
                                if (maxZoom != -1) {
                                    zoomTo(maxZoom);
                                }
                                break;
                            }

                            case Global.BUTTON_ZOOM_DN:     // zoom out
                                setAutoZoom(false);
                                zoomTo(Math.max(1L,Math.round(ezoom - 0.8)));
                                break;

                            case Global.BUTTON_ZOOM_ALL:     // autozoom start
                                Global.tileManager.getMaxZoom(ctrX, ctrY);
                                setAutoZoom(true);
                                zoomToAll();
                                break;

                            case Global.BUTTON_ZOOM_ALL_SEL:     // autozoom stop
                                animationZoom.endAnimate();
                                setAutoZoom(false);
                                break;

                            case Global.BUTTON_RECORD:
                            case Global.BUTTON_PAUSE:
                            case Global.LBUTTON_START_RECORD:
                            case Global.LBUTTON_PAUSE_RECORD:
                                ButtonActionHandler.process(ButtonActionHandler.BUTTON_START_STOP);
                                setDisplayUpdated(70);
                                break;

                            case Global.BUTTON_ADD_IMMEDIATE:
                            case Global.LBUTTON_ADD_IMMEDIATE:
                                ButtonActionHandler.process(ButtonActionHandler.BUTTON_ADD_IMMEDIAT);
                                setDisplayUpdated(67);
                                break;

                            case Global.BUTTON_ROTATE:    // rotation start
                                config |= ROTATING;
                                // onLocationUpdated applies the new rotation setting right away.
                                onLocationUpdated();
                                break;

                            case Global.BUTTON_ROTATE_SEL:    // rotation stop
                                config &= ~ROTATING;
                                onLocationUpdated();
                                break;

                            case Global.BUTTON_DIST:    // distance start
                                // A free measure starts with two points at the same spot: a fixed
                                // start and an end moved to the GPS fix or map center on each
                                // frame. On a track, startOnTrack takes the current track point,
                                // and the measure runs along the track to wherever endOnTrack
                                // goes.
                                Global.trackManager[Global.LENGTH_TRACK_MANAGER].resetData();
                                if (onTrack) {
                                    startOnTrack = endOnTrack;
                                    Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(ctrLat, ctrLon);
                                    Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(ctrLat, ctrLon);
                                } else {
                                    if ((config & CENTER_LOCATION) != 0 && (Global.currentPoint.status & GPSPoint.DEFINED) != 0) {
                                        Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(Global.currentPoint.getLatitude(), Global.currentPoint.getLongitude());
                                        Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(Global.currentPoint.getLatitude(), Global.currentPoint.getLongitude());
                                    } else {
                                        Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(ctrLat, ctrLon);
                                        Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(ctrLat, ctrLon);
                                    }
                                }
                                distMesuring = true;
                                break;

                            case Global.BUTTON_DIST_SEL:    // distance stop
                                distMesuring = false;
                                if (onTrack) {
                                    startOnTrack = -1;
                                }
                                Global.trackManager[Global.LENGTH_TRACK_MANAGER].resetData();
                                break;

                            case Global.BUTTON_ONTRACK:    // on track start
                                // Snaps to the track point nearest the center. Without one it
                                // returns before the view position is saved and the buttons are
                                // refreshed.
                                startOnTrack = -1;
                                endOnTrack = Global.trackManager[0].findNearest(ctrX, ctrY);
                                onTrackMove = 0;
                                if (endOnTrack == -1) {
                                    return true;
                                }
                                // The heading is kept only in rotating mode; moveTo applies it while the
                                // location is still followed.
                                moveTo(Global.trackManager[0].track[endOnTrack].X, Global.trackManager[0].track[endOnTrack].Y, (config & ROTATING) != 0 ? (int) Global.trackManager[0].track[endOnTrack].direction : 0);
                                clearCenterLocation();
                                onTrack = true;
                                break;

                            case Global.BUTTON_ONTRACK_SEL:    // on track stop
                                onTrack = false;
                                endOnTrack = -1;
                                startOnTrack = -1;
                                break;

                            case Global.BUTTON_DSPCENTER:
                                config &= ~NODISPLAY_CENTER;
                                break;
                            case Global.BUTTON_DSPCENTER_SEL:
                                config |= NODISPLAY_CENTER;
                                break;

                            // Following resumes only when it was off. Info choice 4, center
                            // coordinates, becomes choice 1, GPS coordinates, because the center
                            // now is the fix.
                            case Global.LBUTTON_POSTION:    // center on location
                                if ((config & CENTER_LOCATION)==0) {
                                    if (animationView.isAnimating()) {
                                        animationView.commit(); // if necessary
                                    }
                                    config |= CENTER_LOCATION;
                                    onTrack = false;
                                    endOnTrack = -1;
                                    startOnTrack = -1;
                                    if (Global.persistant.getMapViewInfoBar() == 4) {
                                       Global.persistant.setMapViewInfoBar(1);
                                    }
                                    Global.persistant.setMapViewConfig(themeOption,config);
                                    onLocationUpdated();
                                }
                                break;

                            case Global.LBUTTON_ADD_DIST:    // add distance point, within the measure's 20 points
                                if (distMesuring && startOnTrack == -1 && Global.trackManager[Global.LENGTH_TRACK_MANAGER].nbTrack < Global.trackManager[Global.LENGTH_TRACK_MANAGER].maxNbPoint) {
                                    Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(ctrLat, ctrLon);
                                }
                                break;

                            case Global.LBUTTON_CLEAR_TRACK:
                                ButtonActionHandler.process(ButtonActionHandler.BUTTON_RESET);
                                setDisplayUpdated(68);
                                break;

                            case Global.LBUTTON_RECORD_WAIT:
                                ButtonActionHandler.process(ButtonActionHandler.BUTTON_WAIT_STOP);
                                setDisplayUpdated(71);
                                break;

                            case Global.LBUTTON_TOOLS: {  // track tools
                                int dsp;
                                // Cases 2 and 3 cut the track before or after endOnTrack alone,
                                // while cases 0 and 1 also use startOnTrack; dsp is 12 without a
                                // start and 3 with one.
                                if (startOnTrack == -1) {
                                    dsp = 12;
                                } else {
                                    dsp = 3;
                                }
                                DialogListBuilder.build(getContext(), R.string.track_tools, R.array.track_tools_action, dsp, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                Global.trackManager[0].deleteTrackPart(startOnTrack,endOnTrack);
                                                break;
                                            case 1:
                                                Global.trackManager[0].deleteTrackPart(-1,startOnTrack-1);
                                                Global.trackManager[0].deleteTrackPart(endOnTrack+1,-1);
                                                break;
                                            case 2:
                                                Global.trackManager[0].deleteTrackPart(-1,endOnTrack-1);
                                                break;
                                            case 3:
                                                Global.trackManager[0].deleteTrackPart(endOnTrack+1,-1);
                                                break;
                                        }
                                        // Whatever was chosen, on-track mode and the measure end.
                                        onTrack = false;
                                        startOnTrack = endOnTrack = -1;
                                        distMesuring = false;
                                        setDisplayUpdated(61);
                                    }
                                }).show();
                                break;
                            }

                            case Global.LBUTTON_INFO_SELECT: {  // info bar selection
                                int dsp = 15;
                                if ((config & CENTER_LOCATION) == 0) {
                                    dsp |= 0x10;
                                }

                                // Info bar choices with the current one preselected; the choice is
                                // stored, then the layout is rebuilt.
                                DialogListBuilder.build(getContext(),R.string.info_select,R.array.info_choice,dsp,Global.persistant.getMapViewInfoBar(),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Global.persistant.setMapViewInfoBar(which);
                                        initFrame();    // update mapHeight
                                        setDisplayUpdated(61);
                                    }
                                }).show();
                                break;
                            }
                        }
                        setDisplayUpdated(72);
                        buttonPressed = -1;

                    } else {
                        // When the hand-move animation allowed no move, the release is a tap: a
                        // tapped bubble opens the point menu, and otherwise the nearest point
                        // within one bitmap size gets a bubble. A drag ends with a fling.
                        if (!animationView.moveAllowed) {
                            int idx = getPointInfoAt(event.getX(), event.getY());
                            if (idx != -1) {
                                // Point data copied into finals so the menu listeners can use them
                                // after the touch returns.
                                final GPSWayPointView p = (GPSWayPointView) animationWPInfo[idx].extraObject;
                                final int pid = p.id;
                                final double pX = p.X;
                                final double pY = p.Y;
                                int dsp = -1;
                                // Handler bound to the current thread's looper; the delete
                                // confirmation posts the removal through it.
                                final Handler handler = new Handler();
                                DialogListBuilder.build(getContext(),MyString.trunctate(p.name,30),new String[] {
                                        getResources().getString(R.string.edit),
                                        getResources().getString(R.string.center_on),
                                        getResources().getString(R.string.distance),
                                        getResources().getString(R.string.delete)
                                },dsp,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch(which) {
                                            case 0 :
                                                Intent it = new Intent(getContext(),WayPointEditorActivity.class);
                                                it.putExtra("id",pid);
                                                getContext().startActivity(it);
                                                break;
                                            case 1 :
                                                setManualPostion(pX, pY);
                                                break;
                                            case 2 :
                                                setDistanceTo(p.X, p.Y);
                                                break;
                                            case 3 :
                                                new AlertDialog.Builder(getContext()).setMessage(R.string.conf_delete).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                deleteWayPointView(pid);
                                                            }
                                                        });
                                                    }}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).show();break;
                                        }
                                        setDisplayUpdated(73);
                                    }
                                }).show();
                                return true;
                            } else {
                                // The tap is moved down half a bitmap because way point bitmaps
                                // sit above their location.
                                GPSWayPointView p = findNearestPoint(event.getX(),event.getY()+Global.wayPointBmpSize/2,Global.wayPointBmpSize);
                                if (p != null) {
                                    // The next ring slot is taken over, replacing its bubble if it
                                    // had one, and fades in from 0.
                                    pWayPointInfo[animationWPInfoIdx].setAlpha(0);      // start of the fade in
                                    animationWPInfo[animationWPInfoIdx].extraObject = p;
                                    animationWPInfo[animationWPInfoIdx].extra = p.id;
                                    animationWPInfo[animationWPInfoIdx].startAnimate();
                                    animationWPInfoIdx++;
                                    if (animationWPInfoIdx == animationWPInfo.length) {
                                        animationWPInfoIdx = 0;
                                    }
                                }
                            }

                        } else {
                            animationView.startSpeedMove(event.getX(), event.getY());
                        }
                    }
                    // Releases that get here save the view position and refresh the buttons.
                    Global.persistant.setViewPos(ctrX, ctrY);
                    buttonPressed = -1;
                    updateButtons();
                    break;
            }

        }
        return true;
    }

    public double getViewZoom() { return zoom; }
    public double getScaleCtrX() { return sclCtrX; }
    public double getScaleCtrY() { return sclCtrY; }

    public double getCtrX() { return ctrX; }
    public double getCtrY() { return ctrY; }

    public double getScaleViewCtrX() { return viewSclCtrX; }
    public double getScaleViewCtrY() { return viewSclCtrY; }

    public double getViewCtrX() { return viewCtrX; }
    public double getViewCtrY() { return viewCtrY; }

    public double getViewCtrLat() { return ctrLat; }
    public double getViewCtrLon() { return ctrLon; }


    public int getViewDir() { return viewDir; }


    /**
     * Inverse of the point projection: solves the 2×2 system for the world offset from ctrX/ctrY.
     * dy comes from the determinant pointInvertK, then dx from the row with the larger x
     * coefficient, so it avoids dividing by a value near zero. At viewDir 0 the first row gives dx
     * = (x - hWidth) / pointXX.
     */
    public void getXYFromPos(float x,float y,double[] XY) {
        // inverse of: x = hWidth + pointXX * dspx + pointYX * dspy; y = mapHHeight - (pointXY * dspx + pointYY * dspy)
        double dy = (pointXY*(x-hWidth)+pointXX*(y-mapHHeight))/pointInvertK;
        double dx;
        if (Math.abs(pointXX) > Math.abs(pointXY)) {
          dx = (x-hWidth-pointYX*dy)/pointXX;
        } else {
          dx = (mapHHeight-y-pointYY*dy)/pointXY;
        }
        XY[0] = ctrX+dx;
        XY[1] = ctrY+dy;
    }


    /**
     * Stops following the GPS, saving the config only when the flag actually changes, and
     * refreshes the buttons.
     */
    private void clearCenterLocation() {
        if ((config & CENTER_LOCATION) != 0) {
            config &= ~(CENTER_LOCATION);
            Global.persistant.setMapViewConfig(themeOption,config);
        }
        updateButtons();
        animationButton.end();
        animationButton.end();
    }


    /**
     * Changes only the flag in memory; onPause and the position button save config.
     */
    public void setAutoZoom(boolean on) {
        if (((config & AUTOZOOM)!= 0) != on) {
            if (on) {
                config |= AUTOZOOM;
            } else {
                config &= ~AUTOZOOM;
            }
        }
    }

    /**
     * Clamps to [1, 21]. Interactive themes save the zoom and animate toward it; the track display
     * themes jump to it.
     */
    public void zoomTo(double zoom) {
        if (zoom < 1.0) { zoom = 1.0; }
        if (zoom > 21.0) { zoom = 21.0; }

        if (theme == 0 || theme == 1) {
            Global.persistant.setViewZoom(themeOption,(float)zoom);
            animationZoom.setZoom(zoom);
        } else {
            setVueZoom(zoom);
        }
    }

    /**
     * Moves to a world point with north up, leaving GPS following and on-track mode.
     */
    public void setManualPostion(double x,double y) {
        clearCenterLocation();
        onTrack = false;
        moveTo(x,y,0);
    }

    /**
     * Starts a free measure at a way point. The first point is fixed there, and the second is
     * moved to the center or GPS fix on each frame. In on-track mode the track start is dropped so
     * drawDist shows this measure.
     */
    public void setDistanceTo(double x,double y) {
        if (onTrack) {
            startOnTrack = -1;
        }
        Global.trackManager[Global.LENGTH_TRACK_MANAGER].resetData();
        Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrackXY(x,y);
        Global.trackManager[Global.LENGTH_TRACK_MANAGER].addTrack(x,y);
        distMesuring = true;
        updateButtons();

    }

    /**
     * Saves the target and animates center and heading. The heading applies only while following
     * the GPS; otherwise the map turns back to north.
     */
    public void moveTo(double x,double y,int dir) {
        Global.persistant.setViewPos(x, y);
        animationMove.set(x, y);
        animationRotation.set((config & CENTER_LOCATION)!=0 ? dir : 0);
        if (ctrX != x || ctrY != y || dir != viewDir) {
            setDisplayUpdated(10);
        }
    }

    /**
     * Push button rules for theme 0, skipped until initFrame has created the buttons.
     * Add-immediate is withheld while following without a fix, during a free measure and in
     * on-track mode. Track tools show with an on-track point, and wait is hidden while a wait is
     * running or the speed reaches the wait speed.
     */
    public void updateButtons() {
        if (theme == 0 && trackReset != null) {
            boolean addImm = true;
            if ((config & CENTER_LOCATION) != 0) {
                displayCtr.end();
                if (!Global.currentLocation.isFixed()) {
                    addImm = false;
                }
            } else {
                displayCtr.reset();
            }
            if (startOnTrack == -1 && endOnTrack == -1) {
                if (distMesuring && startOnTrack == -1) {
                    addImm = false;
                    addDist.reset();
                } else {
                    addDist.end();
                    trackTools.end();
                }
            } else {
                addImm = false;
                trackTools.reset();
            }

            if (action_button) {
                if (Global.trackManager[0].nbTrack == 0) {
                    trackReset.end();
                } else {
                    trackReset.reset();
                }

                if (Global.persistant.isWaitStart() || Global.currentLocation.getSpeed() >= Global.getWaitSpeed()) {
                    trackWait.end();
                } else {
                    trackWait.reset();
                }

                if (Global.persistant.isRecord()) {
                    trackStartRec.end();
                    trackEndRec.reset();
                } else {
                    trackStartRec.reset();
                    trackEndRec.end();
                }

                if (addImm) {
                    addImmedaite.reset();
                } else {
                    addImmedaite.end();
                }
            } else {
                trackReset.end();
                trackWait.end();
                trackStartRec.end();
                trackEndRec.end();
                addImmedaite.end();
            }

        }
    }

    /**
     * Follows the GPS fix when that flag is set, turning to the heading only in rotating mode;
     * otherwise the heading animates back to north. A heading change redraws even when not
     * following, since the position arrow shows it.
     */
    @Override
    public void onLocationUpdated() {
        int dir = (int) Global.currentLocation.getDirection();
        if ((config & CENTER_LOCATION) != 0 && (Global.currentPoint.status & GPSPoint.DEFINED) != 0) {
            moveTo(Global.currentPoint.X,Global.currentPoint.Y,(config & ROTATING) != 0 ? dir : 0);
        } else {
            animationRotation.set(0);
        }
        if (lastPointDir != dir) {
            setDisplayUpdated(50);
        }
        lastPointDir = dir;
        updateButtons();
    }

    /**
     * Stops the background way point thread; nothing else is released here.
     */
    public void onDestroy() {
        displayThread.interrupt();
    }

    /**
     * Reloads settings after a preference change: the action button choice for the interactive
     * themes, with a location refresh once view data exist, and a re-center on the track
     * otherwise.
     */
    @Override
    public void updateFromPreference() {
        super.updateFromPreference();
        // the scale bar is recomputed in the display unit that may have changed
        centerUpdated = true;

        if (theme == 0 || theme == 1) {
            action_button = Global.preference.getBoolean("action_button", true);
            if (noniViewData) {
                onLocationUpdated();
            }
        } else {
            centerOnTrack(themeOption);
        }

    }

    /**
     * Saves config for the interactive themes and pauses the background refresh and tile loading.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (theme == 0 || theme == 1) {
            Global.persistant.setMapViewConfig(themeOption,config);
        }
        paused = true;
        Global.tileManager.paused = true;
    }

    /**
     * Takes back the shared tile manager, for every theme but 0 with the source from preferences,
     * resumes loading and redraws.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        Global.tileManager.setView(this);
        if (theme != 0) {
            Global.tileManager.setSourceFromPrefNoLive();
        }
        Global.tileManager.paused = false;
        updateButtons();
        setDisplayUpdated(8);
    }


    /**
     * Deletes the point from the manager and the drawn list under the lock. Any bubble slot for it
     * ends, and its extra is set to -1 so later alpha callbacks for that slot also end it.
     */
    private void deleteWayPointView(int id) {
        synchronized(dspPositionLock) {
            Global.waypointManager.deletePoint(id);
            int i = 0;
            while (i < dspPosition.size()) {
                if (dspPosition.get(i).id == id) {
                    dspPosition.remove(i);
                } else {
                    i++;
                }
            }
        }
        for(int i = 0 ; i != animationWPInfo.length ; i++) {
            if (animationWPInfo[i].extra == id) {
                animationWPInfo[i].endAnimate();
                animationWPInfo[i].extra = -1;
            }
        }
        setDisplayUpdated(9);
    }


    /**
     * Looks through the slots from the newest backward, the reverse of the drawing order, so the
     * bubble on top wins a tap.
     */
    private int getPointInfoAt(float x,float y) {
        for(int i=animationWPInfo.length-1 ;  i >= 0  ; i--) {
            int j = (animationWPInfoIdx+i)%(animationWPInfo.length);
            if (pWayPointInfo[j].getAlpha() != 0) {
                GPSWayPointView p = (GPSWayPointView) animationWPInfo[j].extraObject;
                if (p.displayed && p.id == animationWPInfo[j].extra) {
                    if (wayPointInfoRect[j].contains(x,y)) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Closest displayed point to (x, y) in pixels, returned only when it is nearer than maxDist;
     * an empty or fully hidden list gives null.
     */
    private GPSWayPointView findNearestPoint(float x,float y,float maxDist) {
        double minPt = Double.MAX_VALUE;
        float dx,dy;
        int minIdx = -1;
        double dst;
        synchronized(dspPositionLock) {
            for (int i = 0; i != dspPosition.size(); i++) {
                GPSWayPointView p = dspPosition.get(i);
                if (p.displayed) {
                    dx = p.dspX - x;
                    dy = p.dspY - y;
                    dst = Math.sqrt(dx*dx + dy*dy);
                    if (dst < minPt) {
                        minIdx = i;
                        minPt = dst;
                    }
                }
            }
            if (minPt < maxDist) {
               return dspPosition.get(minIdx);
            } else {
               return null;
            }
        }
    }

    public double getKmPerPixel() {
        return kmPerPixel;
    }

    public boolean isOnGPSLocation() {
        return (config & CENTER_LOCATION) != 0;
    }

    /**
     * Selection ends are reported only when on-track mode has both of them, else -1.
     */
    public int getStartOnTrack() {
        return (onTrack && startOnTrack != -1 && endOnTrack != -1) ? startOnTrack : -1;
    }

    public int getEndOnTrack() {
        return (onTrack && startOnTrack != -1 && endOnTrack != -1) ? endOnTrack : -1;
    }


    /**
     * Applies animation callbacks to the view: pan steps, map height, center moves, heading, zoom,
     * and fades of the buttons, bubbles, alerts and tile icons. Each actual change requests a
     * redraw, and unhandled callbacks go to the inherited handler.
     */
    @Override
    protected void onAnimation(int type,int idx,int action,double x,double y) {
        switch (type) {
            case AnimationItem.ANIMATION_HANDMOVE:    // hand move of the map
                switch (action) {
                    case AnimationHandMove.ACTION_MOVE:
                        // Pan deltas are in screen pixels. The inverse rotation turns them into
                        // world axes with y flipped, and scaleDn * tileSize is pixels per world
                        // unit, so 100 pixels right at 524288 pixels per unit moves ctrX back by
                        // about 0.00019.
                        double vDx = FastMath.cos(viewDir) * x - FastMath.sin(viewDir) * y;
                        double vDy = -x * FastMath.sin(viewDir) - FastMath.cos(viewDir) * y;
                        setVue(ctrX - vDx / (scaleDn) / tileSize, ctrY - vDy / (scaleDn) / tileSize);
                        setDisplayUpdated(60);
                        return;

                    case AnimationHandMove.ACTION_SAVE:
                        Global.persistant.setViewPos(ctrX,ctrY);
                        return;

                    case AnimationHandMove.ACTION_CLEAR_CENTER:
                        clearCenterLocation();
                        return;
                }
                break;

            case AnimationItem.ANIMATION_MAPHEIGHT:  // map height
                switch (action) {
                    case 0:
                        shiftUpdated = true;
                        // The map height moves the projected center, so the view center must be
                        // recomputed.
                        mapHHeight = (float) x;
                        return;

                }
                break;

            case AnimationItem.ANIMATION_VIEWMOVE: // position move
                switch(action) {
                    case 0:
                        setVue(x, y);
                        return;
                }
                break;

            case AnimationItem.ANIMATION_ROTATION: // rotation
                switch(action) {
                    case 0:
                        setViewDir((int) Math.round(x));
                        return;
                }
                break;
            case AnimationItem.ANIMATION_VIEWZOOM: // zoom
                switch(action) {
                    case 0:
                        setVueZoom(x);
                        return;
                }
                break;

            case AnimationItem.ANIMATION_BUTTON: // alpha of buttons, way point info, alerts and tile status
                switch(action) {
                    case 0:
                        int alpha = (int) Math.round(x);
                        if (alpha < 0) {
                            alpha = 0;
                        }
                        if (alpha > 255) {
                            alpha = 255;
                        }

                        // Id -1 is the button bar alpha. 1000 + i and 2000 + i are bubble and
                        // alert slots, and tile status ids are the status icons. A slot whose
                        // owner id changed stops its animation instead of fading.
                        if (idx == -1) {
                            if (alpha != pButton.getAlpha()) {
                                pButton.setAlpha(alpha);
                                setDisplayUpdated(1);
                            }
                            return;
                        } else {
                            for (int i = 0; i != animationWPInfo.length; i++) {
                                if (idx == i + 1000) {
                                    GPSWayPointView p = (GPSWayPointView) animationWPInfo[i].extraObject;
                                    if (p.id != animationWPInfo[i].extra) {
                                        animationWPInfo[i].endAnimate();
                                        return;
                                    }
                                    if (alpha != pWayPointInfo[i].getAlpha()) {
                                        pWayPointInfo[i].setAlpha(alpha);
                                        setDisplayUpdated(4);
                                    }
                                    return;
                                }
                            }
                            for (int i = 0; i != animationWPAlert.length; i++) {
                                if (idx == i + 2000) {
                                    AlertManager.ProxyActivatedAlert a = (AlertManager.ProxyActivatedAlert) animationWPAlert[i].extraObject;
                                    if (a.pointId != animationWPAlert[i].extra) {
                                        animationWPAlert[i].endAnimate();
                                        return;
                                    }
                                    if (alpha != pWayPointAlert[i].getAlpha()) {
                                        pWayPointAlert[i].setAlpha(alpha);
                                        setDisplayUpdated(5);
                                    }
                                    return;
                                }
                            }
                            for(int i = 0 ;  i != Global.tileStatusId.length ; i++) {
                                if (idx == Global.tileStatusId[i]) {
                                    if (alpha != pTileStatus[i].getAlpha()) {
                                        pTileStatus[i].setAlpha(alpha);
                                        setDisplayUpdated(6);
                                    }
                                    return;
                                }
                            }
                        }
                        break;
                }
                // fall through
            case AnimationItem.ANIMATION_EVENT: // button event
                // The event animation with id -1 ends here and clears the active highlight on
                // every button.
                if (idx == -1) {
                    for (int i = 0; i != Global.BUTTON_NB; i++) {
                        buttonStatus[i] &= ~BUTTON_ACTIVE;
                    }
                    setDisplayUpdated(7);
                    return;
                }

                break;

        }
        super.onAnimation(type,idx,action,x,y);
    }

    /**
     * Supplies the current values by VALUE_ id, so animations start from the present state.
     */
    @Override
    public double getViewValue(int type) {
        switch(type) {
            case VALUE_MAPHHeight :
                return mapHHeight;
            case VALUE_CTRX :
                return ctrX;
            case VALUE_CTRY :
                return ctrY;
            case VALUE_VIEWDIR :
                return getViewDir();
            case VALUE_VIEWZOOM :
                return getViewZoom();
        }
        return super.getViewValue(type);
    }

    /**
     * Adds a just-created way point to the drawn list at once; the next background swap replaces
     * the list with the thread's own result.
     */
    public void addImmediatDspPosition(GPSWayPoint point) {
       synchronized(dspPositionLock) {
           dspPosition.add(new GPSWayPointView().set(point));
       }
    }

    /**
     * Ends every bubble animation and reports whether any was still running.
     */
    public boolean clearPointInfo() {
        boolean res = false;
        for(int i = 0 ; i != animationWPInfo.length ; i++) {
            res |= animationWPInfo[i].isAnimating();
            animationWPInfo[i].end();
        }
        return res;
    }
}
