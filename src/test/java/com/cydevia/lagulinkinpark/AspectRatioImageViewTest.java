/*
 * Checks each adjustRatio mode of AspectRatioImageView by measuring a 200x100 bitmap drawable
 * against fixed measure specs.
 */
package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    // A 200x100 image measured in the given space, sized by the given adjustRatio flag
    private static int[] measure(String adjustRatio, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjustRatio, adjustRatio).build());
        BitmapDrawable image = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Matching the drawable's density to the bitmap's keeps its intrinsic size at 200x100, so
        // the ratio stays exactly 2:1.
        image.setTargetDensity(image.getBitmap().getDensity());
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesItselfFromItsAttributes() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // heightFromWidth: an exact width of 300 gives a height of 300 * 100 / 200 = 150.
        assertEquals(150, measure("heightFromWidth", exactly300, upTo1000)[1]);
        // widthFromHeight: an exact height of 300 gives a width of 300 * 200 / 100 = 600, even
        // though the width spec is an exact 1000.
        assertEquals(600, measure("widthFromHeight", MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), exactly300)[0]);
        // fitBoth in a 300x300 square: the width limits, so the result is 300 wide and 150 high.
        int[] fit = measure("fitBoth", exactly300, exactly300);
        assertEquals(300, fit[0]);
        assertEquals(150, fit[1]);
    }
}
