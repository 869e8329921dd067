/*
 * Main screen of an infrared thermometer that talks to a BLE device through BluetoothService.
 * on_init_data registers two result launchers and then runs init_permissions, which binds the
 * service once every needed permission is held. onServiceConnected registers this activity as the
 * service callback, so scan lists, connection states and readings come back through the
 * on_bluetooth_* methods. Readings update the live, max and min views on the main thread via
 * mHandler, and are stored in CollectDatabase at most once per chosen interval. The top-left menu
 * opens the device list, exports the stored rows to an Excel file, or exports and shares that
 * file.
 */
package hti.com.bnct.irthermometer.ui;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.interfaces.OnIconChangeCallBack;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.R;
import hti.com.bnct.irthermometer.Service.BluetoothService;
import hti.com.bnct.irthermometer.XApplication;
import hti.com.bnct.irthermometer.adapter.DevicesAdapter;
import hti.com.bnct.irthermometer.base.BaseActivity;
import hti.com.bnct.irthermometer.bean.BluetoothDeviceInfo;
import hti.com.bnct.irthermometer.bean.BluetoothValueEntry;
import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.bean.ExportFile;
import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.Alog;
import hti.com.bnct.irthermometer.tools.CommonTools;
import hti.com.bnct.irthermometer.tools.Filetools;
import hti.com.bnct.irthermometer.tools.ShareHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One object serves as the EasyPermissions callback, the click listener for four views and the
 * BluetoothService callback, so the flows below all report back here.
 */
public class HomeActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks, View.OnClickListener, BluetoothService.BluetoothCallback {
    private View home_title_menu;
    private ImageView home_connect_state_image;
    private TextView home_connect_state;
    private ImageView home_connect_battery_image;
    private TextView home_interval_view;

    /**
     * Value views show one decimal place, converted from the stored Celsius figure into the
     * current unit at the moment they are drawn.
     */
    private TextView home_content_realtime_value, home_content_max_value, home_content_min_value;
    /**
     * Unit labels are set from unit in on_init_view and rewritten by update_unit_view whenever the
     * unit toggles.
     */
    private TextView home_content_realtime_unit, home_content_max_unit, home_content_min_unit;

    private View home_unit_button, home_trend_button;

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected, so it is null before
     * binding completes; scanning, stopping the scan and unbinding check for that.
     */
    private BluetoothService bluetooth_service;

    // 蓝牙设备列表
    private MessageDialog devices_list_dialog;
    /**
     * List view and adapter are created only inside the device dialog's onBind, so they stay null
     * until that dialog has been shown once.
     */
    private ListView devices_list_view;
    private DevicesAdapter devices_adapter;

    /**
     * Newest reading, kept so a unit switch can redraw the live value without waiting for the next
     * reading.
     */
    private BluetoothValueEntry last_entry;
    /**
     * Sentinels meaning "no reading yet": any finite reading is above -Float.MAX_VALUE and below
     * Float.MAX_VALUE, so the first reading replaces both. update_unit_view tests for these exact
     * values so that it never displays them.
     */
    private float temperature_max = -Float.MAX_VALUE, temperature_min = Float.MAX_VALUE;

    // 温度单位与更新间隔
    private Config.Unit unit = ShareHelper.getUnit();
    /**
     * Both preferences are read once, when the activity object is created, and are then changed
     * only by the unit button and the interval menu.
     */
    private Config.UpdateInterval update_interval = ShareHelper.getInterval();

    /**
     * Starting at 0 means the first reading always passes the interval test in on_bluetooth_entry
     * and is stored at once.
     */
    private long collect_last_time = 0;

    @Override
    protected boolean onKeepScreen() {
        return true;
    }

    @Override
    protected int on_activity_layout() {
        return R.layout.activity_home;
    }

    /**
     * Binds the views, fills the interval label and the three unit labels from the stored
     * preferences, and registers this activity as click listener on the menu, unit, trend and
     * interval views.
     */
    @Override
    protected void on_init_view() {
        home_title_menu = findViewById(R.id.home_title_menu);
        home_connect_state_image = findViewById(R.id.home_connect_state_image);
        home_connect_state = findViewById(R.id.home_connect_state);
        home_connect_battery_image = findViewById(R.id.home_connect_battery_image);

        home_interval_view = findViewById(R.id.home_interval_view);
        // getInterval() is in seconds (on_bluetooth_entry multiplies it by 1000), and that number
        // fills the placeholder in home_interval_message.
        home_interval_view.setText(String.format(getString(R.string.home_interval_message),
                update_interval.getInterval()));

        home_content_realtime_value = findViewById(R.id.home_content_realtime_value);
        home_content_realtime_unit = findViewById(R.id.home_content_realtime_unit);
        home_content_realtime_unit.setText((unit == Config.Unit.UNIT_C) ? R.string.home_unit_c : R.string.home_unit_f);

        home_content_max_value = findViewById(R.id.home_content_max_value);
        home_content_max_unit = findViewById(R.id.home_content_max_unit);
        home_content_max_unit.setText((unit == Config.Unit.UNIT_C) ? R.string.home_unit_c : R.string.home_unit_f);

        home_content_min_value = findViewById(R.id.home_content_min_value);
        home_content_min_unit = findViewById(R.id.home_content_min_unit);
        home_content_min_unit.setText((unit == Config.Unit.UNIT_C) ? R.string.home_unit_c : R.string.home_unit_f);

        home_unit_button = findViewById(R.id.home_unit_button);
        home_trend_button = findViewById(R.id.home_trend_button);

        home_title_menu.setOnClickListener(this);
        home_unit_button.setOnClickListener(this);
        home_trend_button.setOnClickListener(this);
        home_interval_view.setOnClickListener(this);
    }

    /**
     * The launchers are registered before anything else, because registerForActivityResult must
     * run before the activity is started, and the permission flow may later launch
     * permissions_launcher from the denial dialog.
     */
    @Override
    protected void on_init_data() {
        // 初始化Intent Launcher
        init_intent_launcher();

        init_permissions();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; only the four views registered in on_init_view reach this
        // method.
        switch (v.getId()) {
            case R.id.home_title_menu:
                this.show_menu_views();
                break;
            case R.id.home_unit_button:
                // Toggles between the two units; the choice is persisted before the redraw, so a
                // restart opens in the same unit.
                if (unit == Config.Unit.UNIT_C) {
                    unit = Config.Unit.UNIT_F;
                } else {
                    unit = Config.Unit.UNIT_C;
                }

                // Save Unit
                ShareHelper.setUnit(unit);

                update_unit_view();
                break;
            case R.id.home_trend_button:
                this.startActivity(new Intent(HomeActivity.this, CollectChartsActivity.class));
                break;
            case R.id.home_interval_view:
                this.show_update_interval_select();
                break;
            default:
                break;
        }
    }

    /**
     * The binder is cast to BluetoothServiceBinder to reach the service instance. The callback is
     * registered before check_bluetooth, so the events that follow land on this activity.
     */
    private ServiceConnection bluetooth_connect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetooth_service = ((BluetoothService.BluetoothServiceBinder) service).getService();
            bluetooth_service.set_bluetooth_callback(HomeActivity.this);

            // 检查手机服务是否支持蓝牙
            check_bluetooth();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped here; the callback registration is left to onDestroy.
            bluetooth_service = null;
        }
    };

    @Override
    protected void onDestroy() {
        // The scan watcher and the service's callback hold this activity: both let go of it here,
        // and the service is unbound.
        mHandler.removeCallbacks(devices_dismiss_observe);
        if (bluetooth_service != null) {
            bluetooth_service.set_bluetooth_callback(null);
            unbindService(bluetooth_connect);
        }
        super.onDestroy();

    }

    /**
     * The list is handed over on the main thread through mHandler, because the adapter drives
     * views. Lists are dropped while the device dialog has never been bound, since the adapter is
     * still null then.
     */
    @Override
    public void on_bluetooth_devices(List<BluetoothDeviceInfo> devices) {
        if (devices_adapter != null) {
            mHandler.post(() -> devices_adapter.setDevices(devices));
        }
    }

    /**
     * Maps the four connection states to the wait dialog, tips and the connection icon. On
     * BLE_CONNECTED the connected device's MAC is saved; collect_insert tags rows with it and the
     * export reads rows by it. These view updates run directly, not through mHandler.
     */
    @Override
    public void on_bluetooth_connect(BluetoothService.BluetoothConnect connect) {
        if (connect == BluetoothService.BluetoothConnect.BLE_CONNECT_START) {
            WaitDialog.show(R.string.connect_tips_waiting);
        } else if (connect == BluetoothService.BluetoothConnect.BLE_CONNECT_FAILED) {
            WaitDialog.dismiss();
            tip_failed(R.string.connect_tips_failed_1);
        } else if (connect == BluetoothService.BluetoothConnect.BLE_CONNECTED) {
            WaitDialog.dismiss();
            tip_success(R.string.connect_tips_success_1);

            // 保存MAC地址
            ShareHelper.setMac(bluetooth_service.get_connected_bluetooth_device().device.getAddress());

            home_connect_state_image.setImageResource(R.mipmap.ic_connected);
            home_connect_state.setText(R.string.home_connect_state_connected);
        } else if (connect == BluetoothService.BluetoothConnect.BLE_DISCONNECT) {
            tip_failed(R.string.connect_tips_failed_2);
            home_connect_state.setText(R.string.home_connect_state_disconnected);
            home_connect_state_image.setImageResource(R.mipmap.ic_disconnected);
        }
    }

    /**
     * Each reading is drawn and remembered, and stored only when the interval has passed since the
     * last store. Example with a 5 s interval and the last store at 10000 ms: a reading at 14000
     * gives 4000 < 5000 and is skipped, while a reading at 15000 gives 5000 >= 5000 and is stored.
     */
    @Override
    public void on_bluetooth_entry(BluetoothValueEntry entry) {
        Alog.e(entry.toString());

        update_entry_view(entry);

        // 更新最新entry
        this.last_entry = entry;

        // 保存至数据库
        if ((System.currentTimeMillis() - collect_last_time) >= (update_interval.getInterval() * 1000)) {
            // 保存数据入库
            collect_insert(entry);
            // The stamp is taken after the insert, so the next window is measured from this store,
            // not from device time. Changing the interval does not reset it; the new interval
            // applies from the next reading.
            collect_last_time = System.currentTimeMillis();

            Alog.e("采集数据");
        }
    }

    //////////////////////////  权限代码  ///////////////////////////
    private ActivityResultLauncher<Intent> permissions_launcher, bluetooth_launcher;
    /**
     * Rebuilt from Config.permissions on every init_permissions call and trimmed or extended for
     * the OS version. onPermissionsGranted checks against this same array.
     */
    private String[] request_permissions;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted and
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // With a mixed result the denied callback handles the retry, so the flow restarts here
        // only once the whole set is held.
        if (EasyPermissions.hasPermissions(this, request_permissions)) {
            init_permissions();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanent denial cannot be asked for again in a dialog, so the user is sent toward the
        // settings page. Otherwise the request is simply repeated, which loops until the user
        // grants or permanently denies.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            show_permission_denied();
        } else {
            init_permissions();
        }
    }

    private void show_update_interval_select() {
        // Labels are listed from 120 s down to 1 s, and menu position is not used anywhere. Both
        // the icon choice and the click handling match entries by their label text.
        String[] interval_messages = new String[]{
                Config.UpdateInterval.Interval_120S.get_interval_message(),
                Config.UpdateInterval.Interval_60S.get_interval_message(),
                Config.UpdateInterval.Interval_30S.get_interval_message(),
                Config.UpdateInterval.Interval_15S.get_interval_message(),
                Config.UpdateInterval.Interval_10S.get_interval_message(),
                Config.UpdateInterval.Interval_5S.get_interval_message(),
                Config.UpdateInterval.Interval_1S.get_interval_message()
        };

        BottomMenu menu = BottomMenu.build();
        menu.setTitle(R.string.home_interval_select_title);
        menu.setMessage(R.string.home_interval_select_message);
        menu.setMenuList(interval_messages);
        menu.setOnIconChangeCallBack(new OnIconChangeCallBack<BottomMenu>() {
            @Override
            public int getIcon(BottomMenu dialog, int index, String menuText) {
                // The focus icon goes only to the entry whose label equals the current interval's
                // label; every other entry gets the normal icon.
                if (menuText.equals(update_interval.get_interval_message())) {
                    return R.mipmap.ic_interval_focus;
                } else {
                    return R.mipmap.ic_interval_normal;
                }
            }
        });

        menu.setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
            @Override
            public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                // Maps the clicked label back to its enum constant. If no label matches,
                // update_interval keeps its old value and that value is saved and redrawn again.
                if (text.equals(Config.UpdateInterval.Interval_1S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_1S;
                } else if (text.equals(Config.UpdateInterval.Interval_5S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_5S;
                } else if (text.equals(Config.UpdateInterval.Interval_10S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_10S;
                } else if (text.equals(Config.UpdateInterval.Interval_15S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_15S;
                } else if (text.equals(Config.UpdateInterval.Interval_30S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_30S;
                } else if (text.equals(Config.UpdateInterval.Interval_60S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_60S;
                } else if (text.equals(Config.UpdateInterval.Interval_120S.get_interval_message())) {
                    update_interval = Config.UpdateInterval.Interval_120S;
                }

                // 保存更新间隔
                ShareHelper.setInterval(update_interval);
                // 更新视图
                home_interval_view.setText(String.format(getString(R.string.home_interval_message),
                        update_interval.getInterval()));

                return false;
            }
        });

        menu.setBackgroundColor(Color.WHITE);

        menu.show();
    }

    /**
     * 插入数据库中
     *
     * @param entry
     */
    private void collect_insert(BluetoothValueEntry entry) {
        // A null entry writes nothing.
        if (entry == null) return;

        // 保存数据入库
        CollectEntry collect_entry = new CollectEntry();
        // Temperature and unit come from the reading as received. The MAC is the one saved on the
        // last BLE_CONNECTED, and the time is when the row is stored. Export reads rows by that
        // MAC and clears them using these times.
        collect_entry.setValue(entry.temperature);
        collect_entry.setUnit(entry.unit);
        collect_entry.setMac(ShareHelper.getMac());
        collect_entry.setTime(System.currentTimeMillis());
        CollectDatabase.getInstance().insert(collect_entry);
    }

    /**
     * 刷新视图单位Temperature单位
     */
    private void update_unit_view() {
        // Posted through mHandler, like update_entry_view, so it runs after any reading already
        // queued to redraw the values.
        mHandler.post(() -> {
            home_content_realtime_unit.setText((unit == Config.Unit.UNIT_C) ? R.string.home_unit_c : R.string.home_unit_f);
            home_content_max_unit.setText((unit == Config.Unit.UNIT_C) ? R.string.home_unit_c : R.string.home_unit_f);
            home_content_min_unit.setText((unit == Config.Unit.UNIT_C) ? R.string.home_unit_c : R.string.home_unit_f);

            // 显示数值
            if (this.last_entry != null) {
                // Readings are held as they arrive and converted from UNIT_C only for display, so
                // toggling the unit never alters last_entry, max or min. The sentinel tests keep
                // max and min blank until a reading has arrived.
                home_content_realtime_value.setText(String.format("%.1f", CommonTools.temperature_unit_convert(last_entry.temperature, Config.Unit.UNIT_C, unit)));
            }
            if (this.temperature_max != -Float.MAX_VALUE) {
                home_content_max_value.setText(String.format("%.1f", CommonTools.temperature_unit_convert(this.temperature_max, Config.Unit.UNIT_C, unit)));
            }
            if (this.temperature_min != Float.MAX_VALUE) {
                home_content_min_value.setText(String.format("%.1f", CommonTools.temperature_unit_convert(this.temperature_min, Config.Unit.UNIT_C, unit)));
            }
        });
    }

    /**
     * 显示当前温度条目数据
     *
     * @param entry
     */
    private void update_entry_view(BluetoothValueEntry entry) {
        // Max and min are compared and updated inside the posted runnable, so they change only on
        // the main thread.
        mHandler.post(() -> {
            if (entry != null) {
                home_content_realtime_value.setText(String.format("%.1f", CommonTools.temperature_unit_convert(entry.temperature, Config.Unit.UNIT_C, unit)));

                // Comparisons use raw stored values, and both branches fire on the first reading.
                // Example: readings 36.5, 37.2 and 36.0 give max 36.5 then 37.2, and min 36.5 then
                // 36.0.
                if (entry.temperature > this.temperature_max) {
                    this.temperature_max = entry.temperature;
                    home_content_max_value.setText(String.format("%.1f", CommonTools.temperature_unit_convert(this.temperature_max, Config.Unit.UNIT_C, unit)));
                }
                if (entry.temperature < this.temperature_min) {
                    this.temperature_min = entry.temperature;
                    home_content_min_value.setText(String.format("%.1f", CommonTools.temperature_unit_convert(this.temperature_min, Config.Unit.UNIT_C, unit)));
                }

                // 显示电池状态
                home_connect_battery_image.setImageResource(entry.battery == Config.Battery.FULL ? R.mipmap.ic_battery_full : R.mipmap.ic_battery_empty);
            }
        });
    }

    private ListView.OnItemClickListener devices_list_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter item at the tapped position is cast to BluetoothDeviceInfo;
            // connect_bluetooth rejects it if it or its device is null.
            BluetoothDeviceInfo info = (BluetoothDeviceInfo) devices_adapter.getItem(position);
            connect_bluetooth(info);
        }
    };

    /**
     * 连接蓝牙设备
     *
     * @param info
     */
    private void connect_bluetooth(BluetoothDeviceInfo info) {
        // 检查是否有效
        if (null == info || null == info.device) return;

        // 关闭设备列表
        devices_list_dialog.dismiss();

        // 重置温度
        this.temperature_max = -Float.MAX_VALUE;
        // Max and min return to their sentinels before connecting, so a new device's range does
        // not mix with the previous one. last_entry is not reset, so a unit switch still redraws
        // the old live value.
        this.temperature_min = Float.MAX_VALUE;

        // 触发连接
        bluetooth_service.bluetooth_connect(info);
    }

    /**
     * 显示连接的蓝牙设备列表
     */
    private void show_bluetooth_devices() {
        // The dialog is built once and reused, so onBind, the adapter and the layout listener are
        // created the first time only; later calls just show it again.
        if (devices_list_dialog == null) {
            devices_list_dialog = MessageDialog.build()
                    .setCustomView(new OnBindView<MessageDialog>(R.layout.dialog_devices_layout) {
                        @Override
                        public void onBind(MessageDialog dialog, View v) {
                            // 视图调整
                            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // On every layout pass while the dialog is shown, the content
                                    // height is forced to the dialog's max height, which is half
                                    // the screen. Setting the params asks for another layout pass,
                                    // so they are set only when the height differs.
                                    if (v.getLayoutParams() != null) {
                                        if (devices_list_dialog.isShow() && v.getLayoutParams().height != devices_list_dialog.getMaxHeight()) {
                                            ViewGroup.LayoutParams params = v.getLayoutParams();
                                            params.height = devices_list_dialog.getMaxHeight();
                                            v.setLayoutParams(params);
                                        }
                                    }
                                }
                            });

                            // Creating the adapter here is what lets on_bluetooth_devices start
                            // delivering scan results.
                            devices_list_view = v.findViewById(R.id.devices_list_view);
                            devices_adapter = new DevicesAdapter(HomeActivity.this);
                            devices_list_view.setAdapter(devices_adapter);
                            devices_list_view.setOnItemClickListener(devices_list_click_listener);
                        }
                    })
                    .setTitle(R.string.devices_list_title)
                    .setMessage(R.string.devices_list_message);

            // Width is the screen width minus 30 dp, and height is half the screen height.
            // Example: on a 1080x2340 screen where 30 dp is 90 px, that gives 990 px by 1170 px.
            // The layout listener above enforces this max height on the content view.
            Size size = CommonTools.getScreenSize(this);
            int max_width = size.getWidth() - CommonTools.dip2px(this, 30);
            int max_height = (int) (size.getHeight() / 2f);

            devices_list_dialog.setMaxWidth(max_width);
            devices_list_dialog.setMaxHeight(max_height);
            devices_list_dialog.setBackgroundColor(Color.WHITE);
            devices_list_dialog.setCancelable(true);
        }

        // 显示视图
        devices_list_dialog.show();

        // 触发蓝牙扫描
        if (bluetooth_service != null) {
            // The scan starts only when the service is bound, and the watcher begins polling 500
            // ms later to stop the scan once the list closes.
            bluetooth_service.bluetooth_scaning();
            mHandler.postDelayed(devices_dismiss_observe, 500);
        }
    }

    /**
     * Polls every 500 ms while the device list is visible and stops the scan once it is gone.
     * removeCallbacks(this) first clears every queued copy, so reopening the list before the scan
     * stops still leaves only one poller. onDestroy removes it too.
     */
    private Runnable devices_dismiss_observe = new Runnable() {
        @Override
        public void run() {
            // 连接管理界面关闭，停止扫描蓝牙
            mHandler.removeCallbacks(this);
            if (devices_list_dialog != null && devices_list_dialog.isShow()) {
                mHandler.postDelayed(this, 500);
            } else {
                if (bluetooth_service != null) {
                    bluetooth_service.bluetooth_stop_scaning();
                    Alog.e("停止蓝牙扫描");
                }
            }
        }
    };

    /**
     * 连接蓝牙
     */
    private void process_menu_devices() {
        // If Bluetooth is off, the device list is not shown. The enable request goes through
        // bluetooth_launcher instead. Before the service is bound the list is shown without a scan.
        if (bluetooth_service != null && !bluetooth_service.bluetooth_is_enable()) {
            // 打开蓝牙设备
            bluetooth_service.bluetooth_enable(bluetooth_launcher);
        } else {
            // Also taken when the service is not bound yet; show_bluetooth_devices then opens the
            // list without scanning.
            show_bluetooth_devices();
        }
    }

    /**
     * 执行收集记录数据库数据自动转换Excel格式，清空表数据
     */
    private void process_menu_export() {
        // Export runs only after the user confirms in the tip dialog.
        show_export_tips();
    }

    /**
     * 导出采集的数据表格
     */
    private void export_collect_entrys() {
        // Reads the stored rows for the saved MAC. An empty or null result ends with a failure
        // tip, and no file is written.
        List<CollectEntry> collect_entrys = CollectDatabase.getInstance().select(ShareHelper.getMac(), 0);
        if (collect_entrys == null || collect_entrys.size() <= 0) {
            tip_failed(R.string.export_tips_failed_1);
            return;
        }

        // The name is built from Config's head and suffix around the current millisecond time,
        // which is also shown in the success tip.
        String export_name = Config.EXPORT_EXCEL_HEAD + System.currentTimeMillis() + Config.EXPORT_EXCEL_SUFFIX;
        ExportFile export_file = Filetools.export_excel_entrys(collect_entrys, export_name, unit);

        // An export counts as failed when it returns null or has neither a URI nor a file, and the
        // rows are then kept.
        if (export_file == null || (export_file.getExport_uri() == null && export_file.getExport_file() == null)) {
            tip_failed(R.string.export_tips_failed_2);
            return;
        }

        // 清理表数据
        if (collect_entrys.size() > 0) {
            // Rows are cleared only after a file was produced, and the call receives the MAC and
            // the time of the last row in the selected list.
            CollectDatabase.getInstance().collect_table_clear(ShareHelper.getMac(), collect_entrys.get(collect_entrys.size() - 1).getTime());
        }

        tip_success(String.format(getString(R.string.export_tips_success_1), export_name));
    }

    /**
     * 显示导出消息
     */
    private void show_export_tips() {
        this.show_message(R.string.export_tips_title, R.string.export_tips_message,
                R.string.export_tips_ok, new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        export_collect_entrys();
                        return false;
                    }
                },
                R.string.export_tips_cancel, null, true);
    }

    /**
     * 执行收集数据库数据自动转换Excel格式成功，进入分享页面
     * 清空数据表
     */
    private void process_menu_share() {
        show_export_share_tips();
    }

    private void show_export_share_tips() {
        this.show_message(R.string.share_tips_title, R.string.share_tips_message,
                R.string.share_tips_ok, new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        export_share_collect_entrys();
                        return false;
                    }
                }, R.string.share_tips_cancel, null, true);
    }

    /**
     * 导出并分享
     */
    private void export_share_collect_entrys() {
        // Same selection, export and clearing steps as export_collect_entrys, followed by a share
        // of the produced file.
        List<CollectEntry> collect_entrys = CollectDatabase.getInstance().select(ShareHelper.getMac(), 0);
        if (collect_entrys == null || collect_entrys.size() <= 0) {
            tip_failed(R.string.export_tips_failed_1);
            return;
        }

        String export_name = Config.EXPORT_EXCEL_HEAD + System.currentTimeMillis() + Config.EXPORT_EXCEL_SUFFIX;
        ExportFile export_file = Filetools.export_excel_entrys(collect_entrys, export_name, unit);

        if (export_file == null || (export_file.getExport_uri() == null && export_file.getExport_file() == null)) {
            tip_failed(R.string.export_tips_failed_2);
            return;
        }

        // 清理表数据
        if (collect_entrys.size() > 0) {
            CollectDatabase.getInstance().collect_table_clear(ShareHelper.getMac(), collect_entrys.get(collect_entrys.size() - 1).getTime());
        }

        // 分享导出文件
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        // ACTION_SEND with an Excel MIME type carries the file's share URI.
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read that URI, and the chooser has an
        // empty title.
        share_intent.setType("application/vnd.ms-excel");
        share_intent.putExtra(Intent.EXTRA_STREAM, export_file.get_share_uri());
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share_intent, ""));
    }

    /**
     * 显示主界面左上角按钮，其他功能选项
     */
    private void show_menu_views() {
        // 蓝牙管理模块，数据导出Excel模块，分享模块
        final String[] menu_names = new String[]{getString(R.string.home_menu_devices),
                getString(R.string.home_menu_export), getString(R.string.home_menu_share)
        };

        // Icons line up with menu_names by index: devices, export and share.
        final int icon_ids[] = new int[]{R.mipmap.ic_devices, R.mipmap.ic_export, R.mipmap.ic_share};

        BottomMenu.build().setMenuList(menu_names).setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
            @Override
            public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                // Items are told apart by index, so menu_names, icon_ids and these branches must
                // keep the same order.
                if (index == 0) {
                    process_menu_devices();
                } else if (index == 1) {
                    process_menu_export();
                } else if (index == 2) {
                    process_menu_share();
                }
                return false;
            }
        }).setOnIconChangeCallBack(new OnIconChangeCallBack<BottomMenu>() {
            @Override
            public int getIcon(BottomMenu dialog, int index, String menuText) {
                if (index < icon_ids.length) {
                    return icon_ids[index];
                }

                // Any index past icon_ids returns 0 instead of an icon resource.
                return 0;
            }
        }).setCancelable(true).show();
    }

    /**
     * 检查当前手机是否支持蓝牙BLE，不支持的话直接退出程序
     */
    private void check_bluetooth() {
        // init_bluetooth decides support. When it returns false, a dialog that cannot be cancelled
        // offers a single button, and that button finishes the activity.
        if (!bluetooth_service.init_bluetooth()) {
            this.show_message(R.string.bluetooth_not_support_title, R.string.bluetooth_not_support_message, R.string.bluetooth_not_support_ok, new OnDialogButtonClickListener() {
                @Override
                public boolean onClick(BaseDialog baseDialog, View v) {
                    HomeActivity.this.finish();
                    return false;
                }
            }, -1, null, false);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and the bound instance arrives in
     * bluetooth_connect.onServiceConnected. Nothing in this class calls this except
     * init_permissions, and only when every permission is held.
     */
    private void init_service() {
        bindService(new Intent(this, BluetoothService.class),
                bluetooth_connect,
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * 显示权限被拒绝，提示对应功能，跳转设置界面打开系统权限
     */
    private void show_permission_denied() {
        this.show_message(R.string.permission_denied_title, R.string.permission_denied_message,
                R.string.permission_denied_ok, new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this package's system settings page. Returning from it fires
                        // permissions_launcher, whose callback runs init_permissions again. Cancel
                        // only closes the dialog, which leaves the service unbound.
                        Uri uri = Uri.parse("package:" + XApplication.getAppContext().getPackageName());
                        intent.setData(uri);
                        permissions_launcher.launch(intent);
                        return false;
                    }
                },
                R.string.permission_denied_cancel,
                new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        return false;
                    }
                },
                false
        );
    }

    /**
     * 初始化各类权限
     */
    private void init_permissions() {
        // Example: on Android 11 the two Bluetooth permissions are removed from the list. On
        // Android 9 storage read and write are also added. On Android 12 and up,
        // Config.permissions is used unchanged.
        request_permissions = Config.permissions;

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12; older versions can't
        // grant them, so they are not asked for there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The list is copied into an ArrayList because Arrays.asList is fixed-size and
            // removeAll on it would throw.
            List<String> permissions_older = new ArrayList<>(Arrays.asList(request_permissions));
            permissions_older.removeAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT));
            request_permissions = permissions_older.toArray(new String[0]);
        }

        // Storage permissions are only requested on Android 9 and below. Newer versions don't ask
        // for them.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String[] permissions_storages = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            request_permissions = CommonTools.array_string_append(request_permissions, permissions_storages);
        }

        // With everything held the service is bound. Otherwise the platform request is made, and
        // its answer comes back through onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(this, request_permissions)) {
            // 已经拥有所有权限，初始化并打开service服务
            init_service();
        } else {
            requestPermissions(request_permissions, Config.PERMISSIONS_CODE);
        }
    }

    /**
     * 初始化Intent Launchers
     */
    private void init_intent_launcher() {
        // The null checks make repeated calls register each launcher only once.
        if (permissions_launcher == null) {
            permissions_launcher = this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            init_permissions();
                        }
                    });
        }
        if (bluetooth_launcher == null) {
            bluetooth_launcher = this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Only RESULT_OK starts a scan, and the device list is not opened on
                            // this path. Scan results reach the list only if its dialog was bound
                            // earlier.
                            if (result.getResultCode() == RESULT_OK) {
                                // 开始扫描蓝牙
                                bluetooth_service.bluetooth_scaning();
                            }
                        }
                    });
        }
    }
}
