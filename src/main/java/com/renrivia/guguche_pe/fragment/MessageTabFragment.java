/*
 * Shows three message categories (system, tool, wallet rows), each with its latest content and an
 * unread count badge. Each time the fragment resumes or becomes visible, a logged-in user's
 * summary is fetched through getMsgInfosByType, and setData fills the rows and sends the total
 * count to MainActivity; a logged-out user gets placeholder text and hidden badges. Tapping a row
 * opens MessageActivity for msgSource "0", "1" or "2" and sends a mark-as-read request, or opens
 * LoginActivity when not logged in. Login state and credentials come from static fields of
 * MyTabFragment.
 */
package com.renrivia.guguche_pe.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.activity.LoginActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.MessageActivity;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * function:消息Fragment
 */
public class MessageTabFragment extends BaseFragment {
    /**
     * Taken from getContext() in onCreateView; requests, intents and the click listener depend on
     * it.
     */
    Context context;
    private View rootView;
    /**
     * The three row containers; the click listener maps them to msgSource "0", "1" and "2" in that
     * order.
     */
    private LinearLayout lin_system, lin_tool, lin_wallet;

    /**
     * tv_msg0N shows a category's content and tv_remark0N its count badge, where N is msgSource
     * plus one.
     */
    private TextView tv_msg01, tv_msg02, tv_msg03, tv_remark01, tv_remark02, tv_remark03;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_message, container, false);
        context = getContext();
        initView();
        return rootView;
    }

    /**
     * Showing or hiding a fragment does not call onResume, so this repeats onResume's logic when
     * the fragment becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (MyTabFragment.is_login) {
                getMsgInfosByType();
            } else {
                // Logged-out state: every row gets the placeholder text and every badge is hidden.
                tv_msg01.setText("暂无消息");
                tv_msg02.setText("暂无消息");
                tv_msg03.setText("暂无消息");
                tv_remark01.setVisibility(View.GONE);
                tv_remark02.setVisibility(View.GONE);
                tv_remark03.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views already exist here, because onCreateView runs before onResume.
        if (MyTabFragment.is_login) {
            getMsgInfosByType();
        } else {
            tv_msg01.setText("暂无消息");
            tv_msg02.setText("暂无消息");
            tv_msg03.setText("暂无消息");
            tv_remark01.setVisibility(View.GONE);
            tv_remark02.setVisibility(View.GONE);
            tv_remark03.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        lin_system = (LinearLayout) rootView.findViewById(R.id.lin_system);
        lin_tool = (LinearLayout) rootView.findViewById(R.id.lin_tool);
        lin_wallet = (LinearLayout) rootView.findViewById(R.id.lin_wallet);

        tv_msg01 = (TextView) rootView.findViewById(R.id.tv_msg01);
        tv_msg02 = (TextView) rootView.findViewById(R.id.tv_msg02);
        tv_msg03 = (TextView) rootView.findViewById(R.id.tv_msg03);
        tv_remark01 = (TextView) rootView.findViewById(R.id.tv_remark01);
        tv_remark02 = (TextView) rootView.findViewById(R.id.tv_remark02);
        tv_remark03 = (TextView) rootView.findViewById(R.id.tv_remark03);

        // One listener serves all three rows and tells them apart by view id.
        lin_system.setOnClickListener(listener);
        lin_tool.setOnClickListener(listener);
        lin_wallet.setOnClickListener(listener);

    }

    /**
     * Holds the category of the last tapped row; each click overwrites it before it is sent.
     */
    String msgSource = "";
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            // The intent is built before the login check, so a logged-out tap builds it but then
            // opens the login screen instead.
            Intent goIntent = new Intent(context, MessageActivity.class);
            if (MyTabFragment.is_login) {
                switch (v.getId()) {
                    case R.id.lin_system:
                        msgSource = "0";
                        goIntent.putExtra("msgSource", msgSource);
                        // The message screen opens before the mark-as-read request, so navigation
                        // does not wait for its reply.
                        context.startActivity(goIntent);
                        excuteReadMsgHttp(msgSource);
                        break;
                    case R.id.lin_tool:
                        msgSource = "1";
                        goIntent.putExtra("msgSource", msgSource);
                        context.startActivity(goIntent);
                        excuteReadMsgHttp(msgSource);
                        break;
                    case R.id.lin_wallet:
                        msgSource = "2";
                        goIntent.putExtra("msgSource", msgSource);
                        context.startActivity(goIntent);
                        excuteReadMsgHttp(msgSource);
                        break;
                }
            } else {
                // The "from" extra tells the login screen which screen sent the user.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("from", "MessageTabFragment");
                startActivity(intent);
            }
        }
    };


    /**
     * function: 标记为已读
     */
    private void excuteReadMsgHttp(String msgSource) {
        // Sends the tapped category and the credentials to the status-change endpoint; the reply
        // is only parsed.
        if (MyTabFragment.is_login) {
            OkHttpUtils.post().url(AppConfig.APP_HTTP_CHANGEMSGSTATUS)
                    .addParams("cellphone", MyTabFragment.cellphone)
                    .addParams("pwd", MyTabFragment.signedPwd)
                    .addParams("customcode", MyTabFragment.customkey)
                    .addParams("msgSource", msgSource)
                    .build()
                    .execute(new OkhttpStringCallback(getActivity(), new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("message");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        }
    }

    /**
     * Posts baseParms to the summary endpoint only when logged in; the reply goes to setData.
     */
    public void getMsgInfosByType() {
        if (MyTabFragment.is_login) {
            OkHttpUtils.post().url(AppConfig.APP_HTTP_GETMSGINFOSBYTYPE)
                    .params(baseParms)
                    .build()
                    .execute(new OkhttpStringCallback(context, new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            setData(backdata);
                        }
                    }));
        }
    }

    /**
     * On code 200 every content view is tagged false, then each item with msgSource 0, 1 or 2
     * fills its row, shows its count in the badge (hidden for "0") and tags the row true. Rows
     * still tagged false get the placeholder. msgCount adds every item's count, even items of
     * other sources: counts 2 (source 0), 0 (source 1) and 3 (source 5) give a total of 5, badge
     * "2" on row one, no badge on row two, and the placeholder on row three.
     */
    public void setData(String backdata) {
        try {
            JSONObject data = new JSONObject(backdata);
            // getInt throws when "code" is absent; the outer catch then leaves the rows as they
            // were.
            if (data.getInt("code") == 200) {
                try {
                    int msgCount = 0;
                    JSONArray msglist = data.getJSONArray("result");
                    // Tags are reset on every call, so a row filled by an earlier reply but
                    // missing from this one falls back to the placeholder.
                    tv_msg01.setTag(false);
                    tv_msg02.setTag(false);
                    tv_msg03.setTag(false);
                    if (msglist.length() > 0) {
                        for (int i = 0; i < msglist.length(); i++) {
                            JSONObject item = msglist.getJSONObject(i);
                            int msgSource = item.optInt("msgSource");
                            msgCount += item.optInt("count");
                            if (msgSource == 0) {
                                tv_msg01.setTag(true);
                                tv_msg01.setText(item.optString("content"));
                                String count = item.optString("count");
                                if (count.equals("0")) {
                                    tv_remark01.setVisibility(View.GONE);
                                } else {
                                    tv_remark01.setVisibility(View.VISIBLE);
                                    tv_remark01.setText(count);
                                }
                            } else if (msgSource == 1) {
                                tv_msg02.setTag(true);
                                tv_msg02.setText(item.optString("content"));
                                String count = item.optString("count");
                                if (count.equals("0")) {
                                    tv_remark02.setVisibility(View.GONE);
                                } else {
                                    tv_remark02.setVisibility(View.VISIBLE);
                                    tv_remark02.setText(count);
                                }
                            } else if (msgSource == 2) {
                                tv_msg03.setTag(true);
                                tv_msg03.setText(item.optString("content"));
                                String count = item.optString("count");
                                if (count.equals("0")) {
                                    tv_remark03.setVisibility(View.GONE);
                                } else {
                                    tv_remark03.setVisibility(View.VISIBLE);
                                    tv_remark03.setText(count);
                                }
                            }
                        }
                    }
                    // The total is sent even when the list is empty, so the home screen's number
                    // drops to 0.
                    MainActivity.instance.setMsgCount(msgCount); // home 界面 显示数字
                    // The tag was set to a Boolean above, so this cast always has a value to
                    // unbox.
                    if (!(boolean) tv_msg01.getTag()) {
                        tv_msg01.setText("暂无消息");
                        tv_remark01.setVisibility(View.GONE);
                    }
                    if (!(boolean) tv_msg02.getTag()) {
                        tv_msg02.setText("暂无消息");
                        tv_remark02.setVisibility(View.GONE);
                    }
                    if (!(boolean) tv_msg03.getTag()) {
                        tv_msg03.setText("暂无消息");
                        tv_remark03.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
