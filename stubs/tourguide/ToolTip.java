/*
 * Stand-in for the TourGuide library's ToolTip (see TourGuide.java): the text and look of the tip.
 */
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;

public class ToolTip {

    String title;
    String description;
    int backgroundColor = Color.WHITE;
    boolean shadow;
    int gravity = Gravity.BOTTOM;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /**
     * Gravity.TOP shows the tip above the target, anything else below it.
     */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    String getText() {
        if (title == null)
            return description;
        return description == null ? title : title + "\n" + description;
    }
}
