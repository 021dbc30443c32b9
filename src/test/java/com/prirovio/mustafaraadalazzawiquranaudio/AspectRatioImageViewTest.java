/*
 * Measures AspectRatioImageView under AT_MOST specs with a 600 by 400 drawable, a 3:2 ratio. It
 * covers each adjust mode and a named ancestor whose size, multiplied by the width and height
 * ratios, limits the space.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The activity is only constructed, never created, and serves only as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, String parentViewId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // The three ratio attributes are set together or not at all.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.parentViewId, parentViewId);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesItselfToTheDrawablesAspectRatio() {
        AspectRatioImageView width = view("width", null, null, null);
        measure(width, 300, 1000);
        // A width of 300 sets the height to 300 × 400 / 600 = 200.
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null, null);
        measure(height, 1000, 200);
        // A height of 200 sets the width to 200 × 600 / 400 = 300.
        assertEquals(300, height.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null, null);
        measure(both, 1200, 400);
        // In a 1200 by 400 space the height is the limit, and 400 × 600 / 400 gives a width of
        // 600.
        assertEquals(600, both.getMeasuredWidth());
        assertEquals(400, both.getMeasuredHeight());
        // a vertical scroll leaves the height unspecified: the width alone scales the image
        both.measure(MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 1200 × 400 / 600 = 800.
        assertEquals(800, both.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheSpace() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView capped = view("width|height", "0.5", "0.5", "@id/recycler");
        parent.addView(capped);
        measure(capped, 1200, 1200);
        // The ancestor's 1000 by 1000, scaled by 0.5, caps the space at 500 by 500. A width of 500
        // gives a height of 500 × 400 / 600 = 333.3, measured as 333.
        assertEquals(500, capped.getMeasuredWidth());
        assertEquals(333, capped.getMeasuredHeight());
    }
}
