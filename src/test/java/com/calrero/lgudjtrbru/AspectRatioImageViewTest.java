/*
 * Robolectric tests of how AspectRatioImageView measures itself. The helper builds the view from
 * an attribute set, nests it in a FrameLayout with fixed 200 x 300 layout params and measures it
 * with AT_MOST specs. Each test then checks the measured size it gives the 400 x 200 cover.
 */
package com.calrero.lgudjtrbru;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** The 400 x 200 cover in a view with the given attributes, inside a 200 x 300 ancestor "root". */
	private static AspectRatioImageView measure(String fit, String widthRatio, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(android.R.attr.src, "@drawable/cover")
			.addAttribute(R.attr.fit, fit)
			.addAttribute(R.attr.heightRatio, "1")
			.addAttribute(R.attr.targetView, "@id/root")
			.addAttribute(R.attr.widthRatio, widthRatio)
			.build();
		FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		// setId gives the parent the id that the targetView attribute names.
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(200, 300));
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		root.addView(view);
		// AT_MOST bounds let the view come out smaller than offered, as the 1000 x 1000 case
		// shows.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void fitBothKeepsTheRatioWithinTheScaledAncestor() {
		// 200 * 0.5 caps the width at 100, so 400 x 200 scales by 0.25.
		AspectRatioImageView view = measure("width|height", "0.5", 1000, 1000);
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
	}

	@Test
	public void fitWidthTakesTheHeightFromTheAvailableWidth() {
		// A ratio of 1 on both sides leaves the ancestor out.
		AspectRatioImageView view = measure("width", "1", 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
