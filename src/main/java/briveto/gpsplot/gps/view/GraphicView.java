/*
 * Draws the first loaded track as up to three time-based line graphs (speed, altitude and signal
 * level), with an info band, a max band, a time grid, a position slider and zoom buttons, and lets
 * the user pan and zoom by touch. On each frame, myDraw lays out the areas, and setFastTracks
 * calls updateMinMax to derive the zoom, pixels per unit of time and the track's pixel extent.
 * setFastTracks then sorts every track point into screen columns, which drawGraph turns into
 * paths. Drags, flings, offset snapping and button zooms run through the animation set, whose
 * onAnimation callbacks call setVue, setVueZoom and setOffset; pinches call setVueZoom directly,
 * and each of these re-runs updateMinMax. The paints and animations come from initData and the
 * column arrays from initFrame, so both must have run before the first draw, and track points are
 * only read while the track manager is locked.
 */
package briveto.gpsplot.gps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.units.UVAltitude;
import briveto.gpsplot.units.UVDelay;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVSignal;
import briveto.gpsplot.units.UVSpeed;
import briveto.gpsplot.units.Units;

public class GraphicView extends NoniView
{
  /**
   * Number of graph slots; sources, colors, the per-graph paints and the column arrays are sized
   * by it, while infoPaint and maxPaint get one extra grey slot at index NB_GRAPH.
   */
  private final static int NB_GRAPH = 3;

  /**
   * Passed with ANIMATION_OFFSET to the offset animation; getViewValue answers this key with
   * viewOffset.
   */
  public final static int VALUE_OFFSET = 10;
  /**
   * Request code of the offset animation; onAnimation routes it to setOffset.
   */
  public final static int ANIMATION_OFFSET = 15000;

  /**
   * Candidate grid spacings, written as seconds times 1000 and ranging from 10*1000 to
   * 10*3600*1000; updateMinMax stores the index of the one closest to 150*dspScale pixels in
   * scale.
   */
  private final static long gridTime[] = { 10 * 1000, 30 * 1000, 60 * 1000, 120 * 1000, 300 * 1000, 600 * 1000, 900 * 1000, 1800 * 1000, 3600 * 1000, 7200 * 1000, 5 * 3600 * 1000, 10 * 3600 * 1000 };
  /**
   * Channels of the three fade animations; onAnimation uses them to pick which paint gets the new
   * alpha.
   */
  private final static int ANIM_BUTTON_IDX = 1;
  private final static int ANIM_SLIDER_IDX = 2;
  private final static int ANIM_NAMES_IDX  = 3;
  /**
   * Logarithmic zoom level, kept between 1 and maxZoom by updateMinMax; zoomScale is 2^(zoom-1).
   */
  double    zoom;
  /**
   * Track time, relative to the first point, that is drawn at pixel viewOffset; it is selCtr
   * clamped to the track duration.
   */
  private double viewCtr;
  /**
   * Requested center time; Double.MAX_VALUE pins the view to the end of the track.
   */
  private double selCtr;
  double    zoomScale;
  /**
   * Converts a pixel x into a column index of graphPoint.
   */
  private float grxFact;
  /**
   * Pixels per unit of track time at the current zoom.
   */
  private double dspFact;
  /**
   * Source shown by each slot: 1 speed, 2 altitude, 3 signal level, 0 skipped.
   */
  private int sources[];
  private int colors[];
  /**
   * Index of the track point nearest the center marker, or -1 before any point has been found.
   */
  private int current;

  private float currentOffset;
  /**
   * Y coordinate below which a touch counts as a tap on the info area.
   */
  private float infoPos;

  private Path avrPath;
  private Paint ctrPaint;
  private Paint outPaint;
  private Paint minMaxPaint[];
  private Paint avrPaint[];
  private Paint infoPaint[];
  private Paint maxPaint[];
  private Paint borderPaint;
  private Paint sliderPaint;
  private Paint namesPaint;
  private Paint gridPaint;

  /**
   * Per slot, one GraphPoint per column holding the first and last value that fall into it.
   */
  GraphPoint graphPoint[][];
  /**
   * Last point left of the viewport and first point right of it, so lines can run to the view
   * edges.
   */
  GraphPoint graphFirst[];
  GraphPoint graphLast[];

  int    graphSize;

  /**
   * Per-slot minimum and maximum over every valid point of the whole track.
   */
  float[] min, max;

  private float prevMouseX, prevMouseY;
  private float prevScalingDist;
  private boolean viewScaling;
  /**
   * True while a finger is down; it blocks the edge snapping in updateMinMax.
   */
  private boolean touch;

  AnimationHandMove animationView;
  AnimationButton animationButton;
  AnimationButton animationSlider;
  AnimationButton animationNames;
  AnimationEvent  eventButton;

  AnimationFormToLin animationOffset;
  
  NoniMapViewZoom animationZoom;
  
  /**
   * Pixel x of the center marker, -1 until the first updateMinMax sets it.
   */
  private double viewOffset;
  /**
   * Track duration from the previous geometry pass; -1 before the first pass.
   */
  double graphWidth;
  double maxZoom;
  /**
   * Index into gridTime for the time grid, -1 while not yet computed.
   */
  private int    scale;
  /**
   * Pixel positions of the first and last track point; they may lie outside the view.
   */
  private float  minDraw;
  private float  maxDraw;

  float  trackLimit;

  public GraphicView(Context context)
  {
    super(context);
  }

  public GraphicView(Context context, int theme, int themeOption)
  {
    super(context, theme, themeOption);
  }

  public GraphicView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public GraphicView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected boolean initData()
  {
    // When the parent's initData returns true, this method returns true at once and leaves every
    // field below unset.
    if (super.initData())
      return true;

    zoom = 1;
    zoomScale = 1;

    sources = new int[NB_GRAPH];
    colors = new int[NB_GRAPH];
    sources[0] = 1;
    sources[1] = 2;
    sources[2] = 3;

    colors[0] = Color.WHITE;
    colors[1] = Color.RED;
    colors[2] = Color.BLUE;

    avrPath = new Path();

    borderPaint = new Paint();
    borderPaint.setColor(Color.LTGRAY);
    borderPaint.setStyle(Paint.Style.STROKE);
    infoPaint = new Paint[NB_GRAPH + 1]; // extra paint for distance and time
    maxPaint = new Paint[NB_GRAPH + 1];
    minMaxPaint = new Paint[NB_GRAPH];
    avrPaint = new Paint[NB_GRAPH];
    for (int g = 0; g != NB_GRAPH; g++)
    {
      minMaxPaint[g] = new Paint();
      minMaxPaint[g].setColor(colors[g]);
      minMaxPaint[g].setAlpha(80);
      avrPaint[g] = new Paint();
      avrPaint[g].setStyle(Paint.Style.STROKE);
      avrPaint[g].setColor(colors[g]);
      // Stroke widths fall with the index (3, 2 and 1 times dspScale); drawGraph paints slot 0
      // last so its thick white line stays on top.
      avrPaint[g].setStrokeWidth((3 - g) * dspScale);
      avrPaint[g].setAntiAlias(true);

      infoPaint[g] = new Paint();
      infoPaint[g].setColor(colors[g]);
      // Slot 0's value is drawn large and centred on the bottom line of the info band, the other
      // slots at half size and right-aligned.
      infoPaint[g].setTextSize(g == 0 ? Global.InfoHeight : Global.InfoHeight / 2);
      infoPaint[g].setTextAlign(g == 0 ? Paint.Align.CENTER : Paint.Align.RIGHT);
      infoPaint[g].setTextScaleX(0.8f);

      maxPaint[g] = new Paint();
      maxPaint[g].setColor(colors[g]);
      maxPaint[g].setTextSize(Global.InfoHeight / 3);
    }
    infoPaint[NB_GRAPH] = new Paint();
    infoPaint[NB_GRAPH].setColor(Color.LTGRAY);
    infoPaint[NB_GRAPH].setTextSize(Global.InfoHeight / 2);
    infoPaint[NB_GRAPH].setTextScaleX(0.8f);

    maxPaint[NB_GRAPH] = new Paint();
    maxPaint[NB_GRAPH].setColor(Color.LTGRAY);
    maxPaint[NB_GRAPH].setTextSize(Global.InfoHeight / 3);
    maxPaint[NB_GRAPH].setTextScaleX(0.8f);

    ctrPaint = new Paint();
    ctrPaint.setColor(getResources().getColor(R.color.ANDROID));
    ctrPaint.setStrokeWidth(3 * dspScale);
    ctrPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    outPaint = new Paint();
    outPaint.setColor(Color.BLUE);
    outPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // Starts transparent; drawGraph sets its alpha from how much empty space lies beside the
    // track.
    outPaint.setAlpha(0);

    sliderPaint = new Paint();
    sliderPaint.setColor(Color.LTGRAY);
    sliderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    sliderPaint.setAlpha(200);

    namesPaint = new Paint();
    namesPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    namesPaint.setTextSize(24 * dspScale);
    namesPaint.setTextAlign(Paint.Align.CENTER);
    // Stays invisible until the names animation raises the alpha.
    namesPaint.setAlpha(0);

    gridPaint = new Paint();
    gridPaint.setColor(Color.LTGRAY);
    gridPaint.setTextSize(10 * dspScale);
    gridPaint.setTextAlign(Paint.Align.CENTER);
    gridPaint.setAlpha(180);

    animation = new AnimationSet(this);
    animationView = new AnimationHandMove(this);
    animationButton = new AnimationButton(this, ANIM_BUTTON_IDX, BUTTON_ALPHA, false);
    animationSlider = new AnimationButton(this, ANIM_SLIDER_IDX, 200, false);
    eventButton = new AnimationEvent(this, -1, 300);
    animationNames = new AnimationButton(this, ANIM_NAMES_IDX, 255, false);

    animationZoom = new NoniMapViewZoom(this);
    animationOffset = new AnimationFormToLin(this, ANIMATION_OFFSET, VALUE_OFFSET);

    animation.add(animationZoom);
    animation.add(animationButton); // parallel event display
    animation.add(eventButton);
    animation.add(animationSlider);
    animation.add(animationNames);
    animation.add(animationView); // parallel mouse events
    animation.add(animationOffset);

    // In themes 0 and 1 the button and slider fade animations start here; otherwise they first run
    // when a touch resets them.
    if (theme == 0 || theme == 1)
    {
      animationButton.startAnimate();
      animationSlider.startAnimate();
    }

    current = -1;
    viewCtr = 0;
    selCtr = Double.MAX_VALUE;// means : end of track
    viewOffset = -1; // set on first update
    // -1 makes updateMinMax take the current duration as its baseline, so the first pass does not
    // rescale the zoom.
    graphWidth = -1;

    return false;
  }

  @Override
  protected boolean initFrame()
  {
    if (super.initFrame())
      return true;

    // One column per two pixels: a view 720 pixels wide gets 360 columns.
    graphSize = width / 2;

    // Columns and edge points are allocated once per frame size and cleared with init(), so
    // setFastTracks allocates nothing on each draw.
    graphPoint = new GraphPoint[NB_GRAPH][graphSize];
    graphFirst = new GraphPoint[NB_GRAPH];
    graphLast = new GraphPoint[NB_GRAPH];
    for (int i = 0; i != NB_GRAPH; i++)
    {
      for (int j = 0; j != graphSize; j++)
        graphPoint[i][j] = new GraphPoint();
      graphFirst[i] = new GraphPoint();
      graphLast[i] = new GraphPoint();
    }

    min = new float[NB_GRAPH];
    max = new float[NB_GRAPH];

    return false;
  }

  /**
   * Recomputes all view geometry: it clamps zoom and center, derives zoomScale, dspFact, grxFact
   * and minDraw..maxDraw, stops or starts the edge animations and picks the grid step. When the
   * track has no points it returns early and changes nothing after viewOffset.
   */
  private void updateMinMax()
  {
    TrackManager trk = Global.trackManager[0];

    if (viewOffset == -1)
      viewOffset = width / 2; // first time

    double zscl;
    double startTime;

    // Track indexes run from 0 to nbTrack inclusive, so track[nbTrack] is the last point.
    synchronized (trk)
    {

      // calc min-max zoom value
      if (trk.nbTrack == 0)
        return; // no track data
      double minZoom = 1;

      startTime = trk.track[0].time;
      double w = trk.track[trk.nbTrack].time - startTime;
      
      if(graphWidth == -1)
        graphWidth = w; // no zoom change
      
      // While zoomed in, zoom is multiplied by the ratio of the new duration to the previous one:
      // going from 100000 to 110000 at zoom 3 gives 3.3, before the clamps below.
      if(graphWidth != 0 && zoom != 1)
      {
        zscl = w / graphWidth;
        zoom *= zscl;
      }

      if (zoom < minZoom)
        zoom = minZoom;
      // Uses the previous duration, because graphWidth is only updated further down. Example:
      // 3600000, dspScale 1 and width 720 give 80, and log2 of that is about 6.32; at that zoom
      // dspFact is about 0.008 pixels per millisecond.
      maxZoom = 16 * dspScale * graphWidth / 1000.0 / width;
      maxZoom = Math.log(maxZoom) / Math.log(2);
      // A short track gives maxZoom below 1, which is raised to 1 so zoom stays at the unzoomed
      // level; myDraw then hides the zoom buttons.
      if (maxZoom < minZoom)
        maxZoom = minZoom;
      if (zoom > maxZoom)
        zoom = maxZoom;
      // At zoom 1 the whole duration spans width-1 pixels; each further zoom unit doubles the
      // scale.
      zoomScale = Math.pow(2, zoom - 1); // facteur d'increment logarithmique
      graphWidth = w;

      if (selCtr < 0)
        selCtr = 0;

      // A center at or past the end becomes Double.MAX_VALUE, which after the clamp below makes
      // the view follow the end as new points extend the track.
      if (selCtr >= graphWidth)
        selCtr = Double.MAX_VALUE;// end of track
      viewCtr = selCtr;

      if (viewCtr > graphWidth)
        viewCtr = graphWidth;

      // facteur : 0 vers times max ==>> 0 vers sw
      dspFact = ((width - 1)) * zoomScale / graphWidth;
      // With width 720 and 360 columns this is 359/719, so pixel 719 lands in the last column,
      // 359.
      grxFact = (float) (graphSize - 1) / (width - 1);

      // The first point's relative time is 0, so minDraw is viewOffset - viewCtr*dspFact.
      minDraw = (int) ((trk.track[0].time - startTime - viewCtr) * dspFact + viewOffset);
      maxDraw = (int) ((trk.track[trk.nbTrack].time - startTime - viewCtr) * dspFact + viewOffset);
    }

    // A fling is committed once the track edge it moves toward reaches the view edge: leftward
    // motion stops when the end is inside the right edge, rightward motion when the start is
    // inside the left edge.
    if (animationView.isAnimating())
    {
      if (animationView.getSpeedMoveX() < 0)
      {
        if (maxDraw <= width - 1)
          animationView.commit();
      } else
      {
        if (minDraw >= 0)
          animationView.commit();
      }
    } else
    {
      int vo = (int) Math.round(viewOffset);
      int w = width - 1;
      if (!touch && !animationOffset.isAnimating()) // don't move from finger!
      {
        // Animates viewOffset to remove empty space. With vo 500, maxDraw 800, w 719 and hWidth
        // 360, the target is 419, moving the end 81 pixels left onto the right edge but never past
        // hWidth. The third and fourth cases pull a short track's end to the right edge or its
        // start to the left edge.
        if (vo > hWidth && maxDraw > w)
          animationOffset.set(Math.max(hWidth, vo - (maxDraw - w)), width);
        else if (vo < hWidth && minDraw < 0)
          animationOffset.set(Math.min(hWidth, vo - minDraw), width);
        else if (maxDraw < w && vo < w)
          animationOffset.set(Math.min(w, vo - (maxDraw - w)), width);
        else if (minDraw > 0 && vo > 0)
          animationOffset.set(Math.max(0, vo - minDraw), width);
      }
    }

    // dt is the time covered by 150*dspScale pixels (150*dspScale/dspFact). The loop keeps the
    // closest gridTime entry: dt 70000 picks 60000 (index 2, off by 10000) over 30000 and 120000.
    long dt = (long) (150.0f * dspScale * graphWidth / (zoomScale * (width - 1)));
    scale = -1;
    // This local long min hides the per-slot min field inside the method.
    long min = Integer.MAX_VALUE;
    for (int i = 0; i != gridTime.length; i++)
    {
      if (Math.abs(dt - gridTime[i]) < min)
      {
        min = Math.abs(dt - gridTime[i]);
        scale = i;
      }
    }
  }

  /**
   * Rebuilds the column data: it resets columns, edge points and min/max, refreshes the geometry,
   * then walks all points once under the track lock. It returns false when the track is empty, and
   * myDraw then skips the graph, the max band and the buttons.
   */
  private boolean setFastTracks()
  {
    TrackManager trk = Global.trackManager[0];

    double trackDist = Double.MAX_VALUE;
    for (int g = 0; g != NB_GRAPH; g++)
    {
      for (int x = 0; x != graphSize; x++)
        graphPoint[g][x].init();
      // Starting inverted lets the first valid value set both; because every point counts, the
      // vertical scale does not change while panning.
      min[g] = Float.MAX_VALUE;
      max[g] = -Float.MAX_VALUE;
      graphFirst[g].init();
      graphLast[g].init();
    }

    updateMinMax(); // update zoom and view parameters

    synchronized (trk)
    {
      // calc start-end
      if (trk.nbTrack == 0)
        return false;

      double startTime = trk.track[0].time;

      for (int i = 0; i <= trk.nbTrack; i++)
      {
        // Points with time 0 are skipped for every graph and for the nearest-point search.
        if (trk.track[i].time == 0)
          continue;
        float x = (float) ((trk.track[i].time - startTime - viewCtr) * dspFact + viewOffset); // pixel position
        // The int cast truncates toward zero, so a point just left of pixel 0 (x -1 with grxFact
        // near 0.5) still lands in column 0.
        int grx = (int) (grxFact * x);

        // The point whose pixel lies nearest the marker becomes current, the point drawInfo
        // reports; because the test is strict, a tie keeps the earlier point.
        double diff = Math.abs(x - viewOffset);
        if (diff < trackDist)
        {
          trackDist = diff;
          currentOffset = x;
          current = i;
        }

        boolean brk = (trk.track[i].status & GPSTrackPoint.BREAK_START) != 0; // track break flag

        for (int g = 0; g != NB_GRAPH; g++)
        {
          if (sources[g] == 0)
            continue;

          float value = 0;
          boolean ok = false;
          switch (sources[g])
          {
          case 1:
            value = trk.track[i].speed;
            ok = Units.isSpeedValid(value);
            // Speed's floor is forced to 0 on every valid sample, so its axis starts at zero
            // unless a sample is negative.
            min[g] = 0;
            break;
          case 2:
            value = trk.track[i].altitude;
            ok = Units.isAltitudeValid(value);
            break;
          case 3:
            value = trk.track[i].signalLevel;
            ok = true; // is valide
            break;
          }
          if (!ok)
            continue;

          // Points left of the viewport overwrite graphFirst, which ends up holding the last one
          // visited; to the right, only the first one visited is kept in graphLast.
          if (grx < 0)
            graphFirst[g].setEnd(x, value, brk);
          else if (grx >= graphSize)
          {
            if (graphLast[g].nb == 0)
              graphLast[g].setStart(x, value, brk); // first value after viewport
          } else
            graphPoint[g][grx].update(x, value, brk);

          if (value < min[g])
          {
            min[g] = value;
          }
          if (value > max[g])
          {
            max[g] = value;
          }
        }
      }
    }
    return true;
  }

  /**
   * Clears the displayed and selected bits of every button on each frame, then marks and draws
   * only the two zoom buttons while the button paint's alpha is above 10. In theme 1 they sit
   * InfoHeight above the graph bottom, in other themes 3*dspSeparator higher.
   */
  private void drawButton(Canvas c, RectF border)
  {
    for (int i = 0; i != Global.BUTTON_NB; i++)
      buttonStatus[i] = (buttonStatus[i] & ~(BUTTON_DISPLAYED | BUTTON_SELECTED)); // clear display flags
    if (pButton.getAlpha() > 10)
    {
      buttonStatus[Global.BUTTON_ZOOM_DN] |= BUTTON_DISPLAYED; // show zoom buttons
      buttonStatus[Global.BUTTON_ZOOM_UP] |= BUTTON_DISPLAYED;
      
      if(theme == 1)
        drawButton(c, 0, 18, (int) (border.bottom - Global.InfoHeight));
      else
        drawButton(c, 0, 18, (int) (border.bottom - Global.InfoHeight - 3 * dspSeparator));
    }
  }

  private void drawInfo(Canvas c, RectF border)
  {
    // Records the band's top so onTouchEvent can treat touches below it as info-area taps.
    infoPos = border.top;

    c.drawRect(border.left - 1, border.top - 1, border.right, border.bottom, borderPaint);
    border.left += 2 * dspScale;
    border.right -= 2 * dspScale;
    border.top -= 2 * dspScale;
    border.bottom -= 2 * dspScale;

    float h = border.bottom - border.top;

    TrackManager trk = Global.trackManager[0];
    synchronized (trk)
    {
      int c1 = current;
      // Before any current point is known, the last track point is shown.
      if (c1 < 0)
        c1 = trk.nbTrack;
      if (trk.nbTrack != 0)
      {
        c.drawText((new UVDistance(false)).set(trk.track[c1].cumulatedDist).toString(), border.left, border.top + h / 2, infoPaint[NB_GRAPH]);
        c.drawText((new UVDelay(false, true)).set(trk.track[c1].time - trk.track[0].time).toString(), border.left, border.top + h,
            infoPaint[NB_GRAPH]);
      }

      for (int g = 0; g != NB_GRAPH; g++)
      {
        float x, y;
        // Slot 0 is centred on the bottom line; slots 1 and 2 are right-aligned at y = top +
        // h/2*g, which is half height and full height.
        if (g != 0)
        {
          x = border.right;
          y = border.top + h / 2 * g; // vertical
        } else
        {
          x = (border.right + border.left) / 2;
          y = border.bottom; // horisontal
        }
        switch (sources[g])
        {
        case 1:
          c.drawText((new UVSpeed(true)).set(trk.track[c1].speed).toString(), x, y, infoPaint[g]);
          break;
        case 2:
          c.drawText((new UVAltitude()).set(trk.track[c1].altitude).toString(), x, y, infoPaint[g]);
          break;
        case 3:
          c.drawText((new UVSignal()).set(trk.track[c1].signalLevel).toString(), x, y, infoPaint[g]);
          break;
        }
      }
    }
    return;
  }

  /**
   * Draws a centred rounded box listing each active source's name in its graph colour, faded by
   * namesPaint's alpha, which the names animation drives; nothing is drawn while that alpha is
   * below 10.
   */
  private void drawNames(Canvas c)
  {
    if (namesPaint.getAlpha() < 10)
      return;

    // The alpha is saved because setColor replaces the whole ARGB value, so it is set again after
    // every colour change below.
    int alpha = namesPaint.getAlpha(); // get current transparency...

    RectF area = new RectF();

    area.left = hWidth - 100 * dspScale;
    area.right = hWidth + 100 * dspScale;
    float th = namesPaint.getTextSize() * 1.5f;
    int nb = 0;
    for (int g = 0; g != NB_GRAPH; g++)
    {
      if (sources[g] != 0)
        nb++;
    }
    // The box holds nb rows of th (1.5 text heights) plus a 10*dspScale margin above and below.
    area.top = hHeight - th / 2 * nb - 10 * dspScale;
    area.bottom = hHeight + th / 2 * nb + 10 * dspScale;

    namesPaint.setStyle(Paint.Style.FILL);
    namesPaint.setColor(Color.BLACK);
    namesPaint.setAlpha(alpha);
    c.drawRoundRect(area, 5 * dspScale, 5 * dspScale, namesPaint);
    namesPaint.setStyle(Paint.Style.STROKE);
    namesPaint.setColor(Color.LTGRAY);
    namesPaint.setAlpha(alpha);
    c.drawRoundRect(area, 5 * dspScale, 5 * dspScale, namesPaint);

    // With dspScale 1, nb 3, text size 24 and th 36, the first baseline is hHeight - 24, which is
    // 40 pixels under the box top at hHeight - 64; the following rows come every 36 pixels.
    float y = hHeight + (namesPaint.getTextSize() + th) / 2.0f - th / 2 * nb;

    for (int g = 0; g != NB_GRAPH; g++)
    {
      if (sources[g] == 0)
        continue;
      namesPaint.setColor(colors[g]);
      namesPaint.setAlpha(alpha);
      // Names are picked from graph_choice by source number, not by slot.
      c.drawText(getResources().getStringArray(R.array.graph_choice)[sources[g]], hWidth, y, namesPaint);
      y += th;
    }

  }

  /**
   * Draws the max band: a grey "max:" label, then each slot's source name and whole-track maximum;
   * altitude shows minimum / maximum instead.
   */
  private void drawMax(Canvas canvas, RectF border, boolean inline)
  {
    canvas.drawRect(border.left - 1, border.top - 1, border.right, border.bottom, borderPaint);

    border.left += 2 * dspScale;
    border.bottom -= 3 * dspScale;

    canvas.drawText("max:", border.left, (border.top + border.bottom + maxPaint[NB_GRAPH]
        .getTextSize()) / 2.0f, maxPaint[NB_GRAPH]);

    float h = border.bottom - border.top;
    float w = border.right - border.left;
    for (int g = 0; g != NB_GRAPH; g++)
    {
      // The inline layout (chosen by myDraw when width exceeds height) gives each slot a
      // right-aligned row; otherwise the slots form three columns aligned left, centre and right
      // to match their x positions.
      if (inline)
        maxPaint[g].setTextAlign(Paint.Align.RIGHT);
      else
        maxPaint[g].setTextAlign(g == 0 ? Paint.Align.LEFT : g == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER);

      String name = "";
      String value = "";
      switch (sources[g])
      {
      case 1:
        value = (new UVSpeed(true)).set(max[g]).toString();
        name = getResources().getString(R.string.speed);
        break;
      case 2:
        value = (new UVAltitude()).set(min[g]).toString() + " / " + (new UVAltitude()).set(max[g]).toString();
        name = getResources().getString(inline ? R.string.altitude_short : R.string.altitude);
        break;
      case 3:
        value = (new UVSignal()).set(max[g]).toString();
        name = getResources().getString(R.string.signal);
        break;
      }
      if (inline)
        canvas.drawText(name + ": " + value, border.right, border.top + h * (g + 1) / 3.0f, maxPaint[g]); // one row per graph
      else
      {
        // Columns start 40*dspScale in, after the label: slot 0 at left+40*dspScale, slot 2 at the
        // right edge and slot 1 midway between.
        float x = border.left + 40 * dspScale + (w - 40 * dspScale) * g / 2.0f;
        canvas.drawText(name, x, (border.top + border.bottom) / 2.0f, maxPaint[g]);
        canvas.drawText(value, x, border.bottom, maxPaint[g]);
      }
    }
  }

  /**
   * Draws each slot's column data as polylines, then the slider, the center marker, the shading
   * beside the track and the time grid.
   */
  private void drawGraph(Canvas canvas, RectF border)
  {
    canvas.drawRect(border.left - 1, border.top - 1, border.right, border.bottom, borderPaint);
    RectF dspRect = new RectF(border); // copy before border changes
    float posInd = 10 * dspScale;

    // posInd pixels at the top are reserved for the marker triangle and the grid labels.
    border.top += dspScale + posInd;
    canvas.drawLine(border.left - 1, border.bottom, border.right, border.bottom, borderPaint);
    float h = border.bottom - border.top;

    // Slots are drawn from last to first, so slot 0 ends up on top.
    for (int g = NB_GRAPH - 1; g >= 0; g--)
    {
      if (sources[g] == 0)
        continue;

      GraphPoint f = graphFirst[g];
      GraphPoint l = graphLast[g];
      // A constant series (max == min) is drawn along the bottom, where its minimum lies.
      float scl = max[g] > min[g] ? h / (max[g] - min[g]) : 0;

      boolean first = true;

      avrPath.reset();

      // The path starts at the last point before the viewport unless that point has the break
      // flag, so the line can enter from the left edge.
      if (f.nb != 0 && !f.brk)
      {
        f.dspEnd = border.bottom - (f.end - min[g]) * scl;// pixels
        avrPath.moveTo(f.endX, f.dspEnd);
        first = false;
      }
      // Each column adds its first and last value at their own x, so a column with many points
      // draws as one segment and the values in between are not shown.
      for (int px = 0; px < graphSize; px++)
      {
        GraphPoint pt = graphPoint[g][px];
        if (pt.nb == 0)
          continue;

        // y = bottom - (value - min)*scl puts the minimum on the bottom line and the maximum h
        // pixels above it.
        pt.dspStart = border.bottom - (pt.start - min[g]) * scl;// pixels
        pt.dspEnd = border.bottom - (pt.end - min[g]) * scl;// pixels

        if (first)
        {
          avrPath.reset();
          avrPath.moveTo(pt.startX, pt.dspStart);
          avrPath.lineTo(pt.endX, pt.dspEnd);
          first = false;
        } else
        {
          avrPath.lineTo(pt.startX, pt.dspStart);
          avrPath.lineTo(pt.endX, pt.dspEnd);
        }
        // A column that holds a break-flagged point ends the current polyline, which is stroked
        // now; the next column opens a new one with moveTo.
        if (pt.brk)
        {
          canvas.drawPath(avrPath, avrPaint[g]);
          first = true; // reset
        }

      }
      // A polyline still open here is joined to the first point past the viewport and stroked;
      // after a break in the last column nothing is pending and graphLast is not joined.
      if (!first)
      {
        if (l.nb != 0)
        {
          l.dspStart = border.bottom - (l.start - min[g]) * scl;
          avrPath.lineTo(l.startX, l.dspStart);
        }
        canvas.drawPath(avrPath, avrPaint[g]); // not yet drawn (due to break or end)
      }
    }

    // The slider shows the visible share of the track: minDraw -720, maxDraw 720 and width 720
    // give sw 1440 and a bar from 360 to 720, the right half.
    float sw = maxDraw - minDraw;
    if (sw == 0)
      canvas.drawRect(0, border.bottom - posInd, width, border.bottom, sliderPaint);
    else
      canvas.drawRoundRect(new RectF(-minDraw / sw * width, border.bottom - posInd, (width - minDraw) / sw * width, border.bottom), posInd / 3, posInd / 3, sliderPaint);

    canvas.drawLine((float) viewOffset, border.top - 1, (float) viewOffset, 1 + border.bottom, ctrPaint);

    avrPath.reset(); // triangle above central bar
    avrPath.moveTo((float) viewOffset, border.top);
    avrPath.lineTo((float) viewOffset - posInd / 2, border.top - posInd);
    avrPath.lineTo((float) viewOffset + posInd / 2, border.top - posInd);
    avrPath.lineTo((float) viewOffset, border.top);
    canvas.drawPath(avrPath, ctrPaint);

    if (minDraw > 0)
    {
      // Empty space left of the track start is shaded, with alpha growing with its width up to
      // 128: minDraw 180 in a view 720 wide gives 32.
      outPaint.setAlpha((int) (minDraw * 128.0f / width));

      canvas.drawRect(0, dspRect.top, minDraw, dspRect.bottom, outPaint);
    }
    if (maxDraw < width - 1)
    {
      outPaint.setAlpha((int) ((width - maxDraw) * 128.0f / width));

      canvas.drawRect(maxDraw, dspRect.top, width, dspRect.bottom, outPaint);
    }

    if (scale >= 0)
    {
      // tm is the track time at pixel 0, rounded down to a multiple of the grid step. viewOffset
      // 360, dspFact 0.01, viewCtr 100000 and a 30000 step give 64000, floored to 60000 at x -40,
      // so the first line can fall just off the left edge.
      double tm = -viewOffset / dspFact + viewCtr;
      tm = Math.floor(tm / gridTime[scale]);
      if (tm < 0)
        tm = 0; // grid starts at track beginning
      tm *= gridTime[scale];
      float x = width;

      // Steps of a minute or more pass true as UVDelay's first argument.
      boolean shrt = (gridTime[scale] >= 60 * 1000);
      // Lines are drawn until one reaches the right edge or the next time would pass the track
      // duration.
      while (true)
      {
        x = (float) ((tm - viewCtr) * dspFact + viewOffset);
        if (x >= width)
          break;

        canvas.drawText((new UVDelay(shrt, true)).set((long) tm).toString(), x, border.top - dspScale, gridPaint);
        canvas.drawLine(x, border.top, x, border.bottom, gridPaint);

        tm += gridTime[scale];
        if (tm > graphWidth)
          break;
      }
    }
    return;
  }

  /**
   * Lays out the areas for the theme and orientation, draws them, then writes debug lines with the
   * zoom and the CPU time of each stage.
   */
  @Override
  protected void myDraw(Canvas canvas)
  {
    long begin = SystemClock.currentThreadTimeMillis();

    RectF infoRect;
    RectF graphRect;
    RectF maxRect;

    // Theme 0 landscape puts the graph on top, with an info square as wide as the view height at
    // bottom left and the max band beside it; portrait puts the max band on top, the info band at
    // the bottom and the graph between.
    if (theme == 0)
    {
      if (width > height)
      {
        graphRect = new RectF(0, 0, width, height - Global.InfoHeight);
        infoRect = new RectF(0, graphRect.bottom, height, height);
        maxRect = new RectF(height, graphRect.bottom, width, height);
      } else
      {
        maxRect = new RectF(0, 0, width, Global.InfoHeight * 8 / 10);
        infoRect = new RectF(0, height - Global.InfoHeight, width, height);
        graphRect = new RectF(0, maxRect.bottom, width, infoRect.top);
      }
    }
    else
    {
      // Other themes give the whole view to the graph, and infoPos is set half an info height
      // above the bottom so a tap there still shows the names box.
      graphRect = new RectF(0, 0, width, height);
      infoRect = new RectF();
      maxRect = new RectF();
      infoPos = height - Global.InfoHeight / 2;
    }
    long init = SystemClock.currentThreadTimeMillis() - begin;

    begin = SystemClock.currentThreadTimeMillis();

    if(theme == 0)
      drawInfo(canvas, infoRect);

    long info = SystemClock.currentThreadTimeMillis() - begin;
    begin = SystemClock.currentThreadTimeMillis();

    long ft = 0, bt = 0, grx = 0;

    // This call also refreshes current, so drawInfo above shows the point chosen in the previous
    // frame; drawMax and drawGraph need the min/max and columns it builds.
    if (setFastTracks())
    {
      ft = SystemClock.currentThreadTimeMillis() - begin;
      begin = SystemClock.currentThreadTimeMillis();

      if(theme == 0)
        drawMax(canvas, maxRect, width > height);

      bt = SystemClock.currentThreadTimeMillis() - begin;
      begin = SystemClock.currentThreadTimeMillis();

      drawGraph(canvas, graphRect);

      grx = SystemClock.currentThreadTimeMillis() - begin;
      begin = SystemClock.currentThreadTimeMillis();

      // The zoom buttons appear only when the track is long enough for maxZoom to exceed 1.
      if (maxZoom > 1.0)
        drawButton(canvas, graphRect);

      bt = SystemClock.currentThreadTimeMillis() - begin;
    }

    drawNames(canvas);

    begin = SystemClock.currentThreadTimeMillis();

    infoLine(canvas, "");
    infoLine(canvas, "Zoom:"+ zoom + " Max:" + maxZoom);
    infoLine(canvas, "init:"+init+" inf:"+info+" ft:"+ft+" grx:"+grx+" bt:"+bt);
  }

  /**
   * Dispatches animation callbacks: hand moves pan the view, the event timer clears pressed
   * buttons, fade channels set paint alphas, and zoom and offset animations feed setVueZoom and
   * setOffset; anything not handled goes to the parent.
   */
  @Override
  protected void onAnimation(int request, int channel, int action, double value, double value2)
  {
    switch (request)
    {
    case AnimationItem.ANIMATION_HANDMOVE: // hand move
      switch (action)
      {
      case AnimationHandMove.ACTION_SAVE:
        break;
      case AnimationHandMove.ACTION_CLEAR_CENTER:
        break;
      case AnimationHandMove.ACTION_MOVE:
        TrackManager trk = Global.trackManager[0];
        // value is taken as a pixel shift and turned into time at graphWidth/(width*zoomScale) per
        // pixel: 1000000, width 1000 and zoomScale 2 give 500 per pixel, and a positive shift
        // moves the center earlier.
        setVue(viewCtr - (graphWidth * value / width / zoomScale));
        setDisplayUpdated(0x3C);
        return;
      default:
        super.onAnimation(request, channel, action, value, value2);
        return;
      }
      return;
    case AnimationItem.ANIMATION_EVENT: // button event
      switch (channel)
      {
      // Channel -1 belongs to eventButton; when it ends, every button's pressed state is cleared.
      case -1:
        for (int i = 0; i != Global.BUTTON_NB; i++)
          // clear event from button(s)
          buttonStatus[i] = (buttonStatus[i] & ~BUTTON_ACTIVE); // not pushed
        setDisplayUpdated(0x7);
        return;
      default:
        super.onAnimation(request, channel, action, value, value2);
        return;
      }
    case AnimationItem.ANIMATION_BUTTON: // alpha
      // Alpha is rounded and clamped to 0..255; a redraw is only requested when the alpha actually
      // changes.
      int newValue = (int) Math.round(value);
      if (newValue < 0)
        newValue = 0;
      if (newValue > 255)
        newValue = 255;
      switch (channel)
      {
      case ANIM_BUTTON_IDX:
        switch (action)
        {
        case 0:
          if (newValue != pButton.getAlpha())
          {
            pButton.setAlpha(newValue);
            setDisplayUpdated(0x1);
          }
          return;
        }
        break;
      case ANIM_SLIDER_IDX:
        switch (action)
        {
        case 0:
          if (newValue != sliderPaint.getAlpha())
          {
            sliderPaint.setAlpha(newValue);
            setDisplayUpdated(0x1);
          }
          return;
        }
        break;
      case ANIM_NAMES_IDX:
        switch (action)
        {
        case 0:
          if (newValue != namesPaint.getAlpha())
          {
            namesPaint.setAlpha(newValue);
            setDisplayUpdated(0x1);
          }
          return;
        }
        break;
      }
      // falls through to the zoom handling
    case AnimationItem.ANIMATION_VIEWZOOM: // zoom
      switch (action)
      {
      case 0:
        setVueZoom(value);
        return;
      }
      break;
    case ANIMATION_OFFSET:
      switch (action)
      {
      case 0:
        setOffset(value);
        return;
      }
      break;
    }
    super.onAnimation(request, channel, action, value, value2);
  }

  /**
   * Starts an animated zoom toward value, raised to at least 1; updateMinMax applies the upper
   * bound.
   */
  public void zoomTo(double value)
  {
    double z;
    if (value < 1)
      z = 1;
    else
      z = value;
    animationZoom.setZoom(z);
  }

  /**
   * Sets zoom directly, at least 1, and recomputes the geometry, which also caps it at maxZoom.
   */
  public void setVueZoom(double value)
  {
    zoom = value;
    if (zoom < 1)
      zoom = 1;
    updateMinMax();
    return;
  }

  /**
   * Sets the requested center time; updateMinMax clamps it to the track and turns a time past the
   * end into following the end.
   */
  public void setVue(double value)
  {
    selCtr = value;
    updateMinMax();
    return;
  }

  /**
   * Called by the offset animation; moves the marker's pixel position and recomputes the geometry.
   */
  private void setOffset(double value)
  {
    viewOffset = value;
    updateMinMax();
    return;
  }

  /**
   * A touch goes one of three ways: a tap in the info area shows the names, a tap on a zoom button
   * presses it, and anything else drags; a second finger switches to pinch zoom.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
    case MotionEvent.ACTION_DOWN:
      touch = true;
      // A tap in the info area only shows the names box and starts no drag; no button is pressed.
      if (event.getY() > infoPos)
      {
        animationNames.reset();
        buttonPressed = -1;
        return true;
      }
      animationNames.end(); // hide

      prevMouseX = event.getX();
      prevMouseY = event.getY();

      buttonPressed = getButtonPressed(event.getX(), event.getY());
      animationSlider.reset();
      animationButton.reset();

      // The hit button is marked active and eventButton restarts; when it ends, onAnimation
      // channel -1 clears the flag.
      if (buttonPressed != -1)
      {
        buttonStatus[buttonPressed] |= BUTTON_ACTIVE;
        eventButton.reset();
        setDisplayUpdated(62);
        return true;
      }

      // Running offset and fling animations finish at once, so the drag starts from a settled
      // view.
      if (animationOffset.isAnimating())
        animationOffset.commit();
      animationView.commit();// kill it
      animationView.initSpeedMove(event.getX(), event.getY());
      animationView.updateSpeedMove(event.getX(), event.getY());
      return true;
    case MotionEvent.ACTION_POINTER_DOWN:
      // At the start of a pinch, all moving animations finish and the finger distance is stored as
      // the baseline.
      if (animationView.isAnimating())
        animationView.commit(); // complete work immediatly
      if (animationZoom.isAnimating())
        animationZoom.commit();
      if (animationOffset.isAnimating())
        animationOffset.commit();
      viewScaling = true;
      if (event.getPointerCount() >= 2)
      {
        float xx = event.getX(0) - event.getX(1);
        float yy = event.getY(0) - event.getY(1);
        prevScalingDist = (float) Math.sqrt(xx * xx + yy * yy);
      }
      return true;
    case MotionEvent.ACTION_UP:
      touch = false;
      if (buttonPressed >= 0)
      {
        // While a zoom animation runs its target is used, so quick repeated taps add up instead of
        // starting again from the current level.
        double ezoom = zoom;
        if (animationZoom.isAnimating())
          ezoom = animationZoom.endZoom;

        switch (buttonPressed)
        {
        case Global.BUTTON_ZOOM_UP: // +
          // The target is rounded to a whole level: from 2.3, + gives round(3.1) = 3 (capped at
          // maxZoom) and - gives round(1.5) = 2 (at least 1).
          zoomTo(Math.min(Math.round(ezoom + 0.8), maxZoom));
          break;
        case Global.BUTTON_ZOOM_DN: // -
          zoomTo(Math.max(Math.round(ezoom - 0.8), 1));
          break;
        }
        setDisplayUpdated(72);
        return true;
      }

      // Releasing a drag starts the fling only if the hand-move animation allows it.
      if (animationView.moveAllowed)
        animationView.startSpeedMove(event.getX(), event.getY());
      return true;
    case MotionEvent.ACTION_POINTER_UP:
      viewScaling = false; // scaling complete
      return true;
    case MotionEvent.ACTION_MOVE:
      animationSlider.reset();
      if (buttonPressed != -1)
      {
        // Sliding off the pressed button cancels it and sets buttonPressed to -2, so later moves
        // neither retest it nor drag.
        if (buttonPressed != -2 && getButtonPressed(event.getX(), event.getY()) != buttonPressed)
        {
          buttonStatus[buttonPressed] &= ~BUTTON_ACTIVE;
          eventButton.end();
          cancelButtons();
          buttonPressed = -2; // finished (no more messages)
        }
      } else if (viewScaling)
      {
        if (event.getPointerCount() < 2)
          return true; // something is strange
        float xx = event.getX(0) - event.getX(1);
        float yy = event.getY(0) - event.getY(1);
        float d = (float) Math.sqrt(xx * xx + yy * yy);
        double z = zoom;
        // z*(1 + log2(d/prev)/z) equals z + log2(d/prev), so doubling the finger spread adds one
        // level (doubling zoomScale) and halving it removes one; storing d afterwards makes each
        // move apply only its own change.
        z *= 1 + Math.log(d / prevScalingDist) / (z * Math.log(2));
        setVueZoom(z);
        prevScalingDist = d;
        setDisplayUpdated(64);
      } else
        animationView.updateSpeedMove(event.getX(), event.getY());
      prevMouseX = event.getX();
      prevMouseY = event.getY();
      return true;
    }
    return true;
  }

  /**
   * Exposes zoom and viewOffset under their value keys; other requests go to the parent.
   */
  @Override
  public double getViewValue(int request)
  {
    switch (request)
    {
    case VALUE_VIEWZOOM:
      return zoom;
    case VALUE_OFFSET:
      return viewOffset;
    }
    return super.getViewValue(request);
  }

  // values of the track points falling into one graph column
  private class GraphPoint
  {
    /**
     * start/startX and end/endX are the value and pixel x of the first and last point added;
     * dspStart and dspEnd are screen y values filled in by drawGraph; nb counts points, and 0
     * means empty.
     */
    public float startX, endX, start, end, dspStart, dspEnd;
    public int nb;
    public boolean brk; // break of line

    public GraphPoint()
    {
      init();
    }

    /**
     * The first point sets both ends and later points move only the end; the break flag is ORed,
     * so any break-flagged point marks the column.
     */
    public void update(float x, float v, boolean brk)
    {
      if (nb == 0)
      {
        startX = x;
        endX = x;
        start = v;
        end = v;
      } else
      {
        endX = x;
        end = v;
      }
      nb++;
      this.brk |= brk;
    }

    /**
     * Used for graphLast: stores one point as the start and replaces nb and the break flag instead
     * of adding to them.
     */
    public void setStart(float x, float v, boolean brk)
    {
      startX = x;
      start = v;
      nb = 1;
      this.brk = brk;
    }

    /**
     * Used for graphFirst and called for every point left of the view, so the last call wins.
     */
    public void setEnd(float x, float v, boolean brk)
    {
      endX = x;
      end = v;
      nb = 1;
      this.brk = brk;
    }

    public void init()
    {
      startX = 0;
      endX = 0;
      start = 0;
      end = 0;
      nb = 0;
      brk = false;
    }
  }

}
