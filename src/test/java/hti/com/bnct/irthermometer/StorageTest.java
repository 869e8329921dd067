/*
 * Writes rows straight into CollectDatabase through store and reads them back by time. It checks
 * the bounds of select and collect_table_clear and that one mac's rows never touch another's. A
 * second test checks the ShareHelper defaults on a fresh app.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertEquals;

import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.ShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules of the stored readings and settings that the home and trend screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppHost {

    /**
     * Sorting keeps the checks independent of the order in which select returns rows.
     */
    private static List<Long> times(String mac, long start) {
        List<Long> times = new ArrayList<>();
        for (CollectEntry entry : CollectDatabase.getInstance().select(mac, start)) {
            times.add(entry.getTime());
        }
        Collections.sort(times);
        return times;
    }

    @Test
    public void select_takes_rows_after_start_and_clear_rows_up_to_end_of_one_mac() {
        for (long time : new long[]{100, 200, 300}) {
            store("A", time, 36.5f);
        }
        store("B", 200, 36.5f);
        // The start bound is exclusive: from 100, the row at 100 is left out.
        assertEquals(List.of(200L, 300L), times("A", 100));
        assertEquals(List.of(100L, 200L, 300L), times("A", 0));

        // The end bound is inclusive: clearing A up to 200 removes 100 and 200 and keeps 300,
        // while B's row at 200 stays.
        CollectDatabase.getInstance().collect_table_clear("A", 200);
        assertEquals(List.of(300L), times("A", 0));
        assertEquals(List.of(200L), times("B", 0));
    }

    @Test
    public void settings_start_in_celsius_at_ten_seconds_with_no_mac() {
        assertEquals(Config.Unit.UNIT_C, ShareHelper.getUnit());
        assertEquals(Config.UpdateInterval.Interval_10S, ShareHelper.getInterval());
        assertEquals("", ShareHelper.getMac());
    }
}
