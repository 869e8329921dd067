/*
 * Supplies the rows of a Bluetooth device list. setDevices copies the given devices into the
 * adapter's own list and sorts them strongest signal first. setConnectDevice marks which device is
 * connected, and both calls refresh the list. getView inflates and sizes a row only once, then
 * fills in the signal-level icon, the name, the address and a connected marker for the device at
 * that position.
 */
package hti.com.bnct.irthermometer.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hti.com.bnct.irthermometer.R;
import hti.com.bnct.irthermometer.bean.BluetoothDeviceInfo;
import hti.com.bnct.irthermometer.tools.CommonTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesAdapter extends BaseAdapter {

    private static final int LISTVIEW_OPTIONS_ENTRIES = 5;
    /**
     * Row height in dp. The constructor converts it once to pixels, and getView sizes rows and
     * icons from that pixel value.
     */
    private static final int LISTVIEW_OPTIONS_ENTRIES_DP = 45;

    /**
     * Pixel height of every row, converted from LISTVIEW_OPTIONS_ENTRIES_DP by CommonTools.dip2px.
     * Both icon-sizing listeners scale their icons from this value.
     */
    private int listview_options_entries_height_px = 0;
    private Context context;

    /**
     * The adapter's own list. Callers' lists are copied into it, so getCount, getItem and getView
     * read only this one.
     */
    private List<BluetoothDeviceInfo> devices = new ArrayList<>();

    /**
     * Device whose row shows the connected marker, matched by address. Null means no row shows it.
     */
    private BluetoothDeviceInfo connect_device;

    public DevicesAdapter(Context context) {
        this.context = context;
        listview_options_entries_height_px = CommonTools.dip2px(context,LISTVIEW_OPTIONS_ENTRIES_DP);
    }

    /**
     * A null list leaves the adapter empty. Devices are copied one by one, so the caller can later
     * add to or remove from its own list without changing the adapter's. Collections.sort uses
     * BluetoothDeviceInfo.compareTo, which puts higher levels first; because the sort is stable,
     * devices of equal level keep their input order.
     */
    public void setDevices(List<BluetoothDeviceInfo> devices) {
        this.devices.clear();
        if (devices != null) {
            for (BluetoothDeviceInfo device : devices) {
                this.devices.add(device);
            }
        }
        Collections.sort(this.devices);
        notifyDataSetChanged();
    }

    public void setConnectDevice(BluetoothDeviceInfo connect_device) {
        this.connect_device = connect_device;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes whenever setDevices reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are built and sized only for a new row. A recycled row reuses the ViewHolder kept
        // in its tag, and only its contents are rebound below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.dialog_devices_options_layout, null);
            final ViewHolder holder = new ViewHolder();
            holder.device_option_level = convertView.findViewById(R.id.device_option_level);
            holder.device_option_name = convertView.findViewById(R.id.device_option_name);
            holder.device_option_mac = convertView.findViewById(R.id.device_option_mac);
            holder.device_option_connect = convertView.findViewById(R.id.device_option_connect);
            // A view inflated with a null parent can have no layout params, so default ones are
            // made before the fixed row height is applied.
            ViewGroup.LayoutParams options_layoutParams = convertView.getLayoutParams();
            if (options_layoutParams == null) {
                options_layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            }
            options_layoutParams.height = listview_options_entries_height_px;
            convertView.setLayoutParams(options_layoutParams);
            // Makes the level icon square at 70% of the row height. For example, a 90 px row gives
            // a 63 px icon. This runs on every global layout pass; the params are set only when the
            // size differs, since setting them asks for another layout pass.
            holder.device_option_level.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (holder.device_option_level.getLayoutParams() == null) return;
                    ViewGroup.LayoutParams layoutParams = holder.device_option_level.getLayoutParams();
                    if (layoutParams.width == layoutParams.height && layoutParams.height == (int) (listview_options_entries_height_px * 0.7f)) return;
                    layoutParams.height = (int) (listview_options_entries_height_px * 0.7f);
                    layoutParams.width = layoutParams.height;
                    holder.device_option_level.setLayoutParams(layoutParams);
                }
            });
            // Same sizing as the level icon, but at 40% of the row height: a 90 px row gives a 36
            // px connect icon.
            holder.device_option_connect.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (holder.device_option_connect.getLayoutParams() == null) return;
                    ViewGroup.LayoutParams layoutParams = holder.device_option_connect.getLayoutParams();
                    if (layoutParams.width == layoutParams.height && layoutParams.height == (int) (listview_options_entries_height_px * 0.4f)) return;
                    layoutParams.height = (int) (listview_options_entries_height_px * 0.4f);
                    layoutParams.width = layoutParams.height;
                    holder.device_option_connect.setLayoutParams(layoutParams);
                }
            });
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        BluetoothDeviceInfo device = devices.get(position);
        // Picks one of five icons from the level derived from the device's rssi. The branches
        // cover every LEVEL value.
        if (device.get_bluetooth_level() == BluetoothDeviceInfo.LEVEL.LEVEL_1) {
            holder.device_option_level.setImageResource(R.mipmap.ic_level_1);
        } else if (device.get_bluetooth_level() == BluetoothDeviceInfo.LEVEL.LEVEL_2) {
            holder.device_option_level.setImageResource(R.mipmap.ic_level_2);
        } else if (device.get_bluetooth_level() == BluetoothDeviceInfo.LEVEL.LEVEL_3) {
            holder.device_option_level.setImageResource(R.mipmap.ic_level_3);
        } else if (device.get_bluetooth_level() == BluetoothDeviceInfo.LEVEL.LEVEL_4) {
            holder.device_option_level.setImageResource(R.mipmap.ic_level_4);
        } else if (device.get_bluetooth_level() == BluetoothDeviceInfo.LEVEL.LEVEL_5) {
            holder.device_option_level.setImageResource(R.mipmap.ic_level_5);
        }
        String device_name = "";
        // From Android 12 the device name is read only when BLUETOOTH_CONNECT is granted. Without
        // it the name stays empty and the row shows the "unknown device" label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)== PackageManager.PERMISSION_GRANTED) {
            device_name = device.device.getName();
        }

        // The literal text "null" is treated like an empty name, so it also gets the
        // unknown-device label.
        if (TextUtils.isEmpty(device_name) || device_name.equals("null")) {
            device_name = context.getString(R.string.devices_list_unknown_device);
        }
        holder.device_option_name.setText(device_name);
        holder.device_option_mac.setText(device.device.getAddress());
        // Rows match the connected device by address, so a different BluetoothDeviceInfo object
        // with the same address still counts as connected. INVISIBLE keeps the icon's space, so
        // text lines up across rows.
        if (connect_device != null && connect_device.device.getAddress().equals(device.device.getAddress())) {
            holder.device_option_connect.setVisibility(View.VISIBLE);
        } else {
            holder.device_option_connect.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ImageView device_option_level;
        public TextView device_option_name;
        public TextView device_option_mac;
        public ImageView device_option_connect;
    }

}
