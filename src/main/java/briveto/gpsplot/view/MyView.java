/*
 * Base Android view that the plotting views extend: it loads shared data once, tracks canvas size
 * and orientation, draws padding borders and gates redraws on an update flag. Each constructor
 * calls initView, which resets the update flag and runs initData to load preferences, density and
 * the border paint. Each draw runs onDraw, then startDraw (which reads the size and calls
 * initFrame), then endDraw; subclasses draw between the two. initFrame repeats its setup whenever
 * the size differs from the last frame or onSizeChanged has cleared its flag. setDisplayUpdated
 * marks new data, and invalidateIfUpdated, guarded by paintLock, turns that mark into a redraw.
 */
package briveto.gpsplot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class MyView extends View {

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * theme and themeOption are set only by the three-argument constructor; the other constructors
     * leave both at 0, which is THEME_DEFAULT.
     */
    protected int theme, themeOption;
    // Canvas size in pixels
    protected int width, height;
    // Canvas default orientation
    protected boolean landscape;
    // Canvas center point
    protected int hWidth, hHeight;
    // Paint
    protected Paint pBorder;
    // Display scaling
    protected float dspScale;
    // Data updated in this view
    protected int displayUpdated;
    // Paint locking object
    protected Object paintLock = new Object();
    // View data initialization state
    protected boolean noniViewData;
    // Frame initialization state
    private boolean noniViewFrame;
    // View size
    private int oldWidth = -1, oldHeight = -1;

    public MyView(Context context) {
        super(context);
        initView();
    }

    public MyView(Context context, int selectedTheme, int themeOption) {
        super(context);
        this.theme = selectedTheme;
        this.themeOption = themeOption;
        initView();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    protected void initView() {
        // -1 makes the first invalidateIfUpdated call redraw the view and move the flag to 0.
        displayUpdated = -1;
        initData();
    }

    /**
     * Returns false when it has just reset for the current width and height, and true when nothing
     * changed, so subclasses can skip rebuilding their own frame state. A size change seen here,
     * or a flag cleared by onSizeChanged, forces the reset.
     */
    protected boolean initFrame() {
        // INIT FRAME
        if ((width != oldWidth) || (height != oldHeight)) {
            noniViewFrame = false;
        }
        if (!noniViewFrame) {
            oldWidth = width;
            oldHeight = height;
            // A square canvas counts as landscape.
            landscape = width >= height; // orientation at start
            noniViewFrame = true;
            return false;
        }
        return true;
    }

    /**
     * Runs its work once per view: it returns true without doing anything when no application is
     * set or the data is already loaded, and false right after loading config, scale and the
     * border paint.
     */
    protected boolean initData() {
        if (Global.application == null) return true;
        if (!noniViewData) {
            // UPDATE CONFIG
            updateFromPreference();
            // DISPLAY
            dspScale = Global.density;
            // MISC
            pBorder = new Paint();
            // In fake mode a fixed grey is used instead of reading the colour resource.
            if (Global.isFake()) {
                pBorder.setColor(0xFFBDBDBD);
            } else {
                pBorder.setColor(this.getResources().getColor(R.color.BORDER));
            }

            // STATE
            noniViewData = true;
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Should resize the frame if that occurs
        noniViewFrame = false;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Without an application it only writes a centred placeholder text and leaves size and frame
     * state untouched. hWidth and hHeight are integer halves, so a 101-pixel width gives 50.
     */
    protected void startDraw(Canvas canvas) {
        if (Global.application == null) {
            Paint p = new Paint();
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("NoDisplay", getWidth() / 2, getHeight() / 2, p);
            return;
        }
        // Get size
        width = getWidth();
        height = getHeight();
        hWidth = getWidth() / 2;
        hHeight = getHeight() / 2;
        // Init frame
        initFrame();
    }

    /**
     * Each side with non-zero padding gets a one-pixel line; the bottom and right lines use
     * getHeight()-1 and getWidth()-1 so they fall on the last visible row or column.
     */
    protected void endDraw(Canvas canvas) {
        if (getPaddingTop() != 0) {
            canvas.drawLine(0, 0, getWidth(), 0, pBorder);
        }
        if (getPaddingBottom() != 0) {
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, pBorder);
        }
        if (getPaddingLeft() != 0) {
            canvas.drawLine(0, 0, 0, getHeight() - 1, pBorder);
        }
        if (getPaddingRight() != 0) {
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, pBorder);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        startDraw(canvas);
        endDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Reloads preferences on resume; onPause does nothing here, and subclasses may override both.
     */
    public void onResume() {
        updateFromPreference();
    }

    public void onPause() {
        // Do nothing
    }

    /**
     * The flag is checked and cleared while holding paintLock.
     */
    public void invalidateIfUpdated() {
        synchronized (paintLock) {
            if (isDisplayUpdated()) {
                invalidate();
                clearDisplayUpdated();
            }
        }
    }

    public boolean isDisplayUpdated() {
        return displayUpdated != 0;
    }

    public int getDisplayUpdate() {
        return displayUpdated;
    }

    /**
     * Steps the flag toward 0: a positive id becomes -1, and -1 becomes 0. After
     * setDisplayUpdated(3), invalidateIfUpdated redraws on two calls, then stops until the next
     * set.
     */
    public void clearDisplayUpdated() {
        if (displayUpdated > 0) {
            displayUpdated = -1;
        } else if (displayUpdated < 0) displayUpdated = 0;
    }

    public void setDisplayUpdated(int Id) {
        displayUpdated = Id;
    }

    public void updateFromPreference() {
        Global.updateFromPreference();
    }

    public void onLocationUpdated() {
    }

    /**
     * Any index other than -1 is logged as unhandled, and the result is always 0.
     */
    public double getViewValue(int valueIdx) {
        if (valueIdx != -1) {
            Log.e(this.getClass().toString(), "Unable to handler getViewValue " + valueIdx);
        }
        return 0;
    }

    /**
     * Keeps the RGB of holo_blue_dark and forces alpha to 0x80, giving a half-transparent overlay:
     * a colour 0xFFRRGGBB becomes 0x80RRGGBB.
     */
    public static int getSelectedColor() {
        int col = Global.application.getResources().getColor(android.R.color.holo_blue_dark);
        return (col & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * A null view does nothing. Otherwise the view is tinted with the selection colour, and the
     * tint is cleared to 0 (transparent) 100 ms later through the handler, which must then be
     * non-null.
     */
    public static void flashSelected(final View view, Handler handler) {
        if (view != null) {
            view.setBackgroundColor(getSelectedColor());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(0);
                }
            }, 100);
        }
    }
}
