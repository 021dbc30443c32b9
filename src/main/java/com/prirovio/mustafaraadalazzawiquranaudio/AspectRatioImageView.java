/*
 * Sizes an ImageView so its drawable keeps its own proportions, using attributes read once in the
 * constructor. onMeasure first lowers the space offered by the measure specs to a fraction of a
 * chosen ancestor's size. It then either scales both intrinsic dimensions by one factor or derives
 * one side from the other, and passes the result to ImageView.onMeasure as EXACTLY specs. Without
 * a drawable, or with no adjust bit set, ImageView measures as usual.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double heightRatio;
    private final double widthRatio;
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the layout attributes first, then from defStyle; the TypedArray is
        // recycled right after the last read.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit mask: bit 1 adjusts width and bit 2 adjusts height, so 3 adjusts both.
        // The default of 0 leaves measuring to ImageView.
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap. The cap also applies only when one of the ratios
        // differs from 1.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        // Both ratios default to 1, meaning the whole ancestor size; 0.5 would allow half of it.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();
        final double widthScale;
        final double heightScale;

        // Starts from the spec sizes minus padding, so the limits apply to the image content; the
        // spec mode is not checked here.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // Limit the available size to a fraction of the configured ancestor view
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {
                if (parent.getId() == parentViewId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // An explicit pixel size in the ancestor's layout params wins;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // ancestor's last measured size, which is 0 before it has been measured.
                        final double width = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        final double tempWidth = (width * widthRatio) - widthPadding;
                        final double height = params.height > 0 ? params.height : parent.getMeasuredHeight();
                        final double tempHeight = (height * heightRatio) - heightPadding;

                        // A limit can only lower the available size, and a non-positive one is
                        // ignored. Example: ancestor 1000 wide, widthRatio 0.5 and padding 20 give
                        // 480, which replaces a spec width of 720.
                        if (tempWidth > 0 && maxWidth > tempWidth) {
                            maxWidth = tempWidth;
                        }
                        if (tempHeight > 0 && maxHeight > tempHeight) {
                            maxHeight = tempHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                final double iw = drawable.getIntrinsicWidth();
                final double ih = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall back to normal measuring,
                // as does a view with neither dimension limited.
                if (iw > 0 && ih > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
                    // An unspecified dimension, as in a scrolling container, sets no limit, so
                    // only the other one scales the image.
                    widthScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / iw);
                    heightScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / ih);

                    // The smaller factor makes the image fit both limits. Example: a 200x100
                    // drawable in 600x400 gives scales 3 and 4, so 3 is used and the view measures
                    // 600x300 plus padding.
                    final double scale = Math.min(widthScale, heightScale);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (iw * scale + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (ih * scale + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double iw = drawable.getIntrinsicWidth();
                if (iw > 0) {
                    final double ih = drawable.getIntrinsicHeight();

                    // Height follows the available width at the drawable's aspect, while the width
                    // spec passes through unchanged. Example: maxWidth 300 and a 200x100 drawable
                    // give a height of 150 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (maxWidth * ih / iw + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double ih = drawable.getIntrinsicHeight();
                if (ih > 0) {
                    final double iw = drawable.getIntrinsicWidth();

                    // Width follows the available height; maxHeight 150 with a 200x100 drawable
                    // gives a width of 300 plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * iw / ih + 0.5) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
