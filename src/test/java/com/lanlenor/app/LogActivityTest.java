/*
 * Checks that the log screen lists the records passed in its intent and then follows later changes
 * to the shared log data.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test
    public void showsRecordsAndFollowsLogDataWhileOpen() {
        // logData is static, so clearing it keeps an earlier test's value from being delivered
        // when observing starts.
        MainActivitySingle.logData.setValue(null);
        ArrayList<RequestRecord> records = new ArrayList<>();
        RequestRecord record = new RequestRecord();
        record.type = "P M";
        record.url = "https://a.example";
        record.status = "Success";
        record.startTime = 1000;
        record.endTime = 1250;
        records.add(record);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogActivity.class).putExtra("recordList", records);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        ListAdapter rows = ((ListView) activity.findViewById(R.id.logList)).getAdapter();
        assertEquals(1, rows.getCount());
        // A row is the type, two spaces, the address, a newline, the status, two spaces and the
        // time: 1250 - 1000 = 250ms.
        assertEquals("P M  https://a.example\nSuccess  250ms", rows.getItem(0));

        RequestRecord health = new RequestRecord();
        health.type = "H";
        health.url = "https://a.example/api/api/health";
        health.startTime = 2000;
        records.add(health);
        // The same list is posted again; the adapter is cleared and refilled, so the count is 2,
        // not 3.
        MainActivitySingle.logData.setValue(records);
        assertEquals(2, rows.getCount());
        // A null status becomes an empty string and endTime 0 shows "...", so the second line is "
        // ...".
        assertEquals("H  https://a.example/api/api/health\n  ...", rows.getItem(1));
    }
}
