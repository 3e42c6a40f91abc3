/*
 * Shows a titleless dialog with a password field and an enter button; pressing the button compares
 * the typed text with a fixed string and, on a match, opens EngineerActivity from the host
 * activity and closes the dialog. A wrong entry leaves the dialog open with no message.
 */
package com.galvonor.zigbeevipseries.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.activity.EngineerActivity;

public class Dialog_Password extends Dialog {

    public Activity activity;
    public EditText et_password;
    Button btnGiris;


    public Dialog_Password(Activity context) {
        super(context);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password);
        et_password = (EditText) findViewById(R.id.et_password);
        btnGiris = (Button) findViewById(R.id.bnt_enter);
        btnGiris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the engineer screen only with the correct password
                if (et_password.getText().toString().equals("234567")) {
                    // Started from the host activity with request code 1, so that activity's
                    // onActivityResult receives the result under that code after this dialog is
                    // gone.
                    activity.startActivityForResult(new Intent(activity, EngineerActivity.class), 1);
                    dismiss();
                }
            }
        });

    }
}
