/*
 * Shows one IR device as a single button that, when enabled, opens IrControlDialog with the Device
 * passed in the intent extras; it neither sends commands nor reacts to incoming data.
 */
package com.galvonor.zigbeevipseries.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.activity.IrControlDialog;

public class View01Ir extends ViewBase {
    private ImageButton mIrButton;

    public View01Ir(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDataReceived(byte[] ipAddress, int channel, byte... status) {

    }

    @Override
    public void initView() {
        if (mIrButton == null) {
            super.initView();
            mIrButton = (ImageButton) findViewById(R.id.device_irbtn);
            // The button is enabled and given a click listener only when isDisable is true.
            setUseEventEnable(isDisable);

            if (isDisable) {
                mIrButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, IrControlDialog.class);
                        Bundle bundle = new Bundle();
                        // Device is stored under the key "Device", so the dialog must read it back
                        // with that same key.
                        bundle.putSerializable("Device", controlData);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    private void setUseEventEnable(boolean isEnabled) {
        mIrButton.setEnabled(isEnabled);
    }

    /**
     * Left empty because this button has no state to redraw from controlData.
     */
    public void reLoadViewStatus() {

    }
}
