/*
 * Tests the trend chart opened from the home screen: plotting stored readings oldest first, adding
 * only new ones, switching units, exporting, sharing and clearing rows on leave. open_chart saves
 * the thermometer's MAC, stores readings out of time order, taps the trend button and builds the
 * started chart activity itself. Export and share run on a worker thread, so until() sleeps and
 * idles the main looper until their results show.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.TextView;

import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.ShareHelper;
import hti.com.bnct.irthermometer.ui.CollectChartsActivity;
import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends AppHost {

    /**
     * Kept so a test can drive the chart through pause, stop and destroy.
     */
    private ActivityController<CollectChartsActivity> chart_controller;

    /** Readings of the saved thermometer, stored out of order, then the home screen's trend button. */
    private CollectChartsActivity open_chart(boolean with_readings) throws Exception {
        HomeActivity home = start_granted();
        // Saved before the tap so the chart reads this thermometer's rows.
        ShareHelper.setMac(MAC);
        if (with_readings) {
            store(MAC, 2000, 36.7f);
            store(MAC, 1000, 36.5f);
            store(MAC, 3000, 37.0f);
        }
        tap(home, R.string.home_trend_text);
        // Robolectric records the started intent without launching it, so the chart activity is
        // built from that intent here.
        Intent trend = shadowOf(home).getNextStartedActivity();
        assertEquals(CollectChartsActivity.class.getName(), trend.getComponent().getClassName());
        chart_controller = Robolectric.buildActivity(CollectChartsActivity.class, trend).setup();
        // The chart becomes the screen idle draws, since taps now go to it.
        screen = chart_controller.get();
        idle(1000);
        return chart_controller.get();
    }

    private static LineChartData data(CollectChartsActivity chart) {
        return ((LineChartView) chart.findViewById(R.id.line_char_view)).getLineChartData();
    }

    private static List<PointValue> points(CollectChartsActivity chart) {
        return data(chart).getLines().get(0).getValues();
    }

    /**
     * Points must sit at x = 0, 1, 2 in order, carry the exact label text, and have y within 0.05
     * of the label, which is rounded to one decimal.
     */
    private static void assert_points(CollectChartsActivity chart, String... labels) {
        List<PointValue> points = points(chart);
        assertEquals(labels.length, points.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(i, points.get(i).getX(), 0f);
            assertEquals(labels[i], new String(points.get(i).getLabelAsChars()));
            assertEquals(Float.parseFloat(labels[i]), points.get(i).getY(), 0.05f);
        }
    }

    /** The export runs on its own thread: the main looper goes on until it is done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; each round idles the main looper so
        // results posted by the worker run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private String export_name() {
        // The display name of the first file the app inserted through the content resolver.
        return shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    @Test
    public void trend_button_plots_the_stored_readings_oldest_first_then_only_new_ones() throws Exception {
        // Stored at 2000, 1000, 3000, the readings must plot by time: 36.5, 36.7, 37.0.
        CollectChartsActivity chart = open_chart(true);
        assert_points(chart, "36.5", "36.7", "37.0");
        List<AxisValue> labels = data(chart).getAxisXBottom().getValues();
        long[] times = {1000, 2000, 3000};
        for (int i = 0; i < times.length; i++) {
            assertEquals(i, labels.get(i).getValue(), 0f);
            // Axis labels format each reading's time as HH:mm:ss in the default time zone, with
            // the same index as its point.
            assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(times[i])), new String(labels.get(i).getLabelAsChars()));
        }

        // One second later only the new row is added: four points, none repeated.
        store(MAC, 4000, 37.2f);
        idle(1000);
        assert_points(chart, "36.5", "36.7", "37.0", "37.2");
    }

    @Test
    public void unit_buttons_plot_again_in_that_unit_and_swap_the_highlight() throws Exception {
        CollectChartsActivity chart = open_chart(true);
        tap(chart, "°F");
        // Celsius times 9/5 plus 32: 36.5 gives 97.7, 36.7 gives 98.06 shown as 98.1, 37.0 gives
        // 98.6.
        assert_points(chart, "97.7", "98.1", "98.6");
        TextView c = chart.findViewById(R.id.collect_unit_c);
        TextView f = chart.findViewById(R.id.collect_unit_f);
        assertEquals(R.drawable.shape_unit_right_background, shadowOf(f.getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, f.getCurrentTextColor());
        assertEquals(Color.BLACK, c.getCurrentTextColor());

        tap(chart, "°C");
        assert_points(chart, "36.5", "36.7", "37.0");
        assertEquals(R.drawable.shape_unit_left_background, shadowOf(c.getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, c.getCurrentTextColor());
        assertEquals(Color.BLACK, f.getCurrentTextColor());
    }

    @Test
    public void export_writes_the_plotted_readings_clears_them_and_empties_the_chart() throws Exception {
        CollectChartsActivity chart = open_chart(true);
        tap(chart, R.string.home_menu_export);
        tap(chart, R.string.export_tips_ok);
        // Waits until the file was inserted and the success tip naming it is shown.
        until(() -> !shadowOf(app.getContentResolver()).getInsertStatements().isEmpty()
                && find(chart, chart.getString(R.string.export_tips_success_1, export_name())) != null);

        // The name is digits followed by .xls.
        assertTrue(export_name().matches("\\d+\\.xls"));
        assertTrue(written.size() > 0);
        assertTrue(CollectDatabase.getInstance().select(MAC, 0).isEmpty());
        assertTrue(points(chart).isEmpty());
    }

    @Test
    public void a_slow_export_leaves_the_chart_to_the_screen_thread() throws Exception {
        CollectChartsActivity chart = open_chart(true);
        // This local written shadows the field of the same name; the latches hold the first write
        // until the test releases it.
        CountDownLatch writing = new CountDownLatch(1), written = new CountDownLatch(1);
        Thread[] writer = new Thread[1];
        shadowOf(app.getContentResolver()).registerOutputStream(EXPORT_URI, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Records the thread that writes, so the test can join it after releasing the
                // write.
                writer[0] = Thread.currentThread();
                writing.countDown();
                try {
                    written.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        tap(chart, R.string.home_menu_export);
        tap(chart, R.string.export_tips_ok);
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        written.countDown();
        writer[0].join(5000);
        // With the writer finished but the main looper not yet idled, the points are still there:
        // clearing the chart waits for the main thread.
        assert_points(chart, "36.5", "36.7", "37.0");
        idle(1000);
        assertTrue(points(chart).isEmpty());
        assertTrue(CollectDatabase.getInstance().select(MAC, 0).isEmpty());
    }

    @Test
    public void export_with_nothing_plotted_says_so() throws Exception {
        // No readings are stored, so the export has nothing to write and the failure tip shows.
        CollectChartsActivity chart = open_chart(false);
        tap(chart, R.string.home_menu_export);
        tap(chart, R.string.export_tips_ok);
        assertNotNull(find(chart, chart.getString(R.string.export_tips_failed_1)));
    }

    @Test
    public void share_exports_clears_and_offers_the_file() throws Exception {
        CollectChartsActivity chart = open_chart(true);
        tap(chart, R.string.home_menu_share);
        tap(chart, R.string.share_tips_ok);
        // Waits until the chooser has been started by the worker, then idles once so remaining
        // posted work runs.
        until(() -> shadowOf(chart).peekNextStartedActivity() != null);
        idle(0);

        assert_offers_export(shadowOf(chart).getNextStartedActivity());
        assertTrue(CollectDatabase.getInstance().select(MAC, 0).isEmpty());
    }

    @Test
    public void leaving_clears_the_plotted_rows_and_keeps_later_ones() throws Exception {
        open_chart(true);
        // Stored after the chart loaded and never idled, so this row is not plotted; destroying
        // the chart must delete only the plotted rows and keep it.
        store(MAC, 9000, 37.4f);
        chart_controller.pause().stop().destroy();
        List<CollectEntry> left = CollectDatabase.getInstance().select(MAC, 0);
        assertEquals(1, left.size());
        assertEquals(9000, left.get(0).getTime());
    }
}
