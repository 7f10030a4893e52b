/*
 * Shows a web page in a WebView and lets that page hand control back to the app. The host calls
 * setDataSource first, because initView loads the stored url as soon as the view is built. Page
 * JavaScript reaches SendToJS through the "android" bridge, and a skiptoGZ request copies fields
 * from the stored map into an Intent for PrecisePriceActivity, then closes the host activity.
 * wbClient sends tel, sms and geo links to other apps, keeps every other link in this WebView, and
 * ends the progress indicator when a page finishes.
 */
package com.renrivia.guguche_pe.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.activity.PrecisePriceActivity;
import com.renrivia.guguche_pe.utils.SerializableMap;
import com.renrivia.guguche_pe.utils.WebViewTool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultDetailWebFragment extends BaseFragment {

    private View rootView;
    private WebView webview;
    private String url;
    private SerializableMap serializableMap;
    /**
     * Must run before onCreateView; the values are only stored here and are read when the view is
     * built and when the page asks to leave.
     */
    public void setDataSource(String url, SerializableMap serializableMap){
        this.url = url;
        this.serializableMap = serializableMap;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result_detail_web,container,false);
        initView();
        return rootView;
    }

    private void initView(){
        webview = (WebView)rootView.findViewById(R.id.webview);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        new WebViewTool(webview,getActivity()).loadWebView();
        // Registered before loadUrl so the first page already sees window.android; the page calls
        // window.android.method with a JSON string.
        webview.addJavascriptInterface(new SendToJS(), "android");
        webview.setWebViewClient(wbClient);
        CreatProgressbar();
        webview.loadUrl(url);
    }

    private class SendToJS {

        /**
         * Expects JSON such as {"name":"x","function":"skiptoGZ"}; any other function value, or a
         * null map, leaves the screen unchanged. Calls arrive on a WebView thread, not the UI
         * thread.
         */
        @JavascriptInterface
        public void method(String param) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                // a missing "name" key aborts via JSONException
                jsonObject.getString("name");
                String functionString = jsonObject.getString("function");
                if(functionString.equals("skiptoGZ")){
                    if(serializableMap!=null){
                        Map<String, Object> map =  serializableMap.getMap();
                        Intent intent = new Intent(getActivity(), PrecisePriceActivity.class);
                        // Each extra is cast to String, so a map value of another type throws
                        // ClassCastException here, and the catch below does not cover it.
                        intent.putExtra("vehiclekey", (String) map.get("vehiclekey"));
                        intent.putExtra("cityname", (String) map.get("cityname"));
                        intent.putExtra("provincename", (String) map.get("provincename"));
                        intent.putExtra("mailes",(String) map.get("mailes"));
                        intent.putExtra("reg_date", (String) map.get("reg_date"));
                        intent.putExtra("remark", (String) map.get("remark"));
                        intent.putExtra("familyid", (String) map.get("familyid"));
                        intent.putExtra("vehiclename", (String) map.get("vehiclename"));
                        intent.putExtra("type", (String) map.get("type"));
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    WebViewClient wbClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // These test the URL's scheme, so an http link that merely contains the letters
            // stays in this WebView.
            if(url.startsWith("tel:")){

                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));

            }else if(url.startsWith("sms")){

                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));

            }
            else if(url.startsWith("geo:")){

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            }else{
                view.loadUrl(url);
            }
            // Returning true claims every navigation; plain links still load because the else
            // branch loads them into the same view.
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Pairs with the CreatProgressbar call in initView.
            DismissProgressbar();
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }


    };
}
