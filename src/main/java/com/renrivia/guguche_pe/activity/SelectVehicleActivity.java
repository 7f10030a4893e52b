/*
 * Lets the user pick a vehicle in three levels: brands, then the brand's families, then the
 * family's vehicles. Brands come from the intent extras "data" and "hotdata" and are sorted by
 * first letter. A side letter bar jumps through the brand list, and a hot-brand row sits at its
 * top. A brand tap posts to the family endpoint and slides in the family panel. A family tap first
 * fetches the gear-type and displacement filters, then the vehicle list, and slides in the vehicle
 * panel, whose header filters that list. A vehicle tap posts an IntentAction carrying a JSON
 * parameter string on the bus and finishes the activity. The two visibility flags decide whether a
 * tap selects or closes panels.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.BrandListAdapter;
import com.renrivia.guguche_pe.adapter.OutputGridAdapter;
import com.renrivia.guguche_pe.adapter.SelectFamilyAdapter;
import com.renrivia.guguche_pe.adapter.SelectVehicleAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.Brand;
import com.renrivia.guguche_pe.bean.FamilyItem;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.bean.SelectItemBean;
import com.renrivia.guguche_pe.utils.AnimationUtils;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.TimeUtils;
import com.renrivia.guguche_pe.widget.MyLetterView;
import com.renrivia.guguche_pe.widget.MyRadioGroup;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择车型
 */
public class SelectVehicleActivity extends BaseActivity implements MyRadioGroup.OnCheckedChangeListener {
    /**
     * Brand list; the letter bar scrolls it with setSelection using positions from the adapter's
     * alphaIndexer.
     */
    private ListView listView;
    private MyLetterView myLetterView;
    private TextView tvDialog;
    /**
     * Brands parsed from the "data" extra and sorted by the comparator; copied into allbrandsDatas
     * after the placeholder entry.
     */
    private List<Brand> brandsDatas;
    private BrandListAdapter brandListAdapter;
    /**
     * Families of the last tapped brand, rebuilt from scratch on each successful family response.
     */
    private List<FamilyItem> fimilysDatas;
    private SelectFamilyAdapter familyAdapter;
    /**
     * Full vehicle list of the current family; data_filter copies matching entries into newList,
     * and that list is what the adapter shows after filtering.
     */
    private List<SelectItemBean> vehiclesDatas;
    private SelectVehicleAdapter vehicleAdapter;
    private List<SelectItemBean> newList;
    private LinearLayout family_container_ll, brand_container_ll, lin_close1, lin_close2;
    private RecyclerView rv_famil, rv_vehicle;
    /**
     * brandid and familyid hold the current selection and go into the result JSON; brandName is
     * set from the tapped FamilyItem's name and prefixes the vehicle name.
     */
    private String brandid, familyid, brandName;
    /**
     * index_ar02 holds the year keys of the vehicle response, in the order returned by
     * TimeUtils.orderInTime.
     */
    private List<String> index_ar, index_ar01, index_ar02;
    private boolean mReady = false;
    private boolean isScroll = false;
    /**
     * Hot brands parsed from the "hotdata" extra; passed to the adapter separately and indexed by
     * childPosition on hot-row taps.
     */
    private ArrayList<Brand> hotBrandList = new ArrayList<Brand>();
    /**
     * The placeholder entry sits at index 0 and the sorted brands follow it, so adapter positions
     * index this list, not brandsDatas.
     */
    private List<Brand> allbrandsDatas = new ArrayList<Brand>();
    private String[] hot_brand_array;
    /**
     * Keys shown on the letter bar and looked up in the adapter's alphaIndexer; a key with no
     * entry there is ignored when slid over.
     */
    private String[] letter = {"热", "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z"};
    private MyRadioGroup rogp_gearty, rogp_output;//分类改变监听
    private ArrayList<String> geartypeArray;//分类模式数组
    private ArrayList<String> outputArray;//排量模式
    /**
     * Raw results of splitting the filter strings; the ArrayList copies below are what the header
     * and filter code read.
     */
    private String[] outputfilter, geartypefilter;
    /**
     * Current filter values; an empty string means that field is not filtered. Both are reset on
     * every family tap.
     */
    private String gearty_key = "", output_key = "";
    private String select_famils_name;//记录选择的家族名称
    private GridView gv_pailiang;
    private OutputGridAdapter outputAdpter;
    private RadioButton r01, r02;
    /**
     * Last tapped displacement grid position, -1 before any tap.
     */
    private int output_check_pos = -1;

    /**
     * initFirstLevelListData has to run before initHotBrandData, because that method ends in
     * initAllCityData, which copies brandsDatas into the adapter's list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vehicle);
        initView();
        setListener();
        initFirstLevelListData();
        initHotBrandData();
    }

    /**
     * Sliding over a letter looks up its first list position in the adapter and jumps there;
     * letters with no brands leave the list where it is.
     */
    private void setListener() {
        myLetterView.setOnSlidingListener(new MyLetterView.OnSlidingListener() {
            @Override
            public void sliding(String s) {
                isScroll = false;
                if (brandListAdapter.alphaIndexer.get(s) != null) {
                    int position = brandListAdapter.alphaIndexer.get(s);
                    listView.setSelection(position);
                }
            }
        });
    }

    /**
     * Prepends a Brand named "热" with empty id and picurl so position 0 of the list is the hot
     * row; the adapter is built only after both lists are filled.
     */
    private void initAllCityData() {
        Brand brand = new Brand("热", "", "2", "");
        allbrandsDatas.add(brand);
        allbrandsDatas.addAll(brandsDatas);
        setAdapter();
    }

    /**
     * Each hot item needs "brandname", "id" and "picurl"; a missing key stops the loop and keeps
     * the items read before it.
     */
    private void initHotBrandData() {
        try {
            String dataString = getIntent().getStringExtra("hotdata");
            JSONArray jsonArray = new JSONArray(dataString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                String name = item.getString("brandname");
                String id = item.getString("id");
                String picurl = item.getString("picurl");
                hotBrandList.add(new Brand(name, id, picurl));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is created even when the hot data fails to parse; the hot row then shows
        // the hot brands read before the error, if any.
        initAllCityData();
    }

    /**
     * Each item needs "brandname", "id", "letter" and "picurl". Any exception skips the sort, and
     * the list keeps the items read before the failure.
     */
    private void initFirstLevelListData() {
        try {
            String dataString = getIntent().getStringExtra("data");
            JSONArray data_provice = new JSONArray(dataString);
            brandsDatas = new ArrayList<>();
            for (int i = 0; i < data_provice.length(); i++) {
                JSONObject item = data_provice.getJSONObject(i);
                String name = item.getString("brandname");
                String id = item.getString("id");
                String letter = item.getString("letter");
                String picurl = item.getString("picurl");
                brandsDatas.add(new Brand(name, id, letter, picurl));
            }
            // Collections.sort is stable, so brands with the same first letter keep the order the
            // server sent.
            Collections.sort(brandsDatas, comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按首字母排序
    @SuppressWarnings("unchecked")
    Comparator comparator = new Comparator<Brand>() {
        @Override
        public int compare(Brand lhs, Brand rhs) {
            String v1 = lhs.getFirstletter().substring(0, 1);
            String v2 = rhs.getFirstletter().substring(0, 1);
            int flag = v1.compareTo(v2);
            if (flag == 0) {
                flag = v1.compareTo(v2);
            } else {
                return flag;
            }
            return flag;
        }
    };

    /**
     * Finds the views and wires the letter bar and both close bars; it must run before setListener
     * and the data loaders, which use these views.
     */
    private void initView() {
        initToolBar("选择车型", true);
        newList = new ArrayList<>();
        myLetterView = (MyLetterView) findViewById(R.id.my_letterview);
        myLetterView.setLetetr(letter);
        listView = (ListView) findViewById(R.id.listView);
        tvDialog = (TextView) findViewById(R.id.tv_dialog);
        myLetterView.setTextView(tvDialog);

        family_container_ll = (LinearLayout) findViewById(R.id.family_container_ll);
        lin_close1 = (LinearLayout) findViewById(R.id.lin_close1);
        rv_famil = (RecyclerView) findViewById(R.id.rv_famil);
        brand_container_ll = (LinearLayout) findViewById(R.id.brand_container_ll);
        lin_close2 = (LinearLayout) findViewById(R.id.lin_close2);
        rv_vehicle = (RecyclerView) findViewById(R.id.rv_vehicle);
        // Both RecyclerViews need a layout manager before their adapters can lay out rows.
        rv_famil.setLayoutManager(new LinearLayoutManager(this));
        rv_vehicle.setLayoutManager(new LinearLayoutManager(this));
        lin_close1.setOnClickListener(listener);
        lin_close2.setOnClickListener(listener);
    }

    /**
     * Track whether each sliding panel is shown; they are set beside every slide-in and slide-out
     * call so that taps can choose between selecting and closing.
     */
    private boolean familyContainerIsvisible = false;
    private boolean brandContainerIsvisible = false;

    /**
     * lin_close1 closes through setTowAndThreeLevelViewStatus, which removes the vehicle panel
     * first if it is open; lin_close2 closes only the vehicle panel and leaves the family panel
     * showing.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.lin_close1:
                    setTowAndThreeLevelViewStatus();
                    break;
                case R.id.lin_close2:
                    AnimationUtils.slideOutFromLeft(SelectVehicleActivity.this, brand_container_ll, 230);
                    brandContainerIsvisible = false;
                    break;
            }
        }
    };

    /**
     * Builds the brand adapter over allbrandsDatas and hotBrandList. While the family panel is
     * open, any brand or hot-brand tap only closes panels, one level per tap, instead of
     * selecting.
     */
    private void setAdapter() {
        brandListAdapter = new BrandListAdapter(this, allbrandsDatas, hotBrandList);
        listView.setAdapter(brandListAdapter);
        brandListAdapter.setOnChildViewClickListener(new BrandListAdapter.MyClickListener() {
            @Override
            public void onClikItem(BrandListAdapter cityListAdapter, View view, int position) {
                if (familyContainerIsvisible) {
                    setTowAndThreeLevelViewStatus();
                } else {
                    brandListAdapter.setItemSelect(position);
                    // position indexes allbrandsDatas, the list handed to the adapter, so it
                    // already accounts for the placeholder at index 0.
                    Brand brand = allbrandsDatas.get(position);
                    select_famils_name = brand.getName();
                    getFamilylist(brand.getId());
                }
            }

            @Override
            public void onClickHotBrandItem(View view, int parentPosition, int childPosition) {
                if (familyContainerIsvisible) {
                    setTowAndThreeLevelViewStatus();
                } else {
                    Brand bean = hotBrandList.get(childPosition);
                    select_famils_name = bean.getName();
                    getFamilylist(bean.getId());
                }
            }
        });
    }

    /***
     * 隐藏车家族 和 并联动车型
     */
    public void setTowAndThreeLevelViewStatus() {
        // Family panel alone: slide it out. Both panels: slide the vehicle panel out now and let
        // the handler remove the family panel after 500 ms. Family panel hidden: nothing happens.
        if (familyContainerIsvisible && !brandContainerIsvisible) {
            AnimationUtils.slideOutFromLeft(this, family_container_ll, 300);
            familyContainerIsvisible = false;
        } else if (familyContainerIsvisible && brandContainerIsvisible) {
            AnimationUtils.slideOutFromLeft(this, brand_container_ll, 230);
            brandContainerIsvisible = false;
            // The 500 ms delay is longer than the 230 ms vehicle slide, so the panels leave one
            // after the other, vehicles first.
            handler.sendEmptyMessageDelayed(100, 500);
        }
    }

    /***
     * 车家族
     */
    public void getFamilylist(String brandId) {
        creatProgressBar();
        brandid = brandId;
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_BRANDS_FAMILY_LIST)
                .addParams("id", brandid)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        if (backdata != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("message");
                                if (code == 200) {
                                    JSONObject singleArray = jsonObject.getJSONObject("result");//得到车家族拼音
                                    // An empty result shows no panel and leaves any earlier family
                                    // data in place.
                                    if (singleArray.length() > 0) {
                                        setbrandFamily(singleArray);
                                    }
                                } else {
                                    Toast.makeText(SelectVehicleActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * The result object maps group keys to arrays; all arrays are flattened into one list in key
     * iteration order. Each FamilyItem takes "id", "factoryname" and "family". The panel slides in
     * and gets a new adapter only if at least one family was read.
     */
    public void setbrandFamily(JSONObject array) {
        try {
            fimilysDatas = new ArrayList<>();
            Iterator<String> iterator = array.keys();
            while (iterator.hasNext()) {
                String currentKey = iterator.next().trim();
                JSONArray currentArray = array.getJSONArray(currentKey);
                for (int i = 0; i < currentArray.length(); i++) {
                    JSONObject item = currentArray.getJSONObject(i);
                    String name = item.getString("family");
                    String letter = item.getString("factoryname");
                    String id = item.getString("id");
                    fimilysDatas.add(new FamilyItem(id, letter, name));
                }
            }
            if (fimilysDatas.size() > 0) {
                AnimationUtils.slideInFromRight(this, family_container_ll, 300);
                family_container_ll.setVisibility(View.VISIBLE);
                familyContainerIsvisible = true;
                familyAdapter = new SelectFamilyAdapter(fimilysDatas, R.layout.family_item);
                familyAdapter.setOnItemClickLitener(new SelectFamilyAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, FamilyItem brand_item) {
                        familyAdapter.setItemSelect(position);
                        brandName = brand_item.getName();
                        familyid = brand_item.getId();
                        // Resetting both keys means each family's vehicle list starts unfiltered.
                        gearty_key = "";//每次点击车家族之后重置变速分类变量
                        output_key = "";//重置排量
                        getFilters(brand_item);
                    }
                });
                rv_famil.setAdapter(familyAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到新款 有几个变速分类和排量
     */
    public void getFilters(final FamilyItem item) {
        creatProgressBar();
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_FILTERS_VEHICLE_LIST)
                .addParams("familyid", item.getId() + "")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        if (backdata != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("message");
                                if (code == 200) {
                                    JSONObject filterdata = jsonObject.getJSONObject("result");
                                    String geartype = filterdata.getString("geartype").replace("\"", "");
                                    String output = filterdata.getString("output").replace("\"", "");
                                    geartypefilter = geartype.substring(1, geartype.length() - 1).split(",");
                                    outputfilter = output.substring(1, output.length() - 1).split(",");
                                    outputArray = new ArrayList<String>(Arrays.asList(outputfilter));
                                    geartypeArray = new ArrayList<String>(Arrays.asList(geartypefilter));
                                    // The filtered list is cleared before the vehicle request. The
                                    // vehicle fetch starts only after the filter arrays are set,
                                    // because setVehicleList reads them for the header.
                                    newList.clear();
                                    getVehicleList(item);
                                } else {
                                    Toast.makeText(SelectVehicleActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * Posts the family id and passes the result object to setVehicleList on code 200 with no
     * emptiness check; other codes show the server message.
     */
    public void getVehicleList(FamilyItem item) {
        creatProgressBar();
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_BRANDS_VEHICLE_LIST)
                .addParams("id", item.getId())
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        if (backdata != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("message");
                                if (code == 200) {
                                    JSONObject singleArray = jsonObject.getJSONObject("result");
                                    setVehicleList(singleArray);
                                } else {
                                    Toast.makeText(SelectVehicleActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * Result keys are read as years, put in the order TimeUtils.orderInTime gives, and each year's
     * vehicles are appended in that order. Each label is "salesdesc price万", and "makeyear" is
     * stored both as text and as an int.
     */
    public void setVehicleList(JSONObject array) {
        try {
            index_ar02 = new ArrayList<>();
            vehiclesDatas = new ArrayList<>();
            Iterator<String> iterator = array.keys();
            while (iterator.hasNext()) {
                String currentKey = iterator.next().trim();
                index_ar02.add(currentKey);
            }
            index_ar02 = TimeUtils.orderInTime(index_ar02);
            for (int i = 0; i < index_ar02.size(); i++) {//遍历年份
                JSONArray currentArray = array.getJSONArray(index_ar02.get(i));
                for (int j = 0; j < currentArray.length(); j++) {
                    JSONObject item = currentArray.getJSONObject(j);
                    String str_conten = item.getString("salesdesc") + " " + item.getString("price") + "万";
                    String letter = item.getString("makeyear");//出产年份
                    String saleyear = item.getString("saleyear");
                    // An empty "saleyear" becomes 1900. A non-numeric one throws
                    // NumberFormatException, which the outer catch absorbs, and the panel is not
                    // updated.
                    int startyear = 1900;
                    if (saleyear.length() > 0) {
                        startyear = Integer.parseInt(saleyear);
                    }
                    vehiclesDatas.add(new SelectItemBean(letter, item.getString("vehiclekey"), startyear, item.getString("stopyear"), str_conten, item.getInt("makeyear"), item.getString("geartype"), item.getString("output")));
                }
            }

            if (vehiclesDatas.size() > 0) {
                // The panel slides in only the first time; later families reuse the visible panel
                // and just get a new adapter, which drops the previous selection and filter.
                if (!brandContainerIsvisible) {
                    AnimationUtils.slideInFromRight(this, brand_container_ll, 230);
                    brand_container_ll.setVisibility(View.VISIBLE);
                    brandContainerIsvisible = true;
                }
                vehicleAdapter = new SelectVehicleAdapter(vehiclesDatas, R.layout.family_item);
                vehicleAdapter.setOnItemClickLitener(new SelectVehicleAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, SelectItemBean vehicle_item) {
                        try {
                            // Ignores positions past the end of the current list.
                            if (position <= vehiclesDatas.size() - 1) {//避免上一个position 单选按钮不消除
                                vehicleAdapter.setItemSelect(position);
                                String vehiclekey = vehicle_item.getVehiclekey() + "";
                                JSONObject parm = new JSONObject();
                                parm.put("brandid", brandid);
                                parm.put("familyid", familyid);
                                parm.put("vehiclekey", vehiclekey);
                                parm.put("vehiclename", brandName + " " + vehicle_item.getName());
                                // endYear starts at the current year Y and becomes stopYear + 2
                                // only when that is not later than Y. With stopYear Y-5 it is Y-3;
                                // with stopYear Y-1 it stays Y. An empty stop year or "—" leaves
                                // it at Y.
                                int endYear = Calendar.getInstance().get(Calendar.YEAR);//目前年份
                                String stopYear = vehicle_item.getStopYear().trim();
                                if (stopYear.length() > 0 && !stopYear.equals("—")) {
                                    int stop01 = Integer.parseInt(vehicle_item.getStopYear().trim()) + 2;
                                    if (stop01 <= endYear) {
                                        endYear = stop01;
                                    }
                                }
                                // startYear is the parsed sale year, 1900 when the server sent
                                // none.
                                parm.put("startYear", vehicle_item.getSaleyear());
                                parm.put("endYear", endYear);
                                // Only a non-empty key posts the result and closes the screen;
                                // callfrom tells subscribers which screen sent the action.
                                if (!vehiclekey.isEmpty()) {
                                    IntentAction action = new IntentAction();
                                    action.setCallfrom("SelectVehicleActivity");
                                    action.setCallParameter(parm.toString());
                                    BusProvider.getInstance().post(action);
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The header is inflated against rv_vehicle without attaching, so it takes that
                // parent's layout params. Its filter controls are looked up again after every
                // rebuild.
                View header = LayoutInflater.from(this).inflate(R.layout.vehicle_lv_head, rv_vehicle, false);
                vehicleAdapter.setHeaderView(header);
                rv_vehicle.setAdapter(vehicleAdapter);
                rogp_gearty = (MyRadioGroup) header.findViewById(R.id.rogp_gearty);
                rogp_output = (MyRadioGroup) header.findViewById(R.id.rogp_pailiang);
                r01 = (RadioButton) header.findViewById(R.id.rod_zidong);
                r02 = (RadioButton) header.findViewById(R.id.rod_feizidong);
                // One gear type shows a single button and hides the second with INVISIBLE, which
                // keeps its space. Two gear types show both. Any other count leaves the buttons as
                // inflated.
                if (geartypeArray.size() > 0) {
                    if (geartypeArray.size() == 1) {
                        r01.setText(geartypeArray.get(0));
                        r02.setVisibility(View.INVISIBLE);
                    } else if (geartypeArray.size() == 2) {
                        r01.setText(geartypeArray.get(0));
                        r02.setText(geartypeArray.get(1));
                        r02.setVisibility(View.VISIBLE);
                    }
                }
                // The activity listens to both groups, but onCheckedChanged reacts only to the two
                // gear button ids.
                rogp_gearty.setOnCheckedChangeListener(this);
                rogp_output.setOnCheckedChangeListener(this);
                gv_pailiang = (GridView) header.findViewById(R.id.gv_pailiang);
                if (outputArray.size() > 0) {
                    outputAdpter = new OutputGridAdapter(this, outputArray);
                }
                gv_pailiang.setAdapter(outputAdpter);

                outputAdpter.setOnItemClickLitener(new OutputGridAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, ArrayList<String> mItems) {
                        // The position is recorded before the range check, and the filter runs
                        // only for positions inside outputArray.
                        output_check_pos = position;
                        if (position < outputArray.size()) {
                            output_key = outputArray.get(position);
                            data_filter(gearty_key, output_key);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 筛选数据
     */
    public void data_filter(String gearty_key, String output_key) {
        newList.clear();
        if (gearty_key.length() > 0 && output_key.length() > 0) {
            for (int i = 0; i < vehiclesDatas.size(); i++) {
                SelectItemBean bean = vehiclesDatas.get(i);
                if (bean.getGeartype().equals(gearty_key) && bean.getOutput().equals(output_key)) {
                    newList.add(bean);
                }
            }
        } else if (gearty_key.length() > 0 && output_key.length() == 0) {
            for (int i = 0; i < vehiclesDatas.size(); i++) {
                SelectItemBean bean = vehiclesDatas.get(i);
                if (bean.getGeartype().equals(gearty_key)) {
                    newList.add(bean);
                }
            }
        } else if (gearty_key.length() == 0 && output_key.length() > 0) {
            for (int i = 0; i < vehiclesDatas.size(); i++) {
                SelectItemBean bean = vehiclesDatas.get(i);
                if (bean.getOutput().equals(output_key)) {
                    newList.add(bean);
                }
            }
        }
        vehicleAdapter.setDate(newList);
    }


    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        if (vehiclesDatas.size() > 0) {
            switch (checkedId) {
                case R.id.rod_zidong:
                    gearty_key = geartypeArray.get(0);
                    data_filter(gearty_key, output_key);
                    break;
                case R.id.rod_feizidong:
                    gearty_key = geartypeArray.get(1);
                    data_filter(gearty_key, output_key);
                    break;
            }
        }
    }

    /**
     * Created on the main thread during construction, so it runs there. Any message slides the
     * family panel out and clears its flag; only the delayed message 100 is sent in this class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AnimationUtils.slideOutFromLeft(SelectVehicleActivity.this, family_container_ll, 300);
            familyContainerIsvisible = false;
        }
    };
}
