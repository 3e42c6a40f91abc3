/*
 * Keeps a home model (a House with rooms, devices and scenes) and a gateway binding record in two
 * files on external storage. Each object is turned into JSON with Gson and written as one
 * serialized Java String through an ObjectOutputStream, then read back through a stream that
 * accepts only strings. House edits change the House held by PreparetiveData and then rewrite the
 * whole file. The house file must exist before any write, because writeHouseJsonToFile skips a
 * missing file; readHouseFromSDcard creates it with a default house first. Reads, writes and some
 * deletes are serialized on a lock owned by each instance.
 */
package com.galvonor.zigbeevipseries.tool;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.model.Channel;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Room;
import com.galvonor.zigbeevipseries.model.Scene;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class JsonParser {
	
	
	/**
	 * Binding record stored as JSON; with Gson's default naming the keys are the field names
	 * gatewayId and isFirst.
	 */
	public class BindGatewayInfo
	{
		private String gatewayId;
		private boolean isFirst;
		public String getGatewayId() {
			return gatewayId;
		}
		public void setGatewayId(String gatewayId) {
			this.gatewayId = gatewayId;
		}
		public boolean isFirst() {
			return isFirst;
		}
		public void setFirst(boolean isFirst) {
			this.isFirst = isFirst;
		}
	}
	
	
	/**
	 * Lock for file access. It is an instance field, so two JsonParser objects do not block each
	 * other.
	 */
	Object syncObj = new Object();
	private static final String saveHouseFile = "/Galvonor/ZGB/ZGBSave.dat";
	private static final String saveGateWayFile = "/Galvonor/ZGB/BindGatway.dat";
	/**
	 * Stored by the constructor but not read by any method here.
	 */
	private Context mContext;
	/**
	 * Cache of the last binding record read or written. Getters replace it on every call,
	 * including with null.
	 */
	private BindGatewayInfo bindGatewayInfo;

	public JsonParser()
	{
		 
	}
	
	public JsonParser(Context context)
	{
		mContext = context;
	}

	/**
	 * Starts a fresh record with isFirst set to true and overwrites the bind file. The file is not
	 * read first, so any earlier contents are lost.
	 */
	public void saveGatewayId(String gatewayId)
	{
		if(bindGatewayInfo == null)
		{
			bindGatewayInfo = new	BindGatewayInfo();
		}
		
		bindGatewayInfo.setGatewayId(gatewayId);
		bindGatewayInfo.setFirst(true);
		writeBindGatewayInfoJsonToFile(bindGatewayInfo);
		return;
	}
	
	public void saveBindState(boolean isFirst)
	{
		if(bindGatewayInfo == null)
		{
			// Loads from the file only when nothing is cached yet. Without a bind file there is no
			// binding whose state could be saved.
			bindGatewayInfo = getBindGatewayInfo();
			if(bindGatewayInfo == null) return;
		}
		
		bindGatewayInfo.setFirst(isFirst);
		writeBindGatewayInfoJsonToFile(bindGatewayInfo);
		return;
	}
	
	/**
	 * Does nothing when external storage is not mounted or the file is absent.
	 */
	public void deleteBindFile()
	{
		String filename = getBindInfoFileName();
		if(filename == null) return;
		File file = new File(filename);
		if(file.exists())
		{
			file.delete();
		}
	}
	/**
	 * Rereads the file on every call instead of trusting the cache, so a deleted or unreadable
	 * file gives null.
	 */
	public String getBindGatewayId()
	{
		bindGatewayInfo = readBindGatewayInfoFromFile();
		
		if(bindGatewayInfo != null)
		{
			return bindGatewayInfo.getGatewayId();
		}
		else
		{
			
			return null;
		}
	}
	public BindGatewayInfo getBindGatewayInfo()
	{
		bindGatewayInfo = readBindGatewayInfoFromFile();
		
		if(bindGatewayInfo != null)
		{
			return bindGatewayInfo;
		}
		else
		{
			
			return null;
		}
	}
	
	
	/**
	 * False both when storage is unmounted and when the file does not exist.
	 */
	public boolean checkBindInfoFile()
	{
		
		File file;
		String filename = getBindInfoFileName();
		if(filename == null) return false;
		file = new File(filename);
		if(file.exists())
		{
			return true;
		}
		return false;
	}
	

	/**
	 * Recreates the bind file from scratch: an existing file is deleted, otherwise missing parent
	 * folders are made. createNewFile then returns false if the file still exists, and in that
	 * case nothing further is written.
	 */
	public boolean initBindInfoFile()
	{
		boolean ret = false;
		File file;
		String filename = getBindInfoFileName();
		if(filename == null) return false;
		file = new File(filename);
		if(file.exists())
		{
			synchronized(syncObj)
			{
				file.delete();
			}
				
		}
		else
		{
			String dir = filename.substring(0, filename.lastIndexOf("/"));
			File dirFile = new File(dir);
			if(!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			
		}
		
			try {
				ret = file.createNewFile();
				if(ret)
				{
					Log.i("ZGB","Init and create a new zgb house save to file.");
					House house = initNewHouse();
					writeHouseJsonToFile(house);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}


		return ret;
	}
	
	private boolean writeBindGatewayInfoJsonToFile(BindGatewayInfo bindinfo)
	{
		boolean ret = false;
		//create file
		File file;
		String filename = getBindInfoFileName();
		if(filename == null) return false;
		file = new File(filename);
		
		Gson gson = new Gson();
		String jsonString = gson.toJson(bindinfo);
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		//write json to file
		synchronized(syncObj)
		{
			try {
				// Append is false, so each write replaces the whole file with one stream header
				// and one string.
				fos = new FileOutputStream(file, false);
				os = new ObjectOutputStream(fos);
				
				os.writeObject(jsonString);
				os.flush();
				// Forces the bytes to storage before the method reports success.
				fos.getFD().sync();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(os != null){
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null when storage is unmounted, the file is missing or unreadable, or any read or
	 * parse step throws.
	 */
	private BindGatewayInfo  readBindGatewayInfoFromFile()
	{
		BindGatewayInfo bindGatewayInfo = null;
		File file;
		String filename = getBindInfoFileName();
		if(filename == null) return null;
		file = new File(filename);
		if (file.exists()&& file.canRead()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			StringBuffer result = new StringBuffer();
			//try to read json string
			synchronized(syncObj)
			{
				
				try {
					fis = new FileInputStream(file);
					ois = openStringObjectStream(fis);
					// Reads String objects while the file stream still reports unread bytes and
					// joins them into one JSON text.
					while(fis.available()>0){
						result.append((String)ois.readObject());
					}
					Gson gson = new Gson();
					bindGatewayInfo = gson.fromJson(result.toString(), BindGatewayInfo.class);
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(ois != null){
						try {
							ois.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(fis != null){
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return bindGatewayInfo;
		
	}
	
	
	/**
	 * Serialized String values are read without any class lookup. Any other serialized object
	 * needs resolveClass or resolveProxyClass, and both throw InvalidClassException, so the
	 * caller's catch turns that into a null result.
	 */
	private static ObjectInputStream openStringObjectStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				throw new InvalidClassException(desc.getName(), "Only strings are expected in this file");
			}
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Only strings are expected in this file");
			}
		};
	}
	
	/**
	 * Path under the external storage root, or null when storage is not mounted. Every caller
	 * treats null as "do nothing" or false.
	 */
	private String getBindInfoFileName()
	{
		boolean sdCardExist = Environment.getExternalStorageState().
		equals(android.os.Environment.MEDIA_MOUNTED);
		if(sdCardExist){
			File sdDir = Environment.getExternalStorageDirectory();
			return (sdDir.toString() + saveGateWayFile);
		}
		else
		{
			return null;
		}
	}
	
	
	
	/**
	 * Ensures the file exists, creating it with a default house if needed, because
	 * readHouseFromFile returns null for a missing file. It can still return null if storage is
	 * unmounted or the file does not parse.
	 */
	public House readHouseFromSDcard()
	{
		if(!checkSaveFile())
			initSaveFile();
		return readHouseFromFile();
	}
	
	private boolean checkSaveFile()
	{
		
		File file;
		String filename = getJsonFileName();
		if(filename == null) return false;
		file = new File(filename);
		if(file.exists())
		{
			return true;
		}
		return false;
	}
	

	/**
	 * Same delete-or-make-folders then create sequence as initBindInfoFile, but on the house file.
	 * When creation succeeds, the new file is filled with initNewHouse's default house.
	 */
	public boolean initSaveFile()
	{
		boolean ret = false;
		File file;
		String filename = getJsonFileName();
		if(filename == null) return false;
		file = new File(filename);
		if(file.exists())
		{
			synchronized(syncObj)
			{
				file.delete();
			}
				
		}
		else
		{
			String dir = filename.substring(0, filename.lastIndexOf("/"));
			File dirFile = new File(dir);
			if(!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			
		}
		
			try {
				ret = file.createNewFile();
				if(ret)
				{
					Log.i("ZGB","Init and create a new zgb house save to file.");
					House house = initNewHouse();
					writeHouseJsonToFile(house);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}


		return ret;
	}
	
	
	/**
	 * New devices always go to the room named "DefalutRoom". A device whose MAC matches any device
	 * in any room is rejected and nothing is saved.
	 */
	public void addDevice(House house,Device device)
	{
		if(house == null) return;
		//find the default room
		Room defaultRoom = null;
		List<Room> list = house.getRooms();
		// The first room with that name wins.
		for(Room r : list)
		{
			if(r.getName().equals("DefalutRoom"))
			{
				defaultRoom = r;
				break;
			}
		}
		//check device existent
		for (Room r : list) {
			if(r.getDevices() == null)continue;
			for (int j = 0; j < r.getDevices().size(); j++) {
				Device dev = r.getDevices().get(j);
				if(dev.getMac().equals(device.getMac()))
				{
					Log.i("ZGB", "This device already put in this house");
					return;
				}
			}
		}
		if(defaultRoom == null)
		{
			Log.e("ZGB", "have a bug, defaultRoom == null in this house");
		}
		if(defaultRoom.getDevices() == null)
		{
			defaultRoom.setDevices(new Vector<Device>());
		}
		//add to default room
		defaultRoom.getDevices().add(device);
		
		//save to file
		writeHouseJsonToFile(house);
		
	}


	
	/**
	 * Removal only when present and adding only when absent make a repeated call harmless. The
	 * file is written from PreparetiveData's current house, so the change is saved only when both
	 * rooms belong to that house.
	 */
	public void moveDeviceToRoom(Room srcRoom, Room destinationRoom, Device targetDevice)
	{
		if(srcRoom.getDevices().contains(targetDevice))
			srcRoom.getDevices().remove(targetDevice);
		if(!destinationRoom.getDevices().contains(targetDevice))
			destinationRoom.getDevices().add(targetDevice);
		writeHouseJsonToFile(PreparetiveData.getCurrentHouse());
	}
	
	
	/**
	 * Devices are appended to the default room's list, and the emptied room gets a null list,
	 * matching how rooms without devices are stored. The house is saved even when the room had no
	 * devices.
	 */
	public void moveAllDeviceToDefaultRoom(Room room)
	{
		if(room.getName().equals("DefalutRoom"))
		{
			return;
		}
		Vector<Device> devices = room.getDevices();
		Room defaultRoom = getDefaultRoom();
		Vector<Device> defaultDevices = defaultRoom.getDevices();
		if(devices != null)
		{
			if(defaultDevices == null)
			{
				// Copies into a new Vector, so the default room does not share the list object
				// that is then detached from the source room.
				defaultRoom.setDevices(new Vector<Device>(devices));
			}
			else
			{
				defaultRoom.getDevices().addAll(devices);
			}
			room.setDevices(null);
		}
		writeHouseJsonToFile(PreparetiveData.getCurrentHouse());
	}
	public void addRoom(Room room)
	{
		House house = PreparetiveData.getCurrentHouse();
		house.getRooms().add(room);
		writeHouseJsonToFile(house);
	}
	/**
	 * Linear search by name over the current house. Returns null when no room has that name.
	 */
	public Room getDefaultRoom()
	{
		House currentHouse = PreparetiveData.getCurrentHouse();
		for (int i = 0; i < currentHouse.getRooms().size(); i++) {
			Room room = currentHouse.getRooms().get(i);
			if(room.getName().equals("DefalutRoom"))
			{
				return room;
			}
		}

		return null;
	}
	
	public void deleteRoom(Room room)
	{
		House house = PreparetiveData.getCurrentHouse();
		// The default room is never deleted, since new devices are added to it.
		if(room != null && !room.getName().equals("DefalutRoom"))
		{
			// Must run before removal. It writes the file once with the devices moved, then the
			// removal triggers a second write.
			moveAllDeviceToDefaultRoom(room);
			house.getRooms().remove(room);
			writeHouseJsonToFile(house);
		}

	}
	public void saveCurrentHouse()
	{
		House currentHouse = PreparetiveData.getCurrentHouse();
		writeHouseJsonToFile(currentHouse);
	}

	/**
	 * Appends even if an equal scene is already present.
	 */
	public void AddScene(Scene scene)
	{
		House currentHouse = PreparetiveData.getCurrentHouse();
		currentHouse.getScenes().add(scene);
		writeHouseJsonToFile(currentHouse);
	}
	public void deleteScene(Scene scene)
	{
		House currentHouse = PreparetiveData.getCurrentHouse();
		// Vector.remove matches by equals and removes only the first match.
		currentHouse.getScenes().remove(scene);
		writeHouseJsonToFile(currentHouse);
	}

	/**
	 * Renames in place. The object is expected to belong to the current house, which is the one
	 * saved.
	 */
	public void changeRoomName(Room room,String newName)
	{
		House house = PreparetiveData.getCurrentHouse();
		room.setName(newName);
		writeHouseJsonToFile(house);
		
	}
	
	public void changeDeviceName(Device device,String newName)
	{
		House house = PreparetiveData.getCurrentHouse();
		device.setName(newName);
		writeHouseJsonToFile(house);
		
	}
	
	
	public void changeSceneName(Scene scene,String newName)
	{
		House house = PreparetiveData.getCurrentHouse();
		scene.setName(newName);
		writeHouseJsonToFile(house);
	}

	/**
	 * Repeats initSaveFile step for step on the same house file.
	 */
	public boolean initDeviceSaveFile()
	{
		boolean ret = false;
		File file;
		String filename = getJsonFileName();
		if(filename == null) return false;
		file = new File(filename);
		if(file.exists())
		{
			synchronized(syncObj)
			{
				file.delete();
			}
		}
		else
		{
			String dir = filename.substring(0, filename.lastIndexOf("/"));
			File dirFile = new File(dir);
			if(!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			
		}
		
			try {
				ret = file.createNewFile();
				if(ret)
				{
					Log.i("ZGB","Init and create a new zgb house save to file.");
					House house = initNewHouse();
					writeHouseJsonToFile(house);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		return ret;
	}
	
	public void deleteSaveHouseFile()
	{
		String filename = getJsonFileName();
		if(filename == null) return;
		File file = new File(filename);
		if(file.exists())
		file.delete();
	}
	
	/**
	 * Writes only to a file that already exists and is writable. It returns false without creating
	 * anything otherwise, so the init methods must run first.
	 */
	private boolean writeHouseJsonToFile(House house)
	{
		boolean ret = false;
		File file;
		String filename = getJsonFileName();
		if(filename == null) return false;
		file = new File(filename);
		if (file.exists()&& file.canWrite()) {
			Gson gson = new Gson();
			String jsonString = gson.toJson(house);
			
			//write json to file
			FileOutputStream fos = null;
			ObjectOutputStream os = null;
			synchronized(syncObj)
			{
				try {
					fos = new FileOutputStream(file, false);
					os = new ObjectOutputStream(fos);
					
					os.writeObject(jsonString);
					os.flush();
					fos.getFD().sync();
					Log.i("ZGB", "write finish");
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(os != null){
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(fos != null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Log.i("ZGB", "close write finish");
				}
			}
		}
		
		return ret;
	}
	
	private House  readHouseFromFile()
	{
		House house = null;
		File file;
		String filename = getJsonFileName();
		if(filename == null) return null;
		file = new File(filename);
		if (file.exists()&& file.canRead()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			StringBuffer result = new StringBuffer();
			//try to read json string
			synchronized(syncObj)
			{
				
				try {
					fis = new FileInputStream(file);
					ois = openStringObjectStream(fis);
					while(fis.available()>0){
						result.append((String)ois.readObject());
					}
					Gson gson = new Gson();
					house = gson.fromJson(result.toString(), House.class);
					// Channels are rebuilt on every load rather than taken from the JSON. For a
					// device type with a channel count of 3, the map gets keys 1, 2 and 3, each
					// mapped to new Channel(i). A device type that matches no DeviceType keeps
					// whatever channels Gson produced.
					for(Room room : house.getRooms())
					{
						// rooms without devices are saved with a null list
						if(room.getDevices() == null) continue;
						for(Device device : room.getDevices())
						{
							//add device channels
							for(Constants.DeviceType dt : Constants.DeviceType.values())
							{
								if(device.getType() == dt.getType())
								{
									HashMap<Integer,Channel> map = new HashMap<Integer, Channel>();
									for (int i = 1; i < (dt.getChannelCount() + 1); i++) {
										map.put(i, new Channel(i));
									}
									device.setChannels(map);
								}
							}
							
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including a null house or null room list after parsing, results
					// in null instead of a partly built house.
					house = null;
				}finally{
					if(ois != null){
						try {
							ois.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(fis != null){
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return house;
		
	}
	
	/**
	 * Repeats checkSaveFile on the same house file.
	 */
	public boolean checkDeviceSaveFile()
	{
		
		File file;
		String filename = getJsonFileName();
		if(filename == null) return false;
		file = new File(filename);
		if(file.exists())
		{
			return true;
		}
		return false;
	}
	
	private String getJsonFileName()
	{
		boolean sdCardExist = Environment.getExternalStorageState().
		equals(android.os.Environment.MEDIA_MOUNTED);
		if(sdCardExist){
			File sdDir = Environment.getExternalStorageDirectory();
			return (sdDir.toString() + saveHouseFile);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Built in memory only; the caller decides whether to save it. The default room starts with a
	 * null device list, and the two scenes get the ids of SCENE_AWAY and SCENE_STAY.
	 */
	public House initNewHouse()
	{
		House house = new House();
		//create default room
		Vector<Room> rooms = new Vector<Room>();
		Room defaultRoom = new Room();
		defaultRoom.setName("DefalutRoom");
		rooms.add(defaultRoom);
		//scene
		Vector<Scene> scenes = new Vector<Scene>();
		Scene sceneAway = new Scene(Constants.SceneEnum.SCENE_AWAY.getId());
		sceneAway.setName("away");
		scenes.add(sceneAway);
		Scene sceneHome= new Scene(Constants.SceneEnum.SCENE_STAY.getId());
		sceneHome.setName("stay");
		scenes.add(sceneHome);
		house.setRooms(rooms);
		house.setScenes(scenes);
		return house;
	}
}
