/*
 * Shows the account tab: views for the phone number, avatar and VIP badge, three counters, and
 * rows that open other screens. Each time the tab resumes or becomes visible again, initData asks
 * the application object to reload user data. It then either resets the views to a logged-out
 * state or starts two POST requests whose callbacks write the public static fields and call
 * updateView with flag 1 or 2. The two callbacks update separate views, so their replies can
 * arrive in either order. Taps go through one listener that switches on the view id and, for most
 * rows, sends a logged-out user to LoginActivity instead.
 */
package com.renrivia.guguche_pe.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.activity.AboutUsActivity;
import com.renrivia.guguche_pe.activity.BreakRulesQueryHistoryActivity;
import com.renrivia.guguche_pe.activity.FeedBackActivity;
import com.renrivia.guguche_pe.activity.GiftPeckActivity;
import com.renrivia.guguche_pe.activity.GuGuBiActivity;
import com.renrivia.guguche_pe.activity.InsuranceHistoryActivityNew;
import com.renrivia.guguche_pe.activity.LoginActivity;
import com.renrivia.guguche_pe.activity.MaintenanceReportHistory;
import com.renrivia.guguche_pe.activity.SettingActivity;
import com.renrivia.guguche_pe.activity.ValuationHistoryActivity;
import com.renrivia.guguche_pe.activity.VinQueryHistory;
import com.renrivia.guguche_pe.activity.VipActivity;
import com.renrivia.guguche_pe.activity.WebviewActivity;
import com.renrivia.guguche_pe.activity.YanBaoOrderActivity;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.LoadingImageUtils;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its view references hold values only after onCreateView has run initView, which the fragment
 * lifecycle completes before onResume.
 */
public class MyTabFragment extends BaseFragment {

    /**
     * View references bound by initView from fragment_main_my; every method that writes to them,
     * the network callbacks included, relies on initView having run first.
     */
    private ImageView head_img,img_vip,img_setting;
    private TextView user_name_tv, gugubi_tv, peck_gift_num_tv, choujiang_num_tv, out_of_date_tv;
    private LinearLayout recharge_rl, vip_ll, valuation_query_history_ll, vin_query_history_ll, maitenance_query_history_ll, indanger_query_history_ll,insurance_query_history_ll;
    private LinearLayout give_score_ll, share_app_ll, about_us_ll, feedback_ll, user_head_img_ll, gugubi_ll, peck_gift_num_ll, choujiang_num_ll,yanbao_ll;

    /**
     * Login flag checked by initData and by most click branches; because it is public static, any
     * class can set it and the value outlives this fragment instance.
     */
    public static boolean is_login;
    /**
     * Counts and status codes shared as public static fields. In this class getPrizeVipCount fills
     * prizeCount, vipCount, GuGuBiNum and lottery, getUserInfo fills isvip, and login_flag decides
     * whether the avatar is loaded from picUrl.
     */
    public static int prizeCount, vipCount, isvip,vipsource,isNew;
    public static int id,source,GuGuBiNum,login_flag,lottery;
    /**
     * Strings start as empty strings rather than null, so concatenations such as the expiry text
     * or the lottery URL do not print "null" unless another class assigns null.
     */
    public static String vipendtime = "", cellphone = "", createtime = "", modifytime = "", pwd = "", realName = "";
    /**
     * customkey and signedPwd go with cellphone as the customcode and pwd parameters of both
     * requests and of the lottery page URL; picUrl is the avatar source when login_flag is 3.
     */
    public static String customkey = "", unicode = "", balance = "", wechatid = "", signedPwd = "",picUrl="",publicKey="";

    /**
     * Inflated layout kept for the fragment's lifetime and handed back to the framework from
     * onCreateView.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would give the view a parent twice and fail.
        rootView = inflater.inflate(R.layout.fragment_main_my, container, false);
        // Binding views before returning lets onResume, which the lifecycle calls afterwards,
        // write to them without hitting null references.
        initView(rootView);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, for example after returning from LoginActivity or
        // VipActivity, so the tab shows a new login or a changed VIP state.
        initData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again through a hide/show transaction gets no onResume, so the refresh
        // also runs whenever this tab becomes visible; becoming hidden does nothing.
        if (!hidden) {
            initData();
        }
    }

    private void initData() {
        // The branch below reads is_login and the credential fields right after this call, so
        // anything initUserData sets is already visible to it.
        BaseApplication myAp = (BaseApplication) getActivity().getApplication();
        myAp.initUserData();
        if (is_login) {
            // A logged-in user first gets the phone number and a gray badge as defaults; the reply
            // to getUserInfo may switch the badge to yellow through updateView(2).
            user_name_tv.setText(cellphone);
            img_vip.setBackgroundResource(R.drawable.icon_vip_gray);
            img_vip.setVisibility(View.VISIBLE);
            // Both requests start here without waiting for each other; flag 1 touches only the
            // counters and flag 2 only the expiry text and badge, so the order of replies does not
            // matter.
            getPrizeVipCount();
            getUserInfo();
            // Only login_flag 3 loads a circular avatar from picUrl; for any other value head_img
            // keeps whatever image it already shows.
            if (login_flag==3){
                LoadingImageUtils.glideCircle(getContext(),picUrl,head_img);
            }
        } else {
            // Logged-out state: counters show the "--" placeholder, the expiry text clears, the
            // avatar returns to the default icon and the badge is hidden with INVISIBLE, which
            // keeps its space in the layout.
            gugubi_tv.setText("--");
            peck_gift_num_tv.setText("--");
            choujiang_num_tv.setText("--");
            out_of_date_tv.setText("");
            head_img.setImageResource(R.drawable.icon_head);
            user_name_tv.setText("点击登录");
            img_vip.setBackgroundResource(R.drawable.icon_vip_gray);
            img_vip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts the stored credentials to the login endpoint to fetch fresh VIP data; network errors
     * leave the fields and views as they were.
     */
    private void getUserInfo() {
        OkHttpUtils.post()
                .url(AppConfig.APP_HTTP_USER_LOGIN)
                .addParams("cellphone", cellphone)
                .addParams("pwd", signedPwd)
                .addParams("customcode", customkey)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // A reply that is not valid JSON throws here and is only logged, so no
                            // field changes.
                            JSONObject jsonObject = new JSONObject(response);

                            int code = jsonObject.getInt("code");
                            // The message is read but not used; getString still throws
                            // JSONException when the key is missing, which skips the code check
                            // entirely.
                            jsonObject.getString("message");
                            if (code == 200) {
                                // getInt and getString throw when a key is absent; since the
                                // assignments run in order, a reply missing vipendtime still
                                // updates isvip but skips saving and the view update.
                                JSONObject singleResult = jsonObject.getJSONObject("result");
                                isvip = singleResult.getInt("isvip");
                                vipendtime = singleResult.getString("vipendtime");
                                modifytime = singleResult.getString("modifytime");
                                // Saves the three values in SharedPreferences under the same names
                                // as the JSON keys, so they persist beyond this fragment.
                                SharedPrefsUtils.setIntegerPreference(getActivity(), "isvip", isvip);
                                SharedPrefsUtils.setStringPreference(getActivity(), "modifytime", modifytime);
                                SharedPrefsUtils.setStringPreference(getActivity(), "vipendtime", vipendtime);
                                updateView(2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts the same three credentials to the prize endpoint and receives the reply string in
     * backString through OkhttpStringCallback.
     */
    private void getPrizeVipCount() {
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", signedPwd)
                .addParams("customcode", customkey)
                .addParams("cellphone", cellphone)
                .build()
                .execute(new OkhttpStringCallback(getActivity(), new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                JSONObject resultA = jsonObject.getJSONObject("result");
                                // optInt returns 0 for a missing or non-numeric key, so absent
                                // counters become 0 instead of throwing, and updateView(1) then
                                // shows them as "--".
                                prizeCount = resultA.optInt("prizeCount");
                                vipCount = resultA.optInt("vipCount");
                                GuGuBiNum = resultA.optInt("gugubi");
                                lottery = resultA.optInt("lottery");
                                updateView(1);
                            } else {
                                // Any code other than 200 shows the server's message as a toast
                                // and leaves the counters untouched.
                                ToastUtils.showToast(getActivity(), message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Looks up every view and registers the one shared listener on each clickable row and the
     * settings icon, so all taps route through a single switch on the view id.
     */
    private void initView(View rootView) {
        head_img = (ImageView) rootView.findViewById(R.id.head_img);
        img_vip = (ImageView) rootView.findViewById(R.id.img_vip);
        user_name_tv = (TextView) rootView.findViewById(R.id.user_name_tv);
        gugubi_tv = (TextView) rootView.findViewById(R.id.gugubi_tv);
        peck_gift_num_tv = (TextView) rootView.findViewById(R.id.peck_gift_num_tv);
        choujiang_num_tv = (TextView) rootView.findViewById(R.id.choujiang_num_tv);
        recharge_rl = (LinearLayout) rootView.findViewById(R.id.recharge_rl);
        vip_ll = (LinearLayout) rootView.findViewById(R.id.vip_ll);
        out_of_date_tv = (TextView) rootView.findViewById(R.id.out_of_date_tv);
        valuation_query_history_ll = (LinearLayout) rootView.findViewById(R.id.valuation_query_history_ll);
        vin_query_history_ll = (LinearLayout) rootView.findViewById(R.id.vin_query_history_ll);
        maitenance_query_history_ll = (LinearLayout) rootView.findViewById(R.id.maitenance_query_history_ll);
        indanger_query_history_ll = (LinearLayout) rootView.findViewById(R.id.indanger_query_history_ll);
        insurance_query_history_ll = (LinearLayout) rootView.findViewById(R.id.insurance_query_history_ll);
        give_score_ll = (LinearLayout) rootView.findViewById(R.id.give_score_ll);
        share_app_ll = (LinearLayout) rootView.findViewById(R.id.share_app_ll);
        about_us_ll = (LinearLayout) rootView.findViewById(R.id.about_us_ll);
        feedback_ll = (LinearLayout) rootView.findViewById(R.id.feedback_ll);
        user_head_img_ll = (LinearLayout) rootView.findViewById(R.id.user_head_img_ll);
        img_setting = (ImageView) rootView.findViewById(R.id.img_setting);
        gugubi_ll = (LinearLayout) rootView.findViewById(R.id.gugubi_ll);
        peck_gift_num_ll = (LinearLayout) rootView.findViewById(R.id.peck_gift_num_ll);
        choujiang_num_ll = (LinearLayout) rootView.findViewById(R.id.choujiang_num_ll);
        yanbao_ll = (LinearLayout) rootView.findViewById(R.id.yanbao_ll);

        user_head_img_ll.setOnClickListener(listener);
        recharge_rl.setOnClickListener(listener);
        vip_ll.setOnClickListener(listener);
        valuation_query_history_ll.setOnClickListener(listener);
        vin_query_history_ll.setOnClickListener(listener);
        maitenance_query_history_ll.setOnClickListener(listener);
        indanger_query_history_ll.setOnClickListener(listener);
        insurance_query_history_ll.setOnClickListener(listener);
        give_score_ll.setOnClickListener(listener);
        share_app_ll.setOnClickListener(listener);
        about_us_ll.setOnClickListener(listener);
        feedback_ll.setOnClickListener(listener);
        img_setting.setOnClickListener(listener);
        gugubi_ll.setOnClickListener(listener);
        peck_gift_num_ll.setOnClickListener(listener);
        choujiang_num_ll.setOnClickListener(listener);
        yanbao_ll.setOnClickListener(listener);
    }

    /**
     * One listener instance serves all rows; onNoDoubleClick receives the tapped view and the
     * switch picks the target screen by its id.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                // Pattern for most cases: a logged-in user goes to the target screen, anyone else
                // goes to LoginActivity with the extra "from" set to "MyTabFragment". The avatar
                // area and vip_ll both open VipActivity.
                case R.id.user_head_img_ll:
                    if (is_login) {
                        Intent goVip = new Intent(getActivity(), VipActivity.class);
                        startActivity(goVip);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                // The recharge row and the gugubi_ll counter both open GuGuBiActivity.
                case R.id.recharge_rl:
                    if (is_login) {
                        Intent goGuguBi = new Intent(getActivity(), GuGuBiActivity.class);
                        startActivity(goGuguBi);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.vip_ll:
                    if (is_login) {
                        Intent goVip = new Intent(getActivity(), VipActivity.class);
                        startActivity(goVip);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.valuation_query_history_ll:
                    if (is_login) {
                        Intent goValuation = new Intent(getActivity(), ValuationHistoryActivity.class);
                        startActivity(goValuation);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.vin_query_history_ll:
                    if (is_login) {
                        Intent goVinQuery = new Intent(getActivity(), VinQueryHistory.class);
                        // This branch also passes the "from" extra to the destination screen
                        // itself, not only to LoginActivity.
                        goVinQuery.putExtra("from", "MyTabFragment");
                        startActivity(goVinQuery);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.maitenance_query_history_ll:
                    if (is_login) {
                        Intent goMaintenance = new Intent(getActivity(), MaintenanceReportHistory.class);
                        startActivity(goMaintenance);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.indanger_query_history_ll:
                    if (is_login) {
                        Intent goBreakRules = new Intent(getActivity(), BreakRulesQueryHistoryActivity.class);
                        startActivity(goBreakRules);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.insurance_query_history_ll:
                    if (is_login) {
                        Intent goInsurance = new Intent(getActivity(), InsuranceHistoryActivityNew.class);
                        startActivity(goInsurance);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                // Sharing needs no login; it passes a fixed title and text plus the download and
                // logo URLs from AppConfig to showShare.
                case R.id.share_app_ll:
                    String title = "二手车定价，一个估估车就够了！";
                    String text = "专为车商定制的二手车定价神器，支持海量车型，秒出结果，估估车车商版---你值得拥有！快来下载吧！";
                    String url = AppConfig.APP_HTTP_SHARE_APK_DOWNLOAD;
                    String imgUrl = AppConfig.APP_HTTP_APPLOGO;
                    showShare(url, title, imgUrl, text);
                    break;
                // About-us also opens without a login check.
                case R.id.about_us_ll:
                    Intent goAbout = new Intent(getActivity(), AboutUsActivity.class);
                    startActivity(goAbout);
                    break;
                case R.id.feedback_ll:
                    if (is_login) {
                        Intent goFeedback = new Intent(getActivity(), FeedBackActivity.class);
                        startActivity(goFeedback);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.img_setting:
                    if (is_login) {
                        Intent goSetting = new Intent(getActivity(), SettingActivity.class);
                        startActivity(goSetting);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.gugubi_ll:
                    if (is_login) {
                        Intent goGuGuBi = new Intent(getActivity(), GuGuBiActivity.class);
                        startActivity(goGuGuBi);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.peck_gift_num_ll:
                    if (is_login) {
                        Intent goPeckCount = new Intent(getActivity(), GiftPeckActivity.class);
                        startActivity(goPeckCount);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.choujiang_num_ll:
                    if (is_login) {
                        Intent goEst = new Intent(getActivity(), WebviewActivity.class);
                        // Builds the lottery page URL by appending cellphone, customcode, pwd and
                        // source=3 as query parameters; for example cellphone 123 and customcode
                        // k1 give the base URL followed by ?cellphone=123&customcode=k1&pwd= then
                        // signedPwd and &source=3.
                        goEst.putExtra("url", AppConfig.APP_HTTP_GOPRIZE + "?cellphone=" + cellphone + "&customcode=" + customkey + "&pwd=" + signedPwd+"&source=3");
                        goEst.putExtra("title", "抽奖");
                        startActivity(goEst);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
                case R.id.yanbao_ll:
                    if (is_login) {
                        Intent goYanbao = new Intent(getActivity(), YanBaoOrderActivity.class);
                        startActivity(goYanbao);
                    } else {
                        Intent goLogin = new Intent(getActivity(), LoginActivity.class);
                        goLogin.putExtra("from", "MyTabFragment");
                        startActivity(goLogin);
                    }
                    break;
            }

        }
    };

    /**
     * flag picks which group of views to refresh: 1 for the three counters from getPrizeVipCount,
     * 2 for the VIP expiry text and badge from getUserInfo; any other value changes nothing.
     */
    private void updateView(int flag) {
        if (flag == 1) {
            // A zero count shows "--", the same placeholder as the logged-out state; for example
            // GuGuBiNum 0 gives "--" while 15 gives "15".
            if (GuGuBiNum == 0) {
                gugubi_tv.setText("--");
            } else {
                gugubi_tv.setText(GuGuBiNum + "");
            }
            if (prizeCount == 0) {
                peck_gift_num_tv.setText("--");
            } else {
                peck_gift_num_tv.setText(prizeCount + "");
            }
            if (lottery == 0) {
                choujiang_num_tv.setText("--");
            } else {
                choujiang_num_tv.setText(lottery + "");
            }
        } else if (flag == 2) {
            // Only isvip equal to 2 counts as active VIP here: the expiry text becomes vipendtime
            // followed by the 到期 suffix and the badge turns yellow, while isvip 0 or 1 clears the
            // text and keeps the gray badge.
            if (isvip == 2) {
                out_of_date_tv.setText(vipendtime + "到期");
                img_vip.setBackgroundResource(R.drawable.icon_vip_yellow);
            } else {
                out_of_date_tv.setText("");
                img_vip.setBackgroundResource(R.drawable.icon_vip_gray);
            }
        }

    }

    /**
     * Sets up a share sheet and shows it over the host activity; the same url serves as the title
     * link, the shared link and the site address.
     */
    private void showShare(String url, String title, String imgUrl, String text) {
        // A new OnekeyShare is built on each call, so settings never carry over from one share to
        // the next.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(title);
        // titleUrl跳转链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(text);
        oks.setImageUrl(imgUrl);
        // setTitleUrl and setUrl both get url, so whichever field a target reads, it links to the
        // same download address.
        oks.setUrl(url);
        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);
        // 启动分享GUI
        oks.show(getActivity());
    }

}
