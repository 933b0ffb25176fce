/*
 * Measures an AspectRatioImageView that holds a 200 by 100 bitmap, a 2:1 ratio, under exact
 * measure specs for each matching mode and under an ancestor that sets ratios. The view is built
 * from attribute sets created in code. A last test reads Glide's private decodeFormat field to
 * check the options that the module named in the manifest applies.
 */
package com.cyrevik.Adel_Ryyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewsTest extends AppTestCase {
    private static final int EXACTLY = View.MeasureSpec.EXACTLY;

    private static AspectRatioImageView view(String match, String widthRatio, String heightRatio, boolean relative) {
        // Ratio attributes are added only when given. The relative case points at @id/recycler,
        // the id the ancestor test gives its FrameLayout.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        if (relative) attrs.addAttribute(R.attr.relativeToViewId, "@id/recycler");
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), set);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(Host.app().getResources(), bitmap);
        // A target density equal to the bitmap's keeps the drawable's intrinsic size at 200 by
        // 100, with no scaling.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, EXACTLY), View.MeasureSpec.makeMeasureSpec(height, EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        // Matching width gives a height of 300 × 100 / 200 = 150; matching height gives a width of
        // 300 × 200 / 100 = 600.
        assertEquals(150, measure(view("width", null, null, false), 300, 300)[1]);
        assertEquals(600, measure(view("height", null, null, false), 300, 300)[0]);
        int[] both = measure(view("width|height", null, null, false), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);

        AspectRatioImageView plain = view("width|height", null, null, false);
        // A ColorDrawable has no intrinsic size, so there is no ratio to keep and the exact 300 by
        // 250 stays.
        plain.setImageDrawable(new ColorDrawable(0xFF000000));
        int[] size = measure(plain, 300, 250);
        assertEquals(300, size[0]);
        assertEquals(250, size[1]);
    }

    @Test
    public void anAncestorWithRatiosLimitsTheBox() {
        FrameLayout ancestor = new FrameLayout(Host.app());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(100, 400));
        AspectRatioImageView view = view("width|height", "0.5", "0.5", true);
        ancestor.addView(view);

        // The ancestor's 100 by 400 size scaled by 0.5 gives a 50 by 200 box; the 2:1 image fits
        // that box at 50 by 25.
        int[] size = measure(view, 300, 300);
        assertEquals(50, size[0]);
        assertEquals(25, size[1]);
    }

    @Test
    public void glideLoadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(Host.app());
        // The field is private, so it is read through reflection; the test expects the Glide built
        // from the manifest to prefer ARGB_8888.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
