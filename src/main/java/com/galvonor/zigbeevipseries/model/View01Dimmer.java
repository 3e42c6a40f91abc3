/*
 * Binds one dimmer device to a toggle button and a seek bar, turns user actions into channel-1
 * switch or dimmer commands, and redraws both controls from the shared Device state. After each
 * command the controls lock and a spinner runs until a data callback or the three-second ViewBase
 * timer calls reLoadViewStatus. While the seek bar is being dragged, incoming data cannot move the
 * thumb.
 */
package com.galvonor.zigbeevipseries.model;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

public class View01Dimmer extends ViewBase {
    /**
     * Set from the start of a seek-bar drag until afterClick; while it is true, reLoadViewStatus
     * returns without touching the controls.
     */
    private boolean doNotChangeFromReceiveData;
    private ToggleButton mControlButton;
    private SeekBar mSeekBar;
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            byte[] ipAddress = controlData.getIpAddress();
            byte channel = 1;
            // Only user presses send commands; the setChecked calls in LoadViewStatus also fire
            // this listener but are skipped here.
            if (buttonView.isPressed()) {
                if (isChecked) {
                    sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x01, (byte) 0x00));
                } else {
                    sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x00,(byte) 0x00));
                }
                afterClick();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            doNotChangeFromReceiveData = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = mSeekBar.getProgress();
            byte[] ipAddress = controlData.getIpAddress();
            // Low positions count as off: a release at 3 sends a channel-1 off switch command,
            // while a release at 50 sends a dimmer command carrying 50.
            if (progress <= 4) {
                byte channel = 1;
                sendControlCommand(PreparetiveData.prepareSwitchData(ipAddress, channel, (byte) 0x00, (byte) 0x00));
            }else {
                sendControlCommand(PreparetiveData.prepareDimmerData(ipAddress, (byte) progress));
            }
            // This also clears the drag flag, so the next reLoadViewStatus, from data or from the
            // timer, redraws the controls.
            afterClick();
        }
    };

    public View01Dimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDataReceived(byte[] ipAddress, int channel, byte... status) {
        // Ignores the channel and status arguments and redraws from controlData.
        reLoadViewStatus();
    }

    @Override
    public void initView() {
        // The null check makes lookup and listener wiring run once, even if loadDeviceData is
        // called again.
        if (mControlButton == null) {
            super.initView();
            mControlButton = (ToggleButton) findViewById(R.id.controlDimmerBtn);
            mSeekBar = (SeekBar) findViewById(R.id.dimmer_Seekbar);
            mControlButton.setOnCheckedChangeListener(listener);
            setUseEventEnable(isDisable);

            // Only in this mode are the controls enabled and the seek-bar listener attached first;
            // otherwise the state is only shown.
            if (isDisable) {
                mSeekBar.setOnSeekBarChangeListener(seekBarListener);
                reLoadViewStatus();
            }else {
                LoadViewStatus();
            }
        }
    }

    private void setUseEventEnable(boolean isEnabled) {
        mControlButton.setEnabled(isEnabled);
        mSeekBar.setEnabled(isEnabled);
    }

    private void afterClick() {
        doNotChangeFromReceiveData = false;
        openDisableTimer();
        setUseEventEnable(false);
        rotateAnim();
    }

    public void reLoadViewStatus() {
        if (!doNotChangeFromReceiveData && context != null) {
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
        // Any positive channel-1 value counts as on, and the same value becomes the seek-bar
        // position.
        if (state > 0) {
            mControlButton.setChecked(true);
        } else {
            mControlButton.setChecked(false);
        }

        // The listener is detached during the programmatic setProgress, so none of its callbacks
        // run for this update.
        mSeekBar.setOnSeekBarChangeListener(null);
        mSeekBar.setProgress(state);
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }
}
