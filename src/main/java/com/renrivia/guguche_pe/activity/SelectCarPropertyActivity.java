/*
 * Lists vehicle usage types from a string array resource and returns the one the user taps to the
 * calling activity. The array passed to the adapter is the one onItemClick indexes, so the tapped
 * row position selects the matching entry.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.SelctCarPropertyAdapter;

/**
 * 选择车辆使用属性 activity
 */
public class SelectCarPropertyActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    /**
     * Assigned only inside onItemClick, right before finishing, so the empty starting value is
     * never sent back.
     */
    private String carProperty="";
    private String[] car_property_array;
    private SelctCarPropertyAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car_property);
        car_property_array=getResources().getStringArray(R.array.car_property_array);
        initView();

    }

    private void initView() {
        initToolBar("车辆使用属性",true);

        listView= (ListView) findViewById(R.id.listView);
        adapter=new SelctCarPropertyAdapter(this,car_property_array);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Example: tapping the first row puts car_property_array[0] into the "result" extra,
        // reports RESULT_OK and finishes. Closing with the back button sends no extra and
        // RESULT_CANCELED.
        adapter.setOnitemSelected(i);
        carProperty=car_property_array[i];

        Intent intent=new Intent();
        intent.putExtra("result",carProperty);
        setResult(RESULT_OK, intent);
        finish();
    }
}
