/*
 * A runnable harness rather than a check: it asserts nothing. It drives the real MainActivity
 * against a ZgbGateway on this machine for a while, then writes the screen's state to standard
 * output. print reads the connection state and its icon, the room and scene rows, and each grid
 * tile. texts flattens a view tree into one line of texts, toggle marks and slider levels.
 */
package com.galvonor.zigbeevipseries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.activity.MainActivity;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import gateway.ZgbGateway;

/**
 * Starts the app the way its host does: the gateway stand-in runs and announces itself, the phone
 * gets its permissions, storage, Wi-Fi address and ANDROID_ID, the service is created and bound,
 * and MainActivity is launched. The main looper runs for some seconds (-Dstart.seconds), then what
 * the screen shows is printed. Not part of the default test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ZgbGateway gateway = new ZgbGateway("GALVONOR-ZGB-0001");
        gateway.start();
        gateway.announce();
        System.out.println("gateway stand-in on 127.0.0.1:9001 and :9125, id " + gateway.getGatewayId());
        Application app = Host.phone();
        TCPConnectionService service = Host.startService(app);
        // setup() takes the activity through create, start, post-create and resume, so it is on
        // screen before the looper runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Falls back to 6 seconds when the property is absent or not a valid number.
        long seconds = Long.getLong("start.seconds", 6);
        // idleFor runs scheduled main-looper work on the virtual clock only. The waitFor with a
        // condition that never holds then spends the same time in real time, so socket threads can
        // answer and their posted work gets run.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        Host.waitFor(() -> false, seconds * 1000);
        print(activity, service);
        // The service is closed before the gateway stops, so the run ends with both sockets shut.
        service.close();
        gateway.stop();
    }

    private static void print(MainActivity activity, TCPConnectionService service) {
        System.out.println("=== MainActivity");
        // Only the most recent dialog is looked at, so an earlier dialog that is still open is not
        // printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        ImageButton status = activity.findViewById(R.id.ibConnectionStatus);
        System.out.println("connection: " + service.getConnectionState() + " (icon "
                + activity.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId()) + ")");
        System.out.println("rooms: " + texts(activity.findViewById(R.id.roomlayout)));
        System.out.println("scenes: " + texts(activity.findViewById(R.id.scenelayout)));
        GridView grid = activity.findViewById(R.id.deviceGrid);
        // Asks the adapter for a fresh view of each position with no convertView, so every tile is
        // built even if the grid never laid it out. A null view prints as (none).
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            System.out.println("tile: " + (tile == null ? "(none)" : texts(tile)));
        }
    }

    /** The texts, toggle states and levels under a view, in layout order. */
    private static String texts(View view) {
        // CompoundButton is tested first because it is a TextView subclass; tested second, a
        // toggle would print its label instead of [on] or [off].
        if (view instanceof CompoundButton)
            return ((CompoundButton) view).isChecked() ? "[on]" : "[off]";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        // SeekBar is not a TextView, so it is reached only after both checks above fail.
        if (view instanceof SeekBar)
            return "[level " + ((SeekBar) view).getProgress() + "]";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Hidden or gone children are skipped, and a child with empty text adds nothing, so no
            // double spaces appear. For example, a row holding a TextView "Kitchen", a checked
            // Switch and a SeekBar at 40 prints "Kitchen [on] [level 40]".
            if (child.getVisibility() != View.VISIBLE)
                continue;
            String text = texts(child);
            if (!text.isEmpty())
                sb.append(sb.length() > 0 ? " " : "").append(text);
        }
        return sb.toString();
    }
}
