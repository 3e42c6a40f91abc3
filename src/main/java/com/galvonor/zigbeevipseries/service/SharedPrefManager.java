/*
 * Stores connection and device settings as strings and booleans in the app's private
 * "project_info" preference file. Every accessor except getRemoteUrl first reloads that file into
 * the shared static field, so getRemoteUrl returns data only after some other accessor has run.
 * Every setter saves with commit, which writes synchronously on the calling thread. Missing keys
 * fall back to the default passed to each getter.
 */
package com.galvonor.zigbeevipseries.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

	/**
	 * Each accessor overwrites this with the same "project_info" file; it lets getRemoteUrl read
	 * without a Context.
	 */
	public static SharedPreferences sharedPreferences;

	public static String getDevices(Context c){
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		String jsonDevices = sharedPreferences.getString("devices", "");
		return jsonDevices;
	}
	public static void setDevices(Context c, String devices) {
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("devices", devices);
		// commit blocks until the value is written; its success result is dropped here and in the
		// other setters.
		editor.commit();
	}

	public static String getGatewayIp(Context c) {
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		String ip = sharedPreferences.getString("gateway_ip", "");
		return ip;
	}

	public static void setGatewayIp(Context c, String ip) {
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("gateway_ip", ip);
		editor.commit();
	}

	public static String getGatewayMac(Context c) {
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		String mac = sharedPreferences.getString("gateway_mac", "123123");
		return mac;
	}

	public static void setGatewayMac(Context c, String mac) {
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("gateway_mac", mac);
		editor.commit();
	}

	public static boolean getIsLocal(Context c){
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		// Defaults to true, so until setIsLocal stores false the connect loop treats the app as
		// local and tries the gateway first.
		boolean isLocal = sharedPreferences.getBoolean("is_local", true);
		return isLocal;
	}
	public static void setMainSSID(Context c, String remoteIp){
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("ssid", remoteIp);
		editor.commit();
	}
	public static String getMainSSID(Context c){
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		String ssid = sharedPreferences.getString("ssid", "");
		return ssid;
	}

	public static void setIsLocal(Context c, boolean isLocal){
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("is_local", isLocal);
		editor.commit();
	}

	// Relies on sharedPreferences having been loaded by one of the other accessors
	public static String getRemoteUrl(){
		return sharedPreferences.getString("remote_url", "203.0.113.10");
	}
	public static void setRemoteUrl(Context c, String url) {
		sharedPreferences = c.getSharedPreferences("project_info", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("remote_url", url);
		editor.commit();
	}

	public static boolean isFirstBoot(Activity c){
		// The key carries the activity's class name relative to the package, e.g. "is_first_boot_"
		// + "MainActivity", so each activity keeps its own flag, which stays true until
		// setIsFirstBoot stores false for that same activity.
		return c.getSharedPreferences("project_info", 0).getBoolean("is_first_boot_"+c.getLocalClassName(),true);
	}
	public static void setIsFirstBoot(Activity c ,boolean isFirstBoot){
		c.getSharedPreferences("project_info", 0).edit().putBoolean("is_first_boot_"+c.getLocalClassName(), isFirstBoot).commit();
	}


}
