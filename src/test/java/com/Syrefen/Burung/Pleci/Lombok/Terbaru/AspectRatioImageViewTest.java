/*
 * Measures an AspectRatioImageView that holds a 200×100 bitmap, under exact 400×100 specs, in two
 * settings. In one, it is nested below a FrameLayout whose id is the view's parentId and whose
 * width is set; in the other, it is the activity's content alone. The assertions fix how the
 * bitmap's ratio, widthRatio and that FrameLayout's width combine.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView, made from its XML attributes as the README's layout example sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * The view sits two levels below the FrameLayout with id music_controls, whose layout params
	 * carry the given width; none of these layouts is added to the activity's window.
	 */
	private static int[] measure(String widthRatio, int ancestorWidth) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.music_controls);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(ancestorWidth, 1000));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.limits, "width|height")
				.addAttribute(R.attr.parentId, "@id/music_controls")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		parent.addView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void itTakesItsDrawablesAspectRatioAndTheAncestorsCap() {
		// With widthRatio 1.0 and a 1000-wide ancestor, the size follows the bitmap, 200×100,
		// rather than the 400×100 offered.
		int[] free = measure("1.0", 1000);
		assertEquals(200, free[0]);
		assertEquals(100, free[1]);
		// With widthRatio 0.5 and a 300-wide ancestor, the width is 0.5 × 300 = 150 and the height
		// keeps the 2:1 bitmap ratio, 75.
		int[] capped = measure("0.5", 300);
		assertEquals(150, capped[0]);
		assertEquals(75, capped[1]);
	}

	@Test
	public void withoutTheAncestorInItsWindowItTakesTheGivenSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.limits, "width|height")
				.addAttribute(R.attr.parentId, "@id/music_controls")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// With no music_controls ancestor, the 0.5 widthRatio has no effect, and the size is the
		// bitmap's 200×100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
