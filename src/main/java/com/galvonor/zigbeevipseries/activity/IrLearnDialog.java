/*
 * Puts the IR device into learning mode for the chosen air-conditioner command. It shows which
 * button or temperature is being learned, then sends the package as a learn frame through the
 * shared TCP service to the device taken from the "Device" intent extra.
 */
package com.galvonor.zigbeevipseries.activity;

import android.os.Bundle;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

public class IrLearnDialog extends AirConditionDialog {

    private Device device;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        device = ( Device )getIntent().getSerializableExtra( "Device" );
    }

    @Override
    public void sendIRData( StatusPackage pg, Object message ) {
        String str = "";
        // A button label gets the button prefix only when the CharSequence is a String, an Integer
        // temperature gets the temperature prefix and symbol, and any other type leaves the text
        // empty.
        if( message instanceof String  ){
            str += getString( R.string.Learn_IRBUTTON_MESSAGE );
            str += message;
        } else if ( message instanceof Integer ){
            str +=getString( R.string.Learn_IRTEMP_MESSAGE );
            str += message;
            str +=  getString( R.string.Temp_symbol );
        }
        showText.setText( str );
        // The text is updated before the frame is sent, so the user sees what is being learned
        // even if sending stalls.
        sendMsgToZGB( pg );
    }

    private void sendMsgToZGB( StatusPackage pg ){
        TCPConnectionService service = TCPConnectionService.getinstance();
        byte[] sdt =  PreparetiveData.prepareLearnIRData( device.getIpAddress(),pg.kind,pg.command,pg.value );
        service.sendTcpData( sdt );
    }



}
