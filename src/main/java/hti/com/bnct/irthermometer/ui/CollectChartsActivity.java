/*
 * Shows the temperature readings stored for the current device as a live line chart, polling the
 * collect database once a second for entries from the newest charted time onward and appending
 * them to an in-memory list that drives the chart points. The unit buttons rebuild every point
 * from that list, treating stored values as Celsius. Export and share write a copy of the list to
 * a spreadsheet on a worker thread, then clear this device's database rows up to the last exported
 * time and empty the chart. Touching the chart keeps the user's viewport for three seconds while
 * new data arrives.
 */
package hti.com.bnct.irthermometer.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.R;
import hti.com.bnct.irthermometer.base.BaseActivity;
import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.bean.ExportFile;
import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.Alog;
import hti.com.bnct.irthermometer.tools.CommonTools;
import hti.com.bnct.irthermometer.tools.Filetools;
import hti.com.bnct.irthermometer.tools.ShareHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class CollectChartsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Labels show only the clock time of each entry, so readings from different days with the same
     * time get the same label.
     */
    private SimpleDateFormat simple_date_format = new SimpleDateFormat("HH:mm:ss");
    /**
     * These two lists are parallel: index i in each belongs to line_entrys at index i, and the x
     * coordinate is that index, not the timestamp.
     */
    private List<AxisValue> line_axis_x = new ArrayList<>();
    private List<PointValue> line_axis_y = new ArrayList<>();
    private LineChartView line_char_view;
    /**
     * Built once and reused; its single line and bottom axis are pointed at the two lists above,
     * so rebuilding the lists is what changes the drawing.
     */
    private LineChartData line_chart_data = new LineChartData();
    private TextView collect_unit_c;
    private TextView collect_unit_f;
    private View collect_export;
    private View collect_share;
    /**
     * Entries currently charted, in the order they were appended; the last one's time is both the
     * start of the next query and the cutoff when database rows are cleared.
     */
    private List<CollectEntry> line_entrys = new ArrayList<>();
    private Config.Unit unit;
    /**
     * While true, each refresh restores the viewport captured before the chart data was replaced
     * instead of keeping the viewport the chart ends up with.
     */
    private boolean keep_current_viewport = false;
    private Runnable reset_viewport_runnable = new Runnable() {
        @Override
        public void run() {
            // Only clears the flag; the touch listener reposts this runnable on every touch, so
            // the flag drops three seconds after the last touch.
            mHandler.removeCallbacks(this);
            keep_current_viewport = false;
        }
    };
    private Runnable cycle_update_collect_runnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies before rescheduling keeps a single one-second loop even when
            // the runnable has been posted again elsewhere, such as by the export paths.
            mHandler.removeCallbacks(this);
            update_collect_by_lasttime();
            mHandler.postDelayed(cycle_update_collect_runnable, 1000);
        }
    };

    public CollectChartsActivity() {
        // The unit comes from the stored preference here, before any view exists; afterwards only
        // the unit buttons change it.
        unit = ShareHelper.getUnit();
    }

    @Override
    protected boolean onKeepScreen() {
        return true; //保持唤醒
    }

    @Override
    protected int on_activity_layout() {
        return R.layout.activity_collect_charts;
    }

    @Override
    protected void on_init_view() {

        line_char_view = findViewById(R.id.line_char_view);
        collect_unit_c = findViewById(R.id.collect_unit_c);
        collect_unit_f = findViewById(R.id.collect_unit_f);
        collect_export = findViewById(R.id.collect_export);
        collect_share = findViewById(R.id.collect_share);

        collect_unit_c.setOnClickListener(this);
        collect_unit_f.setOnClickListener(this);
        collect_export.setOnClickListener(this);
        collect_share.setOnClickListener(this);
    }

    @Override
    protected void on_init_data() {

        init_charts_view();
        update_unit_view();
        // Starts the polling loop right away; the export paths stop it and post it again after 300
        // ms.
        mHandler.post(cycle_update_collect_runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the newest charted entry's time as the cutoff; when nothing was charted no rows are
        // cleared.
        if (line_entrys.size() > 0) {
            CollectDatabase.getInstance().collect_table_clear(ShareHelper.getMac(), line_entrys.get(line_entrys.size() - 1).getTime());
        }
    }

    @Override
    public void onClick(View v) {
        // The unit buttons set the unit, repaint the toggle and rebuild all points; export and
        // share only open a confirmation dialog first.
        switch (v.getId()) {
            case R.id.collect_unit_c:
                unit = Config.Unit.UNIT_C;
                update_unit_view();
                update_collect_unit();
                break;
            case R.id.collect_unit_f:
                unit = Config.Unit.UNIT_F;
                update_unit_view();
                update_collect_unit();
                break;
            case R.id.collect_export:
                export_tips_message();
                break;
            case R.id.collect_share:
                share_tips_message();
                break;
        }
    }

    private void share_tips_message() {
        show_message(R.string.share_tips_title, R.string.share_tips_message, R.string.share_tips_ok, new OnDialogButtonClickListener() {
            @Override
            public boolean onClick(BaseDialog baseDialog, View v) {
                /**开始根据数据库选取数据并导出**/
                export_excel_share();
                return false;
            }
        }, R.string.share_tips_cancel, null, true);
    }

    /**
     * Polling is stopped before the list is read so no new entries are appended while the copy is
     * taken; every exit path posts it again after 300 ms.
     */
    private synchronized void export_excel_share() {

        mHandler.removeCallbacks(cycle_update_collect_runnable);

        // With nothing charted there is nothing to write, so a failure tip is shown and polling
        // resumes.
        if (line_entrys.size() <= 0) {
            tip_failed(R.string.export_tips_failed_1);
            mHandler.postDelayed(cycle_update_collect_runnable, 300);
            return;
        }

        // The thread writes a copy; the list and the chart change only on the UI thread, so a unit
        // tap or another export can't change them while the file is written.
        final List<CollectEntry> export_entrys = new ArrayList<>(line_entrys);
        new Thread(new Runnable() {
            @Override
            public void run() {
                WaitDialog.show(R.string.export_tips_waiting);

                // The file name is the current epoch time in milliseconds followed by the
                // configured suffix.
                String file_name = System.currentTimeMillis() + Config.EXPORT_EXCEL_SUFFIX;/** 获得当前时间戳,作为文件名 */

                ExportFile ef = Filetools.export_excel_entrys(export_entrys, file_name, unit); /**导出数据并返回文档路径**/
                WaitDialog.dismiss();

                // The export counts as failed when no result is returned or the result has neither
                // a URI nor a file.
                if (ef == null || (ef.getExport_uri() == null && ef.getExport_file() == null)) {
                    tip_failed(R.string.export_tips_failed_2);
                    mHandler.postDelayed(cycle_update_collect_runnable, 300);
                    return;
                }

                // Clearing runs on the UI thread, deleting this device's rows up to the last
                // exported entry's time, then emptying the list and rebuilding the chart, which
                // leaves it empty.
                runOnUiThread(() -> {
                    if (line_entrys.size() > 0) {
                        /**清空数据库**/
                        CollectDatabase.getInstance().collect_table_clear(ShareHelper.getMac(), export_entrys.get(export_entrys.size() - 1).getTime());
                        line_entrys.clear();
                        update_collect_unit();
                    }
                });

                // The file is offered through a system chooser; the read-permission flag lets the
                // receiving app open the shared content URI.
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("application/vnd.ms-excel");

                intent.putExtra(Intent.EXTRA_STREAM, ef.get_share_uri());

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                startActivity(Intent.createChooser(intent, ""));

                // Polling resumes 300 ms later, without waiting for the user to pick a target.
                mHandler.postDelayed(cycle_update_collect_runnable, 300);
            }
        }).start();
    }

    private void export_tips_message() {

        show_message(R.string.export_tips_title, R.string.export_tips_message, R.string.export_tips_ok, new OnDialogButtonClickListener() {
            @Override
            public boolean onClick(BaseDialog baseDialog, View v) {
                /**开始根据数据库选取数据并导出**/
                export_excel();
                return false;
            }
        }, R.string.export_tips_cancel, null, true);
    }

    /**
     * Follows the same steps as the share export, but ends by showing the file name instead of
     * opening a chooser.
     */
    private synchronized void export_excel() {

        mHandler.removeCallbacks(cycle_update_collect_runnable);

        if (line_entrys.size() <= 0) {
            tip_failed(R.string.export_tips_failed_1);
            mHandler.postDelayed(cycle_update_collect_runnable, 300);
            return;
        }

        final List<CollectEntry> export_entrys = new ArrayList<>(line_entrys);
        new Thread(new Runnable() {
            @Override
            public void run() {

                WaitDialog.show(R.string.export_tips_waiting);

                String file_name = System.currentTimeMillis() + Config.EXPORT_EXCEL_SUFFIX;/** 获得当前时间戳,作为文件名 */

                /**导出数据并返回文档路径**/
                ExportFile ef = Filetools.export_excel_entrys(export_entrys, file_name, unit);
                WaitDialog.dismiss();

                if (ef == null || (ef.getExport_uri() == null && ef.getExport_file() == null)) {
                    tip_failed(R.string.export_tips_failed_2);
                    mHandler.postDelayed(cycle_update_collect_runnable, 300);
                    return;
                }

                runOnUiThread(() -> {
                    if (line_entrys.size() > 0) {

                        /**清空数据库**/
                        CollectDatabase.getInstance().collect_table_clear(ShareHelper.getMac(), export_entrys.get(export_entrys.size() - 1).getTime());
                        line_entrys.clear();
                        update_collect_unit();
                    }
                });

                // The success text is formatted with the generated file name.
                tip_success(String.format(getString(R.string.export_tips_success_1), file_name));

                mHandler.postDelayed(cycle_update_collect_runnable, 300);

            }
        }).start();
    }

    /**
     * The selected unit gets its rounded background and white text; the other one is made
     * transparent with black text.
     */
    private void update_unit_view() {
        if (unit == Config.Unit.UNIT_C) {
            collect_unit_c.setBackgroundResource(R.drawable.shape_unit_left_background);
            collect_unit_c.setTextColor(Color.WHITE);
            collect_unit_f.setBackgroundColor(Color.TRANSPARENT);
            collect_unit_f.setTextColor(Color.BLACK);
        } else {
            collect_unit_f.setBackgroundResource(R.drawable.shape_unit_right_background);
            collect_unit_f.setTextColor(Color.WHITE);
            collect_unit_c.setBackgroundColor(Color.TRANSPARENT);
            collect_unit_c.setTextColor(Color.BLACK);
        }
    }

    /**
     * Sets up one line bound to line_axis_y and a bottom axis bound to line_axis_x; the update
     * methods refill these lists and call setLineChartData again to redraw.
     */
    private void init_charts_view() {

        Line line = new Line();

        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false); /**线条形状**/
        line.setHasLabels(true);
        line.setPointColor(Color.RED); /**数据点颜色**/
        line.setColor(Color.BLACK); /**线颜色**/
        line.setStrokeWidth(1); /**线宽度**/
        line.setHasLines(true); /**链接线为空则只显示点**/
        line.setHasPoints(true); /**点非空则显示点**/
        line.setValues(line_axis_y);

        List<Line> alltempLine = new ArrayList<>();
        alltempLine.add(line);
        line_chart_data.setLines(alltempLine);

        /**坐标轴  一个对象代表一个坐标轴**/
        Axis line_axis_x_bottom = new Axis();

        line_axis_x_bottom.setHasTiltedLabels(true); /**可以根据坐标轴标签大小设置标签倾斜度(角度制) **/
        line_axis_x_bottom.setTextColor(Color.BLACK); /**设置坐标轴字体颜色**/
        line_axis_x_bottom.setValues(line_axis_x);
        line_axis_x_bottom.setHasLines(true);
        line_chart_data.setAxisXBottom(line_axis_x_bottom);

        Axis line_axis_y_left = new Axis();
        line_axis_y_left.setHasLines(true);
        line_axis_y_left.setTextColor(Color.BLACK); /**设置坐标轴字体颜色**/
        line_chart_data.setAxisYLeft(line_axis_y_left);
        line_char_view.setInteractive(true);
        // Zoom and container scrolling are limited to the horizontal direction, along the time
        // axis.
        line_char_view.setZoomType(ZoomType.HORIZONTAL);

        /**设置行为属性，支持缩放，滑动以及平移**/
        line_char_view.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        line_char_view.setLineChartData(line_chart_data);
        line_char_view.setVisibility(View.VISIBLE);

        // Each touch sets the flag and restarts the three-second reset timer; returning false
        // leaves the gesture to the chart for scrolling and zooming.
        line_char_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keep_current_viewport = true;
                mHandler.removeCallbacks(reset_viewport_runnable);
                mHandler.postDelayed(reset_viewport_runnable, 3000);
                return false;
            }
        });
    }

    /**
     * Fetches entries for this device from the newest charted time onward, converts and appends
     * them, then pushes the updated data to the chart.
     */
    private synchronized void update_collect_by_lasttime() {

        // A copy of the viewport is taken before the data is replaced, so it can be put back
        // afterwards if the user touched the chart recently.
        Viewport current_viewport = new Viewport(line_char_view.getCurrentViewport());

        // Zero is used as the start time when nothing has been charted yet, so that first query
        // starts from time zero.
        long start_time = 0;

        if (line_entrys.size() != 0) {
            start_time = line_entrys.get(line_entrys.size() - 1).getTime();
        }

        List<CollectEntry> entrys = CollectDatabase.getInstance().select(ShareHelper.getMac(), start_time);

        if (entrys != null && entrys.size() > 0) {

            // Sorted with CollectEntry's natural ordering before appending, so the x indices
            // follow that order.
            Collections.sort(entrys);
        }

        for (CollectEntry ent : entrys) {

            // The x position is the number of points so far; with 5 points charted, the next one
            // gets x = 5 and its clock time as the label.
            AxisValue axis_value_x = new AxisValue(line_axis_x.size());

            axis_value_x.setLabel(simple_date_format.format(new Date(ent.getTime())));

            /** 坐标值显示时间,图标显示项数**/
            line_axis_x.add(axis_value_x);

            // Converted from Celsius to the selected unit and labelled with one decimal, so 36.57
            // is labelled "36.6".
            float fValue = CommonTools.temperature_unit_convert(ent.getValue(), Config.Unit.UNIT_C, unit);

            PointValue point_value_y = new PointValue(line_axis_y.size(), fValue);
            point_value_y.setLabel(String.format("%.1f", fValue));

            line_axis_y.add(point_value_y);

            line_entrys.add(ent);
        }

        // The lists are set on the line and axis again before the data is pushed, in case the
        // chart holds other list references.
        List<Line> alltempLine = line_chart_data.getLines();
        if (alltempLine != null && alltempLine.size() > 0) {
            Line line = alltempLine.get(0);
            line.setValues(line_axis_y);
        }

        Axis line_axis_x_bottom = line_chart_data.getAxisXBottom();
        if (line_axis_x_bottom != null) {
            line_axis_x_bottom.setValues(line_axis_x);
        }

        line_char_view.setLineChartData(line_chart_data);

        // The saved viewport is restored only within three seconds after a touch; otherwise the
        // chart keeps the viewport setLineChartData leaves it with.
        if (keep_current_viewport)
            line_char_view.setCurrentViewport(current_viewport);
    }

    /**
     * Rebuilds the chart from scratch: both point lists are cleared and regenerated from
     * line_entrys in the current unit, so indices restart at zero; with an empty list the chart
     * becomes empty.
     */
    private synchronized void update_collect_unit() {

        line_axis_x.clear();
        line_axis_y.clear();

        for (CollectEntry ent : line_entrys) {

            AxisValue axis_value_x = new AxisValue(line_axis_x.size());
            axis_value_x.setLabel(simple_date_format.format(new Date(ent.getTime())));
            /** 坐标值显示时间,图标显示项数**/
            line_axis_x.add(axis_value_x);

            // Each stored Celsius value is converted again in the current unit, so switching units
            // doesn't compound earlier conversions.
            float fValue = CommonTools.temperature_unit_convert(ent.getValue(), Config.Unit.UNIT_C, unit);

            PointValue point_value_y = new PointValue(line_axis_y.size(), fValue);

            point_value_y.setLabel(String.format("%.1f", fValue));
            line_axis_y.add(point_value_y);
        }

        Alog.e("查询结束");

        List<Line> alltempLine = line_chart_data.getLines();

        if (alltempLine != null && alltempLine.size() > 0) {
            Line line = alltempLine.get(0);
            line.setValues(line_axis_y);
        }

        Axis line_axis_x_bottom = line_chart_data.getAxisXBottom();
        if (line_axis_x_bottom != null) {
            line_axis_x_bottom.setValues(line_axis_x);
        }
        // Pushes the rebuilt lists to the view; unlike the polling update, this does not restore a
        // saved viewport.
        line_char_view.setLineChartData(line_chart_data);
    }
}
