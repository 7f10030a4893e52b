/*
 * Shows two web pages in a swipeable pager with a two-button tab bar, and lets the user share the
 * page that is selected. onCreate reads from the intent the calling screen's name (from), the
 * starting tab and the page URLs. initView then builds the toolbar and pager, and initTitle labels
 * the tabs for that caller and selects the starting tab. Tab clicks move the pager and page swipes
 * check the matching button, and both lead to initShareInfo. It fills the title, text, image and
 * url fields that excuteShare hands to the share dialog.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.ResultDeatilWebFragmentPagerAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.SerializableMap;
import com.renrivia.guguche_pe.widget.MyRadioGroup;

import java.util.ArrayList;
import java.util.Map;

public class ResultDetailtH5Activity extends BaseActivity implements MyRadioGroup.OnCheckedChangeListener , ViewPager.OnPageChangeListener{

    private Toolbar toolbar;
    private MyRadioGroup radio_group;
    private RadioButton radioButton1,radioButton2;
    private ViewPager viewpager;
    /**
     * from names the calling screen and chooses the tab labels, the menu and the share content;
     * default_select is "0" for the first tab and any other numeric string for the second.
     */
    private String from,default_select;
    private ArrayList<String> urls = new ArrayList<String>();
    /**
     * Maps a pager position to a radio button id: position 0 to radioButton1, position 1 to
     * radioButton2.
     */
    private ArrayList<Integer> idsList = new ArrayList<>();
    private SerializableMap serializableMap=null;

    /**
     * Share content for the selected tab, overwritten by each initShareInfo call and read by
     * excuteShare.
     */
    private String title,text,url,imgageUrl;

    /**
     * Query parameters for the quick valuation share link; only the evalueType 0 branch of
     * initTitle fills them, while vehiclename is also set for the other valuation type.
     */
    private String vehiclekey;
    private String miles;
    private String provincename;
    private String cityname;
    private String regDate;
    private String vehiclename;
    int evalueType=-1;//0快速估值，1精准报价

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_query_result);
        Bundle bundle=getIntent().getExtras();
        from=bundle.getString("from");
        default_select=bundle.getString("default_select");
        urls=bundle.getStringArrayList("urls");
        // Only these two callers pass the map; for any other caller serializableMap stays null and
        // is passed to the pager adapter that way.
        if(from.equals("ValuationQueryActivity")||from.equals("ValuationHistoryActivity")){
            serializableMap = (SerializableMap) bundle.getSerializable("serializableMap");//变量类型为Serializable
        }
        // initView must run first because initTitle writes to the radio group and buttons that it
        // looks up.
        initView();
        initTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action appears only for the valuation and insurance callers; the loan
        // calculator screen gets no share menu.
        if( from.equals("ValuationQueryActivity")
            ||from.equals("PrecisePriceActivity")
                ||from.equals("ValuationHistoryActivity")
                ||from.equals("InsuranceQueryActivity")
                ){
            getMenuInflater().inflate(R.menu.menu_share,menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.share:
                excuteShare();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initTitle() {
        if(from.equals("InsuranceQueryActivity")){
            radioButton1.setText("保险信息");
            radioButton2.setText("理赔信息");
            url=urls.get(Integer.parseInt(default_select));
        }
        else if(from.equals("LoanCalculatorActivity")){
            radioButton1.setText("等额本息");
            radioButton2.setText("等额本金");
        }

        else if(from.equals("ValuationQueryActivity")||from.equals("PrecisePriceActivity")||from.equals("ValuationHistoryActivity")){
             // The same extra is read again inside initShareInfo to pick the share content.
             evalueType=getIntent().getExtras().getInt("evalueType");
            if(evalueType==0){
                radioButton1.setText("快速估值");
                // Relies on the map that onCreate loads only for ValuationQueryActivity and
                // ValuationHistoryActivity callers.
                Map<String,Object>  map = serializableMap.getMap();//将serializableMap里的map取出来赋给map

                vehiclekey = (String) map.get("vehiclekey");
                miles = (String) map.get("mailes");
                provincename = (String) map.get("provincename");
                cityname=(String) map.get("cityname");
                regDate=(String) map.get("reg_date");
                vehiclename=(String) map.get("vehiclename");

            }
            else {
                radioButton1.setText("精准定价");
                vehiclename=getIntent().getStringExtra("vehiclename");
            }

            radioButton2.setText("车辆配置");
        }

        // Checking a button may also reach onCheckedChanged, but initShareInfo is called directly
        // as well, so the share fields are filled either way.
        if(default_select.equals("0")){
            radio_group.check(R.id.radioButton1);
            initShareInfo(0);
        }
        else{
            radio_group.check(R.id.radioButton2);
            initShareInfo(1);
        }

    }


    /**
     * Sends the fields last set by initShareInfo, and url serves as the title link, the content
     * link and the site link.
     */
    private void excuteShare() {
         OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(title);
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(text);
        oks.setImageUrl(imgageUrl);
        oks.setUrl(url);
        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite("估估车车商版");
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(this);

    }

    private void initView() {
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        radio_group= (MyRadioGroup) findViewById(R.id.radioGroup);
        radioButton1= (RadioButton) findViewById(R.id.radioButton1);
        radioButton2= (RadioButton) findViewById(R.id.radioButton2);
        viewpager=(ViewPager) findViewById(R.id.viewpager);
        idsList.add(R.id.radioButton1);
        idsList.add(R.id.radioButton2);
        radio_group.setOnCheckedChangeListener(this);
        // The adapter gets the same urls list and map, so pager position i shows the page for urls
        // entry i.
        ResultDeatilWebFragmentPagerAdapter adapter=new ResultDeatilWebFragmentPagerAdapter(getSupportFragmentManager(), urls, serializableMap);
        viewpager.setAdapter(adapter);
        // default_select must parse as an integer; "1" opens the second page.
        viewpager.setCurrentItem(Integer.parseInt(default_select));
        viewpager.setOnPageChangeListener(this);
    }

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        // Keeps the pager and the share content in step with the tab the user checked.
        switch(checkedId){
            case R.id.radioButton1:
                viewpager.setCurrentItem(0);
                initShareInfo(0);
                break;
            case R.id.radioButton2:
                viewpager.setCurrentItem(1);
                initShareInfo(1);
                break;
        }
    }



    /**
     * flag is the tab index: 0 for the valuation or insurance report, 1 for the vehicle
     * configuration or claims page. Callers in neither branch, such as the loan calculator, leave
     * the share fields unchanged.
     */
    public void initShareInfo(int flag){
        if(flag==0){

            if(from.equals("ValuationQueryActivity")||from.equals("PrecisePriceActivity")||from.equals("ValuationHistoryActivity")){

                int evalueType=getIntent().getExtras().getInt("evalueType");
                if(evalueType==0){
                    // Example: with vehiclekey K, miles 5, prov P, city C and regDate R, url
                    // becomes APP_HTTP_SHAREURL followed by
                    // ?vehiclekey=K&miles=5&prov=P&city=C&regDate=R&evalueType=0.
                    url=AppConfig.APP_HTTP_SHAREURL+"?vehiclekey="+vehiclekey+"&miles="+miles+"&prov="+provincename+"&city="+cityname+"&regDate="+regDate+"&evalueType="+evalueType;
                    title=vehiclename+"快速估值";

                    text="您的爱车还值多少钱？估估车一键查询，一秒出结果！";
                    imgageUrl= AppConfig.APP_HTTP_IMAGES_GUZHI2;
                }

                else{
                    // Precise valuation takes a ready-made link from the intent instead of
                    // building one from query parameters.
                    url=getIntent().getStringExtra("shareUrl");
                    title=vehiclename+"精准估值";
                    text="我的爱车刚刚生成一份精准估值报告，你有吗？快来算算吧！基于大数据标准的人工智能定价系统，快速精准评估车辆价值，买卖不吃亏！";
                    imgageUrl= AppConfig.APP_HTTP_IMAGES_GUZHI2;

                }


            }
            else if(from.equals("InsuranceQueryActivity")){
                //保险
                url=urls.get(0).replace("/h5insure/getNews","/h5insure/shareGetNews");
                title=getIntent().getStringExtra("companyName")+"保险详情报告";
                text="全国保险平台数据实时共享，出险理赔即查即出，有无事故，轻松掌握！";
                imgageUrl= AppConfig.APP_HTTP_IMAGES_BAOXIAN2;
            }
        }
        else if(flag==1){
            if(from.equals("ValuationQueryActivity")||from.equals("PrecisePriceActivity")||from.equals("ValuationHistoryActivity")){
                //估值

                url=urls.get(1);
                title=vehiclename+"配置详情";
                text="网罗各品牌、各车型车辆配置详情，应有尽有，一目了然，满足你的需求。";
                imgageUrl= AppConfig.APP_HTTP_IMAGES_GUZHI2;
            }

            else if(from.equals("InsuranceQueryActivity")){
                // Same path swap as the first insurance tab: for example .../h5insure/getNews?id=9
                // becomes .../h5insure/shareGetNews?id=9, and a URL without that path is kept
                // unchanged.
                url=urls.get(1).replace("/h5insure/getNews","/h5insure/shareGetNews");
                title=getIntent().getStringExtra("companyName")+"理赔详情报告";
                text="全国保险平台数据实时共享，出险理赔即查即出，有无事故，轻松掌握！";
                imgageUrl= AppConfig.APP_HTTP_IMAGES_BAOXIAN2;
            }

        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Syncs the tab bar to a swiped page; position indexes idsList, so only positions 0 and 1
        // are expected.
        radio_group.check(idsList.get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
