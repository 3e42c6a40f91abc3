/*
 * Runs a screen for editing the current house's scenes. A spinner picks a scene, a grid shows the
 * devices stored in that scene, and a list shows the house's devices that can be added to it.
 * Picking a spinner entry sets currentScene, rebuilds the grid over that scene's own device
 * vector, and marks list rows whose MAC is already in the vector as used. Adding or removing a
 * device edits that vector in place, saves the whole house through JsonParser, and sends a scene
 * command through TCPConnectionService carrying the device address and the scene id as one byte.
 * Adding, removing and renaming scenes also save through JsonParser and refresh the spinner, and
 * the fixed away and stay scenes can't be removed or renamed.
 */
package com.galvonor.zigbeevipseries.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Scene;
import com.galvonor.zigbeevipseries.model.ViewBase;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.JsonParser;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

public class SettingSceneActivity extends Activity implements View.OnClickListener {

    /**
     * Grid over the selected scene's devices; its cells carry a remove button.
     */
    private GridView currentDeviceStatusGrid;
    private Spinner sceneSpinner;
    private ImageButton addDeviceToSceneButton;
    private ImageButton removeDeviceToSceneButton;
    private Button addSceneButton;
    private Button removeButton;
    private Button renameButton;


    /**
     * List of the house's devices that can be added to the selected scene.
     */
    private ListView currentSceneDevices;

    /**
     * Replaced on every scene selection and null until the first one.
     */
    private DeviceGridAdapter gridAdapter;

    /**
     * Built once in initDeviceListView and kept across scene changes; only its used flags and
     * selection are reset per scene.
     */
    private DeviceListAdapter listAdapter;
    /**
     * Rebuilt by initSceneSpinner over the house's scene vector itself.
     */
    private ArrayAdapter<Scene> spinnerAdapter;

    /**
     * Set only by the spinner's selection callback; the send methods read its id, so it must be
     * the scene being edited when they run.
     */
    private Scene currentScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_setting_activity);
        currentDeviceStatusGrid = (GridView) findViewById(R.id.sceneGridView);
        sceneSpinner = (Spinner) findViewById(R.id.sceneSpinner);
        currentSceneDevices = (ListView) findViewById(R.id.DeviceList);
        addDeviceToSceneButton = (ImageButton) findViewById(R.id.addDeviceBtn);
        addDeviceToSceneButton.setOnClickListener(this);
        removeDeviceToSceneButton = (ImageButton) findViewById(R.id.removeDeviceBtn);
        removeDeviceToSceneButton.setOnClickListener(this);
        addSceneButton = (Button) findViewById(R.id.addNewScene);
        addSceneButton.setOnClickListener(this);
        removeButton = (Button) findViewById(R.id.Remove);
        removeButton.setOnClickListener(this);
        renameButton = (Button) findViewById(R.id.renameBtn);
        renameButton.setOnClickListener(this);

        currentSceneDevices
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Row selection is what getselectDevice later returns to the add button.
                        listAdapter.setSelected(position);
                    }
                });

        initSceneSpinner(0);
        initDeviceListView();
        // The main screen rebuilds its rooms and scenes for RESULT_OK when this screen is left.
        setResult(RESULT_OK);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (addDeviceToSceneButton == v) { //添加设备到场景
            // Null when no row is selected, so the add button then does nothing.
            Device device = listAdapter.getselectDevice();
            if (device != null) {
                addDeviceToScene(device);
            }
        } else if (removeDeviceToSceneButton == v) { //从场景中删除某设备
            removeDeviceToScene();
        } else if (addSceneButton == v) {//添加场景
            addNewScene();
        } else if (removeButton == v) {//删除场景
            removeScene();
        } else if (renameButton == v) {//重命名场景
            // The fixed scenes are recognised by id, and a rename attempt on them is only logged.
            if (currentScene.getId() == Constants.SceneEnum.SCENE_AWAY.getId()
                    || currentScene.getId() == Constants.SceneEnum.SCENE_STAY.getId()) {

                Log.i("ZGB", "It don't allow change name.");
            } else {
                changeSceneName(currentScene);
            }
        }
    }

    private void addNewScene() {
        House house = PreparetiveData.getCurrentHouse();
        Vector<Scene> vector = house.getScenes();

        boolean exist = vector != null && !vector.isEmpty();
        // Searches ids 1 to 191 for the lowest one no scene holds. A candidate is free only when
        // the loop reaches the last scene without a match; a sceneid above 191 means every id is
        // taken. Without any scene, id 1 is free.
        int sceneid = 1;
        //找一个没有用过的sceneid编号
        while (exist) {
            if (sceneid > Constants.SCENEADDMAXID) {
                break;
            }

            // With scenes holding ids 2 and 1 in that order: candidate 1 matches at index 1,
            // candidate 2 matches at index 0, and candidate 3 reaches the last index unmatched, so
            // 3 is chosen.
            for (int i = 0; vector != null && i < vector.size(); i++) {
                Scene scene = vector.get(i);
                if (scene.getId() == sceneid) {
                    break;
                } else if (i == vector.size() - 1 && scene.getId() != sceneid) {
                    exist = false;
                    break;
                }
            }

            if (exist) {
                sceneid++;
            }
        }

        // Reached through the break above when every candidate id was taken.
        if (sceneid > Constants.SCENEADDMAXID) {
            Snackbar.make(currentSceneDevices, "Scene count already is max value", Snackbar.LENGTH_SHORT).show();
            return;
        }


        // The new scene starts without a device vector; initSceneGridView creates one when it is
        // first selected.
        Scene scene = new Scene(sceneid);
        scene.setName(getString(R.string.NewScene));
        if (vector == null) {
            vector = new Vector<Scene>();
        }
        // Appended before saving so saveCurrentHouse writes it, then selected in the spinner by
        // its index.
        vector.add(scene);
        JsonParser jParse = new JsonParser(this);
        jParse.saveCurrentHouse();
        initSceneSpinner(vector.indexOf(scene));

    }

    private void removeScene() {
        if (currentScene != null) {
            if (currentScene.getId() == Constants.SceneEnum.SCENE_AWAY.getId()
                    || currentScene.getId() == Constants.SceneEnum.SCENE_STAY.getId()) {
                return;
            }
            House house = PreparetiveData.getCurrentHouse();
            Vector<Scene> vector = house.getScenes();
            // Storage is changed only for a scene still in the house; the device command below is
            // sent either way.
            if (vector.contains(currentScene)) {
                new JsonParser(this).deleteScene(currentScene);
            }
            byte[] ipAddress = {(byte) 0xff, (byte) 0xff};
            // Runs while currentScene is still the removed scene, so the command carries its id;
            // initSceneSpinner(0) then moves the selection and replaces currentScene.
            deleteDeviceFromScene(ipAddress);
            initSceneSpinner(0);
        }
    }

    private void changeSceneName(final Scene scene) {
        if (scene != null) {
            final EditText nameInput = new EditText(this);
            // Keeps the name input to a single line.
            nameInput.setMaxLines(1);
            nameInput.setMaxEms(50);
            nameInput.setText(scene.getName());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.changeRoomNameTitle))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(nameInput)
                    .setNegativeButton(getString(R.string.Cancel), null);
            builder.setPositiveButton(getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = nameInput.getText().toString();
                            // An unchanged name skips both the save and the spinner refresh.
                            if (!newName.equals(scene.getName())) {
                                JsonParser jp = new JsonParser(
                                        SettingSceneActivity.this);
                                jp.changeSceneName(scene, newName);

                                // Redraws the spinner entries so the new name appears.
                                spinnerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
            builder.show();
        }
    }


    private void addDeviceToScene(Device device) {
        try {
            // The scene receives the result of clone() rather than the list's own object.
            Device addDevice = device.clone();
            listAdapter.setUsedDevice(addDevice, true);
            gridAdapter.addDevice(addDevice);
            // The add command is sent even when addDevice found the MAC already in the scene and
            // changed nothing.
            sendAddDeviceToSceneData(addDevice.getIpAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void removeDeviceToScene() {
        // Only a selected grid cell inside the current range is removed; -1 means none is
        // selected.
        if (gridAdapter.selectPosition >= 0 && gridAdapter.selectPosition < gridAdapter.getCount()) {
            gridAdapter.removeDevice((Device) gridAdapter.getItem(gridAdapter.selectPosition));
            listAdapter.notifyDataSetChanged();
        }
    }


    private void initSceneSpinner(int select) {
        House house = PreparetiveData.getCurrentHouse();
        Vector<Scene> vector = house.getScenes();
        // Wraps the house's scene vector directly, so changes to that vector show after a refresh.
        spinnerAdapter = new ArrayAdapter<Scene>(this,
                android.R.layout.simple_spinner_item, vector);

        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sceneSpinner.setAdapter(spinnerAdapter);
        sceneSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Each selection repoints currentScene and rebuilds the grid and list
                        // flags for it.
                        currentScene = (Scene) parent.getSelectedItem();
                        initSceneGridView();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // An out-of-range index, such as 0 with no scenes, leaves the spinner without a selection.
        if (sceneSpinner.getCount() > select) {
            sceneSpinner.setSelection(select, true);
        }
    }

    private void initSceneGridView() {
        // Gives the scene a vector when it has none, so the grid adapter and the scene share one
        // and grid edits change the scene directly.
        Vector<Device> deviceVector = currentScene.getVector();
        if (deviceVector == null) {
            currentScene.setVector(new Vector<Device>());
            deviceVector = currentScene.getVector();
        }
        gridAdapter = new DeviceGridAdapter(this, deviceVector);
        currentDeviceStatusGrid.setAdapter(gridAdapter);
        currentDeviceStatusGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        gridAdapter.selectView(position);
                    }
                });

        // Recomputes which list rows are already in this scene and clears the list selection.
        reInitDeviceListView(deviceVector);

    }

    private void reInitDeviceListView(Vector<Device> unUsableDevices) {
        // The list adapter is built in onCreate after the spinner is first filled, so this guard
        // covers a selection that arrives before it exists.
        if (listAdapter != null) {
            listAdapter.setUsedDevices(unUsableDevices);
            listAdapter.notifyDataSetChanged();
        }
    }

    private void initDeviceListView() {
        if (listAdapter == null) {
            ArrayList<Device> devices = PreparetiveData.getAllDeviceForTheHouse();

            // Removing at i shifts later devices down, so i-- rechecks that index: with A, B, C
            // and B removed at 1, C moves to 1 and is checked next.
            for (int i = 0; devices != null && i < devices.size(); i++) {
                Device device = devices.get(i);
                boolean isRemove = PreparetiveData.haveNotChannelDevice(device);
                if (isRemove == true) {
                    devices.remove(i);
                    i--;
                }
            }


            // Built only once per activity, over the filtered list.
            listAdapter = new DeviceListAdapter(this, devices);
            currentSceneDevices.setAdapter(listAdapter);
        }
    }


    /**
     * Adapter over a scene's device vector, shared with the Scene, so addDevice and removeDevice
     * change the scene itself. It caches one inflated cell per position in DeviceViewList instead
     * of reusing convertView, and draws a selected border on the cell at selectPosition.
     */
    public class DeviceGridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Vector<Device> currentVector;
        /**
         * Indexed by grid position; null entries are positions not yet inflated.
         */
        private LinkedList<View> DeviceViewList;
        /**
         * -1 means no cell is selected.
         */
        private int selectPosition = -1;

        public DeviceGridAdapter(Context context,
                                 Vector<Device> deviceVector) {
            mInflater = LayoutInflater.from(context);
            currentVector = deviceVector;
            DeviceViewList = new LinkedList<View>();
        }

        private void addDevice(Device d) {
            // A device whose MAC is already in the scene is ignored, with no save and no refresh.
            for (int i = 0; i < currentVector.size(); i++) {
                Device device = currentVector.get(i);
                if (Arrays.equals(device.getMac(), d.getMac())) {
                    return;
                }
            }
            currentVector.add(d);

            JsonParser jParse = new JsonParser(SettingSceneActivity.this);
            jParse.saveCurrentHouse();

            // Clears every cached cell so all positions are inflated again on the next draw.
            DeviceViewList.clear();
            this.notifyDataSetChanged();
        }

        private void removeDevice(Device d) {

            for (int i = 0; i < currentVector.size(); i++) {
                Device device = currentVector.get(i);
                // Matched by MAC, but Vector.remove(d) removes by equals on the passed object.
                if (Arrays.equals(device.getMac(), d.getMac())) {

                    currentVector.remove(d);
                    if (DeviceViewList.size() > i) {
                        // Drops the cached cell at the same index so later cells stay aligned with
                        // the devices that shift down.
                        DeviceViewList.remove(i);
                    }

                    break;
                }
            }
            // The save, the list flag and the delete command run even when no MAC matched.
            JsonParser jParse = new JsonParser(SettingSceneActivity.this);
            jParse.saveCurrentHouse();
            updatePosition();
            listAdapter.setUsedDevice(d, false);
            deleteDeviceFromScene(d.getIpAddress());
        }

        public void selectView(int position) {
            selectPosition = position;
            this.notifyDataSetChanged();
        }

        /**
         * After one removal the old selection is at most the new size, so the else branch clears
         * it: with 3 cells and selection 2, one removed, 2 > 2 is false and selection becomes -1.
         */
        public void updatePosition() {
            if (selectPosition > currentVector.size()
                    && currentVector.size() > 0) {
                selectPosition = currentVector.size() - 1;
            } else {
                selectPosition = -1;
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return currentVector != null ? currentVector.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return currentVector.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View childView = null;
            final Device data = (Device) getItem(position);
            // A cache miss inflates a new cell and stores it at its position, so index and
            // position stay in step whatever order positions are asked for in.
            while (DeviceViewList.size() <= position)
                DeviceViewList.add(null);
            if (DeviceViewList.get(position) == null) {
                Constants.DeviceType type = PreparetiveData.getSpecifiedDeviceType(data
                        .getType());


                int gridLayoutid = type.getLayoutid();

                if (gridLayoutid == 0) {
                    Log.e("ZGB",
                            "It is don't show zgb,because it don't be control.");
                    // An empty cell, since the grid needs a view for every position.
                    return new View(parent.getContext());
                }

                childView = mInflater.inflate(gridLayoutid, null);

                ImageButton removeButton = (ImageButton) childView
                        .findViewById(R.id.deldevice);
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the device from the button's parent, so the button must sit
                        // directly under the ViewBase root of the cell layout.
                        ViewBase viewBase = (ViewBase) v.getParent();

                        Device d = viewBase.getControlData();
                        removeDevice(d);
                    }
                });

                DeviceViewList.set(position, childView);

            } else {
                // A cached cell is reused as is; the data load and border below still run for it.
                childView = DeviceViewList.get(position);
            }


            ((ViewBase) childView).loadDeviceData(data, false);
            RelativeLayout borderRelativeLayout = (RelativeLayout) childView.findViewById(R.id.gridItemBorder);
            // Only the cell at selectPosition gets the selected border; every other cell is reset
            // to the normal one.
            if (selectPosition == position) {
                borderRelativeLayout.setBackgroundResource(R.drawable.listitem_selectedborder);
            } else {
                borderRelativeLayout.setBackgroundResource(R.mipmap.normal_border);
            }

            return childView;
        }

    }

    private void sendAddDeviceToSceneData(byte[] ipAddress) {
        // The cast keeps the low 8 bits: ids above 127 become negative bytes with the same bit
        // pattern, e.g. 150 is stored as -106.
        byte sceneid = (byte) currentScene.getId();
        byte[] sceneData = PreparetiveData
                .prepareSetSceneData(ipAddress, sceneid);
        // Sent through the service singleton with no result checked.
        TCPConnectionService.getinstance().sendData(sceneData);
    }

    private void deleteDeviceFromScene(byte[] ipAddress) {
        byte sceneid = (byte) currentScene.getId();
        byte[] sceneData = PreparetiveData
                .prepareDeleteSceneData(ipAddress, sceneid);
        TCPConnectionService.getinstance().sendData(sceneData);

    }

    /**
     * Adapter over every device of the house except those haveNotChannelDevice rejects. Each
     * Device carries a scene-used flag that setUsedDevice and setUsedDevices set; used rows get a
     * forbid border and a disabled button, and selectPosition marks the row the add button will
     * take.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        protected ArrayList<Device> devices;
        /**
         * -1 means no row is selected.
         */
        private int selectPosition = -1;


        private class ViewHolder {
            private ImageView image;
            private ImageButton imageButton;
            private TextView title;
            private RelativeLayout listitem_Border;

            public ImageView getImage() {
                return image;
            }

            public void setImage(ImageView image) {
                this.image = image;
            }

            public TextView getTitle() {
                return title;
            }

            public void setTitle(TextView title) {
                this.title = title;
            }

            public ImageButton getImageButton() {
                return imageButton;
            }

            public void setImageButton(ImageButton imageButton) {
                this.imageButton = imageButton;
            }

            public RelativeLayout getListitem_Border() {
                return listitem_Border;
            }

            public void setListitem_Border(
                    RelativeLayout listitem_Border) {
                this.listitem_Border = listitem_Border;
            }

        }

        public DeviceListAdapter(Context context, ArrayList<Device> devices) {
            this.devices = devices;
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Flags the device with the same MAC, then on marking moves the selection one row down,
         * stopping at the last row: with 4 devices, selection 1 becomes 2, while 3 stays 3.
         */
        private void setUsedDevice(Device usedDevice, boolean isUsed) {

            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                if (Arrays.equals(device.getMac(), usedDevice.getMac())) {
                    device.setSceneisUsed(isUsed);
                    break;
                }
            }
            if (isUsed && selectPosition < devices.size() - 1) {
                selectPosition++;
            }

            this.notifyDataSetChanged();
        }

        /**
         * Clears every flag, then sets it again on each device whose MAC is in the scene, so flags
         * from the previous scene don't remain.
         */
        private void setUsedDevices(Vector<Device> unUsableDevices) {
            for (int i = 0; devices != null && i < devices.size(); i++) {
                Device device = devices.get(i);
                device.setSceneisUsed(false);
                for (int j = 0; unUsableDevices != null
                        && j < unUsableDevices.size(); j++) {
                    Device usedDevice = unUsableDevices.get(j);
                    if (Arrays.equals(device.getMac(), usedDevice.getMac())) {
                        device.setSceneisUsed(true);
                    }
                }
            }

            // A scene change also clears the list selection.
            selectPosition = -1;

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder holder = null;
            // Inflates and caches child lookups only for new rows; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (view == null) {
                holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.setting_deviceitem, null);
                holder.setImage((ImageView) view.findViewById(R.id.deviceimage));
                holder.setTitle((TextView) view.findViewById(R.id.title));
                holder.setImageButton((ImageButton) view.findViewById(R.id.setingDeviceBtn));
                holder.setListitem_Border((RelativeLayout) view.findViewById(R.id.listitem_Border));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            loadView(holder, position);

            return view;
        }

        private void loadView(ViewHolder holder, int position) {
            Device device = devices.get(position);


            Constants.DeviceType deviceType = PreparetiveData
                    .getSpecifiedDeviceType(device.getType());

            int drawable = deviceType.getDrawable();

            ImageButton imageBtn = holder.getImageButton();
            imageBtn.setVisibility(View.VISIBLE);
            // The tag carries this row's device, so a recycled button's click reads the device now
            // shown.
            imageBtn.setTag(device);
            imageBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Device d = (Device) v.getTag();
                    changeDeviceStatus(d);
                }
            });

            // Used rows take the forbid border whether or not they are selected.
            if (device.isSceneisUsed() == true) {
                holder.getListitem_Border().setBackgroundResource(R.mipmap.forbid_border);
                imageBtn.setEnabled(false);

            } else {
                imageBtn.setEnabled(true);

                if (position == selectPosition) {
                    holder.getListitem_Border().setBackgroundResource(R.drawable.listitem_selectedborder);

                } else {

                    holder.getListitem_Border().setBackgroundResource(R.drawable.listitem_defaultborder);

                    ImageButton moveBtn = holder.getImageButton();
                    moveBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }

            // 0 means the type has no drawable, and the image is then left untouched.
            if (drawable != 0) {
                ImageView image = holder.getImage();
                image.setBackgroundResource(drawable);
            }
            holder.getTitle().setText(device.getName());
        }

        private void changeDeviceStatus(Device device) {
        }

        public void setSelected(int position) {
            selectPosition = position;
            this.notifyDataSetChanged();
        }

        public Device getselectDevice() {
            // Returns null for -1. The row may already be used, in which case the MAC check in the
            // grid adapter stops a duplicate.
            return (selectPosition >= 0) ? (Device) getItem(selectPosition) : null;
        }
    }

}
