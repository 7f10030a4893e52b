/*
 * Lets the user pick an entry from the transfer_num string array and returns it to the caller
 * under "result" with RESULT_OK, then closes.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.SelctCarPropertyAdapter;

public class SelectTransferNumActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private String[] transfer_num_array;
    private SelctCarPropertyAdapter adapter;
    private String transfer_num = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car_out_color);
        transfer_num_array = getResources().getStringArray(R.array.transfer_num);
        initView();
    }

    private void initView() {
        initToolBar("过户次数", true);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new SelctCarPropertyAdapter(this, transfer_num_array);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.setOnitemSelected(i);
        transfer_num = transfer_num_array[i];
        // Only the last entry is cut to its first character, e.g. a last entry of "5+" would come
        // back as "5"; every other entry is returned unchanged.
        if (i == transfer_num_array.length -1) {
            transfer_num = transfer_num_array[i].substring(0,1);
        }
        Intent intent = new Intent();
        intent.putExtra("result", transfer_num);
        setResult(RESULT_OK,intent);
        finish();
    }
}
