package com.galvonor.zigbeevipseries.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.ViewBase;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Adapter for displaying devices in a grid.
 *
 */

public class DeviceGridAdapter extends BaseAdapter {

    /**
     * Each Device is paired with the view cached for its position in deviceViewList.
     */
    private LayoutInflater mInflater;
    /**
     * Holds one inflated view per position, stored at its position by getView and returned again
     * on later calls for that position.
     */
    private List<View> deviceViewList;
    private Vector<Device> vector;

    /**
     * Clears each device's weak view reference so no device points at a view from an earlier
     * adapter. A null vector is accepted and gives an empty grid.
     */
    public DeviceGridAdapter(Context context, Vector<Device> vector) {
        mInflater = LayoutInflater.from(context);
        deviceViewList = new LinkedList<>();
        this.vector = vector;
        for (int i = 0; vector != null && i < vector.size(); i++) {
            vector.get(i).setViewWeakReference(null);
        }

    }

    /**
     * Detaches every device from its view and drops the data and cached views. getCount returns 0
     * from then on.
     */
    public void clearAll() {

        for (int i = 0; vector != null && i < vector.size(); i++) {
            Device device = vector.get(i);
            device.setViewWeakReference(null);
        }
        vector = null;
        deviceViewList.clear();
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return vector != null ? vector.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return vector.get(position);
    }

    /**
     * @param position
     * @return the position
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Device data = (Device) getItem(position);

        // Views are created once per position and cached at that position
        while (deviceViewList.size() <= position)
            deviceViewList.add(null);
        if (deviceViewList.get(position) == null) {
            // Types whose layout id is 0 have no control layout, so they get an empty cell and no
            // view is cached for them.
            Constants.DeviceType deviceType = PreparetiveData.getSpecifiedDeviceType(data.getType());
            if (deviceType.getLayoutid() == 0) {
                Log.i("ZGB", "It is don't show zgb,because it don't be control.");
                return new View(parent.getContext());
            } else {
                    // The root of every control layout must implement ViewBase for the cast below.
                    view = mInflater.inflate(deviceType.getLayoutid(), null);
                    deviceViewList.set(position, view);
            }
        } else {
            view = deviceViewList.get(position);
        }
        ((ViewBase) view).loadDeviceData(data, true);
        return view;
    }

}
