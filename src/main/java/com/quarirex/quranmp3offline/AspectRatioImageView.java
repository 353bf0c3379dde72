package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio, and can cap its bounds at a fraction of
 * an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final int parentId;
    private final double widthFactor;
    private final double heightFactor;
    private final boolean matchWidth;
    private final boolean matchHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Get attribute values from XML
        final TypedArray styleable = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // the match flags: 1 = width, 2 = height
        matchWidth = (styleable.getInt(R.styleable.AspectRatioImageView_dimensionMatch, 0) & 1) == 1;
        matchHeight = (styleable.getInt(R.styleable.AspectRatioImageView_dimensionMatch, 0) & 2) == 2;
        // View.NO_ID means no ancestor, and the ancestor cap in onMeasure is skipped.
        parentId = styleable.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        // Both factors default to 1.0, and with both at 1.0 the ancestor lookup is skipped too.
        widthFactor = styleable.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1.f);
        heightFactor = styleable.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1.f);
        // All reads must happen before recycle.
        styleable.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // first get the measure spec values
        final int wms = MeasureSpec.getMode(widthMeasureSpec);
        final int hms = MeasureSpec.getMode(heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        // calculate the 'inner' dimensions pased on view's padding
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content size only; the padding is added back once the scaled size is known.
        double specWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double specHeight = MeasureSpec.getSize(heightMeasureSpec)
                - paddingHeight;

        // apply any custom sizing adjustments
        if (this.parentId != View.NO_ID && (this.widthFactor != 1.0 || this.heightFactor != 1.0)) {
            // look for the parent container
            // for better or worse we search by id (should be configured in the attributes)
            // and not specifically by type
            View container = (View)getParent();
            // Walks up the ancestors and stops at the first one whose id matches.
            while (container != null) {
                if (container.getId() == this.parentId) {
                    // we have a match
                    ViewGroup.LayoutParams lp = container.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT fall back to the measured width. E.g. 400 wide, factor 0.5,
                        // padding 20 gives a cap of 180.
                        double adjustedWidth = lp.width > 0 ? lp.width : container.getMeasuredWidth();
                        adjustedWidth = (adjustedWidth * this.widthFactor) - paddingWidth;

                        double adjustedHeight = lp.height > 0 ? lp.height : container.getMeasuredHeight();
                        adjustedHeight = (adjustedHeight * this.heightFactor) - paddingHeight;

                        // The cap only shrinks the spec, and a non-positive cap is ignored.
                        if (adjustedWidth > 0 && specWidth > adjustedWidth)
                            specWidth = adjustedWidth;
                        if (adjustedHeight > 0 && specHeight > adjustedHeight)
                            specHeight = adjustedHeight;
                    }
                    break;
                }
                container = (View)container.getParent();
            }
        }

        // get the image's intrinsic values (bitmap dimensions or drawable view bounds)
        final Drawable d = getDrawable();
        if (d!=null) {
            // till we know better, we're content with the default measurement
            boolean noglue = true;

            if (matchWidth && matchHeight) {
                // scale to most limiting dimension
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // scale to limiting dimension
                    final double widthRatio = Math.abs(specWidth / intrinsicWidth);
                    final double heightRatio = Math.abs(specHeight / intrinsicHeight);
                    final double scale = Math.min(widthRatio, heightRatio);

                    // apply padding we deducted, then round to integer
                    double computedWidth = paddingWidth;
                    double computedHeight = paddingHeight;
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    computedWidth += (int) (scale*intrinsicWidth + 0.5);
                    computedHeight += (int) (scale*intrinsicHeight + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) computedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) computedHeight, MeasureSpec.EXACTLY));
                    noglue = false;
                }
            } else if (matchWidth) {
                // scale based on width
                double intrinsicWidth = d.getIntrinsicWidth();
                // A drawable without an intrinsic size (reported as -1 or 0) falls through to the
                // default measurement.
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();

                    // apply padding we deducted
                    double computedHeight = paddingHeight;
                    // Width keeps the incoming spec. E.g. content width 300 and intrinsic 600x400
                    // give height 200 plus padding.
                    computedHeight += (int) (specWidth * intrinsicHeight / intrinsicWidth + 0.5);
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) computedHeight, MeasureSpec.EXACTLY));
                    noglue = false;
                }
            } else if (matchHeight) {
                // scale based on height
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();

                    // apply padding we deducted
                    double computedWidth = paddingWidth;
                    computedWidth += (int) (specHeight * intrinsicWidth / intrinsicHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) computedWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    noglue = false;
                }
            }

            // Still true when neither flag is set or the intrinsic size is missing.
            if (noglue)
                // we're out of ideas
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // we're out of ideas
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
