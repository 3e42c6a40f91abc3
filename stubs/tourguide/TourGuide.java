/*
 * Stand-in for the TourGuide tutorial library (package tourguide.tourguide), which no registry
 * serves. It holds only what this app calls: playOn shows the tooltip's title and description
 * over the activity beside the target view (centred when there is none), with a dimming layer when
 * an Overlay is set and a dot on the target when a Pointer is set; cleanUp removes it all.
 * Touches pass through to the screen below.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    public enum Technique {
        Click
    }

    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private Pointer pointer;
    private FrameLayout layer;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide playOn(View target) {
        cleanUp();
        layer = new FrameLayout(activity);
        if (overlay != null)
            layer.setBackgroundColor(0x66000000);
        int[] location = new int[2];
        if (target != null)
            target.getLocationInWindow(location);
        if (pointer != null && target != null) {
            View dot = new View(activity);
            dot.setBackgroundColor(Color.WHITE);
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(24, 24);
            dotParams.leftMargin = location[0] + target.getWidth() / 2 - 12;
            dotParams.topMargin = location[1] + target.getHeight() / 2 - 12;
            layer.addView(dot, dotParams);
        }
        if (toolTip != null) {
            TextView tip = new TextView(activity);
            tip.setText(toolTip.getText());
            tip.setTextColor(Color.BLACK);
            tip.setBackgroundColor(toolTip.backgroundColor);
            tip.setPadding(24, 16, 24, 16);
            if (toolTip.shadow)
                tip.setElevation(8);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (target == null) {
                params.gravity = Gravity.CENTER;
            } else {
                tip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                params.leftMargin = location[0];
                params.topMargin = toolTip.gravity == Gravity.TOP
                        ? Math.max(0, location[1] - tip.getMeasuredHeight())
                        : location[1] + target.getHeight();
            }
            layer.addView(tip, params);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public void cleanUp() {
        if (layer != null && layer.getParent() != null)
            ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
    }
}
