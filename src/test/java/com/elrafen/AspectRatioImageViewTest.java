/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 bitmap, so its drawable is
 * twice as wide as it is tall. The measure helper builds the view from attributes, can add it to a
 * FrameLayout, and measures it exactly 400 wide and at most 400 tall. The test then checks the
 * sizes that follow from that ratio, from an anchor of 300 by 300, and from a layout with no
 * anchor.
 */
package com.elrafen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view measures to its drawable's aspect ratio, capped by its anchor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView measure(String adjust, String widthRatio, View parent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust);
        // The anchor attribute is only added together with a ratio, so a null ratio measures with
        // no anchor at all.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.maxSizeAnchor, "@android:id/list");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        if (parent != null) {
            ((FrameLayout) parent).addView(view);
        }
        // With adjust "height", a width of 400 and the 2:1 drawable give the expected height of
        // 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidthAndTheAnchorCapsBoth() {
        AspectRatioImageView view = measure("height", null, null);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(android.R.id.list);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        // With the anchor 300 wide and a ratio of 0.5, the width is expected to be 150, and the
        // 2:1 drawable then gives a height of 75.
        view = measure("height|width", "0.5", anchor);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // The content view holds nothing with the id android.R.id.list, so the ratio has nothing
        // to cap against and the height stays 200.
        FrameLayout unanchored = new FrameLayout(activity);
        activity.setContentView(unanchored);
        view = measure("height", "0.5", unanchored);
        assertEquals(200, view.getMeasuredHeight());
    }
}
