/*
 * Lets the user pick a province and city and reports the choice by posting an IntentAction on the
 * event bus, then finishes. The int extra "flag" sets the mode: 1 shows a locate row, recent
 * cities and provinces; 2 and 3 show provinces only. Picking a province sends its id to a server
 * endpoint chosen by mode; for the four municipalities the first result is returned at once,
 * otherwise the results fill a right-hand drawer. A one-shot AMap location fix, started from
 * onStart after a permission check, fills the locate fields and reaches the adapter through
 * handler message 100.
 */
package com.renrivia.guguche_pe.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.CityListAdapter;
import com.renrivia.guguche_pe.adapter.ZoneListAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.bean.City;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.DialogUtils;
import com.renrivia.guguche_pe.utils.ListViewUtil;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.PingYinUtil;
import com.renrivia.guguche_pe.utils.UnitConversion;
import com.renrivia.guguche_pe.widget.MyLetterView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends BaseActivity {
    public CityListAdapter cityListAdapter;
    private String address;
    private List<City> allCityList = new ArrayList<City>();
    private List<City> hotCityList = new ArrayList<City>();
    /**
     * Each entry holds "city" and "prov" keys, parsed from the "recentvisitcity" extra in mode 1
     * only.
     */
    private List<Map<String, String>> recentCityList = new ArrayList<>();
    // 右侧字母索引Dialog
    private TextView tvDialog;
    // 索引列表
    private MyLetterView myLetterView;
    // 城市列表
    private ListView lvCity;
    private BaseApplication baseApplication;
    private boolean mReady = false;// 是否加载完字母索引表
    private boolean isScroll = false;
    private String latitude;
    private String longitude;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Empty until a successful fix; the locate row returns nothing while either province or city
     * is still empty.
     */
    private String locateProvince = "";
    private String locateCity = "";
    private String locateCounty = "";
    private TextView tvCurrentLocateCity;
    private ImageView pbLocate;
    /**
     * Request code matched in onRequestPermissionsResult to tell this request from others.
     */
    private int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Replaced by a new listener on every initLocation call.
     */
    public AMapLocationListener mLocationListener; // interface 声明
    private LinearLayout lin_right;
    private LinearLayout lin_close;
    private ListView lv_right_drawer_area;
    private TextView tv_provice_name;
    private DrawerLayout main_dl;
    /**
     * Set from the tapped province before getAreaList runs; getAreaList compares this name, and
     * both setReturnData variants that take a JSONArray copy it and provinceid into the result.
     */
    private String provincename;
    private String provinceid;
    /**
     * Mode from the launching intent: 1, 2 or 3; any other value leaves the city list without an
     * adapter.
     */
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        // getExtras() must be non-null here, so the launching intent has to carry at least one
        // extra.
        flag = getIntent().getExtras().getInt("flag");
        baseApplication = (BaseApplication) getApplication();
        initView();
        setListener();
        // Runs after initView and setListener so the list view and letter view exist before data
        // or an adapter arrive.
        initAllCityData();
        mReady = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the settings screen retries the permission
        // check and the fix.
        checkLocationPermission();
    }

    @Override
    protected void onDestroy() {
        // Releases the last client made by initLocation; earlier ones are released when replaced.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }

    private void initView() {
        initToolBar("选择城市", true);
        myLetterView = (MyLetterView) findViewById(R.id.my_letterview);
        lvCity = (ListView) findViewById(R.id.lv_city);
        tvDialog = (TextView) findViewById(R.id.tv_dialog);

        // Only mode 1 swaps in the letter array below, the mode that also adds the locate and
        // recent rows.
        if (flag == 1) {
            myLetterView.setLetetr(letter);
        }

        myLetterView.setTextView(tvDialog);
        lin_right = (LinearLayout) findViewById(R.id.lin_main_right);
        lin_close = (LinearLayout) findViewById(R.id.lin_close);
        lv_right_drawer_area = (ListView) findViewById(R.id.lv_right_drawer_area);
        tv_provice_name = (TextView) findViewById(R.id.tv_provice_name);
        main_dl = (DrawerLayout) findViewById(R.id.main_dl);
        main_dl.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            public void onDrawerOpened(View drawerView) {
                // Once open, the drawer can be swiped shut.
                main_dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            public void onDrawerClosed(View drawerView) {
                // The drawer is locked again until the next openDrawer call.
                main_dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            public void onDrawerStateChanged(int newState) {
            }
        });
        // Start locked closed, so the area drawer cannot be swiped open and opens only
        // from getAreaList.
        main_dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The shared no-double-click listener handles the drawer's close button.
        lin_close.setOnClickListener(listener);
    }

    /* 字母索引 */
    private String[] letter = {"定", "近", "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "W", "X", "Y", "Z"};

    /**
     * 为城市列表设置数据
     */
    private void setAdapter(int flag) {
        // Builds a new adapter over the three lists each call; the mode is passed through so the
        // adapter can choose its rows.
        cityListAdapter = new CityListAdapter(SelectCityActivity.this, allCityList, hotCityList, recentCityList, flag);
        lvCity.setAdapter(cityListAdapter);
        lvCity.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
            }
        });
        cityListAdapter.setOnChildViewClickListener(new CityListAdapter.MyClickListener() {
            @Override
            public void onClikLocateCity(CityListAdapter cityListAdapter, View v, int position) {
                // Tapping the locate row before a fix has set both names does nothing.
                if (locateProvince.length() > 0 && locateCity.length() > 0) {
                    setReturnData(locateProvince, locateCity);
                }
            }

            @Override
            public void onClikLocateBtn(CityListAdapter adapter, View v, int position) {
                // Takes the view of list row 0, the locate row, to show the locating text and
                // spinner image, then restarts the permission check and a new fix.
                LinearLayout linearLayout = (LinearLayout) ListViewUtil.getViewByPosition(0, lvCity);
                tvCurrentLocateCity = (TextView) linearLayout.findViewById(R.id.tv_current_locate_city);
                pbLocate = (ImageView) linearLayout.findViewById(R.id.pb_loacte);
                tvCurrentLocateCity.setText("正在定位...");
                checkLocationPermission();
            }

            @Override
            public void onClikCityItem(CityListAdapter cityListAdapter, View view, int position) {
                // The position indexes allCityList directly, and the name and id are stored before
                // getAreaList, which reads provincename to decide between returning at once and
                // opening the drawer.
                tv_provice_name.setText(allCityList.get(position).getName());
                provincename = allCityList.get(position).getName();
                provinceid = allCityList.get(position).getId();
                getAreaList(allCityList.get(position).getId());
            }

            @Override
            public void onClickHotCityItem(AdapterView<?> parent, int position, int childPosition) {

            }

            @Override
            public void onClickRecentCityItem(View v, int groupPosition, int childPosition) {
                // childPosition picks the entry from recentCityList; the stored province and city
                // are returned with ids of "-1".
                String city = recentCityList.get(childPosition).get("city");
                String prov = recentCityList.get(childPosition).get("prov");
                setReturnData(prov, city);
            }
        });
    }

    /**
     * 为listview设置监听事件
     */
    private void setListener() {
        myLetterView.setOnSlidingListener(new MyLetterView.OnSlidingListener() {
            @Override
            public void sliding(String str) {
                // Jumps the list to the first row of the touched letter; a letter missing from the
                // adapter's index leaves the list where it is.
                isScroll = false;
                if (cityListAdapter.alphaIndexer.get(str) != null) {
                    int position = cityListAdapter.alphaIndexer.get(str);
                    lvCity.setSelection(position);
                }
            }
        });
        // The scroll listener only marks that the user scrolled by touch or fling; the sliding
        // callback clears the mark.
        lvCity.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    isScroll = true;
                }
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
    }

    private void initAllCityData() {
        // In mode 1 the locate row goes first and the rest of the list is built later, when the
        // handler gets message 200; modes 2 and 3 build the province list and adapter at once.
        if (flag == 1) {
            City city = new City("定位", "0", "-1");
            allCityList.add(city);
            initRecentVisitCityData();
        } else if (flag == 2 || flag == 3) {
            allCityList.addAll(getProvinceList());
            setAdapter(flag);
        }

    }

    private void initRecentVisitCityData() {
        // The message is sent only after the whole array parses, so a JSONException here leaves
        // mode 1 without provinces or an adapter.
        try {
            String recentvisitcity = getIntent().getExtras().getString("recentvisitcity");
            JSONArray jsonArray = new JSONArray(recentvisitcity);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, String> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("city", jsonObject1.getString("city"));
                    map.put("prov", jsonObject1.getString("prov"));
                    recentCityList.add(map);
                }
            }
            // Sending rather than building the list directly runs the rest of the setup on a later
            // pass of the main thread's loop.
            handler.sendEmptyMessage(200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从Intent中的areadata解析省份集合，并按拼音首字母排序
     */
    public ArrayList<City> getProvinceList() {
        // Reads the "areadata" extra as a JSON array of objects with "name" and "id" keys and
        // turns each into a City with a pinyin key.
        String name, pinyin, id;
        ArrayList<City> provinceList = new ArrayList<>();
        try {
            String area_data = getIntent().getStringExtra("areadata");
            JSONArray jsonArray = new JSONArray(area_data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                name = jsonObject.getString("name");
                id = jsonObject.getString("id");
                // Fixes the pinyin of this one name so that it sorts under C instead of using
                // PingYinUtil's result.
                if (name.equals("重庆市")) {
                    pinyin = "chongqingshi";
                } else {
                    pinyin = PingYinUtil.getPingYin(name);
                }
                provinceList.add(new City(name, pinyin, id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort(provinceList, comparator);
        return provinceList;
    }

    /**
     * Orders cities by the first character of their pinyin only; the tie branch repeats the same
     * compare, so ties stay 0. Collections.sort is stable, so "baoding" and "beijing" keep their
     * areadata order, while "beijing" against "anhui" gives 'b' minus 'a', a positive result, so
     * anhui comes first.
     */
    Comparator comparator = new Comparator<City>() {
        @Override
        public int compare(City lhs, City rhs) {
            String prename = lhs.getPinyin().substring(0, 1);// 获取第一个字母
            String lasname = rhs.getPinyin().substring(0, 1);
            int flag = prename.compareTo(lasname);
            if (flag == 0) {
                flag = prename.compareTo(lasname);
            }
            return flag;
        }
    };

    /**
     * Chooses endpoint and parameter name by mode: 1 and 3 post "zoneId" to the zone API, 2 posts
     * "id" to the limited-region API.
     */
    public void getAreaList(String zoneid) {
        String url = null, param = null;
        if (flag == 1 || flag == 3) {
            url = AppConfig.APP_HTTP_URL_ZONEAPI;// zoneapi
            param = "zoneId";
        } else if (flag == 2) {
            url = AppConfig.APP_HTTP_GETLIMITEDREGION;
            param = "id";
        }
        // These four municipalities skip the drawer: the first entry of the result is returned
        // directly, so no progress bar is created in this branch.
        if (provincename.equals("北京市") || provincename.equals("上海市") || provincename.equals("重庆市") || provincename.equals("天津市")) {
            OkHttpUtils.post().url(url).addParams(param, zoneid).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {

                }

                @Override
                public void onResponse(String response, int id) {
                    dismissProgressbar();
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("code") == 200) {
                                JSONArray result_arr = jsonObject.getJSONArray("result");
                                if (result_arr.length() > 0) {
                                    // doiscity false because no drawer was opened, so
                                    // setReturnData only posts and finishes.
                                    setReturnData(result_arr, 0, flag, false);
                                }
                            } else {
                                Toast.makeText(SelectCityActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            creatProgressBar();
            OkHttpUtils.post().url(url).addParams(param, zoneid).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    dismissProgressbar();
                }

                @Override
                public void onResponse(String response, int id) {
                    dismissProgressbar();
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("code") == 200) {
                                JSONArray result_arr = jsonObject.getJSONArray("result");
                                if (result_arr.length() > 0) {
                                    setProvinceData(lv_right_drawer_area, result_arr, flag);
                                }
                                // The drawer opens on any 200 reply, even when the result array is
                                // empty and the list keeps its old adapter.
                                main_dl.openDrawer(lin_right);
                            } else {
                                // A non-200 code shows the server's "message" text and leaves the
                                // drawer closed.
                                Toast.makeText(SelectCityActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows one area list in the drawer; the tapped row index goes straight into the same JSON
     * array the adapter was built from.
     */
    public void setProvinceData(ListView lv, final JSONArray jsonArray, final int flag) {
        ZoneListAdapter zoneAdapter = new ZoneListAdapter(SelectCityActivity.this, jsonArray, flag);
        lv.setAdapter(zoneAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                setReturnData(jsonArray, i, flag, true);
            }
        });
    }

    /**
     * Builds the result from item i, with keys that depend on mode. Modes 1 and 3 read "name" and
     * "id" and write "cityname", "cityid", "provinceid" and "provincename"; mode 3 takes this
     * branch even with an empty name. Mode 2 reads "cityName" and "cityId" and writes "city_name",
     * "city_id", "provinceid" and "province_name". When neither branch matches, an empty object is
     * still posted. A missing key throws, which skips the post and finish.
     */
    public void setReturnData(JSONArray jsonArray, int i, int flag, boolean doiscity) {
        try {
            JSONObject json_item = jsonArray.getJSONObject(i);
            JSONObject parm = new JSONObject();
            if ((json_item.getString("name").length() > 0 && flag == 1) || flag == 3) {
                parm.put("cityname", json_item.getString("name"));
                parm.put("cityid", json_item.getString("id"));
                parm.put("provinceid", provinceid);
                parm.put("provincename", provincename);

            } else if (json_item.getString("cityName").length() > 0 && flag == 2) {
                parm.put("city_name", json_item.getString("cityName"));
                parm.put("city_id", json_item.getString("cityId"));
                parm.put("provinceid", provinceid);
                parm.put("province_name", provincename);
            }
            IntentAction action = new IntentAction();
            // The same callfrom tag is used by both setReturnData variants, so a receiver sees one
            // source whether the city came from the list or a fix.
            action.setCallfrom("ValuationQueryActivity_select_city");
            action.setCallParameter(parm.toString());
            BusProvider.getInstance().post(action);
            // Only taps inside the drawer close it; the municipality path never opened it.
            if (doiscity) {
                main_dl.closeDrawer(lin_right);
            }
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the letter overlay text view when run.
     */
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            tvDialog.setVisibility(View.GONE);
        }
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.lin_close:
                    main_dl.closeDrawer(lin_right);
                    break;
            }
        }
    };
    /**
     * Built on the main thread as a field, so its messages run there whatever thread sent them.
     * 100 follows a successful fix and pushes the located city into the adapter; 200 follows the
     * parse of recent cities in mode 1.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    cityListAdapter.notifyItemLocateChanged(locateCity);
                    break;
                case 200:
                    // The recent header row is added only when at least one recent city parsed, so
                    // the list goes locate row, optional recent row, then sorted provinces.
                    if (recentCityList.size() > 0) {
                        City city = new City("最近", "1", "-1");
                        allCityList.add(city);
                    }
                    allCityList.addAll(getProvinceList());
                    setAdapter(flag);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置返回数据
     */
    private void setReturnData(String provincename, String cityname) {
        try {
            JSONObject parm = new JSONObject();
            parm.put("cityname", cityname);
            parm.put("cityid", "-1");
            parm.put("provinceid", "-1");
            parm.put("provincename", provincename);
            IntentAction action = new IntentAction();
            action.setCallfrom("ValuationQueryActivity_select_city");
            action.setCallParameter(parm.toString());
            BusProvider.getInstance().post(action);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 对于Android 6.0以上的版本，如果你的App需要危险权限，必须手动写代码申请权限
    public void checkLocationPermission() {
        // API 23 and later ask at runtime and continue in onRequestPermissionsResult; a granted
        // permission goes straight to initLocation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                initLocation();

            }
        } else {
            // Below API 23 the permission is granted at install. The
            // package name is written out rather than taken from getPackageName().
            boolean permission = getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "com.renrivia.guguche_pe") == PackageManager.PERMISSION_GRANTED;
            if (!permission) {
                // The text here differs from the GPS/WIFI text, so showDialog's button only
                // dismisses.
                showDialog("您的定位权限没有打开,请在应用管理权限管理中定位权限设置为允许");
            } else {
                initLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // A denial does nothing, so no fix is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation();
            }
        }
    }

    /**
     * Creates a fresh AMap client on a new thread and asks it for one high-accuracy fix with an
     * address; the result comes back through mLocationListener.
     */
    private void initLocation() {
        final Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        Thread locate = new Thread() {
            @Override
            public void run() {
                super.run();
                // The client of an earlier start or tap is released before it is replaced; the
                // last one is released when the screen is destroyed.
                if (mLocationClient != null) {
                    mLocationClient.onDestroy();
                }
                mLocationClient = new AMapLocationClient(getApplicationContext());
                // The thread reads mLocationListener when it runs, which is after the assignment
                // below because locate.start() comes last; starting the thread first could hand
                // the client the previous or a null listener.
                mLocationClient.setLocationListener(mLocationListener);  // 设置定位回调监听
                mLocationOption = new AMapLocationClientOption();  // 初始化定位参数
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); //设置定位模式为高精度模式
                //设置需要返回地址信息
                mLocationOption.setNeedAddress(true);
                mLocationOption.setOnceLocation(true);   //单次定位
                mLocationOption.setWifiActiveScan(true);   // 设置强制刷新WIFI
                mLocationOption.setMockEnable(false);  // 设置不允许模拟位置
                mLocationOption.setInterval(2000);   // 设置定位间隔,单位毫秒
                mLocationClient.setLocationOption(mLocationOption);  //给定位客户端对象设置定位参数
                mLocationClient.startLocation(); //启动定位
            }
        };

        mLocationListener = new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        amapLocation.getLocationType();//获取当前定位结果来源
                        // Latitude and longitude are stored after conversion by
                        // UnitConversion.trandu2m.
                        latitude = UnitConversion.trandu2m(amapLocation.getLatitude());
                        longitude = UnitConversion.trandu2m(amapLocation.getLongitude());
                        double qualityValue = amapLocation.getAccuracy();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(amapLocation.getTime());
                        df.format(date);//定位时间
                        address = amapLocation.getAddress();//地址
                        amapLocation.getCountry();//国家信息
                        // The province and city set here are what the locate row returns and what
                        // message 100 passes to the adapter.
                        locateProvince = amapLocation.getProvince();//省信息
                        locateCity = amapLocation.getCity();//城市信息
                        locateCounty = amapLocation.getDistrict();//城区信息
                        amapLocation.getStreet();//街道信息
                        amapLocation.getStreetNum();//街道门牌号信息
                        amapLocation.getCityCode();//城市编码
                        amapLocation.getAdCode();//地区编码
                        amapLocation.getAoiName();//获取当前定位点的AOI信息
                        // A success stops and releases the client at once, so one fix is taken per
                        // initLocation call.
                        mLocationClient.stopLocation();//停止定位
                        mLocationClient.onDestroy();//销毁定位客户端。
                        handler.sendEmptyMessage(100);
                    } else {
                        //定位失败
                        Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                        // On versions below API 23, error code 12 shows the GPS/WIFI text, the one
                        // message whose dialog button opens location settings.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {// 6.0以下
                            if (amapLocation.getErrorCode() == 12) {
                                showDialog("请打开GPS和WIFI开关");
                            }
                        }
                    }
                }
            }
        };
        locate.start();
    }

    /**
     * 弹出权限提醒对话框，提示打开GPS和WIFI时点击确定跳转到定位设置
     */
    public void showDialog(final String message) {
        // One-button dialog; the positive button compares the message text, so only the exact
        // GPS/WIFI text opens the location source settings and any other message just closes.
        DialogUtils.showPositioveDialog(this, "权限提醒", message, "确定",
                new DialogUtils.OnClickListener() {

                    @Override
                    public void OnClickPositiveButton() {
                        if (message.equals("请打开GPS和WIFI开关")) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }

                    }

                    @Override
                    public void OnClickNegativeButton() {
                    }
                });
    }

}
