/*
 * Shows a web page whose URL and toolbar title come from the launching intent, inside a
 * CostomerWebview that reports page events back to this activity. The title string also decides
 * which extra fields onCreate reads and whether a share menu is offered. Sharing either rewrites
 * the current URL or asks the server for a share link, and then opens the OnekeyShare panel. The
 * last finished URL is kept so that toolbar and hardware back can close the screen from certain
 * pages instead of stepping back. A JavaScript bridge named android lets the page open the prize
 * history screen.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.listener.MyWebViewDownLoadListener;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.CostomerWebview;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements CostomerWebview.Listener {

    private CostomerWebview costomWebview;
    private static final String TAG = "WebviewActivity";
    /**
     * Compared by exact string against three report titles in onCreate, the menu and the share
     * handling; any other title gets no share menu.
     */
    String page_title;
    String page_url = "";
    /**
     * reportId and salesdesc are read only for the two report titles; reportId goes into the share
     * request and salesdesc prefixes the share title.
     */
    String reportId = "";
    String salesdesc = "";
    /**
     * title, text and imgageUrl are set before a share request and read by its callback, so they
     * carry state from getShareUrl to showShare.
     */
    String title;
    String shraeUrl = "";
    String imgageUrl;
    String text;
    /**
     * URL of the last page that finished loading, set in onPageFinished and tested by both back
     * handlers; it is empty until the first page finishes.
     */
    private String loadedurl = "";
    String licensePlate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        page_title = getIntent().getStringExtra("title");
        page_url = getIntent().getStringExtra("url");
        if (page_title.equals("维保报告") || page_title.equals("保险理赔报告")) {
            reportId = getIntent().getStringExtra("id");
            salesdesc = getIntent().getStringExtra("salesdesc");
        } else if (page_title.equals("违章详情")) {
            licensePlate = getIntent().getStringExtra("licensePlate");
        }
        initToolBar(page_title, true);
        costomWebview = (CostomerWebview) findViewById(R.id.costom_webview);
        // Exposes SendToJS to page scripts under the name android, so a page calls android.method
        // with a JSON string.
        costomWebview.addJavascriptInterface(new SendToJS(), "android");
        costomWebview.setListener(this, this);
        costomWebview.setDownloadListener(new MyWebViewDownLoadListener(this));
        costomWebview.loadUrl(page_url);
    }

    private class SendToJS {
        @JavascriptInterface
        public void method(String data) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String name = jsonObject.getString("name");
                String function = jsonObject.getString("function");
                if (name.equals("prize")) {
                    Intent intent = new Intent(WebviewActivity.this, PrizeHistoryActivity.class);
                    intent.putExtra("relationshipId", "");
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        // Pauses, resumes and destroys the webview together with the activity.
        costomWebview.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        costomWebview.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        costomWebview.onDestroy();
        super.onDestroy();
    }

    @Override
    public void initToolBar(String title, Boolean backUpButtonEnabled) {
        View toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title_tv);
        if (toolbar != null) {
            final Toolbar toolbar_compat = (Toolbar) toolbar;
            toolbar_compat.setTitle("");
            toolbarTitle.setText(title);
            setSupportActionBar(toolbar_compat);
            getSupportActionBar().setDisplayHomeAsUpEnabled(backUpButtonEnabled);

            toolbar_compat.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (costomWebview.canGoBack()) {
                        // On pages whose URL contains /error, /h5endorse/h5EndorseError or
                        // source=3#, history is skipped and the screen closes, so back never
                        // returns to the page before them; other pages step back one entry.
                        if (loadedurl.contains("/error") || loadedurl.contains("/h5endorse/h5EndorseError") || loadedurl.contains("source=3#")) {
                            costomWebview.loadUrl("about:blank");
                            finish();
                        } else {
                            costomWebview.goBack();
                        }
                    } else {
                        // With no history left, a blank page is loaded and the activity finishes.
                        costomWebview.loadUrl("about:blank");
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (costomWebview.canGoBack()) {
                if (loadedurl.contains("/error") || loadedurl.contains("/h5endorse/h5EndorseError") || loadedurl.contains("source=3#")) {
                    costomWebview.loadUrl("about:blank");
                    finish();
                } else {
                    costomWebview.goBack();
                }
            } else {
                costomWebview.loadUrl("about:blank");
                finish();
            }
            value = true;
        } else {
            value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    @Override
    public void onBackPressed() {
        // Calls the default back only when the webview's onBackPressed returns true.
        if (costomWebview.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // The progress bar shown here is dismissed in onPageFinished.
        creatProgressBar();
    }

    @Override
    public void onPageFinished(String url) {
        dismissProgressbar();
        // Stores the finished URL for the back rules. When the toolbar title is still empty, the
        // page's own title is used instead.
        loadedurl = url;
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title_tv);
        if (toolbarTitle.getText().length() == 0) {
            initToolBar(costomWebview.getTitle(), true);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu is inflated only for the three titles that have share handling below.
        if (page_title.equals("维保报告") || page_title.equals("违章详情") || page_title.equals("保险理赔报告")) {
            getMenuInflater().inflate(R.menu.menu_share, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                if (page_title.equals("维保报告")) {
                    getShareUrl("2");
                } else if (page_title.equals("违章详情")) {
                    // Violation details need no server call: the share link is the page URL with
                    // /h5endorse/getNews replaced by /h5endorse/shareGetNews, so a page at
                    // .../h5endorse/getNews?x=1 is shared as .../h5endorse/shareGetNews?x=1.
                    shraeUrl = page_url.replace("/h5endorse/getNews", "/h5endorse/shareGetNews");

                    title = licensePlate + "违章查询";
                    text = "我来看一看" + getIntent().getStringExtra("licensePlate") + "的违章记录，全国免费查询，同步交管局，数据实时更新，随时随地，查询违章！";
                    imgageUrl = AppConfig.APP_HTTP_IMAGES_WEZHANG2;
                    showShare(shraeUrl, title, imgageUrl, text);
                } else if (page_title.equals("保险理赔报告")) {
                    getShareUrl("5");
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //分享接口

    /**
     * 2:维保报告,5:保险理赔
     *
     * @param functionid
     */
    private void getShareUrl(String functionid) {
        // Share title, text and image are set first for function 2 or 5, because the callback
        // opens the share panel with those fields; other values keep whatever was set before. The
        // request sends the user's credentials with reportId and functionid. A code 200 reply's
        // result is the link, and any other code is shown as a toast with the server message.
        String url = AppConfig.APP_HTTP_GETSHAREURL;
        if (functionid.equals("2")) {
            title = salesdesc + "维保报告详情";

            text = "全品牌覆盖，公开车辆历史报告，车况更透明，一份报告，安心十分！";
            imgageUrl = AppConfig.APP_HTTP_IMAGES_WEBAO2;
        } else if (functionid.equals("5")) {
            title = salesdesc + "保险理赔报告详情";
            text = "全品牌，主流保险公司，多年出险情况一键查询！";
            imgageUrl = AppConfig.APP_HTTP_IMAGES_BAOXIAN2;
        }
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("vinreportid", reportId)
                .addParams("functionid", functionid)
                .build().execute(new OkhttpStringCallback(this, new CallBack() {
            @Override
            public void backString(String backdata) {
                try {
                    JSONObject jsonObject = new JSONObject(backdata);
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");
                    if (code == 200) {
                        shraeUrl = jsonObject.getString("result");
                        showShare(shraeUrl, title, imgageUrl, text);
                    } else {
                        ToastUtils.showToast(WebviewActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private void showShare(String url, String title, String imgUrl, String text) {
        // The same link serves as title link, share URL and site URL, and the site name comes from
        // app_name.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl跳转链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(text);
        // imageUrl是图片的网络路径
        oks.setImageUrl(imgUrl);
        // url是分享链接
        oks.setUrl(url);
        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(this);
    }
}
