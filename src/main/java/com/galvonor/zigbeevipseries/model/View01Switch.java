/*
 * Controls a one-channel switch through a single toggle button and sends a channel-1 on or off
 * command when the user presses it. Each press disables the button and starts the spinner and the
 * three-second timer from ViewBase. reLoadViewStatus is reached from a valid data report or from
 * that timer; it stops both, re-enables the button and sets it from the channel-1 status in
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

/**
 * 01SW設備
 */
public class View01Switch extends ViewBase {
    private ToggleButton mSwitchBtn;
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked in loadViewStatus also reaches this listener; the pressed check keeps
            // those redraws from sending commands.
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

    public View01Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDataReceived(byte[] ipAddress, int channel, byte... status) {
        // Needs channel 1 and more than one status byte; the bytes themselves are not read, since
        // the button is redrawn from controlData.
        if (status.length > 1 && channel == 1) {
            reLoadViewStatus();
        } else {
            Log.e("ZGB", "receive error data. 01SW channel =" + channel + ",status=" + PreparetiveData.getStrBytes(status));
        }
    }


    @Override
    public void initView() {
        if (mSwitchBtn == null) {
            super.initView();
            mSwitchBtn = (ToggleButton) findViewById(R.id.device_bulb);
            setUseEventEnable(isDisable);
            // When isDisable is false, the button stays disabled, gets no listener, and shows the
            // current state only once.
            if (isDisable) {
                mSwitchBtn.setOnCheckedChangeListener(listener);
                reLoadViewStatus();
            } else {
                loadViewStatus();
            }
        }
    }

    private void setUseEventEnable(boolean isEnabled) {
        mSwitchBtn.setEnabled(isEnabled);
    }

    private void afterClick() {
        openDisableTimer();
        setUseEventEnable(false);
        rotateAnim();
    }


    public void reLoadViewStatus() {
        // runOnUiThread is needed because the timer's callback arrives on a background Timer
        // thread; the context must be an Activity for the cast.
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
        byte state = controlData.getChannelStatus(1);
        if (state == 1) {
            mSwitchBtn.setChecked(true);
        } else {
            mSwitchBtn.setChecked(false);
        }
    }
}
