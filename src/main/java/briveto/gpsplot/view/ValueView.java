/*
 * Tile that shows a UnitValue as a small title above a large value with its unit, or forwards
 * drawing, invalidation, lifecycle calls and touch to an external MyView when one is set.
 * initFrame sizes the three text paints from the view height whenever MyView reports a new frame.
 * onDraw then squeezes the value and the unit horizontally to fit the width. A tap on a tile whose
 * background is not white flashes the selection overlay for 100 ms.
 */
package briveto.gpsplot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.UnitValue;

public class ValueView extends MyView {
    public int gridX, gridY, gridSize;
    /**
     * Must have no field initializer: initView assigns it from the MyView constructor, before this
     * class's initializers run, and an initializer would overwrite it.
     */
    protected UnitValue uValue;
    public int valueIdx;

    protected Paint pLine;
    protected Paint pTitle;
    protected Paint pValue;
    protected Paint pUnit;

    private MyView externalView;
    /**
     * Last colour passed to setBackgroundColor; a white background disables the tap flash.
     */
    private int backGroundColor = Color.WHITE;
    /**
     * Bound to the looper of the thread that builds the view, which is where the flash runnable
     * runs.
     */
    private Handler handler = new Handler();
    private boolean selected = false;

    public ValueView(Context context) {
        super(context);
    }

    public ValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        super.initView();
        uValue = new UnitValue();
    }

    public void setExternalView(MyView extView) {
        externalView = extView;
    }

    /**
     * Rebuilds the paints only when MyView reports a fresh frame. Sizes follow the height: with
     * height 100 px and deviceDensity 2, the title gets min(32, 25) = 25, the value 100 - 25 = 75,
     * and the unit 75 / 3 = 25.
     */
    protected boolean initFrame() {
        // INIT FRAME
        if (super.initFrame()) return true;
        // LINE
        pLine = new Paint();
        if (Global.isFake()) {
            pLine.setColor(0xFFBDBDBD);
        } else {
            pLine.setColor(this.getResources().getColor(R.color.BORDER));
        }
        // TITLE
        pTitle = new Paint();
        pTitle.setColor(Color.rgb(160, 160, 160));
        pTitle.setTextAlign(Paint.Align.CENTER);
        float textSize = Math.min(16 * Global.deviceDensity, getHeight() / 4);
        pTitle.setTextSize(textSize);
        pTitle.setAntiAlias(true);
        // VALUE
        pValue = new Paint();
        pValue.setColor(Color.rgb(255, 255, 255));
        pValue.setTypeface(Typeface.DEFAULT_BOLD);
        pValue.setTextSize(getHeight() - pTitle.getTextSize());
        pValue.setAntiAlias(true);
        // UNIT
        pUnit = new Paint();
        pUnit.setColor(Color.rgb(200, 200, 200));
        pUnit.setTextAlign(Paint.Align.LEFT);
        pUnit.setTextSize(pValue.getTextSize() / 3);
        pUnit.setAntiAlias(true);
        // STATE
        return false;
    }

    public boolean hasExternalView() {
        return externalView != null;
    }

    @Override
    public void onLocationUpdated() {
        if (externalView != null) externalView.onLocationUpdated();
        else super.onLocationUpdated();
    }

    @Override
    public void invalidate() {
        // Every redraw, including those from setValue and the tap flash, goes to the external view
        // when one is set.
        if (externalView != null) externalView.invalidate();
        else super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fake mode draws only an outline rectangle and a diagonal with default paints.
        if (Global.isFake()) {
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, new Paint());
            canvas.drawLine(0, 0, getWidth(), getHeight(), new Paint());
            return;
        }
        if (externalView != null) {
            externalView.draw(canvas);
            return;
        }
        // Get size
        startDraw(canvas);
        // Initialize paint
        if (uValue.unit != null) {
            // Horizontal scale for the unit, capped at 0.8 and shrinking for long units: width
            // 200, "km/h" (4 chars) and size 25 give 100 / 4 / 25 = 1, so 0.8 is used.
            pUnit.setTextScaleX(Math.min(0.8f, (0.5f * getWidth()) / uValue.unit.length() / pUnit.getTextSize()));
        }
        if (uValue.defaultNbChar != 0) {
            // Squeezes the value by the larger of its expected and actual length and never
            // stretches it past 1: width 200, size 75, defaultNbChar 5 and value "12.3" give 1.6 *
            // 2.667 / 5 ≈ 0.85.
            float scale = 1.6f * ((float) getWidth() / pValue.getTextSize()) / Math.max(uValue.defaultNbChar, uValue.value == null ? 1 : uValue.value.length());
            if (scale > 1) scale = 1;
            pValue.setTextScaleX(scale);
        }
        // The baseline sits at 85% of the height, for example 85 for 100 px. A title of "*" hides
        // the title and moves the baseline to the height minus the title size.
        int y = getHeight() - (getHeight() * 3) / 20;
        if (!uValue.title.equals("*")) {
            canvas.drawText(uValue.title, getWidth() / 2, pTitle.getTextSize(), pTitle);
        } else {
            y = (int) (getHeight() - pTitle.getTextSize());
        }
        int l = getHeight() / 20;
        // Draw value
        uValue.draw(canvas, pValue, pUnit, getWidth() / 2, y, Paint.Align.CENTER);
        // The overlay is painted after the value so that it tints it, and before the borders.
        if (selected) {
            canvas.drawColor(getSelectedColor());
        }
        // Draw border or not
        endDraw(canvas);
    }

    public UnitValue getValue() {
        return uValue;
    }

    public String getText() {
        return uValue.toString();
    }

    /**
     * null resets to an empty UnitValue; any other argument is kept as the same object, and no
     * redraw is requested.
     */
    public void set(UnitValue uv) {
        if (uv == null) uValue = new UnitValue();
        else uValue = uv;
    }

    /**
     * Copies into the current UnitValue through its set method, then redraws, routed to the
     * external view if there is one.
     */
    public void setValue(UnitValue uv) {
        if (uValue != null) {
            uValue.set(uv);
            invalidate();
        }
    }

    @Override
    public void onResume() {
        if (externalView != null) externalView.onResume();
        else super.onResume();
    }

    public void onPause() {
        if (externalView != null) externalView.onPause();
        else super.onPause();
    }

    /**
     * Returns the view that actually renders.
     */
    public View getUsedView() {
        return externalView != null ? externalView : this;
    }

    @Override
    public void setBackgroundColor(int color) {
        backGroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Reports the flash state instead of the View selection state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Touch goes entirely to the external view when one is set. Otherwise a down event on a
     * non-white tile is consumed to flash the overlay for 100 ms, while other events and white
     * tiles get the default View handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rv = true;
        if (externalView != null) {
            rv = externalView.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (backGroundColor != Color.WHITE) {
                selected = true;
                invalidate();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selected = false;
                        invalidate();
                    }
                }, 100);
            } else {
                rv = super.onTouchEvent(event);
            }
        } else {
            rv = super.onTouchEvent(event);
        }
        return rv;
    }
}
