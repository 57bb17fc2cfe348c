/*
 * Checks two pieces of image handling under Robolectric: how AspectRatioImageView sizes itself
 * from its attributes, a 200x100 drawable and an optional target view, and the decode format that
 * the app's Glide configuration sets.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    @Test
    public void aspectRatioImageViewKeepsItsDrawablesRatioWithinTheTarget() {
        // The activity supplies a themed context and a real content view for the case where no
        // target is found.
        Activity activity = Robolectric.buildActivity(Html159315.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.targetViewId, "@android:id/content")
                .build();
        // This FrameLayout stands in as the target, with 400x200 layout params and the content id
        // that targetViewId refers to.
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.content);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        target.addView(image);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int exactly400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);

        // Under exact 400x400 specs the view settles on 200x100, i.e. the drawable's 2:1 ratio
        // kept inside the 400x200 target.
        image.measure(exactly400, exactly400);
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());

        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView free = new AspectRatioImageView(activity, attrs);
        free.setImageDrawable(image.getDrawable());
        // With only width adjusted and no target, the height follows the drawable's ratio: 300 / 2
        // = 150.
        free.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), exactly400);
        assertEquals(150, free.getMeasuredHeight());

        // A target that no ancestor carries leaves the view uncapped.
        attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.targetViewId, "@android:id/empty")
                .build();
        AspectRatioImageView lost = new AspectRatioImageView(activity, attrs);
        lost.setImageDrawable(image.getDrawable());
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(lost);
        lost.measure(exactly400, exactly400);
        assertEquals(200, lost.getMeasuredHeight());
    }

    @Test
    public void glideBuiltInTheAppAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read through reflection.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
