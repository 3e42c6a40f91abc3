/*
 * Lets the user sort the current house's devices into rooms. One list shows the unassigned devices
 * of the default room, a spinner picks a room, and a second list shows that room's devices. Each
 * move, rename or delete goes through JsonParser first, and then the adapters are patched through
 * changeData or rebuilt. The screen also renames devices, opens IR learning, sends a curtain run
 * time over TCP, and scans a gateway QR code that starts a topology read whose reply comes back
 * through onDataReceived. On first boot a TourGuide chain walks from add room to rename, to
 * picking a device, to add device. Leaving with back drops rooms that have no devices.
 */
package com.galvonor.zigbeevipseries.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.dialog.Dialog_Password;
import com.galvonor.zigbeevipseries.interfaces.TCPConnectionListener;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Room;
import com.galvonor.zigbeevipseries.service.SharedPrefManager;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.JsonParser;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Registers itself as the TCP listener in onStart, so replies from the service reach
 * onDataReceived while this screen is shown.
 */
public class SettingsActivity extends Activity implements
		android.view.View.OnClickListener, TCPConnectionListener {
	/**
	 * goFactoryButton and mSettingBtn are both bound to the view with id settingBtn, so a click on
	 * it matches the first branch of onClick and opens the password dialog.
	 */
	private ImageButton goFactoryButton;	// 设置按钮

	/**
	 * Shows the devices of currentRoom, backed by that room's own Vector.
	 */
	private ListView roomDeviceList;
	/**
	 * Shows the default room's devices that can still be assigned, after filtering in
	 * initDefaultRoomDeviceAdapter.
	 */
	private ListView surplusDeviceList;

	private Button mAddRoomBtn;      // 添加房间按钮
	private Button mRemoveRoomBtn;	// 除去房间按钮
	private Button mRenameBtn;

	private Button btnScanQr;

	/**
	 * Wraps a fresh list built in showRoomSpinner; ArrayAdapter shows each Room by its toString().
	 */
	private ArrayAdapter<Room> spinnerAdapter;
	/**
	 * Left-hand list; its selected position enables mAddDeviceBtn.
	 */
	private DeviceListAdapter defaultDeviceAdapter;
	/**
	 * Right-hand list; its selected position enables mRemoveDeviceBtn.
	 */
	private DeviceListAdapter roomDeviceAdapter;

	/**
	 * The current house's room Vector, read once in onCreate; showRoomSpinner rebuilds the spinner
	 * from it on every call.
	 */
	private Vector<Room> roomVector;
	/**
	 * Source room when a device is added to a room, and target room when it is removed.
	 */
	private Room defaultRoom;
	/**
	 * Set only by the spinner's selection listener and cleared by removeRoom; the add, remove and
	 * rename actions work on it.
	 */
	private Room currentRoom;
	private Spinner mSpinner;

	Dialog_Password dialog_password;

	private ImageButton mSettingBtn;        // 设置按钮
	private ImageButton mAddDeviceBtn;   //  添加设备按钮
	private ImageButton mRemoveDeviceBtn;       // 去除设备按钮

	/**
	 * Tags passed to DeviceListAdapter; changeData compares against them to decide how each list
	 * reacts to a move.
	 */
	private final String defaultRoomAdapterName = "defaultRoomAdapter";
	private final String selectRoomAdapterName = "selectRoomAdapter";

	/**
	 * Request code matched in onActivityResult to pick out the QR scanner's result.
	 */
	private static final int SCAN_QR = 11;

	ProgressBar pb;

	/**
	 * Holds the active tutorial step. While isFirst is true, onClick and the list listeners call
	 * cleanUp on it without a null check, so it must be set whenever isFirst is.
	 */
	public TourGuide mTutorialHandler;
	boolean isFirst = false;

	/**
	 * Order matters: setImageButtonEnable reads both adapters, so it runs only after
	 * initDefaultRoomDeviceAdapter and initRoomDeviceAdapter have built them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		goFactoryButton = (ImageButton) findViewById(R.id.settingBtn);
		goFactoryButton.setOnClickListener(this);
		surplusDeviceList = (ListView) findViewById(R.id.DeviceList);
		roomDeviceList = (ListView) findViewById(R.id.roomDevices);
		mAddRoomBtn = (Button) findViewById(R.id.addNewRoom);
		mAddRoomBtn.setOnClickListener(this);
		mRemoveRoomBtn = (Button) findViewById(R.id.Remove);
		mRemoveRoomBtn.setOnClickListener(this);
		mRenameBtn = (Button) findViewById(R.id.renameBtn);
		mRenameBtn.setOnClickListener(this);
		btnScanQr = (Button) findViewById(R.id.btnScanQr);
		btnScanQr.setOnClickListener(this);
		mSettingBtn= (ImageButton)findViewById(R.id.settingBtn);
		mSettingBtn.setOnClickListener(this);
		mAddDeviceBtn=(ImageButton)findViewById(R.id.addDeviceBtn);
		mAddDeviceBtn.setOnClickListener(this);
		mRemoveDeviceBtn=(ImageButton)findViewById(R.id.removeDeviceBtn);
		mRemoveDeviceBtn.setOnClickListener(this);
		pb = (ProgressBar)findViewById(R.id.pb);
		defaultRoom = PreparetiveData.getDefaultRoom();
		roomVector = PreparetiveData.getCurrentHouse().getRooms();
		showRoomSpinner(null);
		initDefaultRoomDeviceAdapter();
		initRoomDeviceAdapter();
		setImageButtonEnable();
		isFirst = SharedPrefManager.isFirstBoot(SettingsActivity.this);
		// The tutorial starts on the add-room button only on first boot; the flag is cleared and
		// stored when the add-device step is reached or back is pressed.
		if(isFirst) {
			createTutorial();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Static registration, so the service always reports to the screen that most recently
		// became visible.
		TCPConnectionService.setListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public void onClick(View v) {

		if (v == goFactoryButton) {
			if (dialog_password == null) {
				dialog_password = new Dialog_Password(this);
			}
			// The dialog is reused between clicks, so an old password is blanked before it is
			// shown again.
			if (dialog_password.et_password != null)
				dialog_password.et_password.setText("");
			dialog_password.show();
		} else if (v == mAddRoomBtn) {
			addNewRoom();
			if(isFirst) {
				mTutorialHandler.cleanUp();
				mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.Click)
						.setOverlay(new Overlay())
						.setPointer(new Pointer())
						.setToolTip(new ToolTip()
								.setDescription(getString(R.string.rename_room))
								.setGravity(Gravity.TOP))
						.playOn(mRenameBtn);
			}
		} else if (v == mRemoveRoomBtn) {
			removeRoom();
		} else if (v == mRenameBtn) {
			changeRoomName(currentRoom);

		} else if (v == mAddDeviceBtn) {
			// Reaching add device is the last tutorial step: the guide is torn down and first boot
			// is stored as finished, whether or not a device is selected.
			if(isFirst) {
				mTutorialHandler.cleanUp();
				mTutorialHandler = null;
				isFirst = false;
				SharedPrefManager.setIsFirstBoot(this, isFirst);
			}
			Device device;
			// Nothing moves without a selected room and a selected unassigned device. The room
			// gets an empty Vector first, so moveDeviceToSelectRoom has somewhere to put the
			// device.
			if (currentRoom != null) {
				if (currentRoom.getDevices() == null) {
					currentRoom.setDevices(new Vector<Device>());
				}
				if (defaultDeviceAdapter.getSelectPosition() >= 0) {
					device = (Device) defaultDeviceAdapter
							.getItem(defaultDeviceAdapter.getSelectPosition());
					moveDeviceToSelectRoom(device);
				}
			}

		} else if (v == mRemoveDeviceBtn) {
			Device device;
			// A selection of -1 means no device in the room list is selected, so the click does
			// nothing.
			if (roomDeviceAdapter.getSelectPosition() >= 0) {
				device = (Device) roomDeviceAdapter.getItem(roomDeviceAdapter
						.getSelectPosition());
				removeDeviceFromSelectRoom(device);
			}
		} else if (v == btnScanQr) {
			customScan();
		}
	}

	public void customScan() {
		// open default Zxing Barcode Scanner
		try {
			// If no installed app handles the scan intent, startActivityForResult throws; the
			// catch then opens the store listing for the scanner app through a market URI.
			Intent intent = new Intent(
					"com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, SCAN_QR);
		} catch (Exception e) {
			Uri marketUri = Uri
					.parse("market://details?id=com.google.zxing.client.android");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			startActivity(marketIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends back through onBackPressed so the tutorial and empty-room checks run. onKeyUp then
		// swallows the matching key-up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackPressed();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// A first back press during the tutorial only ends it and stores first boot as done. Later
		// presses take the empty-room path.
		if(null!=mTutorialHandler) {
			mTutorialHandler.cleanUp();
			mTutorialHandler=null;
			isFirst=false;
			SharedPrefManager.setIsFirstBoot(SettingsActivity.this,isFirst);
		}else {
			// removeNoDevicesRooms finishes the activity itself, after the warning if any.
			removeNoDevicesRooms();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCAN_QR) {
			if (resultCode == RESULT_OK) {

				// Only codes whose text contains GALVONOR are accepted; anything else, or a
				// cancelled scan, shows the invalid-data snackbar.
				String barcode_data = data.getStringExtra("SCAN_RESULT");
				if (barcode_data.contains("GALVONOR")) {
					JsonParser jp = new JsonParser();
					jp.saveGatewayId(barcode_data);
					readTopo();
					pb.setVisibility(View.VISIBLE);
				} else {
					Snackbar.make(roomDeviceList, R.string.invalid_data,
							Snackbar.LENGTH_SHORT).show();
				}
			} else {
				Snackbar.make(roomDeviceList, R.string.invalid_data,
						Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the progress bar, then connects and sends the request on a thread of its own, so the
	 * UI thread, which calls this from onActivityResult after a scan, never waits. The worst case
	 * takes 3000 ms plus 10 × 300 ms, which is 6 s in all. The progress bar stays visible until
	 * the reply arrives in onDataReceived.
	 */
	void readTopo() {
		pb.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread, so any blocking in connect, the sleeps or sendData
				// stays off the UI thread.
				TCPConnectionService.getinstance().connect();

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				byte[] data = PreparetiveData.prepareReadTopologyData();
				// sendData is called before the count is checked, so a send runs on each pass and
				// the loop ends at the first success or once sendCount reaches 10.
				int sendCount = 0;
				// retry sending the topology request up to 10 more times
				while (!TCPConnectionService.getinstance().sendData(data) && sendCount < 10) {
					sendCount++;
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// onKeyDown has already handled the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void setImageButtonEnable() {
		// A position of -1, the adapters' initial value, disables the matching button, so a move
		// can't start without a selection.
		if (defaultDeviceAdapter.getSelectPosition() >= 0) {
			mAddDeviceBtn.setEnabled(true);
		}else {
			mAddDeviceBtn.setEnabled(false);
		}
		if (roomDeviceAdapter.getSelectPosition() >= 0) {
			mRemoveDeviceBtn.setEnabled(true);
		}else {
			mRemoveDeviceBtn.setEnabled(false);
		}
	}

	private void initDefaultRoomDeviceAdapter() {
		Vector<Device> surplusDeviceVector = PreparetiveData
				.getDevicesForDefaultRoom();
		Device device;
		Vector<Device> realSurplus = new Vector<Device>();
		// A null source Vector yields an empty list. realSurplus is a new Vector, so removals made
		// by the adapter touch only this copy.
		for (int i = 0; surplusDeviceVector != null
				&& i < surplusDeviceVector.size(); i++) {
			device = surplusDeviceVector.get(i);
			// Devices of type ADR6B, COORDINATOR, DEFDEVICE and remote_controller are never
			// offered for assignment.
			if (device.getType() == Constants.DeviceType.ADR6B.getType()
					|| device.getType() == Constants.DeviceType.COORDINATOR.getType()
					|| device.getType() == Constants.DeviceType.DEFDEVICE.getType()
					|| device.getType() == Constants.DeviceType.remote_controller.getType()) {
				continue;
			}
			realSurplus.add(device);
		}		
		defaultDeviceAdapter = new DeviceListAdapter(this,
				defaultRoomAdapterName, realSurplus);
		surplusDeviceList.setAdapter(defaultDeviceAdapter);
		surplusDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {

				// setSelected records the position, refreshes the add/remove buttons and redraws
				// the highlight.
				defaultDeviceAdapter.setSelected(index);
				if(isFirst) {
					mTutorialHandler.cleanUp();
					mTutorialHandler = TourGuide.init(SettingsActivity.this).with(TourGuide.Technique.Click)
							.setOverlay(new Overlay())
							.setPointer(new Pointer())
							.setToolTip(new ToolTip()
									.setDescription(getString(R.string.add_device_to_room)))
							.playOn(mAddDeviceBtn);
				}
			}
		});
	}

	private void initRoomDeviceAdapter() {
		// With no room selected the adapter gets null, and getCount reports 0, so the right list
		// is empty.
		Vector<Device> vector = null;
		if (currentRoom != null) {
			vector = currentRoom.getDevices();
		}
		roomDeviceAdapter = new DeviceListAdapter(this, selectRoomAdapterName,
				vector);
		roomDeviceList.setAdapter(roomDeviceAdapter);
		roomDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				roomDeviceAdapter.setSelected(index);
			}
		});
		// A rebuilt room list starts with nothing selected, which also disables mRemoveDeviceBtn
		// through setSelectPosition.
		roomDeviceAdapter.setSelectPosition(-1);
	}

	private void showRoomSpinner(Room selector) {
		List<Room> list = new ArrayList<Room>();
		Room tmp;
		// The room named DefalutRoom is the pool of unassigned devices and is kept out of the
		// spinner.
		for (int i = 0; i < roomVector.size(); i++) {
			tmp = roomVector.get(i);
			if (!tmp.getName().equals("DefalutRoom")) {
				list.add(tmp);
			}
		}
		spinnerAdapter = new ArrayAdapter<Room>(this,
				android.R.layout.simple_spinner_item, list);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner = (Spinner) findViewById(R.id.roomSpinner);
		mSpinner.setAdapter(spinnerAdapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				currentRoom = (Room) parent.getSelectedItem();
				initRoomDeviceAdapter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// setSelection with animate=true fires onItemSelected, which sets currentRoom and rebuilds
		// the room list. If selector isn't in the list, no selection is made here.
		if (selector != null) {
			for (int i = 0; i < list.size(); i++) {
				tmp = list.get(i);
				if (tmp.equals(selector)) {
					mSpinner.setSelection(i, true);
					return;
				}
			}
		} else {
			// With no rooms the spinner stays empty, and currentRoom keeps its value; after
			// removeRoom that value is null.
			if (mSpinner.getCount() > 0)
				mSpinner.setSelection(0, true);
		}

	}

	private void changeRoomName(final Room room) {
		// Hides the rename-button tutorial step while the dialog is open; onDismiss shows the next
		// step.
		if(isFirst) {
			mTutorialHandler.cleanUp();
		}
		if (room != null) {
			final EditText nameInput = new EditText(this);
			nameInput.setMaxLines(1);
			nameInput.setMaxEms(50);
			nameInput.setText(room.getName());
			nameInput.setSelection(room.getName().length());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.changeRoomNameTitle))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(nameInput)
					.setNegativeButton(getString(R.string.Cancel), null);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String new_name = nameInput.getText().toString();
							// An unchanged name saves nothing. After a change,
							// notifyDataSetChanged redraws the spinner text from the room object.
							if (!new_name.equals(room.getName())) {
								JsonParser jp = new JsonParser(
										SettingsActivity.this);
								jp.changeRoomName(room, new_name);
								spinnerAdapter.notifyDataSetChanged();
							}
						}
					});
			// Runs on both OK and Cancel, so the tutorial moves on to the first row of the
			// unassigned list either way.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(isFirst) {
						mTutorialHandler = TourGuide.init(SettingsActivity.this).with(TourGuide.Technique.Click)
								.setOverlay(new Overlay())
								.setPointer(new Pointer())
								.setToolTip(new ToolTip()
										.setDescription(getString(R.string.select_device)))
								.playOn(surplusDeviceList.getChildAt(0));
					}
				}
			});
			builder.show();
		}
	}

	private void addNewRoom() {
		Room room = new Room();
		room.setName(getString(R.string.NewRoom));
		JsonParser jp = new JsonParser(SettingsActivity.this);
		jp.addRoom(room);
		showRoomSpinner(room);
	}

	private void moveDeviceToSelectRoom(Device device) {
		JsonParser jp = new JsonParser(SettingsActivity.this);
		jp.moveDeviceToRoom(defaultRoom, currentRoom, device);
		// Mode 1 on the left adapter drops the device from its list. On the room adapter it only
		// selects the device, since that adapter holds currentRoom's own Vector.
		defaultDeviceAdapter.changeData(device, 1);
		// A null Vector means the adapter was built before the room had one, so it is rebuilt to
		// pick up the Vector that onClick created.
		if (roomDeviceAdapter.devices != null) {
			roomDeviceAdapter.changeData(device, 1);
		} else {
			initRoomDeviceAdapter();
		}
	}

	private void removeDeviceFromSelectRoom(Device device) {
		JsonParser jp = new JsonParser(SettingsActivity.this);
		jp.moveDeviceToRoom(currentRoom, defaultRoom, device);
		// Mode 2 appends the device back to the left list, and on the room adapter it clamps the
		// selection after the removal.
		defaultDeviceAdapter.changeData(device, 2);
		if (roomDeviceAdapter.devices != null) {
			roomDeviceAdapter.changeData(device, 2);
		} else {
			initRoomDeviceAdapter();
		}
	}

	private void removeRoom() {
		JsonParser jp = new JsonParser(SettingsActivity.this);
		// After the delete, both lists are rebuilt from the data, and the spinner falls back to
		// its first room, whose listener sets currentRoom again.
		jp.deleteRoom(currentRoom);
		currentRoom = null;
		initDefaultRoomDeviceAdapter();
		initRoomDeviceAdapter();
		showRoomSpinner(null);
	}

	private void removeNoDevicesRooms() {
		String log = getString(R.string.deleteNoDevice);
		House house = PreparetiveData.getCurrentHouse();
		Room room;
		boolean havedelete = false;
		// The index is reread each pass because rooms are removed in place. For rooms
		// [DefalutRoom, A empty, B empty, C with 2 devices], A goes at i=1, i drops to 0 and rises
		// to 1, B is now at 1 and goes, then C stays. The message ends with "A B ".
		for (int i = 0; i < house.getRooms().size(); i++) {
			room = PreparetiveData.getCurrentHouse().getRooms().get(i);
			if (room.getName().equals("DefalutRoom"))
				continue;
			// A null device Vector counts as empty.
			if (room.getDevices() == null || room.getDevices().size() <= 0) {
				log += (room.getName());
				log += (" ");
				// Stepping back one index after the removal makes the next pass look at the room
				// that slid into this slot.
				house.getRooms().remove(i);
				i--;
				havedelete = true;
			}
		}
		// The house is saved once, and only if a room was removed. With the dialog, the activity
		// finishes only when OK is tapped.
		if (havedelete) {
			JsonParser jp = new JsonParser(SettingsActivity.this);
			jp.saveCurrentHouse();
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.warn))
					.setMessage(log)
					.setPositiveButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		} else {
			finish();
		}
	}

	private class DeviceListAdapter extends BaseAdapter {

		/**
		 * For the room adapter this is the same Vector object that currentRoom holds, not a copy.
		 */
		protected Vector<Device> devices;

		private LayoutInflater layoutInflater;
		
		/**
		 * -1 means nothing is selected. Every change goes through setSelectPosition so the
		 * add/remove buttons stay in step.
		 */
		private int selectPosition=-1;
		
		private String adapterName;

		public DeviceListAdapter(Context context, String name,
				Vector<Device> devices) {
			this.devices = devices;
			layoutInflater = LayoutInflater.from(context);
			adapterName = name;
		}

		/**
		 * The index argument is a mode, not a position: 1 means the device joined the selected
		 * room and 2 means it left. Each adapter reacts to it by its adapterName.
		 */
		public void changeData(Device device, int index) {
			if (adapterName.equals(SettingsActivity.this.defaultRoomAdapterName)) {
				if (index == 1) {
					devices.remove(device);
					// The selection stays on the same index, so it moves to the next device. With
					// 3 devices and position 2, removing one leaves size 2, so the position is
					// clamped to 1.
					if(devices.size()>0){
						if (selectPosition >= devices.size()) {
							selectPosition = devices.size() - 1;
						}
					}else{
						selectPosition=-1;
					}				
				} else if(index == 2){
					// Appended at the end; the selection is left where it was.
					devices.add(device);
				}
			} else if (adapterName.equals(SettingsActivity.this.selectRoomAdapterName)) {
				if (index == 1) {
					// Adds nothing itself. If the device isn't in the list, indexOf gives -1 and
					// the remove button is disabled.
					selectPosition=devices.indexOf(device);
				} else if(index == 2){
					// The same clamp as the left list: the device has already left this Vector, so
					// the old position may be past the end.
					if(devices.size()>0){
						if (selectPosition >= devices.size()) {
							selectPosition = devices.size() - 1;
						}
					}else{
						selectPosition=-1;
					}
				}
			}
			// Buttons are refreshed before the redraw so they match the new selection.
			SettingsActivity.this.setImageButtonEnable();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return devices == null ? 0 : devices.size();
		}

		@Override
		public Object getItem(int index) {
			return devices.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Rows are recycled through the ViewHolder in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.setting_deviceitem, null);
				viewHolder.setImage((ImageView) convertView
						.findViewById(R.id.deviceimage));
				viewHolder.setTitle((TextView) convertView
						.findViewById(R.id.title));
				viewHolder.setImageButton((ImageButton) convertView
						.findViewById(R.id.setingDeviceBtn));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			loadView(viewHolder, index);
			// Both branches set a background, because a recycled row may still carry another row's
			// highlight.
			if(index==getSelectPosition()){
				convertView.setBackgroundResource(R.drawable.listitem_selectedborder);
			}else{
				convertView.setBackgroundResource(R.drawable.listitem_defaultborder);
			}
			return convertView;
		}

		private void loadView(ViewHolder viewHolder, int index) {
			final Device device = devices.get(index);
			final Constants.DeviceType type = PreparetiveData
					.getSpecifiedDeviceType(device.getType());
			int image_id = type.getDrawable();
			ImageButton imbtn = viewHolder.getImageButton();
			imbtn.setVisibility(View.VISIBLE);
			// The device rides on the button's tag, so the click handler reads the device of the
			// row the button currently shows.
			imbtn.setTag(device);
			imbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeDeviceName((Device) v.getTag());
				}
			});

			// A drawable id of 0 leaves the image background as it was.
			if (image_id != 0) {
				viewHolder.getImage().setBackgroundResource(image_id);
			}
			viewHolder.getTitle().setText(device.getName());
		}

		private void changeDeviceName(final Device device) {
			if(null!=mTutorialHandler) {
				mTutorialHandler.cleanUp();
			}
			// IR01 and CURTAIN01 devices get a two-item menu; every other type goes straight to
			// renaming.
			if (device.getType() == Constants.DeviceType.IR01.getType()) {
				String[] mItems = {
						getString(R.string.Rename), 
						getString(R.string.LearnIR)};
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						SettingsActivity.this);
				builder.setTitle(getString(R.string.menu));
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setItems(mItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the item index, in the order of mItems.
						if (which == 0) {
							showRenameDialog(device);
						} else if (which == 1) {
							showIrLearnDialog(device);
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (device.getType() == Constants.DeviceType.CURTAIN01
					.getType()) {
				String[] mItems = {
						getString(R.string.Rename),
						getString(R.string.CurtainSetHint) };
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						SettingsActivity.this);
				builder.setTitle(getString(R.string.menu));
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setItems(mItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == 0) {
							showRenameDialog(device);
						} else if (which == 1) {
							setCurtainRuntime(device);
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				showRenameDialog(device);
			}
		}

		private void showRenameDialog(final Device device) {
			final EditText nameInput = new EditText(SettingsActivity.this);
			nameInput.setMaxLines(1);
			nameInput.setMaxEms(50);
			nameInput.setText(device.getName());
			nameInput.setSelection(device.getName().length());
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle(getString(R.string.changeRoomNameTitle))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(nameInput)
					.setNegativeButton(getString(R.string.Cancel), null);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String new_name = nameInput.getText().toString();
							if (!new_name.equals(device.getName())) {
								JsonParser jp = new JsonParser(
										SettingsActivity.this);
								jp.changeDeviceName(device, new_name);
								notifyDataSetChanged();
							}
						}
					});
			builder.show();
		}

		private void setCurtainRuntime(final Device device) {
			final EditText runtimeInput = new EditText(SettingsActivity.this);
			runtimeInput.setMaxLines(1);
			runtimeInput.setMaxEms(50);
			runtimeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The current property value is shown as text, so an int property of 40 appears as
			// "40".
			String curtainruntime = "" + device.getProperties();
			runtimeInput.setText(curtainruntime);
			runtimeInput.setSelection(curtainruntime.length());
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle(getString(R.string.changeRoomNameTitle))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(runtimeInput)
					.setNegativeButton(getString(R.string.Cancel), null);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String runtime = runtimeInput.getText().toString();
							try {
								// Empty or non-numeric input makes parseInt throw; the catch
								// prints the stack trace and nothing is saved or sent.
								int curtain = Integer.parseInt(runtime);
								// Only 1 to 254 is accepted; anything else closes the dialog with
								// no change.
								if (curtain > 0 && curtain < 255) {
									JsonParser jp = new JsonParser(
											SettingsActivity.this);
									device.setProperties(curtain);
									jp.saveCurrentHouse();
									// The value is narrowed to a byte: 200 becomes the signed byte
									// -56, with the same bits 0xC8.
									byte[] data = PreparetiveData
											.prepareSetCurtainRunTimeData(
													device.getIpAddress(),
													( byte) device.getProperties());
									TCPConnectionService.getinstance().sendData(data);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			builder.show();
		}

		private void showIrLearnDialog(Device device) {
			// The device goes as a Serializable extra under the key "Device", so the started
			// activity gets its own copy, not this object.
			Intent intent = new Intent(SettingsActivity.this,
					IrLearnDialog.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("Device", device);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		/**
		 * Caches a row's three child views so rebinding skips the lookups.
		 */
		private class ViewHolder {
			private ImageView image;
			private TextView title;
			private ImageButton imageButton;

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
		}
		
		/**
		 * Used by row clicks: it stores the position and redraws the list so the highlight moves.
		 */
		public void setSelected(int index){
			setSelectPosition(index);
			this.notifyDataSetChanged();
		}

		public int getSelectPosition() {
			return selectPosition;
		}

		/**
		 * Only stores the position and refreshes the buttons; callers that need the highlight
		 * redrawn call notifyDataSetChanged themselves.
		 */
		public void setSelectPosition(int selectPosition) {
			this.selectPosition = selectPosition;
			SettingsActivity.this.setImageButtonEnable();
		}

	}

	@Override
	public void onDataReceived(final Object obj) {
		// Posted to the UI thread so the service can call this from any thread and views are still
		// touched only there.
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				if(obj != null){
					if(obj instanceof byte[]){
						// The command byte at Constants.CMIndex identifies a topology reply, which
						// only hides the progress bar.
						byte[] msg = (byte[])obj;
						// topology reply received
						if(msg[Constants.CMIndex] == Constants.CMRecvREADTOPOLOGY){
							if(pb.getVisibility()==View.VISIBLE){
								pb.setVisibility(View.GONE);
							}
						}
					}else if(obj instanceof Device){
						// A Device object rebuilds both lists from the data, which clears both
						// selections, and then resyncs the buttons.
						pb.setVisibility(View.GONE);
						initDefaultRoomDeviceAdapter();
				        initRoomDeviceAdapter();
						setImageButtonEnable();
					}
				}
			}
		});
		
	}

	@Override
	public void connectEvent(String eventName) {
		
	}
	/**
	 * First step of the tutorial; each later step is built where the previous action is handled.
	 */
	private void createTutorial() {
		mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.Click)
				.setOverlay(new Overlay())
				.setPointer(new Pointer())
				.setToolTip(new ToolTip()
						.setDescription(getString(R.string.add_new_room))
						.setGravity(Gravity.TOP))
				.playOn(mAddRoomBtn);
	}

}
