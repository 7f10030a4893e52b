/*
 * Lists the user's past vehicle valuations page by page and opens a detail screen for a tapped
 * entry. Pull-to-refresh and load-more both go through initData, which posts the stored login
 * fields and the current page number. parseReturnData turns the JSON reply into one map per record
 * in listData, then posts UPDATE_VIEW to the handler, which ends the indicators and redraws.
 * currPageNo and totalpage decide when load-more stops. onItemClick builds extras for
 * ResultDetailtH5Activity in one of two shapes chosen by evalueType.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.ValuationHistoryAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.SerializableMap;
import com.renrivia.guguche_pe.widget.recyclerview.XRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValuationHistoryActivity extends BaseActivity implements XRecyclerView.LoadingListener,ValuationHistoryAdapter.OnItemClickListener {
    private LinearLayout empty_ll;
    private XRecyclerView recyclerview;

    /**
     * Passed to the adapter at creation; parseReturnData only clears and appends to this same
     * object before notifyDataSetChanged is called.
     */
    private List<Map<String, Object>> listData = new ArrayList<>();

    private ValuationHistoryAdapter adapter;
    /**
     * Number of the page last requested, starting at 1: onRefresh sets it to 1, onLoadMore adds 1
     * before the request, and a failed load-more takes it back.
     */
    private int currPageNo;
    /**
     * Page count from the last successful reply. With totalpage 3, a refresh loads page 1 and two
     * load-mores reach page 3, where currPageNo equals totalpage and setNoMore(true) follows.
     */
    private int totalpage;

    /**
     * The first two flags travel from onRefresh and onLoadMore through initData into
     * parseReturnData, deciding whether the list is cleared and whether a failure rolls the page
     * back; UPDATE_VIEW is the handler's message code.
     */
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valuation_history);
        initView();
    }

    private void initView(){
        initToolBar("估值历史",true);
        empty_ll = (LinearLayout)findViewById(R.id.empty_ll);
        recyclerview = (XRecyclerView)findViewById(R.id.recyclerview);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setHasFixedSize(true);
        // initData is called only from onRefresh and onLoadMore, so this listener is the route by
        // which any request is made; initView sends none directly.
        recyclerview.setLoadingListener(this);

        adapter = new ValuationHistoryAdapter(this,listData);
        recyclerview.setAdapter(adapter);
        adapter.setOnItemClickLitener(this);
        recyclerview.refresh();
    }

    /**
     * Posts the phone, pwd and custom key held in MyTabFragment's static fields, with currPageNo
     * as text; flag is captured by the callback so the reply is parsed as a refresh or a
     * load-more.
     */
    private void initData(final int flag) {
        String url = AppConfig.APP_HTTP_SEARCHEVALULOG;
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pageNo", currPageNo+"")
                .build().execute(new OkhttpStringCallback(this, new CallBack() {
            @Override
            public void backString(String backdata) {
                parseReturnData(backdata,flag);
            }
        }));
    }

    /**
     * Only code 200 touches the list; any other code shows the server message as a toast. Every
     * field read below is required. A missing one throws JSONException and parsing stops. Either
     * failure ends both indicators and takes a load-more's page number back.
     */
    private void parseReturnData(String response,int flag){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if(code==200){
                // A refresh drops the old rows before adding page 1; a load-more keeps them and
                // appends the new page at the end.
                if(flag==REFRESHING_FLAG){
                    listData.clear();
                }
                // Overwritten on every successful reply, so the latest server count decides the
                // no-more state.
                totalpage = jsonObject.getInt("totalpage");
                JSONArray jsonArray = jsonObject.getJSONArray("result");

                for(int i=0;i<jsonArray.length();i++){
                    Map<String,Object> map = new HashMap<String,Object>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("url",jsonObject1.getString("url"));
                    map.put("city_id",jsonObject1.getString("city_id"));
                    map.put("family_id",jsonObject1.getString("family_id"));
                    map.put("prov_id",jsonObject1.getString("prov_id"));
                    map.put("type",jsonObject1.getString("type"));

                    // Most fields sit in the nested "vo" object; url, the ids and type come from
                    // the record itself.
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("vo");
                    map.put("accidentLevel",jsonObject2.getString("accidentLevel"));
                    map.put("appearanceCon",jsonObject2.getString("appearanceCon"));
                    map.put("carColor",jsonObject2.getString("carColor"));
                    map.put("carCon",jsonObject2.getString("carCon"));
                    map.put("carProp",jsonObject2.getString("carProp"));
                    map.put("carTransCount",jsonObject2.getString("carTransCount"));
                    map.put("cellphone",jsonObject2.getString("cellphone"));
                    map.put("comment",jsonObject2.getString("comment"));
                    map.put("createTime",jsonObject2.getString("createTime"));
                    map.put("evaluResult1",jsonObject2.getString("evaluResult1"));
                    map.put("evaluResult2",jsonObject2.getString("evaluResult2"));
                    // evalueSource, evalueType, top and usetype are stored as Integer rather than
                    // String; onItemClick reads evalueType back with an int cast.
                    map.put("evalueSource",jsonObject2.getInt("evalueSource"));
                    map.put("evalueType",jsonObject2.getInt("evalueType"));
                    map.put("id",jsonObject2.getString("id"));
                    map.put("innerCon",jsonObject2.getString("innerCon"));
                    map.put("ispayed",jsonObject2.getString("ispayed"));
                    map.put("miles",jsonObject2.getString("miles"));
                    map.put("produceDate",jsonObject2.getString("produceDate"));
                    map.put("regCityname",jsonObject2.getString("regCityname"));
                    map.put("regProvincename",jsonObject2.getString("regProvincename"));
                    map.put("regZone",jsonObject2.getString("regZone"));
                    map.put("vehiclekey",jsonObject2.getString("vehiclekey"));
                    map.put("vehiclename",jsonObject2.getString("vehiclename"));
                    map.put("top",jsonObject2.getInt("top"));
                    map.put("usetype",jsonObject2.getInt("usetype"));
                    map.put("vin",jsonObject2.getString("vin"));
                    map.put("regDate",jsonObject2.getString("regDate"));

                    listData.add(map);
                }
                // On success the indicators are ended in the handler, not here.
                handler.sendEmptyMessage(UPDATE_VIEW);
            }else{
                Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
                recyclerview.refreshComplete();
                recyclerview.loadMoreComplete();
                if(flag==PULL_LOADING_FLAG){
                    // A failed request for page 3 leaves currPageNo at 2, so the next load-more
                    // asks for page 3 again.
                    currPageNo--;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            recyclerview.refreshComplete();
            recyclerview.loadMoreComplete();
            if(flag==PULL_LOADING_FLAG){
                currPageNo--;
            }
        }
    }

    /**
     * Created without a Looper argument in a field initializer, so it handles messages on the
     * thread that built the activity, the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    // Both indicators are ended because the message does not carry which kind of
                    // load produced it.
                    recyclerview.refreshComplete();
                    recyclerview.loadMoreComplete();
                    if(adapter==null){
                        adapter = new ValuationHistoryAdapter(ValuationHistoryActivity.this,listData);
                        recyclerview.setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }

                    // Equality with the server count marks the last page; any other value
                    // re-enables load-more, as after a refresh back to page 1.
                    if(currPageNo==totalpage){
                        recyclerview.setNoMore(true);
                    }else{
                        recyclerview.setNoMore(false);
                    }
                    if(listData.size()==0){
                        recyclerview.setEmptyView(empty_ll);
                    }
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        currPageNo=1;
        initData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        currPageNo++;
        initData(PULL_LOADING_FLAG);
    }

    @Override
    public void onItemClick(View view, int position) {
        try{
            int evalueType = (int)listData.get(position).get("evalueType");
            ArrayList<String> urls = new ArrayList<>();
            // The stored url is percent-encoded text; decoding as UTF-8 turns, for example,
            // "a%2Fb" into "a/b".
            urls.add(URLDecoder.decode((String)listData.get(position).get("url"),"utf-8"));
            urls.add(AppConfig.APP_HTTP_H5CONFIG_CONFIGPAGE + "?vehicleKey="+ listData.get(position).get("vehiclekey"));
            Intent intent=new Intent(ValuationHistoryActivity.this, ResultDetailtH5Activity.class);

            // Type 0 copies nine fields under new keys into a SerializableMap and labels the
            // launch as coming from ValuationQueryActivity.
            if (evalueType == 0) {
                Map<String, Object> mapData = listData.get(position);
                Map<String,Object> map = new HashMap<>();

                map.put("vehiclekey",mapData.get("vehiclekey"));
                map.put("cityname",mapData.get("regCityname"));
                map.put("provincename",mapData.get("regProvincename"));
                map.put("mailes",mapData.get("miles"));
                map.put("reg_date",mapData.get("regDate"));
                map.put("remark",mapData.get("comment"));
                map.put("familyid",mapData.get("family_id"));
                map.put("vehiclename",mapData.get("vehiclename"));
                map.put("type",mapData.get("type"));
                SerializableMap serializableMap = new SerializableMap();
                serializableMap.setMap(map);

                Bundle bundle=new Bundle();
                bundle.putSerializable("serializableMap", serializableMap);
                bundle.putString("from","ValuationQueryActivity");
                bundle.putStringArrayList("urls",urls);
                bundle.putString("default_select","0");
                bundle.putInt("evalueType",evalueType);
                intent.putExtras(bundle);
            } else {
                Map<String, Object> map = listData.get(position);
                intent.putExtra("from","ValuationHistoryActivity");
                intent.putStringArrayListExtra("urls",urls);
                intent.putExtra("default_select","0");
                intent.putExtra("evalueType",evalueType);
                // Builds the share query from the record's values with evalueType=1 and
                // validateType=1 fixed; a vehiclekey of "k1" yields
                // "...&vehiclekey=k1&evalueType=1&validateType=1&...".
                String t_url = AppConfig.APP_HTTP_SHAREURL+"?regDate="+map.get("regDate")+"&vehiclekey="+map.get("vehiclekey")+
                        "&evalueType=1&validateType=1&appearanceCon="+ map.get("appearanceCon")+"&carProp="+map.get("carProp")+"&carCon="+map.get("carCon")+
                        "&prov="+map.get("regProvincename")+"&innerCon="+ map.get("innerCon")+"&city="+ map.get("regCityname")+"&miles="+ map.get("miles")+
                        "&carTransCount="+map.get("carTransCount")+"&carColor="+map.get("carColor")+"&familyid="+map.get("family_id")+
                        "&accidentLevel="+map.get("accidentLevel");
                intent.putExtra("shareUrl",t_url);
                intent.putExtra("vehiclename",(String)listData.get(position).get("vehiclename"));
            }
            startActivity(intent);
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }
}
