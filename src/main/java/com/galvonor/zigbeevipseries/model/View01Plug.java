/*
 * Drives a single-channel plug as one toggle button: a user press sends a channel-1 on or off
 * command, then the button locks and a spinner runs. The lock ends when a valid data callback or
 * ViewBase's three-second timer calls reLoadViewStatus, which redraws the button from the
 * channel-1 status held in controlData.
 */
package com.galvonor.zigbeevipseries.model;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

public class View01Plug extends ViewBase {
    private ToggleButton mPlugBtn;
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Filters out the setChecked calls made by LoadViewStatus, which also trigger this
            // listener, so only real presses send commands.
            if (buttonView.isPressed()) {
                byte[] ipAddress = controlData.getIpAddress();
                byte channel = 1;
                if (isChecked) {
                    sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x01, (byte) 0x00));
                } else {
                    sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x00,(byte) 0x00));
                }
                afterClick();
            }
        }
    };

    public View01Plug(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView() {
        if (mPlugBtn == null) {
            super.initView();
            mPlugBtn = (ToggleButton) findViewById(R.id.device_plug);
            setUseEventEnable(isDisable);
            if (isDisable) {
                mPlugBtn.setOnCheckedChangeListener(listener);
                reLoadViewStatus();
            } else {
                LoadViewStatus();
            }
        }
    }

    private void setUseEventEnable(boolean isEnabled) {
        mPlugBtn.setEnabled(isEnabled);
    }

    private void afterClick() {
        openDisableTimer();
        setUseEventEnable(false);
        rotateAnim();
    }

    @Override
    public void onDataReceived(byte[] ipAddress, int channel, byte... status) {
        // A report counts only for channel 1 with at least two status bytes; channel 2, or a
        // one-byte status, is logged and ignored, which leaves the timer to unlock the button.
        if (status.length > 1 && channel == 1) {
            reLoadViewStatus();
        } else {
            Log.e("ZGB", "receive error data. PLUG channel =" + channel + ",status=" + PreparetiveData.getStrBytes(status));
        }
    }

    public void reLoadViewStatus() {
        // Posted to the UI thread because the disable timer calls this from its own Timer thread;
        // the cast requires the context to be an Activity.
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDisableTimer();
                    stopRotateAnim();
                    setUseEventEnable(true);
                    LoadViewStatus();
                }
            });
        }
    }

    private void LoadViewStatus() {
        byte state = controlData.getChannelStatus(1);
        // Only a value of exactly 1 shows as on; 0, 2 or any other value shows as off.
        if (state == 1) {
            mPlugBtn.setChecked(true);
        } else {
            mPlugBtn.setChecked(false);
        }
    }

}
