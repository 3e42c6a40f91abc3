/*
 * Shows a two-channel switch as two toggle buttons that share one listener, which maps the pressed
 * button to channel 1 or 2 and sends the matching on or off command. After any press both buttons
 * lock and a spinner runs. The lock ends when reLoadViewStatus, triggered by a data report for
 * either channel or by ViewBase's three-second timer, re-enables them and redraws both from
 * controlData.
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

public class View02Switch extends ViewBase {
    private ToggleButton mSwitchBtn1;
    private ToggleButton mSwitchBtn2;
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isPressed()) {
                byte[] ipAddress = controlData.getIpAddress();
                // The shared listener picks the channel by comparing the button reference, so a
                // press on mSwitchBtn2 sends channel 2.
                if (buttonView == mSwitchBtn1) {
                    byte channel = 1;
                    if (isChecked) {
                        sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x01, (byte) 0x00));
                    } else {
                        sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x00,(byte) 0x00));
                    }
                }else if (buttonView == mSwitchBtn2){
                    byte channel = 2;
                    if (isChecked) {
                        sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x01, (byte) 0x00));
                    } else {
                        sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x00,(byte) 0x00));
                    }
                }
                // Locks both buttons, not just the pressed one, until the next redraw.
                afterClick();
            }
        }
    };

    public View02Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDataReceived(byte[] ipAddress, int channel, byte... status) {
        // Accepts only channels 1 and 2 with more than one status byte; channel 0 or 3 is logged
        // and ignored, and any accepted report redraws both buttons.
        if (status.length > 1 && channel <= 2 && channel > 0) {
            reLoadViewStatus();
        } else {
            Log.e("ZGB", "receive error data. 02SW channel =" + channel + ",status=" + PreparetiveData.getStrBytes(status));
        }
    }

    @Override
    public void initView() {
        // Checking only the first button is enough because both are looked up together in this
        // block.
        if (mSwitchBtn1 == null) {
            super.initView();
            mSwitchBtn1 = (ToggleButton) findViewById(R.id.device_bulb1);
            mSwitchBtn2 = (ToggleButton) findViewById(R.id.device_bulb2);
            setUseEventEnable(isDisable);
            if (isDisable) {
                mSwitchBtn1.setOnCheckedChangeListener(listener);
                mSwitchBtn2.setOnCheckedChangeListener(listener);
                reLoadViewStatus();
            } else {
                loadViewStatus();
            }
        }
    }

    private void setUseEventEnable(boolean isEnabled) {
        mSwitchBtn1.setEnabled(isEnabled);
        mSwitchBtn2.setEnabled(isEnabled);
    }

    private void afterClick() {
        openDisableTimer();
        setUseEventEnable(false);
        rotateAnim();
    }


    public void reLoadViewStatus() {
        // Runs the redraw on the UI thread since the timer callback comes from a Timer thread; a
        // context that is not an Activity would fail the cast.
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDisableTimer();
                    stopRotateAnim();
                    setUseEventEnable(true);
                    loadViewStatus();
                }
            });
        }
    }

    private void loadViewStatus() {
        // Each channel is read separately, and only a value of exactly 1 turns its button on.
        byte state = controlData.getChannelStatus(1);
        if (state == 1) {
            mSwitchBtn1.setChecked(true);
        } else {
            mSwitchBtn1.setChecked(false);
        }
        byte state2 = controlData.getChannelStatus(2);
        if (state2 == 1) {
            mSwitchBtn2.setChecked(true);
        } else {
            mSwitchBtn2.setChecked(false);
        }
    }
}
