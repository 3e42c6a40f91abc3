/*
 * Builds and parses the byte frames exchanged with a gateway, and keeps the in-memory house model
 * in step with what the gateway reports. Outgoing frames come from the static prepare* builders,
 * which share one layout: a zero byte, a length byte equal to the frame size minus two, a two-byte
 * address, a channel or constant 0x01, a command byte, an optional payload, and a trailing
 * checksum from XORVerify. Incoming frames go through receiveDataForSerialPort into a bounded
 * queue. A ReadQueueThread drains that queue into onDataReceived, where the command byte selects a
 * handler that updates Device objects in the static currentHouse or adds new ones through
 * JsonParser. The remaining static helpers convert between bytes, hex strings and ints.
 */
package com.galvonor.zigbeevipseries.tool;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.constant.Constants.DeviceType;
import com.galvonor.zigbeevipseries.interfaces.TCPConnectionListener;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Room;
import com.galvonor.zigbeevipseries.model.ViewBase;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PreparetiveData {

	/**
	 * Shared by every instance and by the static helpers. It is loaded lazily by getCurrentHouse
	 * or replaced by readGsonFileToData, and the frame handlers look devices up in it.
	 */
	private static House currentHouse = null;
	/**
	 * Capacity of the receive queue; once this many frames are waiting, receiveDataForSerialPort
	 * drops the oldest one.
	 */
	private final int QUEUE_SIZE = 512;
	/**
	 * Filled by receiveDataForSerialPort and drained by ReadQueueThread; it is set to null when
	 * that thread exits, after which incoming frames are only logged.
	 */
	private BlockingQueue<byte[]> receiveBytesQueue = null;
	private Context mContext = null;
	private ReadQueueThread mReadQueueThread = null;

	/**
	 * Heartbeat frame of 7 bytes: length byte 0x05 (7 - 2), the two client-type bytes in the
	 * address slot, 0x01, the heartbeat command, then a zero slot that XORVerify fills.
	 */
	public static byte[] prepareHeartBeat() {

		byte[] heartBeatData = {0x00,0x05,Constants.ClientType[0],Constants.ClientType[1],0x01,Constants.CMReqHeartBeat,0x00};

		heartBeatData[heartBeatData.length - 1] = PreparetiveData
				.XORVerify(heartBeatData);

		return heartBeatData;
	}

	/**
	 * The login frame is 7 + phoneid.length bytes, with the id placed between the command and the
	 * checksum; a 15-byte id gives a 22-byte frame with length byte 20. The length is held in a
	 * single byte, so ids longer than 250 bytes make the cast wrap.
	 */
	public static byte[] prepareLoginData(byte [] phoneid) {
		byte[] loginData = new byte[7 + phoneid.length];
		
		loginData[0] = 0x00;
		loginData[1] = (byte) (loginData.length - 2);
		loginData[2] = Constants.ClientType[0];
		loginData[3] = Constants.ClientType[1];
		loginData[4] = 0x01;
		loginData[5] = Constants.CMReqLogin;
		
		System.arraycopy(phoneid, 0, loginData, 6,
				phoneid.length);

		loginData[loginData.length - 1] = PreparetiveData
				.XORVerify(loginData);
		return loginData;
	}

	/**
	 * The bind frame carries the gateway bytes first, then the phone id, then the checksum, so its
	 * size is 7 plus both lengths; 8 gateway bytes and a 15-byte id give 30 bytes with length byte
	 * 28.
	 */
	public static byte [] prepareBindData(byte[] gatewaydata,byte [] phoneid) {
		byte[] bindData = new byte[6 + phoneid.length + gatewaydata.length+1];
		
		bindData[0] = 0x00;
		bindData[1] =  (byte)(bindData.length - 2);  
		bindData[2] = Constants.ClientType[0];
		bindData[3] = Constants.ClientType[1];
		bindData[4] = 0x01;
		bindData[5] =  Constants.CMReqBindPhone;
		
		System.arraycopy(gatewaydata, 0, bindData, 6, gatewaydata.length);
		System.arraycopy(phoneid, 0, bindData, 6 + gatewaydata.length,
				phoneid.length);
		
		bindData[bindData.length - 1] = XORVerify(bindData);
		
		return bindData;
	}

	/**
	 * Uses the telephony device id and falls back to the secure ANDROID_ID setting when that id is
	 * null or contains a run of thirteen zeros.
	 */
	public static String getPhoneId(Activity activity) {

		TelephonyManager TelephonyMgr = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();	
		if (szImei == null|| szImei.contains("0000000000000")) {
			szImei = Settings.Secure.getString(activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		
		return szImei;
	}

	/**
	 * Each new instance starts its own reader thread and queue, because mReadQueueThread is always
	 * null when the constructor body runs; the context is kept for string resources and
	 * JsonParser.
	 */
	public PreparetiveData(Context context) {

		mContext = context;
		if (mReadQueueThread == null) {
			receiveBytesQueue = new ArrayBlockingQueue<byte[]>(QUEUE_SIZE);
			mReadQueueThread = new ReadQueueThread();
			mReadQueueThread.start();
		}
	}

	/**
	 * Creates a house through JsonParser.initNewHouse only when none is loaded, so a null left by
	 * readGsonFileToData is replaced here on the next call.
	 */
	public static House getCurrentHouse() {

		if (currentHouse == null) {
			JsonParser jsonParser = new JsonParser();
			currentHouse = jsonParser.initNewHouse();
		}
		return currentHouse;
	}

	/**
	 * Consumer side of the receive queue; it runs on its own thread, so frame handling and model
	 * updates happen away from the caller that pushes bytes.
	 */
	public class ReadQueueThread extends Thread {
		@Override
		public void run() {
			try {
				while (!this.isInterrupted()) {
					// The 20-second timeout only bounds each wait: a null result just loops again,
					// so the loop ends only on interruption.
					byte[] datas = receiveBytesQueue.poll(20, TimeUnit.SECONDS);
					if(datas!=null){
						onDataReceived(datas);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Once both fields are cleared, receiveDataForSerialPort logs and discards data;
			// nothing here starts a new thread.
			mReadQueueThread = null;
			receiveBytesQueue = null;
		}
	}

	/**
	 * Producer side of the queue. When the queue is full the oldest frame is removed first, so the
	 * newest is kept. The array reference itself is queued, so changing the buffer before the
	 * reader handles it changes the frame that gets processed.
	 */
	public void receiveDataForSerialPort(byte[] buffer) {
		if (receiveBytesQueue != null) {
			if (receiveBytesQueue.size() >= QUEUE_SIZE) {
				receiveBytesQueue.poll();
			}
			receiveBytesQueue.offer(buffer);
		}else{
			Log.e("ZGB", "receive data is null");
		}
	}

	/**
	 * Replaces the shared house with the one JsonParser reads from storage. A null result is only
	 * logged, and getCurrentHouse later substitutes a house from initNewHouse.
	 */
	public void readGsonFileToData() {
		JsonParser jsonParser = new JsonParser(mContext);
		currentHouse = jsonParser.readHouseFromSDcard();
		if(currentHouse == null){
			Log.i("ZGB", "Read bug currentHouse is null");
		}
	}

	/**
	 * Delivers either a raw frame or a newly created Device to the listener held by
	 * TCPConnectionService; nothing happens when no listener is set or its soft reference has been
	 * cleared.
	 */
	private void showToActivity(Object buffer) {
		SoftReference<TCPConnectionListener> listenerRefer = TCPConnectionService
				.getListener();
		if ((listenerRefer != null) && (listenerRefer.get() != null)) {
			TCPConnectionListener lis = listenerRefer.get();
			lis.onDataReceived(buffer);
		}
	}

	/**
	 * The raw frame is forwarded before any length check, so the listener also sees short or null
	 * frames, while the handlers ignore frames under 6 bytes. The checks run in order and the
	 * first matching command wins; out-of-network reports and node-message replies match but
	 * trigger no update.
	 */
	public void onDataReceived(byte[] buffer) {

		showToActivity(buffer);

		if (buffer == null || buffer.length < 6) {
			return;
		}

		if (verifyControlView(buffer)) {
			changeUIControl(buffer);
		} else if (verifyOutNetReport(buffer)) {

		} else if (verifyReadTopology(buffer)) {
			readDevicesTopology(buffer);
		} else if (verifyGoNetReport(buffer)) {
			addNewDevicesToUI(buffer);
		} else if (verifyReadNodeMsg(buffer)) {

		} else if (verifyReadDeviceChannelStatus(buffer)) {
			reReadAllChannelStatus(buffer);
		}
	}

	/**
	 * Control reply layout: address at indices 2–3, channel at 4, value at 6, and an optional
	 * auxiliary byte at 7. The auxiliary byte is read only when the frame has at least 9 bytes,
	 * because in an 8-byte frame index 7 holds the checksum and aux must stay 0x00.
	 */
	private void changeUIControl(byte[] buffer) {
		if (buffer.length < 7) {
			return;
		}
		byte channel = buffer[4];
		byte value = buffer[6];
		byte channelAux1 = 0x00;
		if (buffer.length > 8) {
			channelAux1 = buffer[7];
		}
		byte[] ip = { buffer[2], buffer[3] };

		Device device = findByIpAddress(ip);
		if (device == null) {
			return;
		}

		// The model is updated before the view check, so the stored channel state changes even
		// when no view is attached.
		device.setChannelState(channel, value);

		WeakReference<ViewBase> view = device.getViewWeakReference();
		if (view == null || view.get() == null) {
			return;
		}

		ViewBase viewBase = view.get();
		if (viewBase == null) {
			return;
		}

		viewBase.onDataReceived(ip, channel, value, channelAux1);
	}

	/**
	 * Channel-status reply: every byte between the 6-byte header and the checksum is one channel
	 * state, with channels numbered from 1. In a 10-byte frame channelLength is 10 - 7 = 3, so
	 * bytes 6, 7 and 8 become channels 1, 2 and 3. Frames of 7 bytes or fewer, and frames from
	 * unknown addresses, change nothing.
	 */
	private void reReadAllChannelStatus(byte[] buffer) {
		if (buffer.length > 7) {
			byte[] ip = { buffer[2], buffer[3] };
			int channelLength = buffer.length - 5 - 2;
			if (channelLength > 0) {
				byte[] channelReads = new byte[channelLength];
				System.arraycopy(buffer, 6, channelReads, 0,
						channelReads.length);
				Device device = findByIpAddress(ip);
				if (device == null) {
					return;
				}
				
				for (int i = 0; i < channelLength; i++) {
					device.setChannelState(i + 1, channelReads[i]);
				}
			}
		}
	}

	/**
	 * Join report: it needs at least 25 bytes, with the type at 6, the device address at 2–3, the
	 * parent address at 8 and the 8-byte MAC at 17–24. A MAC already in the house makes the report
	 * be ignored, so repeated reports add no duplicates. Otherwise a device named with its type's
	 * default string is stored through JsonParser and passed to the listener.
	 */
	private void addNewDevicesToUI(byte[] buffer) {
		if (buffer.length < 25) {
			return;
		}
		byte type = buffer[6];
		byte[] myIp = { buffer[2], buffer[3] };
		byte[] fatherIp = { buffer[7], buffer[8] };
		byte[] mac = new byte[8];
		for (int i = 0; i < 8; i++) {
			mac[i] = buffer[i + 17];
		}

		Device device = findByMac(mac);
		if(device != null){
			return;
		}
		
		device = new Device();

		DeviceType deviceType = PreparetiveData.getSpecifiedDeviceType(type);

		device.setName(mContext.getString(deviceType.getDefaultName()));
		device.setMac(mac);
		device.setIpAddress(myIp);
		device.setType(type);
		device.setFatherIp(fatherIp);

		JsonParser jsonParser = new JsonParser(mContext);
		jsonParser.addDevice(getCurrentHouse(), device);

		showToActivity(device);
	}

	/**
	 * Topology reply: it needs at least 30 bytes, with status at 8, type at 9, parent address at
	 * 10–11, device address at 20–21 and MAC at 22–29. Devices are keyed by MAC, so a known device
	 * only has its address, status and parent refreshed, while its name and type stay as stored.
	 */
	private void readDevicesTopology(byte[] buffer) {
		if (buffer.length < 30) {
			return;
		}

		byte type = buffer[9];
		byte deviceStatus = buffer[8];
		byte[] myIp = { buffer[20], buffer[21] };
		byte[] fatherIp = { buffer[10], buffer[11] };
		byte[] mac = new byte[8];
		for (int i = 0; i < 8; i++) {
			mac[i] = buffer[i + 22];
		}

		Device device = findByMac(mac);
		if (device == null) {
			device = new Device();

			DeviceType deviceType = PreparetiveData
					.getSpecifiedDeviceType(type);

			device.setName(mContext.getString(deviceType.getDefaultName()));
			device.setMac(mac);
			device.setIpAddress(myIp);
			device.setType(type);
			device.setStatus(deviceStatus);
			device.setFatherIp(fatherIp);

			JsonParser jsonParser = new JsonParser(mContext);
			jsonParser.addDevice(getCurrentHouse(), device);

			showToActivity(device);
		} else {
			device.setIpAddress(myIp);
			device.setStatus(deviceStatus);
			device.setFatherIp(fatherIp);
		}
	}

	/**
	 * Scans the rooms in order and returns the first device whose two-byte address equals ip, or
	 * null. getCurrentHouse may create a house first, so the null-house branch runs only if that
	 * creation itself returns null.
	 */
	private Device findByIpAddress(byte[] ip){
		House currentHouse = getCurrentHouse();
		if(currentHouse != null){
			List<Room> rooms = currentHouse.getRooms();
			for(int i=0;rooms != null && i<rooms.size();i++){
				Room room = rooms.get(i);
				List<Device> devices = room.getDevices();
				for(int j=0;devices != null && j<devices.size();j++){
					Device device = devices.get(j);
					if(device.getIpAddress() != null && Arrays.equals(device.getIpAddress(), ip)){
						return device;
					}
				}
			}
		}else{
			Log.e("ZGB", "house is null");
		}
		return null;
	}
	
	/**
	 * The same scan as findByIpAddress, keyed by the 8-byte MAC instead, which the topology
	 * handler uses to recognise a device even after its address has changed.
	 */
	private Device findByMac(byte[] mac){
		House currentHouse = getCurrentHouse();
		if(currentHouse != null){
			List<Room> rooms = currentHouse.getRooms();
			for(int i=0;rooms != null && i<rooms.size();i++){
				Room room = rooms.get(i);
				List<Device> devices = room.getDevices();
				for(int j=0;devices != null && j<devices.size();j++){
					Device device = devices.get(j);
					if(device != null && Arrays.equals(device.getMac(), mac)){
						return device;
					}
				}
			}
		}else{
			Log.e("ZGB", "house is null");
		}
		return null;
	}
	
	/**
	 * Reads the static field directly rather than through getCurrentHouse, so nothing is loaded
	 * here and a missing house yields an empty list. As a side effect, each device's room owner is
	 * set to the name of its room.
	 */
	public static ArrayList<Device> getAllDeviceForTheHouse() {

		ArrayList<Device> allDeviceList;
		if (currentHouse != null) {
			Vector<Room> rooms;
			rooms = currentHouse.getRooms();
			allDeviceList = new ArrayList<Device>();
			Device jdevice;
			for (int i = 0; rooms != null && i < rooms.size(); i++) {
				Room jroom = rooms.get(i);
				Vector<Device> devices = jroom.getDevices();

				for (int j = 0; devices != null && j < devices.size(); j++) {
					jdevice = devices.get(j);
					jdevice.setRoomOwner(jroom.getName());
					allDeviceList.add(jdevice);
				}
			}
		} else {
			allDeviceList = new ArrayList<Device>();
		}

		return allDeviceList;
	}

	/**
	 * Returns the room's own vector rather than a copy, so changes to the result change the house;
	 * returns null when there is no default room.
	 */
	public static Vector<Device> getDevicesForDefaultRoom() {
		Room defaultRoom = getDefaultRoom();
		if(defaultRoom!=null){
			return defaultRoom.getDevices();	
		}
		return null;
	}

	/**
	 * Compares room names exactly against "DefalutRoom". Returns null when no house is loaded or
	 * no room has that name.
	 */
	public static Room getDefaultRoom() {
		if (currentHouse != null) {
			Vector<Room> rooms = currentHouse.getRooms();
			Room room;
			for (int i = 0; i < rooms.size(); i++) {
				room = rooms.get(i);
				if (room.getName().equals("DefalutRoom")) {
					return room;
				}
			}
		}
		return null;
	}

	/**
	 * Every verify* helper compares only the byte at Constants.CMIndex. This one accepts any of
	 * the control, dimmer, curtain and IR reply commands, so all four are handled by
	 * changeUIControl.
	 */
	private boolean verifyControlView(byte[] b) {
		return b[Constants.CMIndex] == Constants.CMRecvControlPoint
				|| b[Constants.CMIndex] == Constants.CMRecvDimmerPoint
				|| b[Constants.CMIndex] == Constants.CMRecvCurtainPoint
				|| b[Constants.CMIndex] == Constants.CMRecvControlIRPoint;
	}

	private boolean verifyOutNetReport(byte[] b) {
		return b[Constants.CMIndex] == Constants.CMRecvOutNETReport;
	}

	private boolean verifyReadTopology(byte[] b) {
		return b[Constants.CMIndex] == Constants.CMRecvREADTOPOLOGY;
	}

	private boolean verifyGoNetReport(byte[] b) {
		return b[Constants.CMIndex] == Constants.CMRecvGoNETReport;
	}

	private boolean verifyReadNodeMsg(byte[] b) {
		return b[Constants.CMIndex] == Constants.CMRecvReadNodeMsg;
	}

	private boolean verifyReadDeviceChannelStatus(byte[] b) {
		return b[Constants.CMIndex] == Constants.CMRecvReadPoint;
	}

	/**
	 * The switch frame is 9 bytes with length byte 7. Unlike most builders it puts the channel at
	 * index 4 in place of 0x01 and adds the auxiliary byte at index 7. Index 8 is zeroed before
	 * XORVerify runs, although the checksum skips the last byte anyway.
	 */
	public static byte[] prepareSwitchData(byte[] ip, byte channel,
			byte value, byte channelAux1) {
		byte[] switchData = new byte[9];
		switchData[0] = 0x00;
		switchData[1] = 0x07;
		switchData[2] = ip[0];
		switchData[3] = ip[1];
		switchData[4] = channel;
		switchData[5] = Constants.CMSendControlPoint;
		switchData[6] = value;
		switchData[7] = channelAux1;
		switchData[8] = 0x00;
		switchData[8] = XORVerify(switchData);

		return switchData;
	}

	/**
	 * A 7-byte frame with no value byte: length byte 5, the command, then the checksum.
	 */
	public static byte[] prepareLEDData(byte[] ip) {
		byte[] ledData = new byte[7];
		ledData[0] = 0x00;
		ledData[1] = 0x05;
		ledData[2] = ip[0];
		ledData[3] = ip[1];
		ledData[4] = 0x01;
		ledData[5] = Constants.CMSendTestLED;
		ledData[6] = 0x00;

		ledData[ledData.length - 1] = XORVerify(ledData);

		return ledData;
	}

	/**
	 * The 8-byte builders from here on share one layout: length byte 6, target address, 0x01,
	 * command, one value byte, checksum. Only the command and the meaning of the value differ
	 * between them.
	 */
	public static byte[] prepareDimmerData(byte[] ip, byte value) {
		byte[] dimmerData = new byte[8];
		dimmerData[0] = 0x00;
		dimmerData[1] = 0x06;
		dimmerData[2] = ip[0];
		dimmerData[3] = ip[1];
		dimmerData[4] = 0x01;
		dimmerData[5] = Constants.CMSendDimmerPoint;
		dimmerData[6] = value;
		dimmerData[dimmerData.length - 1] = XORVerify(dimmerData);

		return dimmerData;
	}

	public static byte[] prepareCurtainData(byte[] ip, byte value) {
		byte[] curtainData = new byte[8];
		curtainData[0] = 0x00;
		curtainData[1] = 0x06;
		curtainData[2] = ip[0];
		curtainData[3] = ip[1];
		curtainData[4] = 0x01;
		curtainData[5] = Constants.CMSendCurtainPoint;
		curtainData[6] = value;
		curtainData[curtainData.length - 1] = XORVerify(curtainData);

		return curtainData;
	}

	public static byte[] prepareSetCurtainRunTimeData(byte[] ip, byte value) {
		byte[] setCurtainRunTimeData = new byte[8];
		setCurtainRunTimeData[0] = 0x00;
		setCurtainRunTimeData[1] = 0x06;
		setCurtainRunTimeData[2] = ip[0];
		setCurtainRunTimeData[3] = ip[1];
		setCurtainRunTimeData[4] = 0x01;
		setCurtainRunTimeData[5] = Constants.CMSendSetCurtainTime;
		setCurtainRunTimeData[6] = value;
		setCurtainRunTimeData[setCurtainRunTimeData.length - 1] = XORVerify(setCurtainRunTimeData);

		return setCurtainRunTimeData;
	}

	public static byte[] prepareSetSceneData(byte[] ip, byte value) {
		byte[] setSceneData = new byte[8];
		setSceneData[0] = 0x00;
		setSceneData[1] = 0x06;
		setSceneData[2] = ip[0];
		setSceneData[3] = ip[1];
		setSceneData[4] = 0x01;
		setSceneData[5] = Constants.CMSendSceneSet;
		setSceneData[6] = value;

		setSceneData[setSceneData.length - 1] = XORVerify(setSceneData);

		return setSceneData;
	}

	/**
	 * Puts 0xFF 0xFF in the address slot instead of a device address, so no ip parameter is taken.
	 */
	public static byte[] prepareRunSceneData(byte value) {
		byte[] runSceneData = new byte[8];
		runSceneData[0] = 0x00;
		runSceneData[1] = 0x06;
		runSceneData[2] = (byte)0xFF;
		runSceneData[3] = (byte)0xFF;
		runSceneData[4] = 0x01;
		runSceneData[5] = Constants.CMSendSceneRun;
		runSceneData[6] = value;

		runSceneData[runSceneData.length - 1] = XORVerify(runSceneData);

		return runSceneData;
		
	}

	public static byte[] prepareDeleteSceneData(byte[] ip, byte value) {
		byte[] deleteSceneData = new byte[8];
		deleteSceneData[0] = 0x00;
		deleteSceneData[1] = 0x06;
		deleteSceneData[2] = ip[0];
		deleteSceneData[3] = ip[1];
		deleteSceneData[4] = 0x01;
		deleteSceneData[5] = Constants.CMSendDELScene;
		deleteSceneData[6] = value;

		deleteSceneData[deleteSceneData.length - 1] = XORVerify(deleteSceneData);

		return deleteSceneData;
	}

	public static byte[] prepareSetSwitchPropertyData(byte[] ip, byte value) {
		byte[] setSwitchPropertyData = new byte[8];
		setSwitchPropertyData[0] = 0x00;
		setSwitchPropertyData[1] = 0x06;
		setSwitchPropertyData[2] = ip[0];
		setSwitchPropertyData[3] = ip[1];
		setSwitchPropertyData[4] = 0x01;
		// The command byte here is the literal 0x61 rather than a named constant.
		setSwitchPropertyData[5] = 0x61;
		setSwitchPropertyData[6] = value;

		setSwitchPropertyData[setSwitchPropertyData.length - 1] = XORVerify(setSwitchPropertyData);

		return setSwitchPropertyData;
	}

	public static byte[] prepareReadNodeMessageData(byte[] ip, byte value) {
		byte[] readNodeMsgData = new byte[8];
		readNodeMsgData[0] = 0x00;
		readNodeMsgData[1] = 0x06;
		readNodeMsgData[2] = ip[0];
		readNodeMsgData[3] = ip[1];
		readNodeMsgData[4] = 0x01;
		readNodeMsgData[5] = Constants.CMSendReadNodeMsg;
		readNodeMsgData[6] = value;

		readNodeMsgData[readNodeMsgData.length - 1] = XORVerify(readNodeMsgData);

		return readNodeMsgData;
	}

	public static byte[] prepareReadEndPointStatusData(byte[] ip, byte value) {
		byte[] readEndPointData = new byte[8];
		readEndPointData[0] = 0x00;
		readEndPointData[1] = 0x06;
		readEndPointData[2] = ip[0];
		readEndPointData[3] = ip[1];
		readEndPointData[4] = 0x01;
		readEndPointData[5] = Constants.CMSendReadPoint;
		readEndPointData[6] = value;

		readEndPointData[readEndPointData.length - 1] = XORVerify(readEndPointData);

		return readEndPointData;
	}

	public static byte[] prepareBindEndPointData(byte[] ip, byte channel) {
		byte[] bindEndPointData = new byte[8];

		bindEndPointData[0] = 0x00;
		bindEndPointData[1] = 0x06;
		bindEndPointData[2] = ip[0];
		bindEndPointData[3] = ip[1];
		bindEndPointData[4] = 0x01;
		bindEndPointData[5] = Constants.CMSendBindEndPoint;
		bindEndPointData[6] = channel;
		bindEndPointData[bindEndPointData.length - 1] = XORVerify(bindEndPointData);

		return bindEndPointData;
	}

	/**
	 * A 7-byte frame with length 5 and no value byte, so the checksum directly follows the
	 * command.
	 */
	public static byte[] prepareResetNodeData(byte[] ip) {
		byte[] resetNodeData = new byte[7];
		resetNodeData[0] = 0x00;
		resetNodeData[1] = 0x05;
		resetNodeData[2] = ip[0];
		resetNodeData[3] = ip[1];
		resetNodeData[4] = 0x01;
		resetNodeData[5] = Constants.CMSendResertNode;

		resetNodeData[resetNodeData.length - 1] = XORVerify(resetNodeData);

		return resetNodeData;
	}

	/**
	 * Addressed to 0x0000 with the fixed value 0x01. The read-topology builder uses value 0x02 and
	 * the read-PID builder uses the literal command 0xD3, both with the same 8-byte layout.
	 */
	public static byte[] prepareGoNetData() {
		byte[] goNetData = new byte[8];
		goNetData[0] = 0x00;
		goNetData[1] = 0x06;
		goNetData[2] = 0x00;
		goNetData[3] = 0x00;
		goNetData[4] = 0x01;
		goNetData[5] = Constants.CMSendGoNET;
		goNetData[6] = 0x01;
		goNetData[goNetData.length - 1] = XORVerify(goNetData);

		return goNetData;
	}

	public static byte[] prepareRestoreFactorySettingData(byte ip[]) {
		byte[] restoreFactoryData = new byte[7];
		restoreFactoryData[0] = 0x00;
		restoreFactoryData[1] = 0x05;
		restoreFactoryData[2] = ip[0];
		restoreFactoryData[3] = ip[1];
		restoreFactoryData[4] = 0x01;
		restoreFactoryData[5] = Constants.CMSendFactorySetting;
		restoreFactoryData[restoreFactoryData.length - 1] = XORVerify(restoreFactoryData);

		return restoreFactoryData;
	}

	/**
	 * Uses the same 0xFF 0xFF address slot as prepareRunSceneData, with the value byte chosen by
	 * the caller.
	 */
	public static byte[] prepareFactoryModelData(byte value) {
		byte[] factoryModelData = new byte[8];
		factoryModelData[0] = 0x00;
		factoryModelData[1] = 0x06;
		factoryModelData[2] = (byte) 0xFF;
		factoryModelData[3] = (byte) 0xFF;
		factoryModelData[4] = 0x01;
		factoryModelData[5] = Constants.CMSendOPENFACTORYMODEL;
		factoryModelData[6] = value;
		factoryModelData[factoryModelData.length - 1] = XORVerify(factoryModelData);

		return factoryModelData;
	}


	/**
	 * IR frames are 10 bytes with length byte 8 and three payload bytes: the channel at index 6
	 * and two values at indices 7 and 8.
	 */
	public static byte[] prepareLearnIRData(byte[] ip, byte channel, byte value1, byte value2) {
		byte[] learnIRData = new byte[10];
		learnIRData[0] = 0x00;
		learnIRData[1] = 0x08;
		learnIRData[2] = ip[0];
		learnIRData[3] = ip[1];
		learnIRData[4] = 0x01;
		learnIRData[5] = Constants.CMSendLEARNIR;
		learnIRData[6] = channel;
		learnIRData[7] = value1;
		learnIRData[8] = value2;
		learnIRData[learnIRData.length - 1] = XORVerify(learnIRData);

		return learnIRData;
	}

	public static byte[] prepareControlIRData(byte[] ip, byte channel, byte value1, byte value2) {
		byte[] controlIRData = new byte[10];
		controlIRData[0] = 0x00;
		controlIRData[1] = 0x08;
		controlIRData[2] = ip[0];
		controlIRData[3] = ip[1];
		controlIRData[4] = 0x01;
		controlIRData[5] = Constants.CMSendControlIRPoint;
		controlIRData[6] = channel;
		controlIRData[7] = value1;
		controlIRData[8] = value2;
		controlIRData[controlIRData.length - 1] = XORVerify(controlIRData);

		return controlIRData;
	}

	public static byte[] prepareReadTopologyData() {
		byte readTopologyData[] = new byte[8];
		readTopologyData[0] = 0x00;
		readTopologyData[1] = 0x06;
		readTopologyData[2] = 0x00;
		readTopologyData[3] = 0x00;
		readTopologyData[4] = 0x01;
		readTopologyData[5] = Constants.CMSendREADTOPOLOGY;
		readTopologyData[6] = 0x02;
		readTopologyData[readTopologyData.length - 1] = XORVerify(readTopologyData);

		return readTopologyData;
	}

	public static byte[] prepareReadPIDData() {
		byte readPID[] = new byte[8];
		readPID[0] = 0x00;
		readPID[1] = 0x06;
		readPID[2] = 0x00;
		readPID[3] = 0x00;
		readPID[4] = 0x01;
		readPID[5] = (byte) 0xD3;
		readPID[6] = 0x01;
		readPID[readPID.length - 1] = XORVerify(readPID);

		return readPID;
	}

	/**
	 * All four alarm builders send CMSendAlarmPoint to address 0x0000 and differ only in the value
	 * byte taken from Constants.
	 */
	public static byte[] prepareArmingData() {
		byte armData[] = new byte[8];
		armData[0] = 0x00;
		armData[1] = 0x06;
		armData[2] = 0x00;
		armData[3] = 0x00;
		armData[4] = 0x01;
		armData[5] = Constants.CMSendAlarmPoint;
		armData[6] = Constants.ALARM_ARMING;
		armData[armData.length - 1] = XORVerify(armData);

		return armData;
	}

	public static byte[] prepareDisarmingData() {
		byte disarm[] = new byte[8];
		disarm[0] = 0x00;
		disarm[1] = 0x06;
		disarm[2] = 0x00;
		disarm[3] = 0x00;
		disarm[4] = 0x01;
		disarm[5] = Constants.CMSendAlarmPoint;
		disarm[6] = Constants.ALARM_DISARMING;
		disarm[disarm.length - 1] = XORVerify(disarm);

		return disarm;
	}

	public static byte[] prepareCloseAlarmSoundData(byte[] ip) {
		byte closeAlarmSound[] = new byte[8];
		closeAlarmSound[0] = 0x00;
		closeAlarmSound[1] = 0x06;
		closeAlarmSound[2] = 0x00;
		closeAlarmSound[3] = 0x00;
		closeAlarmSound[4] = 0x01;
		closeAlarmSound[5] = Constants.CMSendAlarmPoint;
		closeAlarmSound[6] = Constants.ALARM_CloseAlarmSound;
		closeAlarmSound[closeAlarmSound.length - 1] = XORVerify(closeAlarmSound);

		return closeAlarmSound;
	}

	public static byte[] prepareResetAlarmData(byte[] ip) {
		byte resetAlarm[] = new byte[8];
		resetAlarm[0] = 0x00;
		resetAlarm[1] = 0x06;
		resetAlarm[2] = 0x00;
		resetAlarm[3] = 0x00;
		resetAlarm[4] = 0x01;
		resetAlarm[5] = Constants.CMSendAlarmPoint;
		resetAlarm[6] = Constants.ALARM_ResetAlarm;
		resetAlarm[resetAlarm.length - 1] = XORVerify(resetAlarm);

		return resetAlarm;
	}

	/**
	 * True only for a non-null device whose type matches the coordinator, default or ADR6B type; a
	 * null device gives false.
	 */
	public static boolean haveNotChannelDevice(Device device) {
		return device != null
				&& (device.getType() == DeviceType.COORDINATOR.getType()
				|| device.getType() == DeviceType.DEFDEVICE.getType() 
				|| device.getType() == DeviceType.ADR6B.getType());
	}

	/**
	 * it will return the right type of device type by the @param type.
	 * 
	 * @param type
	 * @return
	 */
	public static DeviceType getSpecifiedDeviceType(int type) {

		// The variable starts as ADR6B, but every branch reassigns it, so any type code not listed
		// maps to DEFDEVICE.
		DeviceType deviceType = DeviceType.ADR6B;
		if (type == DeviceType.ADR6B.getType()) {
			deviceType = DeviceType.ADR6B;
		} else if (type == DeviceType.CURTAIN01.getType()) {
			deviceType = DeviceType.CURTAIN01;
		} else if (type == DeviceType.DIMMER01.getType()) {
			deviceType = DeviceType.DIMMER01;
		} else if (type == DeviceType.IR01.getType()) {
			deviceType = DeviceType.IR01;
		} else if (type == DeviceType.PLUG01.getType()) {
			deviceType = DeviceType.PLUG01;
		} else if (type == DeviceType.RELAY0101A.getType()) {
			deviceType = DeviceType.RELAY0101A;
		} else if (type == DeviceType.RELAY0201A.getType()) {
			deviceType = DeviceType.RELAY0201A;
		} else if (type == DeviceType.RELAY0205A.getType()) {
			deviceType = DeviceType.RELAY0205A;
		} else if (type == DeviceType.RELAY0210A.getType()) {
			deviceType = DeviceType.RELAY0210A;
		} else if (type == DeviceType.SWITCH02.getType()) {
			deviceType = DeviceType.SWITCH02;
		} else if (type == DeviceType.COORDINATOR.getType()) {
			deviceType = DeviceType.COORDINATOR;
		} else {
			deviceType = DeviceType.DEFDEVICE;
		}
		return deviceType;

	}

	/*
	 * 异或校验
	 */
	public static byte XORVerify(byte[] b) {
		// Seeding with 0xff and skipping the last index lets the builders call this on a finished
		// frame whatever its checksum slot holds. For the bytes 00 05 12 34 01 20: ff^00=ff,
		// ^05=fa, ^12=e8, ^34=dc, ^01=dd, ^20=fd. An array of length 0 or 1 yields 0xff.
		byte v = (byte) 0xff;
		for (int i = 0; i < b.length - 1; i++) {
			v ^= b[i];
		}
		return v;
	}

	/**
	 * Receiving-side check on a list: XORs the first len-1 entries starting from 0xff and compares
	 * the result with entry len-1, matching XORVerify. A len greater than the list size throws,
	 * and len 1 compares 0xff with the first entry.
	 */
	public static boolean GetVerifyResult(ArrayList<Byte> bb, int len) {
		if (bb == null || len <= 0)
			return false;

		byte v = (byte) 0xff;
		for (int i = 0; i < len - 1; i++) {
			v ^= bb.get(i);
		}
		if (v == bb.get(len - 1))
			return true;

		return false;
	}

	/**
	 * Appends the endpoint as two lowercase hex digits to the MAC string; "00124b" with endpoint
	 * 0x0A gives "00124b0a". The & 0xff turns a negative byte such as 0xC8 into "c8" rather than a
	 * sign-extended value.
	 */
	public static String getString(String mac, byte ed) {

		String endpointstr = "";

		int temp = ed & 0xff;
		endpointstr += Integer.toHexString(temp);

		if (endpointstr.length() == 1)
			endpointstr = "0" + endpointstr;

		String macEP = mac + endpointstr;

		return macEP;

	}

	/**
	 * Hex digits are not zero-padded, and each is followed by a space; {0x05, (byte)0xAB} gives "5
	 * ab ".
	 */
	public static String getStrBytes(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {

			String temp = Integer.toHexString(getbyteunsignedvalue(b[i]));
			sb.append(temp);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Maps a signed byte value into 0–255; -1 becomes 255, and non-negative values pass through
	 * unchanged.
	 */
	public static int getbyteunsignedvalue(int byteval) {

		if (byteval < 0) {
			byteval += 256;
		}

		return byteval;

	}

	/**
	 * Exactly two bytes become four zero-padded lowercase hex digits, e.g. {0x01, (byte)0xAB}
	 * becomes "01ab"; null or any other length gives null. getBytesFromString(s, 2) parses this
	 * form back.
	 */
	public static String getIPFromBytes(byte[] ipbytes) {

		if (ipbytes == null || ipbytes.length != 2)
			return null;

		String value = "";
		String ip1 = "", ip2 = "";

		ip1 += Integer.toHexString(ipbytes[0] & 0xff);

		if (ip1.length() == 1)
			ip1 = "0" + ip1;

		ip2 += Integer.toHexString(ipbytes[1] & 0xff);

		if (ip2.length() == 1)
			ip2 = "0" + ip2;

		value = ip1 + ip2;

		return value;

	}
	
	/**
	 * Same output format as getStrBytes, but a null array returns null instead of throwing.
	 */
	public static String getStrFromBytes(byte[] ipbytes) {

		if (ipbytes == null)
			return null;

		StringBuffer sb = new StringBuffer();
		for(int i = 0;i<ipbytes.length;i++){
			sb.append(Integer.toHexString(ipbytes[i] & 0xff));
			sb.append(" ");
		}
		return sb.toString();

	}

	
	public static int ByteArraytoint(byte[] b) {

		int num = 0;

		for (int i = 0; i < b.length; i++) {
			int k = getbyteunsignedvalue(b[i]);
			// For {0x01, 0x02}, 0x01 is shifted by 8 and 0x02 by 0, giving 258. Java masks int
			// shift counts to five bits, so with more than four bytes the leading bytes fold back
			// into the low bits rather than being dropped.
			int offset = 8 * (b.length - 1 - i);
			// big-endian: first byte is the most significant
			num |= (k << offset);

		}

		return num;
	}

	/**
	 * Combines a high and a low byte; (0x12, 0x34) gives 0x1234 = 4660.
	 */
	public static int ByteArraytoint(byte hbit, byte lbit) {
		byte[] b = { hbit, lbit };

		return ByteArraytoint(b);

	}

	// 获取字符串所对应的字节数组
	public static byte[] getBytesFromString(String ip, int byteCount) {

		// Parses exactly byteCount*2 hex characters into byteCount bytes; ("01ab", 2) gives {0x01,
		// (byte)0xAB}. Null or a length mismatch returns null, and the && on the next line avoids
		// calling length() on null. Non-hex characters make parseInt throw NumberFormatException.
		boolean haveFull = true;
		haveFull &= ip != null;
		haveFull = haveFull && ip.length() == byteCount * 2;

		byte[] addressdata = null;
		if (haveFull) {
			addressdata = new byte[byteCount];
			for (int i = 0; i < addressdata.length; i++) {
				int temp = Integer.parseInt(
						ip.substring(i * 2, i * 2 + 2), 16);
				addressdata[i] = (byte) temp;
			}
		}

		return addressdata;

	}
}
