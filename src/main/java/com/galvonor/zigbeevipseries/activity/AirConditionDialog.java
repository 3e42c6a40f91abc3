/*
 * Lays out an air-conditioner remote as a dialog-sized activity and turns each button press into a
 * StatusPackage that is handed to the subclass's sendIRData. onCreate finds every view, routes
 * clicks to this activity's onClick, sizes the window, and then fills irMap. In irMap each button
 * instance maps to its command, and each temperature from 16 to 30, stored as an Integer key, maps
 * to a set-temperature package. onClick finds the package either by the clicked view or, for the
 * two arrow buttons, by the stepped temperature.
 */
package com.galvonor.zigbeevipseries.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.constant.Constants;

import java.util.HashMap;

public abstract class AirConditionDialog extends Activity implements View.OnClickListener{

    private Button mOpenBtn;
    private Button closeBtn;
    private ImageButton leftbtn;
    private ImageButton rightbtn;
    private Button coldBtn;
    private Button heatBtn;
    private Button fan1btn;
    private Button fan2btn;
    private Button fan3btn;
    private Button tempShow;
    /**
     * Current temperature; it starts at temp_min, and onClick keeps it within temp_min..temp_max.
     */
    private int temp;
    private int temp_min = 16;
    private int temp_max = 30;
    protected TextView showText;
    /**
     * Keys are of mixed types: Button instances for the fixed commands and autoboxed Integer
     * temperatures, so lookups must use the same kind of key.
     */
    protected HashMap<Object,StatusPackage> irMap = new HashMap<Object,StatusPackage>();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.ir_learndialog );
        mOpenBtn = ( Button )findViewById( R.id.openBtn );
        mOpenBtn.setOnClickListener( this );
        closeBtn = ( Button )findViewById( R.id.closeBtn );
        closeBtn.setOnClickListener( this );

        leftbtn = ( ImageButton )findViewById( R.id.leftbtn );
        leftbtn.setOnClickListener( this );
        rightbtn = ( ImageButton )findViewById( R.id.rightbtn );
        rightbtn.setOnClickListener( this );
        coldBtn = ( Button )findViewById( R.id.coldBtn );
        coldBtn.setOnClickListener( this );
        heatBtn = ( Button )findViewById( R.id.heatBtn );
        heatBtn.setOnClickListener( this );

        fan1btn = ( Button )findViewById( R.id.fan1btn );
        fan1btn.setOnClickListener( this );
        fan2btn = ( Button )findViewById( R.id.fan2btn );
        fan2btn.setOnClickListener( this );
        fan3btn = ( Button )findViewById( R.id.fan3btn );
        fan3btn.setOnClickListener( this );
        tempShow = ( Button )findViewById( R.id.tempShow );
        // The display starts at 16, the lowest temperature, whatever the device's real setting is.
        temp = temp_min;
        tempShow.setText( ""+temp );
        showText = ( TextView )findViewById( R.id.showText );
        initDialog();
        // This runs after every findViewById, because the button fields become irMap keys and must
        // already hold their views.
        initValue();
    }

    public void initValue(){
        StatusPackage open = new StatusPackage();
        open.command = Constants.IR_STATUS2_OPEN;
        irMap.put( mOpenBtn, open );
        StatusPackage close = new StatusPackage();
        close.command = Constants.IR_STATUS2_CLOSE;
        irMap.put( closeBtn, close );
        StatusPackage cold = new StatusPackage();
        cold.command = Constants.IR_STATUS2_COLD;
        irMap.put( coldBtn, cold );
        StatusPackage hot = new StatusPackage();
        hot.command = Constants.IR_STATUS2_HOT;
        irMap.put( heatBtn, hot );
        StatusPackage fan1 = new StatusPackage();
        fan1.command = Constants.IR_STATUS2_FAN;
        fan1.value = 0x01;
        irMap.put( fan1btn, fan1 );
        StatusPackage fan2 = new StatusPackage();
        fan2.command = Constants.IR_STATUS2_FAN;
        fan2.value = 0x02;
        irMap.put( fan2btn, fan2 );
        StatusPackage fan3 = new StatusPackage();
        fan3.command = Constants.IR_STATUS2_FAN;
        fan3.value = 0x03;
        irMap.put( fan3btn, fan3 );
        // One package for each temperature from 16 to 30, matching temp_min..temp_max, so every
        // temperature onClick can reach has an entry.
        setTemp( 16 );
        setTemp( 17 );
        setTemp( 18 );
        setTemp( 19 );
        setTemp( 20 );
        setTemp( 21 );
        setTemp( 22 );
        setTemp( 23 );
        setTemp( 24 );
        setTemp( 25 );
        setTemp( 26 );
        setTemp( 27 );
        setTemp( 28 );
        setTemp( 29 );
        setTemp( 30 );
    }

    // Temperature packages are keyed by the temperature value itself
    private void setTemp(int temp){
        StatusPackage tempPg = new StatusPackage();
        tempPg.command = Constants.IR_STATUS2_SETTEMP;
        // Every value passed in lies between 16 and 30, so the byte cast keeps the number
        // unchanged.
        tempPg.value = ( byte )temp;
        irMap.put( temp, tempPg );
    }


    private void initDialog(){
        Window window = getWindow();
        window.setWindowAnimations( R.style.dialogWindowAnim );
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int screenWidth = dm.widthPixels ;
        int screenHeight = dm.heightPixels ;
        // Only a display that is both wider than 1000 and taller than 700 pixels gets the taller
        // 400x570 window; every other display gets 550x400.
        if ( screenWidth >1000 && screenHeight>700 ) {
            params.width = 400;
            params.height = 570;
        }else{
            params.width = 550;
            params.height = 400;
        }
        params.alpha = 0.9f;
        window.setAttributes(params);
    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick( View v ) {
        StatusPackage irindex;
        Object msg;
        if( leftbtn == v ) {
            // At a limit the temperature does not move, but the same package is still sent; for
            // example, pressing left at 16 sends 16 again.
            if( temp > temp_min )
                temp--;
            // Assigning the int to an Object autoboxes it to an Integer, which equals the Integer
            // key stored by setTemp.
            msg = temp;
            irindex = irMap.get( msg );
            tempShow.setText( "" + temp );
        } else if( rightbtn == v ) {
            if( temp < temp_max )
                temp++;
            msg = temp;
            irindex = irMap.get( msg );
            tempShow.setText( "" + temp );
        } else{
            // tempShow has no listener, so this branch serves only the open, close, cold, heat and
            // fan buttons.
            irindex = irMap.get( v );
            // The message here is the button's label text, while the arrow branches pass an
            // Integer; subclasses tell the two apart by type.
            msg = ( ( Button )v ).getText();
        }
        sendIRData( irindex, msg );


    }

    /**
     * Subclasses decide what to do with the package and the message, for example sending the
     * package or showing the message.
     */
    public abstract void sendIRData( StatusPackage pg,Object message );

    /**
     * Unless a field is overwritten, a package carries the air kind, command 0x00 and value 0xFF;
     * only the fan and temperature packages set value.
     */
    class StatusPackage{
        byte kind = Constants.IR_STATUS1_AIR;
        byte command = 0x00;
        byte value = ( byte )0xFF;
    }
}
