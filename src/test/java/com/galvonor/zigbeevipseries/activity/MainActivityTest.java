package com.galvonor.zigbeevipseries.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TCPConnectionService service;

    @After
    public void tearDown() {
        if (service != null)
            service.close();
    }

    @Test
    public void freshInstallShowsFirstBootDialog() throws Exception {
        Application app = Host.phone();
        service = Host.startService(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.same_network_warning), message.getText().toString());
    }
}
