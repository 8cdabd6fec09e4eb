/*
 * Checks under Robolectric that the slide view hides itself only once an upward drag on its main
 * layout covers more than half of its height.
 */
package com.zalveto.baselockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideToUnlockViewTest {

    /**
     * Sends one down, move and up sequence at x 100, 400 ms apart, so the drag jumps from fromY to
     * toY in a single move.
     */
    private static void drag(View target, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, 100, toY, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void hidesAfterAnUpwardDragPastHalfItsHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideToUnlockView slide = new SlideToUnlockView(activity);
        activity.setContentView(slide);
        // Measured and laid out by hand at 500 by 1000, so half its height is a known 500 pixels.
        slide.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        slide.layout(0, 0, 500, 1000);
        assertNotNull(slide.getLockClockView());
        View main = slide.findViewById(R.id.relativeLayoutMain);

        // 900 to 700 is 200 pixels up, under half, so the view stays visible; 900 to 300 is 600,
        // over half, so it becomes GONE.
        drag(main, 900, 700);
        assertEquals(View.VISIBLE, slide.getVisibility());
        drag(main, 900, 300);
        assertEquals(View.GONE, slide.getVisibility());
    }
}
