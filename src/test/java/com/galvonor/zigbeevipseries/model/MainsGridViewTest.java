/*
 * Tests MainsGridView's pull gestures and tips by feeding raw touch events to onTouchEvent on a
 * grid hosted in a bare activity. Each code the grid passes to its refresh listener is appended to
 * asked, so a test can read which room change was requested, or see that none was. The main looper
 * is idled after each adapter change so the grid is laid out before any touch arrives.
 */
package com.galvonor.zigbeevipseries.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainsGridViewTest {

    private MainsGridView grid;
    private final List<Integer> asked = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new MainsGridView(activity);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        grid.setOnRefreshListener(asked::add);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a single-pointer event at x 10 with equal down and event times, and calls
     * onTouchEvent directly instead of dispatching it through the window.
     */
    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /** Drags by dy, lets go, then drags the same way again. */
    private void dragTwice(int dy) {
        // With dy 300 the moves go to 700 and then 475; with dy -40 they go to 360 and then 390,
        // so the second drag is a quarter of the first.
        touch(MotionEvent.ACTION_DOWN, 400);
        touch(MotionEvent.ACTION_MOVE, 400 + dy);
        touch(MotionEvent.ACTION_UP, 400 + dy);
        touch(MotionEvent.ACTION_DOWN, 400);
        touch(MotionEvent.ACTION_MOVE, 400 + dy / 4);
    }

    @Test
    public void draggingPastTheTopTwiceAsksForThePreviousRoom() {
        // Pulling down 300 px and then pulling again reveals the top view through a positive top
        // padding and reports LASTROOM.
        dragTwice(300);
        assertTrue(grid.getTopView().getPaddingTop() > 0);
        assertEquals(MainsGridView.LASTROOM, (int) asked.get(0));
    }

    @Test
    public void draggingPastTheFootTwiceAsksForTheNextRoom() {
        dragTwice(-300);
        assertEquals(MainsGridView.NEXTROOM, (int) asked.get(0));
    }

    @Test
    public void aShortDragArmsNothing() {
        // A 40 px pull up followed by a 10 px one is too small to report anything.
        dragTwice(-40);
        assertTrue(asked.isEmpty());
    }

    @Test
    public void aGridLongerThanTheScreenScrollsUnderTheFinger() {
        // Sixty rows are more than the grid can show at once, so a finger path from 400 to 100 in
        // 50 px steps scrolls the grid and moves the first visible row past 0.
        String[] items = new String[60];
        Arrays.fill(items, "device");
        grid.setAdapter(new ArrayAdapter<>(grid.getContext(), android.R.layout.simple_list_item_1, items));
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_DOWN, 400);
        for (int y = 350; y >= 100; y -= 50)
            touch(MotionEvent.ACTION_MOVE, y);
        touch(MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getFirstVisiblePosition() > 0);
    }

    @Test
    public void reloadSetsTheTips() {
        TextView top = grid.getTopView().findViewById(R.id.tip);
        TextView foot = grid.getFootView().findViewById(R.id.tip);
        // reload(1) stands for a middle room, with a "pull" tip at both ends. 0 is the first room
        // and LASTONE the last, and each replaces the tip at its own end with the no-more message.
        grid.reload(1);
        assertEquals("Pull down for the previous room", top.getText().toString());
        assertEquals("Pull up for the next room", foot.getText().toString());
        grid.reload(0);
        assertEquals("No more rooms", top.getText().toString());
        grid.reload(MainsGridView.LASTONE);
        assertEquals("No more rooms", foot.getText().toString());
    }
}
