/*
 * Sends the package chosen on the air-conditioner dialog as an IR control command to the device
 * passed in the "Device" intent extra. The command goes through the shared TCPConnectionService
 * instance. The message is ignored, and the status text is hidden.
 */
package com.galvonor.zigbeevipseries.activity;

import android.os.Bundle;
import android.view.View;

import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

public class IrControlDialog extends AirConditionDialog {

    private Device device;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The device is read only after super.onCreate, which is fine because it is needed only
        // when a button is clicked.
        device = ( Device )getIntent().getSerializableExtra( "Device" );
        showText.setVisibility( View.INVISIBLE );
    }

    @Override
    public void sendIRData( StatusPackage pg, Object message ) {
        sendMsgToZGB( pg );
    }

    private void sendMsgToZGB( StatusPackage pg ){
        TCPConnectionService service = TCPConnectionService.getinstance();
        // The device's address and the package's kind, command and value are packed into a single
        // control frame.
        byte[] sdt = PreparetiveData.prepareControlIRData( device.getIpAddress(),pg.kind,pg.command,pg.value );
        service.sendTcpData( sdt );
    }
}
