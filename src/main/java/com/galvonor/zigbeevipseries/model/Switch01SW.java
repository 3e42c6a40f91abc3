/*
 * Switch panel on ViewBase whose data callback and status reload both do nothing, so incoming data
 * leaves the view unchanged.
 */
package com.galvonor.zigbeevipseries.model;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 开关类
 */

public class Switch01SW extends ViewBase {

    public Switch01SW(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDataReceived(byte[] ip, int channel, byte... status) {

    }

    @Override
    public void reLoadViewStatus() {

    }
}
