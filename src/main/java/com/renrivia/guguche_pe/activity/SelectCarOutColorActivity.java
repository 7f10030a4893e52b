/*
 * Lists body colour choices from a string array resource and returns the tapped one to the calling
 * activity. The adapter is built from the same array that onItemClick indexes, so list row i maps
 * to array entry i.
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
 * 车身颜色选择activity
 */
public class SelectCarOutColorActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    /**
     * Set only on a tap, just before the screen finishes, so the caller never receives this empty
     * starting value.
     */
    private String carOutColor="";
    private String[] car_out_color_array;
    private SelctCarPropertyAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car_out_color);
        car_out_color_array=getResources().getStringArray(R.array.car_out_color);
        initView();

    }

    private void initView() {
        initToolBar("车身颜色",true);

        listView= (ListView) findViewById(R.id.listView);
        adapter=new SelctCarPropertyAdapter(this,car_out_color_array);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Example: tapping row 2 sends car_out_color_array[2] back under the "result" key with
        // RESULT_OK and closes the screen. Leaving with the back button returns no data and
        // RESULT_CANCELED instead.
        adapter.setOnitemSelected(i);
        carOutColor=car_out_color_array[i];

        Intent intent=new Intent();
        intent.putExtra("result",carOutColor);
        setResult(RESULT_OK, intent);
        finish();
    }
}
