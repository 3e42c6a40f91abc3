/*
 * Shared base for the device tiles: loadDeviceData stores the Device and the mode flag, registers
 * a weak back-reference on the device when controls are active, then calls the subclass initView.
 * Subclasses send commands through the TCP service singleton. They use the disable timer and the
 * rotating refresh icon to lock their controls until reLoadViewStatus runs.
 */
package com.galvonor.zigbeevipseries.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.interfaces.ISerialPortListener;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ViewBase extends RelativeLayout implements ISerialPortListener {
    protected Context context;
    protected Device controlData;
    private TextView deviceName;
    private Timer mDisableTimer;
    private ImageView mRotateView;
    protected boolean isDisable;

    public ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Cancels any pending timer first so that only one three-second timeout is active; its
     * callback runs on the Timer's thread, so reLoadViewStatus implementations must switch to the
     * UI thread.
     */
    protected void openDisableTimer() {
        if (mDisableTimer != null) {
            mDisableTimer.cancel();
        }
        mDisableTimer = new Timer();
        mDisableTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reLoadViewStatus();
            }
        }, 3000);

    }

    protected void closeDisableTimer() {
        if (mDisableTimer != null) {
            mDisableTimer.cancel();
        }
    }

    protected synchronized void rotateAnim() {
        // The refresh icon is looked up on first use and kept.
        if (mRotateView == null) {
            mRotateView = (ImageView) findViewById(R.id.refresh);
        }
        mRotateView.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        mRotateView.startAnimation(operatingAnim);
    }

    protected synchronized void stopRotateAnim() {
        // Does nothing if rotateAnim has never run, since the icon is then still unset.
        if (mRotateView != null) {
            mRotateView.clearAnimation();
            mRotateView.setVisibility(View.INVISIBLE);
        }
    }

    public void loadDeviceData(Device device, boolean isDisable) {
        this.isDisable = isDisable;
        // controlData must be set before initView, which reads its name.
        controlData = device;
        if (isDisable) {
            // A weak reference lets the device hold this view without keeping it from being
            // garbage collected.
            device.setViewWeakReference(new WeakReference<ViewBase>(this));
        }
        initView();
    }


    protected void sendControlCommand(byte[] data) {
        TCPConnectionService service = TCPConnectionService.getinstance();
        service.sendTcpData(data);
    }

    /**
     * Subclasses call this first in their own initView; a null name leaves the layout's existing
     * text unchanged.
     */
    public void initView() {
        deviceName = (TextView) findViewById(R.id.deviceName);
        if (controlData.getName() != null) {
            deviceName.setText(controlData.getName());
        }
    }

    public Device getControlData() {
        return controlData;
    }

    @Override
    abstract public void onDataReceived(byte[] ipAddress, int channel, byte... status);

    abstract public void reLoadViewStatus();

}
