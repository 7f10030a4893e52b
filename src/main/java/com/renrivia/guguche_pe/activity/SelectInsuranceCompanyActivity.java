/*
 * Shows a list of insurance companies read from a JSON array string in the "data" intent extra,
 * sorted by each company's letter, with a side letter bar that jumps the list to the row stored
 * for the touched letter in the adapter's alphaIndexer. Parsing fills listData, then sorting, then
 * the adapter is built over it. A tap on a row posts that company's name and id as an IntentAction
 * on the shared bus and closes the screen, so the choice reaches whichever subscriber checks the
 * callfrom value.
 */
package com.renrivia.guguche_pe.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.InsuranceCompanyListAdapter;
import com.renrivia.guguche_pe.bean.InsuranceCompany;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.widget.MyLetterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectInsuranceCompanyActivity extends BaseActivity {
    private ListView listView;
    private MyLetterView myLetterView;
    private TextView tvDialog;
    private InsuranceCompanyListAdapter adapter;
    /**
     * The click handler looks up the tapped company here by the adapter's row position, so this
     * list must keep the order the adapter was given.
     */
    private List<InsuranceCompany> listData = new ArrayList<>();
    private boolean mReady = false;
    private boolean isScroll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_insurance_company);
        initView();
        setListener();
    }

    public void initView() {
        initToolBar("选择保险公司",true);
        myLetterView = (MyLetterView) findViewById(R.id.my_letterview);
        listView = (ListView) findViewById(R.id.listView);
        tvDialog = (TextView) findViewById(R.id.tv_dialog);
        myLetterView.setTextView(tvDialog);
        // Must run after the findViewById calls, because setAdapter attaches the adapter to
        // listView.
        initData();
    }

    public void initData() {
        // Any failure here, such as a missing extra, malformed JSON or an object lacking one of
        // the three keys (getString throws JSONException), is only printed: no adapter is set, the
        // list stays blank and the letter bar ignores every letter.
        try {
            String data = getIntent().getStringExtra("data");
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("companyName");
                String id = jsonObject.getString("companyId");
                String companyLetter = jsonObject.getString("companyLetter");
                // The constructor takes name, letter, id, which is not the order the keys are read
                // in.
                listData.add(new InsuranceCompany(name, companyLetter,id));
            }
            // Sorting happens before the adapter is created, so the adapter receives the list
            // already in letter order.
            Collections.sort(listData, comparator);
            setAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAdapter() {
        adapter = new InsuranceCompanyListAdapter(this, listData);
        listView.setAdapter(adapter);

        adapter.setOnChildViewClickListener(new InsuranceCompanyListAdapter.MyClickListener() {
            @Override
            public void onClikItem(InsuranceCompanyListAdapter cityListAdapter, View view, int position) {
                try {
                    JSONObject json = new JSONObject();
                    // The result JSON uses the keys name and id, not the companyName and companyId
                    // keys of the input.
                    json.put("name", listData.get(position).getName());
                    json.put("id", listData.get(position).getId());
                    IntentAction action = new IntentAction();
                    action.setCallfrom("SelectInsuranceCompanyActivity");
                    action.setCallParameter(json.toString());
                    // The choice goes back through the event bus rather than setResult, and
                    // finish() runs only after the post.
                    BusProvider.getInstance().post(action);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void setListener() {
        //滑动listview左侧的字母列表
        myLetterView.setOnSlidingListener(new MyLetterView.OnSlidingListener() {
            @Override
            public void sliding(String s) {
                isScroll = false;
                // A letter with no entry in alphaIndexer is ignored, so the list does not move;
                // so is every letter when the data failed to parse and no adapter was built.
                if (adapter != null && adapter.alphaIndexer.get(s) != null) {
                    int position = adapter.alphaIndexer.get(s);
                    listView.setSelection(position);
                }
            }
        });
        //listview的滑动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                    isScroll = true;
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Compares only getFirstLetter as plain Strings, so "A" sorts before "B" and uppercase before
     * lowercase; Collections.sort is stable, so companies sharing a letter keep their JSON order.
     */
    Comparator comparator = new Comparator<InsuranceCompany>() {
        @Override
        public int compare(InsuranceCompany lhs, InsuranceCompany rhs) {
            String a = lhs.getFirstLetter();
            String b = rhs.getFirstLetter();
            int flag = a.compareTo(b);// 比较字符大小
            if (flag == 0) {
                flag = a.compareTo(b);
            }
            return flag;
        }
    };
}
