/*
 * Home tab that shows the signed-in user's account header, a grid of query shortcuts and a
 * horizontal banner carousel that scrolls on its own, filled from a server request. onCreateView
 * inflates the layout and builds the carousel, then starts the banner fetch and gives every
 * shortcut one shared click listener. onResume and onHiddenChanged refresh the header from static
 * login fields on MyTabFragment. One ArrayList of banners is shared by the adapter, the response
 * parser, the banner click handler and the auto-play Handler, which reposts itself every six
 * seconds until the view is destroyed.
 */
package com.renrivia.guguche_pe.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.activity.BreakRulesQueryActivity;
import com.renrivia.guguche_pe.activity.InsuranceQueryActivityNew;
import com.renrivia.guguche_pe.activity.LimitMoveActivity;
import com.renrivia.guguche_pe.activity.LoanCalculatorActivity;
import com.renrivia.guguche_pe.activity.LoginActivity;
import com.renrivia.guguche_pe.activity.MaintenanceQueryActivity;
import com.renrivia.guguche_pe.activity.RechargeCenterActivity;
import com.renrivia.guguche_pe.activity.ValuationQueryActivity;
import com.renrivia.guguche_pe.activity.VinQueryActivity;
import com.renrivia.guguche_pe.activity.VipActivity;
import com.renrivia.guguche_pe.activity.WebviewActivity;
import com.renrivia.guguche_pe.activity.YanBaoActivity;
import com.renrivia.guguche_pe.adapter.BannerAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.LoadingImageUtils;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.Orientation;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the carousel's item-changed callback so the auto-play counter follows swipes made by
 * hand.
 */
public class MHomeTabFragment extends BaseFragment implements DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
    private View rootView;

    private ImageView head_img;
    private TextView user_account_tv;
    private ImageView img_vip;
    private Button recharge_btn;

    private Button valuation_query_btn;
    private Button vin_query_btn;

    private LinearLayout maitenance_query_ll;
    private LinearLayout insurance_query_ll;
    private LinearLayout indanger_query_ll;
    private LinearLayout limit_move_query_ll;
    private LinearLayout buy_yanbao_ll;
    private LinearLayout loan_calculator_ll;
    private LinearLayout user_account_ll;

    private DiscreteScrollView item_picker;
    private InfiniteScrollAdapter infiniteAdapter;
    private BannerAdapter bannerAdapter;
    /**
     * Backing list handed to bannerAdapter; parseReturnData clears and refills it in place, so the
     * adapter keeps the same reference. Each map holds picUrl, url, type (an Integer) and picName.
     */
    private ArrayList<Map<String, Object>> bannerDataList = new ArrayList<>();

    /**
     * Message code used both to post and to cancel the auto-play tick.
     */
    private static final int WHAT_AUTO_PLAY = 1000;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be assigned before initView runs, because initLocalBanner reads this field
        // rather than the parameter.
        rootView = inflater.inflate(R.layout.fragment_main_home, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Refreshes the header each time the fragment resumes, so a login finished in another screen
     * shows up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        //初始化显示
        updateView();
    }

    /**
     * When tabs are switched by show and hide, onResume is not called again, so the header is
     * refreshed here once this tab becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            updateView();
        }
    }

    /**
     * 界面显示
     */
    private void updateView(){
        // Reads login state straight from static fields on MyTabFragment; nothing is cached here,
        // so the header shows whatever those fields hold at this moment.
        if(MyTabFragment.is_login){
            //已经登录
            img_vip.setVisibility(View.VISIBLE);
            user_account_tv.setText(MyTabFragment.cellphone);
            // isvip equal to 2 selects the yellow badge; any other value, 0 included, shows the
            // gray one.
            if(MyTabFragment.isvip == 2){
                img_vip.setBackgroundResource(R.drawable.icon_vip_yellow);
            } else {
                img_vip.setBackgroundResource(R.drawable.icon_vip_gray);
            }
            // Only when login_flag is 3 is the remote avatar loaded, cropped to a circle;
            // otherwise the head image keeps what it had.
            if(MyTabFragment.login_flag == 3){
                LoadingImageUtils.glideCircle(getContext(), MyTabFragment.picUrl, head_img);
            }
        } else {
            //未登录
            user_account_tv.setText("请登录");
            // Hiding the badge and resetting the avatar undo what the logged-in branch set, for
            // example after a logout.
            img_vip.setVisibility(View.GONE);
            head_img.setImageResource(R.drawable.icon_head);
        }
    }

    private void initView(View rootView){
        //banner数据
        initLocalBanner();
        initBannerData();

        head_img = (ImageView) rootView.findViewById(R.id.head_img);
        user_account_tv = (TextView) rootView.findViewById(R.id.user_account_tv);
        img_vip = (ImageView) rootView.findViewById(R.id.img_vip);
        recharge_btn = (Button) rootView.findViewById(R.id.recharge_btn);

        valuation_query_btn = (Button) rootView.findViewById(R.id.valuation_query_btn);
        vin_query_btn = (Button) rootView.findViewById(R.id.vin_query_btn);

        maitenance_query_ll = (LinearLayout) rootView.findViewById(R.id.maitenance_query_ll);
        insurance_query_ll = (LinearLayout) rootView.findViewById(R.id.insurance_query_ll);
        indanger_query_ll = (LinearLayout) rootView.findViewById(R.id.indanger_query_ll);
        limit_move_query_ll = (LinearLayout) rootView.findViewById(R.id.limit_move_query_ll);
        buy_yanbao_ll = (LinearLayout) rootView.findViewById(R.id.buy_yanbao_ll);
        loan_calculator_ll = (LinearLayout) rootView.findViewById(R.id.loan_calculator_ll);
        user_account_ll = (LinearLayout) rootView.findViewById(R.id.user_account_ll);

        // All ten clickable views share one listener, which dispatches by view id.
        recharge_btn.setOnClickListener(listener);
        valuation_query_btn.setOnClickListener(listener);
        vin_query_btn.setOnClickListener(listener);

        maitenance_query_ll.setOnClickListener(listener);
        insurance_query_ll.setOnClickListener(listener);
        indanger_query_ll.setOnClickListener(listener);
        limit_move_query_ll.setOnClickListener(listener);
        buy_yanbao_ll.setOnClickListener(listener);
        loan_calculator_ll.setOnClickListener(listener);
        user_account_ll.setOnClickListener(listener);
    }

    private void initBannerData(){
        //初始化banner数据
        String url = AppConfig.APP_HTTP_GETBANNER;
        // Posts with no parameters; the body string goes to parseReturnData. A network error is
        // ignored, so the list stays as it was, empty on first load.
        OkHttpUtils.post()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        //网络失败
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        //解析返回的数据
                        parseReturnData(response);
                    }
                });
    }

    /**
     * Expects a JSON object with code, message and a result array. Only code 200 replaces the
     * list; any other code shows the message as a toast if the fragment is still attached. A
     * missing key or wrong type throws JSONException, which is printed; if that happens inside the
     * loop, the list keeps the entries added so far and the adapter is not notified.
     */
    private void parseReturnData(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if(code == 200){
                // Clearing first means a repeated fetch replaces the banners instead of appending
                // a second copy.
                bannerDataList.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    String imageUrl = jsonObject1.getString("picUrl");
                    String linkUrl = jsonObject1.getString("url");
                    int type = jsonObject1.getInt("type");
                    String picName = jsonObject1.getString("picName");

                    map.put("picUrl", imageUrl);
                    map.put("url", linkUrl);
                    map.put("type", type);
                    map.put("picName", picName);
                    bannerDataList.add(map);
                }
                // One notify after the loop redraws the carousel with the complete new list.
                bannerAdapter.notifyDataSetChanged();
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps bannerAdapter in InfiniteScrollAdapter so the carousel loops; positions seen by the
     * DiscreteScrollView are wrapper positions and are converted back with getRealPosition or
     * getClosestPosition.
     */
    private void initLocalBanner(){
        item_picker = (DiscreteScrollView) rootView.findViewById(R.id.item_picker);
        item_picker.setOrientation(Orientation.HORIZONTAL);
        item_picker.addOnItemChangedListener(this);

        bannerAdapter = new BannerAdapter(bannerDataList);
        infiniteAdapter = InfiniteScrollAdapter.wrap(bannerAdapter);

        item_picker.setAdapter(infiniteAdapter);
        // Item changes take 150 ms; the centred item is full size and its neighbours shrink down
        // to 80 percent.
        item_picker.setItemTransitionTimeMillis(150);
        item_picker.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.8f)
                .build());

        // Schedules the first auto-play tick six seconds after setup; each tick then posts the
        // next one.
        handler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, 6000);

        bannerAdapter.setOnItemClickLitener(new BannerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes bannerDataList. While the list is still empty, a tap retries
                // the fetch instead of navigating.
                if(bannerDataList.size() > 0){
                    Map<String, Object> map = bannerDataList.get(position);
                    int type = (int) map.get("type");
                    String url = (String) map.get("url");
                    String picName = (String) map.get("picName");
                    // type 1 opens url in the web view with picName as title; type 2 chooses a
                    // feature by matching picName and requires login; any other type does nothing.
                    if(type == 1){
                        //网页链接
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", picName);
                        startActivity(intent);
                    } else if(type == 2){
                        //挂钩业务
                        if(MyTabFragment.is_login){
                            //已登录
                            if(picName.equals("维保")){
                                //维保功能
                                Intent intent = new Intent(getActivity(), MaintenanceQueryActivity.class);
                                // The from extra names this fragment as the caller, as in the
                                // other intents launched here.
                                intent.putExtra("from", "MHomeTabFragment");
                                intent.putExtra("relationshipId", "");
                                getActivity().startActivity(intent);
                            } else if(picName.equals("估值")){
                                Intent intent = new Intent(getActivity(), ValuationQueryActivity.class);
                                intent.putExtra("from", "MHomeTabFragment");
                                getActivity().startActivity(intent);
                            } else if(picName.equals("抽奖")){
                                Intent goEst = new Intent(getActivity(), WebviewActivity.class);
                                // Builds the prize page address from the static account fields
                                // cellphone, customkey and signedPwd plus source=3, then opens it
                                // in the web view.
                                String getPrizeUrl = AppConfig.APP_HTTP_GOPRIZE + "?cellphone="+ MyTabFragment.cellphone +"&customcode="+ MyTabFragment.customkey + "&pwd=" +MyTabFragment.signedPwd + "&source=3";
                                goEst.putExtra("url", getPrizeUrl);
                                goEst.putExtra("title", "抽奖");
                                startActivity(goEst);
                            } else if(picName.equals("延保")){
                                //购买延保
                                Intent intent = new Intent(getActivity(), YanBaoActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            // A logged-out tap on a type 2 banner goes to login, tagged with this
                            // fragment as the origin.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.putExtra("from", "MHomeTabFragment");
                            startActivity(intent);
                        }
                    }
                } else {
                    initBannerData();
                }
            }
        });
    }

    /**
     * Auto-play tick: advances the counter and wraps it by the list size. With 4 banners and the
     * counter at 3, the next tick gives 4 % 4 = 0, back to the first. Before any data arrives it
     * wraps by 3 instead. getClosestPosition turns that real index into the nearest wrapper
     * position so the scroll stays short.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mCurrentPositon++;
            int realPosition;
            if(bannerDataList.size() > 0){
                realPosition = mCurrentPositon % bannerDataList.size();
            } else {
                realPosition = mCurrentPositon % 3;
            }
            RecyclerView.Adapter adapter = item_picker.getAdapter();
            int adapterPosition = realPosition;
            if (adapter instanceof InfiniteScrollAdapter) {
                adapterPosition = ((InfiniteScrollAdapter) adapter).getClosestPosition(realPosition);
            }
            item_picker.smoothScrollToPosition(adapterPosition);

            // Reposting keeps the loop going; onDestroyView removes the pending message to stop
            // it.
            handler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, 6000);
        }
    };

    /**
     * Starts at -1 so the first tick moves to index 0; after that, onCurrentItemChanged keeps it
     * equal to the item shown.
     */
    private int mCurrentPositon = -1;
    /**
     * Sets the counter to the settled item's real index, so after a manual swipe auto-play
     * continues from the item now shown rather than from its own earlier count.
     */
    @Override
    public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        mCurrentPositon = infiniteAdapter.getRealPosition(adapterPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the auto-play loop so no tick touches item_picker after the view is gone.
        handler.removeMessages(WHAT_AUTO_PLAY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared list when the fragment itself is destroyed; a later view starts with
        // an empty carousel until the fetch returns.
        bannerDataList.clear();
    }

    /**
     * Every shortcut needs login: when logged out, any of them, the account row included, opens
     * LoginActivity. When logged in, the view id picks the activity, and ids without a case do
     * nothing.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            if(MyTabFragment.is_login){
                switch (view.getId()){
                    // The account row opens the VIP screen rather than a profile.
                    case R.id.user_account_ll:
                        Intent intent4 = new Intent(getActivity(), VipActivity.class);
                        startActivity(intent4);
                        break;
                    case R.id.recharge_btn:
                        //充值
                        Intent intent = new Intent(getActivity(), RechargeCenterActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.valuation_query_btn:
                        //估值
                        Intent intent1 = new Intent(getActivity(), ValuationQueryActivity.class);
                        // Valuation, VIN and maintenance pass the caller tag; the other screens
                        // are started with no extras.
                        intent1.putExtra("from", "MHomeTabFragment");
                        startActivity(intent1);
                        break;
                    case R.id.vin_query_btn:
                        //VIN
                        Intent intent2 = new Intent(getActivity(), VinQueryActivity.class);
                        intent2.putExtra("from", "MHomeTabFragment");
                        startActivity(intent2);
                        break;
                    case R.id.maitenance_query_ll:
                        //维保
                        Intent intent_maitenance = new Intent(getActivity(), MaintenanceQueryActivity.class);
                        intent_maitenance.putExtra("from", "MHomeTabFragment");
                        startActivity(intent_maitenance);
                        break;
                    case R.id.insurance_query_ll:
                        //保险
                        Intent intent_insurance = new Intent(getActivity(), InsuranceQueryActivityNew.class);
                        startActivity(intent_insurance);
                        break;
                    case R.id.indanger_query_ll:
                        //违章
                        Intent intnet_indanger = new Intent(getActivity(), BreakRulesQueryActivity.class);
                        startActivity(intnet_indanger);
                        break;
                    case R.id.limit_move_query_ll:
                        //限迁
                        Intent limit_intent = new Intent(getActivity(), LimitMoveActivity.class);
                        startActivity(limit_intent);
                        break;
                    case R.id.buy_yanbao_ll:
                        //购买延保
                        Intent buy_intent = new Intent(getActivity(), YanBaoActivity.class);
                        startActivity(buy_intent);
                        break;
                    case R.id.loan_calculator_ll:
                        //贷款计算器
                        Intent loan_intent = new Intent(getActivity(), LoanCalculatorActivity.class);
                        startActivity(loan_intent);
                        break;
                    default:
                        break;
                }
            } else {
                Intent loading_intent = new Intent(getActivity(), LoginActivity.class);
                loading_intent.putExtra("from", "MHomeTabFragment");
                startActivity(loading_intent);
            }
        }
    };

    /**
     * 显示进度条方法
     */
    public void showProgressDialog(){
        //创建一个进度条
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Shows a dialog with a fixed message, then a new thread sleeps 1.5 seconds and dismisses
        // it; the method itself returns at once.
        progressDialog.setMessage("正在努力开发中，敬请期待...");//设置显示消息
        progressDialog.show();
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1500);
                    progressDialog.dismiss();//进度条消失
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, the trace is printed and that thread never
                    // dismisses the dialog.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
