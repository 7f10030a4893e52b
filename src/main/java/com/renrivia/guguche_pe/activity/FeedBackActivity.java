/*
 * Sends the typed suggestion to the feedback endpoint, together with the account's phone and
 * member id taken from MyTabFragment, and closes the screen once the reply parses to code 200.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class FeedBackActivity extends BaseActivity {
    private EditText feedback_context_edit;
    private LinearLayout commit_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        initView();
    }

    private void initView() {
        initToolBar("意见反馈", true);
        feedback_context_edit = (EditText) findViewById(R.id.feedback_context_edit);
        commit_btn = (LinearLayout) findViewById(R.id.commit_btn);
        commit_btn.setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            excute_http();
        }
    };

    //意见反馈请求
    private void excute_http() {
        String url = AppConfig.APP_HTTP_URL_FEEDBACK;
        String feedback_context = feedback_context_edit.getText().toString();
        // Empty text shows a prompt and sends nothing; text made only of spaces passes this check
        // and is sent.
        if (feedback_context.length() != 0) {
            OkHttpUtils.post().url(url)
                    .addParams("mobilephone", MyTabFragment.cellphone)
                    .addParams("memberid", MyTabFragment.id + "")
                    .addParams("suggestion", feedback_context)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // Any result from parseJson other than 200 leaves the screen open.
                            if (parseJson(response) == 200)
                                FeedBackActivity.this.finish();
                        }
                    });
        } else {
            ToastUtils.showToast(FeedBackActivity.this, "请输入您的问题或建议");
        }
    }
}
