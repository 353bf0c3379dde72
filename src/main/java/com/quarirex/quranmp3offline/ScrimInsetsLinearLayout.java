/*
 * Draws the insetForeground drawable over the system-window inset strips around a LinearLayout's
 * children, in the same way as the frame-layout variant. The drawable comes from attributes in
 * readAttributes, and view drawing stays off until fitSystemWindows stores a copy of the insets.
 * Drawing is turned back on only if the drawable exists, and a redraw is posted. draw paints the
 * top and bottom strips at full width and the side strips between them, after the children so the
 * scrim covers them.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area
 * above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable insetForeground;

    private Rect insets;
    private Rect tempBounds = new Rect();
    private ScrimInsetsLinearLayout.InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, int defStyleAttr) {
        // Reuses the ScrimInsetsFrameLayout styleable.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray == null) {
            return;
        }

        this.insetForeground = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        typedArray.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and confirms that a drawable
        // exists.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The children are drawn before the strips, so the scrim overlays them.
        super.draw(canvas);

        final int width = this.getWidth();
        final int height = this.getHeight();
        if (this.insets != null && this.insetForeground != null) {
            final int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges; the saved
            // count restores the canvas afterwards.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // Top
            this.tempBounds.set(0, 0, width, this.insets.top);
            // Example: a 720x1280 view with top 48, bottom 0, left 0, right 96 gives a top strip
            // (0,0,720,48), an empty bottom strip, and a right strip (624,48,720,1280) that starts
            // below the top strip so no area is painted twice.
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            // Bottom
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            // Left
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            // Right
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The copy keeps draw independent of the caller's rect.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.insetForeground == null);

        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching sets this view as the drawable's callback so the drawable can invalidate it;
        // detaching clears it.
        if (this.insetForeground != null) this.insetForeground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.insetForeground != null) this.insetForeground.setCallback(null);
    }

    public void setOnInsetsCallback(final ScrimInsetsLinearLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {}
}
