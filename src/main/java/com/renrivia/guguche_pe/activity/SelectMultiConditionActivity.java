/*
 * Shows one of four string-array resources as a single-choice list, chosen by the "from" extra,
 * which also becomes the toolbar title. Tapping an item highlights it, returns the text before its
 * first slash under "result", and finishes with a result code telling the caller which of the four
 * lists was used.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.SelectMultiConditionAdapter;

public class SelectMultiConditionActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private SelectMultiConditionAdapter adapter;
    private String[] dataArray;
    private String from;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car_out_color);
        initData();
        initView();
    }

    private void initData() {
        from = getIntent().getStringExtra("from");
        // The same four strings are tested again in onItemClick to pick the result code, so both
        // chains must change together.
        int id = 0;
        if (from.equals("车辆内饰")) {
            id = R.array.interiors;
        } else if (from.equals("工况状况")) {
            id = R.array.work_condition;
        } else if (from.equals("事故等级")) {
            id = R.array.indanger_level;
        } else if (from.equals("外观状况")) {
            id = R.array.surface_condition;
        }
        dataArray = getResources().getStringArray(id);
    }

    private void initView() {
        initToolBar(from, true);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new SelectMultiConditionAdapter(this, dataArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.setOnitemSelected(i);
        Intent intent = new Intent();
        // split("/")[0] keeps only the part before the first slash, e.g. "A/B" gives "A"; an item
        // with no slash is returned whole.
        intent.putExtra("result", dataArray[i].split("/")[0]);
        int resultCode = 0;
        if (from.equals("车辆内饰")) {
            // Codes 100 to 103 follow the order of the branches, one per source list.
            resultCode = 100;
        } else if (from.equals("工况状况")) {
            resultCode = 101;
        } else if (from.equals("事故等级")) {
            resultCode = 102;
        } else if (from.equals("外观状况")) {
            resultCode = 103;
        }
        setResult(resultCode, intent);
        finish();
    }
}
