/*
 * Shows network request records as a list, first from the list passed in the starting intent, then
 * again each time the shared log data changes. Each row joins the type and address, then the
 * status and elapsed time.
 */
package com.lanlenor.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络日志页面：显示每个请求的类型、地址、状态和耗时，打开期间跟随 MainActivitySingle.logData 更新
 */
public class LogActivity extends AppCompatActivity {
    private ArrayAdapter<String> adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.logList);
        listView.setAdapter(adapter);
        showRecords((List<RequestRecord>) getIntent().getSerializableExtra("recordList"));
        // With the activity as owner, changes are delivered only while it is started, and the
        // observer is dropped on destroy.
        MainActivitySingle.logData.observe(this, this::showRecords);
    }

    private void showRecords(List<RequestRecord> records) {
        if (records == null) {
            return;
        }
        adapter.clear();
        for (RequestRecord record : new ArrayList<>(records)) {
            // An unfinished request (endTime 0) shows "...". For example, start 1000 and end 1250
            // give "250ms".
            String time = record.endTime > 0 ? (record.endTime - record.startTime) + "ms" : "...";
            String status = record.status == null ? "" : record.status;
            adapter.add(record.type + "  " + record.url + "\n" + status + "  " + time);
        }
    }
}
