/*
 * Curtain control panel on ViewBase with two toggle buttons and a stop button. A user press sends
 * PreparetiveData.prepareCurtainData for the device IP from controlData through
 * sendControlCommand, with 1 for left, 2 for right and 0 for stop or un-toggle. It then locks the
 * buttons and starts the disable timer and rotation animation. Data for channel 1 with more than
 * one status byte triggers reLoadViewStatus. That method unlocks the buttons on the UI thread and
 * sets the toggles from the stored channel 1 state.
 */
package com.galvonor.zigbeevipseries.model;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

/**
 * 窗帘类
 */

public class View01Curtain extends ViewBase {

    private ToggleButton mLeftBtn, mRightBtn;
    private ImageButton mStopBtn;

    public View01Curtain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The mLeftBtn check makes the setup run only once. The buttons are enabled exactly when
     * isDisable is true, and only then are listeners attached; otherwise the stored state is only
     * shown.
     */
    @Override
    public void initView() {
        if (mLeftBtn == null) {
            super.initView();

            mLeftBtn = (ToggleButton) this.findViewById(R.id.device_curtain_left);
            mRightBtn = (ToggleButton) this.findViewById(R.id.device_curtain_right);
            mStopBtn = (ImageButton) this.findViewById(R.id.device_curtain_stop);

            setUseEventEnable(this.isDisable);
            if (isDisable) {
                //添加事件
                mLeftBtn.setOnCheckedChangeListener(toggleBtnListener);
                mRightBtn.setOnCheckedChangeListener(toggleBtnListener);
                mStopBtn.setOnClickListener(listener);

                reLoadViewStatus();
            } else
                LoadViewStatus();
        }
    }

    //设置View可视化可用性
    private void setUseEventEnable(boolean isEnabled) {
        mLeftBtn.setEnabled(isEnabled);
        mRightBtn.setEnabled(isEnabled);
        mStopBtn.setEnabled(isEnabled);
    }

    //触发事件后的执行事件
    private void afterClick() {
        openDisableTimer();//设置延时控制屏蔽标示
        setUseEventEnable(false);//设置关闭事件可用性
        rotateAnim();//启动动画
    }

    //按钮状态改变时的监听事件
    private CompoundButton.OnCheckedChangeListener toggleBtnListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed is true only for a user touch. setChecked calls from LoadViewStatus also
            // trigger this listener, and this check keeps those refreshes from sending commands.
            byte[] ip = controlData.getIpAddress();
            //对按钮的状态归类 判断按钮之间的关系
            if (buttonView.isPressed()) {
                if (mLeftBtn == buttonView) {
                    if (isChecked) {
                        sendControlCommand(PreparetiveData.prepareCurtainData(ip, (byte) 1));
                    } else {
                        sendControlCommand(PreparetiveData.prepareCurtainData(ip, (byte) 0));
                    }
                } else if (mRightBtn == buttonView) {
                    if (isChecked) {
                        sendControlCommand(PreparetiveData.prepareCurtainData(ip, (byte) 2));
                    } else {
                        sendControlCommand(PreparetiveData.prepareCurtainData(ip, (byte) 0));
                    }
                }
                afterClick();
            }
        }
    };

    //实体按钮的点击事件
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //发送停止命令
            byte[] ip = controlData.getIpAddress();
            // afterClick locks the panel even if the view is not the stop button.
            if (v == mStopBtn) {
                sendControlCommand(PreparetiveData.prepareCurtainData(ip, (byte) 0));
            }
            afterClick();
        }
    };


    @Override
    public void onDataReceived(byte[] ip, int channel, byte... status) {
        // The status bytes are not read here; the refresh takes channel 1's state from
        // controlData.getChannelStatus.
        if (status.length > 1 && channel == 1)
            reLoadViewStatus();
        else
            Log.e("ZGB", "receive error data. 01Curtain channel =" + channel
                    + ",status=" + PreparetiveData.getStrBytes(status));
    }

    //刷新面板显示数据
    @Override
    public void reLoadViewStatus() {
        // The context must be an Activity, since it is cast to one. Posting through runOnUiThread
        // keeps the view changes on the UI thread whichever thread calls this.
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lock set by afterClick ends here, when the device reports back.
                    closeDisableTimer();
                    stopRotateAnim();
                    setUseEventEnable(true);
                    LoadViewStatus();
                }
            });
        }
    }

    private void LoadViewStatus() {
        // 1 checks only the left toggle, 2 only the right, and 0 neither; any other value is
        // logged and leaves the toggles as they were.
        byte state = controlData.getChannelStatus(1);
        if (state == 1) {
            mLeftBtn.setChecked(true);
            mRightBtn.setChecked(false);
        } else if (state == 2) {
            mLeftBtn.setChecked(false);
            mRightBtn.setChecked(true);
        } else if (state == 0) {
            mLeftBtn.setChecked(false);
            mRightBtn.setChecked(false);
        } else {
            Log.e("ZGB","01Curtain current state data is error state="+state);
        }
    }
}
