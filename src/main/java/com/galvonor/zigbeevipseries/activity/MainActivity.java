/*
 * Runs the main screen of a gateway controller: a strip of rooms, a grid of the selected room's
 * devices, a list of scenes and a connection-state icon. onCreate wires the views and the
 * connection-state listener, then calls initApp only when every needed permission is already held.
 * initApp starts and binds TCPConnectionService, picks a local or remote connection on each Wi-Fi
 * change, loads saved data and starts mDNS discovery. Binding triggers scene building, and
 * onResume builds rooms. While the default room has no devices, ReadTopo asks the gateway for its
 * topology and rebuilds the rooms as Device replies arrive.
 */
package com.galvonor.zigbeevipseries.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.adapter.DeviceGridAdapter;
import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.dialog.RoomImageEditDialog;
import com.galvonor.zigbeevipseries.interfaces.TCPConnectionListener;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Room;
import com.galvonor.zigbeevipseries.model.Scene;
import com.galvonor.zigbeevipseries.service.MdnsDiscoverServices;
import com.galvonor.zigbeevipseries.service.SharedPrefManager;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.service.WebSocketUtils;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity.java";
    private ImageButton mSettingBtn;
    private ImageButton mAddSceneBtn;
    private LinearLayout addSceneLayout;
    private LinearLayout mSceneLayout;
    private LinearLayout mRoomLayout;
    private ImageButton btnAlarm;
    private LinearLayout llAlarm;
    private ImageButton ibConnectionStatus;
    private GridView mGridView;
    private DeviceGridAdapter mGridViewAdapter;
    /**
     * Request codes for startActivityForResult. RESULT_INIT is shared by the settings and scene
     * screens, and both make onActivityResult rebuild rooms and scenes.
     */
    public static final int RESULT_INIT = 1;
    public static final int PICK_PHOTO = 2;
    public static final int CROP_IMAGE = 3;
    private Vector<Room> roomVector;
    private BroadcastReceiver receiver;
    /**
     * Holds whichever blocking dialog is current: the first-boot prompt, the topology search
     * progress or the "gateway not found" retry dialog. Each new one replaces the previous one
     * here.
     */
    Dialog dialogFirstBoot;
    public ImageView ivBackground;
    /**
     * Room backgrounds keyed by room name. initRooms clears and refills it, and a newly picked
     * image replaces one entry. A value is null when no image file exists for that room.
     */
    public HashMap<String, Drawable> roomImages = new HashMap<>();
    /**
     * Starts as the stored first-boot flag. It decides whether the settings button must tear down
     * the tutorial before leaving.
     */
    boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Replays the service's current state into the listener so the icon is correct after
        // returning to the screen, since changes during the pause may have been missed.
        if (TCPConnectionService.getStateListener() != null && TCPConnectionService.getinstance() != null)
            TCPConnectionService.getStateListener().onConnectionStateChanged(TCPConnectionService.getinstance().getConnectionState());
        // Rooms are rebuilt on every resume, without asking for permissions again. This also
        // recreates the first-boot dialog that onPause dismissed if the default room is still
        // empty.
        if (isPermissionGranted(false))
            initRooms();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isFirst = SharedPrefManager.isFirstBoot(this);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        mSettingBtn = (ImageButton) findViewById(R.id.settingBtn);
        mSettingBtn.setOnClickListener(buttonClickListener);
        ibConnectionStatus = (ImageButton) findViewById(R.id.ibConnectionStatus);
        ibConnectionStatus.setOnClickListener(buttonClickListener);
        mGridView = (GridView) findViewById(R.id.deviceGrid);
        mAddSceneBtn = (ImageButton) findViewById(R.id.addSenceBtn);
        mAddSceneBtn.setOnClickListener(buttonClickListener);
        mSceneLayout = (LinearLayout) findViewById(R.id.scenelayout);
        addSceneLayout = (LinearLayout) findViewById(R.id.addsencelayout);
        llAlarm = (LinearLayout) findViewById(R.id.ll_alarm);
        btnAlarm = (ImageButton) findViewById(R.id.btn_alarm);
        btnAlarm.setOnClickListener(buttonClickListener);
        // The whole layout acts as the add-scene button: a press highlights it and a release
        // clicks it. All events are consumed, and no bounds check is made, so lifting the finger
        // anywhere after a press still fires the click.
        addSceneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    mAddSceneBtn.setPressed(true);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mAddSceneBtn.setPressed(false);
                    mAddSceneBtn.callOnClick();
                }
                return true;
            }
        });
        // The service may report state from a non-UI thread, hence each branch posts to the UI
        // thread. Both connected states share one icon and both connecting states share another.
        TCPConnectionService.setStateListener(new TCPConnectionService.ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(final Constants.ConnectionState connectionState) {
                switch (connectionState) {
                    case CONNECTED_GATEWAY:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibConnectionStatus.setImageDrawable(getDrawable(R.mipmap.connected));
                            }
                        });
                        break;
                    case CONNECTED_SERVER:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibConnectionStatus.setImageDrawable(getDrawable(R.mipmap.connected));
                            }
                        });
                        break;
                    case CONNECTING_GATEWAY:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibConnectionStatus.setImageDrawable(getDrawable(R.mipmap.connecting));
                            }
                        });
                        break;
                    case CONNECTING_SERVER:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibConnectionStatus.setImageDrawable(getDrawable(R.mipmap.connecting));
                            }
                        });
                        break;
                    case NO_CONNECTION:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibConnectionStatus.setImageDrawable(getDrawable(R.mipmap.no_connection));
                            }
                        });
                        break;
                }

            }
        });
        // Same press-and-release forwarding as the add-scene layout, here for the alarm button.
        llAlarm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    btnAlarm.setPressed(true);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnAlarm.setPressed(false);
                    btnAlarm.callOnClick();
                }
                return true;
            }
        });
        mRoomLayout = (LinearLayout) findViewById(R.id.roomlayout);

        // Only asks for missing permissions here. Because any permission answer ends the process,
        // initApp runs only on a launch where all permissions were already granted.
        if (isPermissionGranted(true))
            initApp();
    }

    public void initApp() {
        // The service is both started and bound, so it keeps running after this activity unbinds
        // in onDestroy.
        Intent intent = new Intent(this, TCPConnectionService.class);
        startService(intent);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Every Wi-Fi state broadcast reconnects. Being on the stored main SSID selects the local
        // route, and any other SSID, or the empty string when not on Wi-Fi, selects the remote
        // route.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String SSID = getCurrentSSID(intent);
                if (SSID.equals(SharedPrefManager.getMainSSID(MainActivity.this))) {
                    selectLocal();
                } else {
                    selectRemote();
                }
            }
        };
        registerReceiver(receiver, filter);
        PreparetiveData preparetiveData = new PreparetiveData(this);
        preparetiveData.readGsonFileToData();
        MdnsDiscoverServices.startDiscovery(this);
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 111;

    /**
     * Returns true on API levels below M, where permissions are granted at install. Otherwise it
     * collects the write storage, read storage and phone state permissions not yet granted and
     * returns false if any are missing. When ask is true, it requests exactly the missing ones in
     * one dialog.
     */
    private boolean isPermissionGranted(boolean ask) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermissionW = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int storagePermissionR = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int phonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (storagePermissionW != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (storagePermissionR != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                if (ask)
                    requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the user answered, the activity finishes and the process exits. The next launch
        // checks the permissions again in onCreate.
        switch (requestCode) {
            case PERMISSION_REQUEST:
                finish();
                System.exit(0);
                break;
        }
    }

    /**
     * The two select methods differ only in the stored local flag, which is written before the
     * service is told to reconnect.
     */
    private void selectLocal() {
        SharedPrefManager.setIsLocal(this, true);
        Log.e("MainActivity", "local ip selected");
        TCPConnectionService.getinstance().connect();
    }

    private void selectRemote() {
        SharedPrefManager.setIsLocal(this, false);
        Log.e("MainActivity", "remote ip selected");
        TCPConnectionService.getinstance().connect();
    }


    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TCPConnectionService.getinstance().connect();
            initScenes();
        }
    };

    /**
     * Reads the network info carried by the broadcast. Only for a Wi-Fi network is the SSID taken
     * from WifiManager, so other network types yield the empty string.
     */
    private String getCurrentSSID(Intent intent) {
        String SSID = "";
        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager)
                    getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            SSID = info.getSSID();
        }
        Log.e("MainActivity Receiver", SSID);
        return SSID;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume calls initRooms, which shows the prompt again when it is still needed, so
        // dismissing it here loses nothing.
        if (dialogFirstBoot != null && dialogFirstBoot.isShowing())
            dialogFirstBoot.dismiss();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and the binding exist only if initApp ran, which needs the permissions.
        if (receiver != null) {
            unregisterReceiver(receiver);
            unbindService(conn);
        }
        // Detaches the state listener so the service stops posting icon updates to this destroyed
        // activity.
        TCPConnectionService.setStateListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Both picked and cropped images go through the
        // same background handler.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_INIT:
                    initRooms();
                    initScenes();
                    break;
                case PICK_PHOTO:
                    setSelectedRoomBackground(data);
                    break;
                case CROP_IMAGE:
                    setSelectedRoomBackground(data);
                    break;
            }

        }
    }

    /**
     * Scales the chosen image to the screen width and saves it as the room's JPEG, then caches and
     * shows it. selectedRoom must already be set, which the room click listeners do. Example: a
     * 2160x1440 picture on a 1080-pixel-wide screen gives scale 0.5 and a 1080x720 file.
     */
    private void setSelectedRoomBackground(Intent data) {
        Room r = (Room) selectedRoom.getTag();
        try {
            Uri imageUri = data.getData();
            String roomName = r.getName();
            // Same folder that initRooms reads room images from. Missing parent folders are
            // created.
            File storageZGB = new File(Environment.getExternalStorageDirectory() + File.separator + "Galvonor" + File.separator + "ZGB" + File.separator + "RoomImages");
            if (!storageZGB.exists())
                storageZGB.mkdirs();
            Bitmap b = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
            float scale = (float) getResources().getDisplayMetrics().widthPixels / (float) b.getWidth();
            Bitmap outBmp = Bitmap.createScaledBitmap(b, (int) (scale * b.getWidth()), (int) (scale * b.getHeight()), false);
            // The source bitmap is no longer needed once the scaled copy exists. A picture already as
            // wide as the screen comes back as the same bitmap, which must be kept.
            if (outBmp != b)
                b.recycle();
            FileOutputStream out;
            // The file name is the room name with every non-word character removed: "Living Room
            // #1" becomes "LivingRoom1.jpg". Rooms whose names reduce to the same text share one
            // file. false overwrites any earlier image.
            out = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "Galvonor" + File.separator + "ZGB" + File.separator + "RoomImages" + File.separator + roomName.replaceAll("\\W", "") + ".jpg", false);
            try {
                outBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                outBmp.recycle();
            } catch (Exception e) {
                e.getMessage();
                out.close();
                return;
            }
            // The cache entry is keyed by the full room name, while the file uses the reduced
            // name, matching how initRooms loads it.
            roomImages.put(r.getName(), Drawable.createFromPath(Environment.getExternalStorageDirectory() + File.separator + "Galvonor" + File.separator + "ZGB" + File.separator + "RoomImages" + File.separator + roomName.replaceAll("\\W", "") + ".jpg"));
            ivBackground.setImageDrawable(roomImages.get(r.getName()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds roomVector from the current house and then takes one of two paths. An empty default
     * room shows the first-boot prompt. Otherwise it rebuilds the room strip with cached
     * backgrounds and clicks the first room, so its devices and background appear. With no house
     * loaded it does nothing.
     */
    private void initRooms() {
        House house = PreparetiveData.getCurrentHouse();
        if (house != null) {
            Vector<Room> rooms = house.getRooms();
            roomVector = new Vector<>();
            // A house with a single room gets a synthetic "all devices" room holding that room's
            // devices. With more rooms, each room is shown as is except the one named
            // "DefalutRoom".
            if (rooms.size() == 1) {
                // Devices of the ADR6B, COORDINATOR, DEFDEVICE and remote_controller types are
                // left out of the synthetic room.
                Room room = new Room();
                room.setName(getString(R.string.all_devices));
                // A copy, since topology replies add devices to this room from another thread.
                for (Device device : new Vector<>(rooms.get(0).getDevices()))
                    if (device.getType() != Constants.DeviceType.ADR6B.getType() && device.getType() != Constants.DeviceType.COORDINATOR.getType() && device.getType() != Constants.DeviceType.DEFDEVICE.getType() && device.getType() != Constants.DeviceType.remote_controller.getType()) {
                        room.getDevices().add(device);
                    }
                roomVector.add(room);
            } else
                for (int i = 0; i < rooms.size(); ++i) {
                    Room room = rooms.get(i);
                    if (!room.getName().equals("DefalutRoom"))
                        roomVector.add(room);
                }
            // No devices in the default room yet means no topology has been read. The user can
            // start ReadTopo or close the activity, and the dialog cannot be dismissed otherwise.
            if (PreparetiveData.getDefaultRoom().getDevices().isEmpty()) {
                dialogFirstBoot = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.same_network_warning).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ReadTopo().execute();
                    }
                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).create();
                dialogFirstBoot.show();
            } else {
                // The tutorial is shown once. The flag is cleared before it starts, so a later
                // initRooms call does not show it again.
                if (SharedPrefManager.isFirstBoot(this)) {
                    SharedPrefManager.setIsFirstBoot(this, false);
                    createTutorial();
                }
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Views and cached images are rebuilt from scratch, so renamed or removed rooms
                // leave nothing behind.
                mRoomLayout.removeAllViews();
                roomImages.clear();
                for (int i = 0; roomVector != null && i < roomVector.size(); ++i) {
                    Room room = roomVector.get(i);

                    View convertView = layoutInflater.inflate(R.layout.roomitem, null);
                    TextView tv = (TextView) convertView.findViewById(R.id.roomtitle);
                    tv.setText(room.getName());
                    convertView.setTag(room);
                    convertView.setOnClickListener(roomClick);
                    convertView.setOnLongClickListener(roomLongClick);
                    // Drawable.createFromPath returns null for a missing file. showDeviceForRoom
                    // then falls back to the demo background.
                    roomImages.put(room.getName(), Drawable.createFromPath(Environment.getExternalStorageDirectory() + File.separator + "Galvonor" + File.separator + "ZGB" + File.separator + "RoomImages" + File.separator + room.getName().replaceAll("\\W", "") + ".jpg"));
                    mRoomLayout.addView(convertView);
                }
                // Clicking the first room selects it, highlights it and fills the grid, giving
                // selectedRoom a value for later image results.
                if (mRoomLayout.getChildCount() > 0) {
                    View v = mRoomLayout.getChildAt(0);
                    v.performClick();
                }
            }
        }
    }

    /**
     * Non-null only while the tutorial overlay is showing. Back press or the settings button
     * clears it.
     */
    TourGuide mTourGuideHandler;

    /**
     * Points a click-style tour overlay at the settings button, with a tooltip telling the user to
     * open settings.
     */
    private void createTutorial() {
        final ToolTip toolTip = new ToolTip()
                .setTitle(getString(R.string.go_settings))
                .setDescription(getString(R.string.go_settings_desc))
                .setBackgroundColor(Color.parseColor("#99ffffff"))
                .setShadow(true);
        mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(toolTip)
                .setOverlay(new Overlay())
                .playOn(mSettingBtn);
    }

    @Override
    public void onBackPressed() {
        // While the tutorial is up, back closes the tutorial and clears the first-boot flag
        // instead of leaving the screen.
        if (mTourGuideHandler != null) {
            isFirst = false;
            SharedPrefManager.setIsFirstBoot(this, false);
            mTourGuideHandler.cleanUp();
            mTourGuideHandler = null;
        } else
            super.onBackPressed();
    }

    /**
     * Rebuilds the scene list from the current house. Each row is tagged with its Scene and runs
     * it on click, and icons alternate between two images. With no house loaded the list is left
     * as it was.
     */
    private void initScenes() {
        House house = PreparetiveData.getCurrentHouse();
        if (house != null) {
            Vector<Scene> sceneVector = house.getScenes();

            mSceneLayout.removeAllViews();
            int lastHeadId = 0;
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            for (int i = 0; i < sceneVector.size(); ++i) {
                Scene scene = sceneVector.get(i);
                View convertView = layoutInflater.inflate(R.layout.setting_noborderitem, null);
                TextView tv = (TextView) convertView.findViewById(R.id.title);
                tv.setText(scene.getName());
                ImageView iv = (ImageView) convertView.findViewById(R.id.image);
                // lastHeadId starts at 0, so the first row gets scene_1, the second scene_2, the
                // third scene_1, and so on.
                if (lastHeadId == R.mipmap.scene_1)
                    iv.setBackgroundResource(lastHeadId = R.mipmap.scene_2);
                else
                    iv.setBackgroundResource(lastHeadId = R.mipmap.scene_1);
                mSceneLayout.addView(convertView);
                convertView.setTag(scene);
                convertView.setOnClickListener(sceneClick);
            }

        }
    }

    private View selectSceneView;

    private View.OnClickListener sceneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only one scene row is highlighted at a time: the previous one is reset before the
            // clicked one is marked.
            if (selectSceneView != null)
                selectSceneView.setBackgroundResource(R.drawable.listitem_defaultborder);
            selectSceneView = v;
            v.setBackgroundResource(R.drawable.listitem_selectedborder);
            Scene scene = (Scene) v.getTag();
            // The scene id is cast to a byte, so only its low 8 bits are sent. Id 200 goes out as
            // -56 and id 300 as 44.
            byte[] sendbuf = PreparetiveData
                    .prepareRunSceneData((byte) scene.getId());
            TCPConnectionService.getinstance().sendData(sendbuf);
        }
    };
    private View selectedRoom = null;

    private View.OnClickListener roomClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves the highlight to the clicked room and remembers it in selectedRoom, which
            // setSelectedRoomBackground reads later.
            if (selectedRoom != null)
                selectedRoom.setBackgroundResource(R.drawable.listitem_defaultborder);
            v.setBackgroundResource(R.drawable.listitem_selectedborder);
            selectedRoom = v;
            showDeviceForRoom(selectedRoom);
        }
    };

    private View.OnLongClickListener roomLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Clicking first makes the long-pressed room the selected one, so an image result
            // returned while the edit dialog is open is applied to that room.
            v.performClick();
            Room room = (Room) v.getTag();
            Dialog dialog = new RoomImageEditDialog(MainActivity.this, room);
            dialog.show();
            return true;
        }
    };


    private void showDeviceForRoom(View roomView) {
        if (roomView != null) {
            Room room = (Room) roomView.getTag();
            // Uses the cached room image when one was loaded, otherwise the bundled demo
            // background.
            ivBackground.setImageDrawable((roomImages.get(room.getName()) != null ? roomImages.get(room.getName()) : getResources().getDrawable(R.mipmap.demoliving)));
            showDeviceForRoom(room);
        }
    }

    private void showDeviceForRoom(Room room) {
        // A room with no devices leaves the grid showing the previous room's devices.
        if (room == null || room.getDevices() == null || room.getDevices().size() < 1)
            return;
        if (mGridViewAdapter != null) // if DeviceGridAdapter had a
            // gridviewadapter,clear it first
            mGridViewAdapter.clearAll();
        Vector<Device> devices = room.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            // Every device is stamped with the name of the room being shown before the adapter
            // receives the same vector.
            device.setRoomOwner(room.getName());
        }
        mGridViewAdapter = new DeviceGridAdapter(this, room.getDevices());
        mGridView.setAdapter(mGridViewAdapter);
        mGridViewAdapter.notifyDataSetChanged();
        House house = PreparetiveData.getCurrentHouse();
        for (int i = 0; house.getRooms() != null && i < house.getRooms().size(); ++i) {
            Room curRoom = house.getRooms().get(i);
            if (curRoom.equals(room)) {
                return;
            }
        }
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSettingBtn) {
                // isFirst mirrors the stored first-boot flag read in onCreate. When set, the flag
                // is cleared and the tutorial overlay is torn down before settings opens.
                if (isFirst) {
                    isFirst = false;
                    SharedPrefManager.setIsFirstBoot(MainActivity.this, false);
                    mTourGuideHandler.cleanUp();
                    mTourGuideHandler = null;
                }
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(i, RESULT_INIT);
            } else if (v == ibConnectionStatus) {
                openORDialog();
            } else if (v == mAddSceneBtn) {
                Intent i = new Intent(MainActivity.this,
                        SettingSceneActivity.class);
                startActivityForResult(i, RESULT_INIT);
            }
            // Checked separately from the chain above, but a view matches only one button, so just
            // one branch runs per click.
            if (v == btnAlarm) {
                Snackbar.make(mGridView, R.string.coming_soon, Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows a progress dialog while fetching the phone's public address, then shows a dialog with
     * a QR code of the local and public addresses. A new request queue is created on every call.
     */
    public void openORDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_qr);

        final ImageView image = (ImageView) dialog.findViewById(R.id.iv_qr);
        RequestQueue queue = Volley.newRequestQueue(this);
        // The GET response body is used as the remote address in the QR text.
        String url = "https://ifcfg.me/ip";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", "" + response);
                progressDialog.dismiss();
                // The QR text is "local_ip:" plus the local address, then "remote_ip:" plus the
                // response, with no separator between them.
                String data = "local_ip:" + WebSocketUtils.getInetAddress() + "remote_ip:" + response;
                Bitmap bitmap = encodeAsBitmap(data);
                image.setImageBitmap(bitmap);
                dialog.show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Snackbar.make(mGridView, R.string.no_internet, Snackbar.LENGTH_SHORT).show();
                // On failure the QR still appears, with the error's text in place of the remote
                // address after the no-internet message.
                String data = "local_ip:" + WebSocketUtils.getInetAddress() + "remote_ip:" + error;
                Bitmap bitmap = encodeAsBitmap(data);
                image.setImageBitmap(bitmap);
                dialog.show();
            }
        });
// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Renders content as a 300x300 QR code in black and white. It returns null when the writer
     * rejects the input with IllegalArgumentException.
     */
    Bitmap encodeAsBitmap(String content){
        BitMatrix result = null;
        Bitmap bitmap = null;
        try {
            result = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300, null);
        } catch (IllegalArgumentException iae) {
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Fills the pixel array row by row at index y*w + x. With w = 300, the module at x = 5, y
        // = 2 lands at index 605.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride 300 is the requested width, used as the length of one row in the pixel array.
        bitmap.setPixels(pixels, 0, 300, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Searches for the gateway: it shows a progress dialog, asks the service to connect and send a
     * read-topology request, and offers a retry dialog if no device turns up within 7 seconds of
     * the sending finishing.
     */
    class ReadTopo extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the first-boot prompt with a non-cancelable progress dialog in the same
            // field, which the listener and onPostExecute later check.
            if (dialogFirstBoot != null && dialogFirstBoot.isShowing())
                dialogFirstBoot.dismiss();
            dialogFirstBoot = new ProgressDialog(MainActivity.this);
            dialogFirstBoot.setCancelable(false);
            dialogFirstBoot.setTitle(R.string.searching_gatewat);
            dialogFirstBoot.show();
            // Installs the data listener that reacts to topology replies. Non-null data that is
            // not a byte array but a Device rebuilds the rooms and closes the progress dialog, and
            // all other data is ignored.
            TCPConnectionService.setListener(new TCPConnectionListener() {
                @Override
                public void onDataReceived(final Object obj) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (obj == null) return;
                            if (!(obj instanceof byte[])) {
                                // Each Device reply rebuilds the whole room strip. Once the
                                // default room has devices, initRooms takes its normal path.
                                if (obj instanceof Device) {
                                    initRooms();
                                    if (dialogFirstBoot != null && dialogFirstBoot.isShowing())
                                        dialogFirstBoot.dismiss();
                                }
                            }
                        }
                    });
                }

                // The service's only event: no gateway is bound yet. Settings scans its QR code.
                @Override
                public void connectEvent(String str) {
                    startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), RESULT_INIT);
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int connectAtempt = 0;
            // Waits for the started service to exist, polling up to 10 times at 300 ms, about 3
            // seconds in all. If it never appears, nothing is sent.
            while (TCPConnectionService.getinstance() == null && connectAtempt < 10) {
                connectAtempt++;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (TCPConnectionService.getinstance() != null) {
                // Connects, then pauses 300 ms before the first send attempt.
                TCPConnectionService.getinstance().connect();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connectAtempt = 0;
                byte[] data = PreparetiveData
                        .prepareReadTopologyData();
                // sendData is tried before the count check, so the request is sent up to 11 times
                // with 10 pauses of 300 ms, stopping at the first success.
                while (!TCPConnectionService.getinstance().sendData(data)
                        && connectAtempt < 10) {
                    connectAtempt++;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The Handler is made in onPostExecute, on the UI thread, so the check runs there 7000
            // ms after sending ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only if no device reached the default room and the search dialog is still
                    // up, meaning no Device reply closed it, is it swapped for a dialog offering
                    // to search again or close the activity.
                    if (PreparetiveData.getDefaultRoom().getDevices().isEmpty() && dialogFirstBoot.isShowing()) {
                        dialogFirstBoot.dismiss();
                        dialogFirstBoot = new AlertDialog.Builder(MainActivity.this).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new ReadTopo().execute();
                            }
                        }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                        dialogFirstBoot.setCancelable(false);
                        dialogFirstBoot.setTitle(R.string.gatewat_not_found);
                        dialogFirstBoot.show();
                    }
                }
            }, 7000);
        }
    }
}
