/*
 * Shows a paged list of messages for one message source and lets the user delete several of them
 * at once. Opening the screen or pulling down calls onRefresh, and pulling up calls onLoadMore.
 * Both post to the message-list endpoint through getMessageList, and the reply goes to parseData,
 * which fills listData and then posts UPDATE_VIEW to handler. The handler ends the list indicators
 * and sets the no-more and empty states. The two header buttons switch between a normal mode,
 * where tapping a row opens a web page or another screen, and a delete mode, where rows are
 * selected in the adapter and confirm_delete_btn posts their ids and reloads page 1. currPageNo,
 * totalpage, deleteItemFlag and delete are the state these paths share.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.MessageListAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.widget.recyclerview.XRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements XRecyclerView.LoadingListener, MessageListAdapter.OnItemClickListener {

    private Context context;
    private XRecyclerView recyclerview;

    /**
     * Page number read when the request is built; onLoadMore raises it before the request, and a
     * failed load-more lowers it again.
     */
    private int currPageNo = 1; // 页码
    /**
     * Last page number from the server's "totalpage"; handler compares currPageNo with it to
     * switch load-more off.
     */
    private int totalpage = 1;
    /**
     * These flags are passed through getMessageList to parseData to tell a refresh from a
     * load-more.
     */
    private final int REFRESHING_FLAG = 100;//下拉
    private final int PULL_LOADING_FLAG = 101;//上拉
    /**
     * The only message code that handler acts on.
     */
    private final int UPDATE_VIEW = 102;

    /**
     * Set from the intent extra "msgSource" in onCreate and sent with every list request;
     * onItemClick compares it with "0" to decide whether accessUrl is used.
     */
    private String msgSource = "";// 0-- 推送消息  1--系統消息

    /**
     * Rows shared with messageAdapter; onItemClick indexes them by adapter position, and parseData
     * changes them and then posts UPDATE_VIEW so the adapter is notified.
     */
    List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
    private MessageListAdapter messageAdapter;

    private RelativeLayout backup_btn_ll;// 返回按钮
    private ImageView back_up_bg;// 返回图标
    private TextView edit_tv01;
    private LinearLayout edit_ll;
    private TextView edit_tv02;
    private LinearLayout confirm_delete_btn;//确定删除
    private LinearLayout empty_ll;//空白页面

    /**
     * True while delete mode is on; it makes onItemClick skip opening a row and lets
     * setConFirmDeleteBtn show or hide the confirm button.
     */
    private boolean deleteItemFlag = false;

    /**
     * Set after a successful delete and cleared by onRefresh or onLoadMore; while true,
     * UPDATE_VIEW leaves delete mode instead of ending the list indicators.
     */
    private boolean delete = false;// 删除后刷新数据

    /**
     * The label texts of edit_tv01 and edit_tv02 hold the mode state that these branches test.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.backup_btn_ll:
                    // The back icon is hidden only when delete mode starts, so while it shows this
                    // button closes the screen; otherwise it toggles select-all.
                    if (back_up_bg.getVisibility() == View.VISIBLE) {
                        finish();
                    } else if (edit_tv01.getVisibility() == View.VISIBLE) {
                        String edittv01 = edit_tv01.getText().toString();
                        // "全选" selects every row in the adapter and shows the confirm button; "重置"
                        // clears the selection and hides the button.
                        if (edittv01.equals("全选")) {
                            edit_tv01.setText("重置");

                            messageAdapter.setSelectteAll(true);

                            deleteItemFlag = true;

                            confirm_delete_btn.setVisibility(View.VISIBLE);

                        } else if (edittv01.equals("重置")) {
                            edit_tv01.setText("全选");

                            messageAdapter.setSelectteAll(false);

                            deleteItemFlag = true;

                            confirm_delete_btn.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.edit_ll:
                    String edittv02 = edit_tv02.getText().toString();
                    // "删除" enters delete mode: the back icon gives way to the select-all label,
                    // and this label becomes "取消". "取消" undoes all of that and also hides the
                    // confirm button.
                    if (edittv02.equals("删除")) {
                        messageAdapter.setDelete(true);

                        back_up_bg.setVisibility(View.GONE);
                        edit_tv01.setVisibility(View.VISIBLE);
                        edit_tv01.setText("全选");
                        edit_tv02.setText("取消");

                        deleteItemFlag = true;
                    } else if (edittv02.equals("取消")) {
                        messageAdapter.setDelete(false);

                        back_up_bg.setVisibility(View.VISIBLE);
                        edit_tv01.setVisibility(View.GONE);
                        edit_tv02.setText("删除");

                        deleteItemFlag = false;

                        confirm_delete_btn.setVisibility(View.GONE);
                    }
                    break;
                case R.id.confirm_delete_btn:
                    deleteSelectItem();
                    break;
            }
        }
    };
    /**
     * Receives UPDATE_VIEW, which parseData posts on each of its paths: success, a server error
     * code, or bad JSON.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case UPDATE_VIEW:

                    // A normal refresh or load-more ends both indicators and updates the adapter;
                    // the reload after a delete instead leaves delete mode and restores the normal
                    // header.
                    if (!delete) {
                        recyclerview.refreshComplete();
                        recyclerview.loadMoreComplete();

                        if (messageAdapter == null) {
                            messageAdapter = new MessageListAdapter(MessageActivity.this,
                                    listData);
                            recyclerview.setAdapter(messageAdapter);
                        } else {
                            messageAdapter.notifyDataSetChanged();
                        }
                    } else {

                        messageAdapter.setDelete(false);

                        back_up_bg.setVisibility(View.VISIBLE);
                        edit_tv01.setVisibility(View.GONE);
                        edit_tv02.setText("删除");

                        deleteItemFlag = false;

                        confirm_delete_btn.setVisibility(View.GONE);
                    }

                    // Load-more stops at the last page. For example, with totalpage 3 it stops
                    // after two load-mores bring currPageNo to 3; with totalpage 0 at once.
                    if (currPageNo >= totalpage) {
                        recyclerview.setNoMore(true);
                    } else {
                        recyclerview.setNoMore(false);
                    }

                    // The empty view is set only when no rows remain.
                    if (listData.size() == 0) {
                        recyclerview.setEmptyView(empty_ll);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // Not reassigned afterwards, so every request from this screen uses the same source.
        msgSource = getIntent().getStringExtra("msgSource");
        this.context = this;
        initView();
    }

    private void initView() {

        backup_btn_ll = (RelativeLayout) findViewById(R.id.backup_btn_ll);
        back_up_bg = (ImageView) findViewById(R.id.back_up_bg);
        edit_tv01 = (TextView) findViewById(R.id.edit_tv01);

        edit_ll = (LinearLayout) findViewById(R.id.edit_ll);
        edit_tv02 = (TextView) findViewById(R.id.edit_tv02);

        confirm_delete_btn = (LinearLayout) findViewById(R.id.confirm_delete_btn);

        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);

        recyclerview = (XRecyclerView) this.findViewById(R.id.recyclerview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setHasFixedSize(true);

        // The listener and the adapter are attached before the refresh() call below, which starts
        // the first load.
        recyclerview.setLoadingListener(this);

        messageAdapter = new MessageListAdapter(MessageActivity.this,
                listData);
        recyclerview.setAdapter(messageAdapter);

        // Row taps arrive in onItemClick.
        messageAdapter.setOnItemClickLitener(this);

        recyclerview.refresh();

        edit_ll.setOnClickListener(listener);
        backup_btn_ll.setOnClickListener(listener);
        confirm_delete_btn.setOnClickListener(listener);

    }

    /**
     * Posts the user's credentials from MyTabFragment, msgSource and the current currPageNo, and
     * passes flag through to parseData unchanged. Callers must set currPageNo first, because it is
     * read when the request is built.
     */
    public void getMessageList(final int flag) {
        OkHttpUtils.post().url(AppConfig.APP_HTTP_MESSAGELIST)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("msgSource", msgSource)
                .addParams("currPageNo", currPageNo + "")
                .build()
                .execute(new OkhttpStringCallback(context, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseData(backdata, flag);
                    }
                }));
    }


    /**
     * Expects a JSON object with "code", and on 200 also "totalpage" and a "result" array of
     * message objects. Each message becomes one HashMap of string fields, and a field missing from
     * an item becomes an empty string through optString.
     */
    public void parseData(String data, int flag) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(data);
            // A missing "code" reads as 0 and takes the error branch.
            if (obj.optInt("code") == 200) {

                // A refresh replaces the rows, and load-more appends to them.
                if (flag == REFRESHING_FLAG) {
                    listData.clear();
                }

                // A missing "totalpage" or "result" throws and lands in the catch below, after any
                // clear.
                totalpage = obj.getInt("totalpage");

                JSONArray result = obj.getJSONArray("result");

                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.optJSONObject(i);

                    HashMap<String, Object> mapitem = new HashMap<String, Object>();
                    //消息内容
                    mapitem.put("content", item.optString("content"));
                    //创建时间
                    mapitem.put("createtime", item.optString("createtime"));
                    //结束时间
                    mapitem.put("endtime", item.optString("endtime"));
                    mapitem.put("id", item.optString("id"));
                    mapitem.put("memberId", item.optString("memberId"));
                    //0--未读-- 1--已读
                    mapitem.put("msgReadstatus", item.optString("msgReadstatus"));
                    //0-- 推送消息-- 1--系統消息
                    mapitem.put("msgSource", item.optString("msgSource"));
                    //0-- 有效-- 1--无效
                    mapitem.put("msgStatus", item.optString("msgStatus"));
                    //0--用户中心消息 1--优惠操 2--返利套餐 3--固固币变动提醒
                    mapitem.put("msgType", item.optString("msgType"));
                    mapitem.put("top", item.optString("top"));

                    mapitem.put("accessUrl", item.optString("accessUrl"));


                    listData.add(mapitem);
                }

                // The "删除" button is shown only when there are rows to delete.
                if (listData.size() > 0) {
                    edit_tv02.setVisibility(View.VISIBLE);
                } else {
                    edit_tv02.setVisibility(View.GONE);
                }

                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {

                // Any code other than 200 shows the server's "message" text and leaves the list
                // unchanged; a failed load-more gives its page number back and the indicators end.
                Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                if (flag == PULL_LOADING_FLAG) {
                    // Example: a load-more that moved currPageNo from 2 to 3 and then failed sets
                    // it back to 2, so the next pull asks for page 3 again.
                    currPageNo--;
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply, or an error reply without "message", ends here; the same page
            // rollback applies, and UPDATE_VIEW is still posted.
            if (flag == PULL_LOADING_FLAG) {
                currPageNo--;
            }
            handler.sendEmptyMessage(UPDATE_VIEW);
        }
    }

    /**
     * First updates the confirm button from the current selection, then opens the tapped message,
     * but only outside delete mode. For source "0" a non-empty accessUrl is opened with
     * ACTION_VIEW; otherwise, and for any other source, msgType picks an app screen.
     */
    @Override
    public void onItemClick(View view, int position) {

        setConFirmDeleteBtn();

        if (!deleteItemFlag && edit_tv02.getText().equals("删除")) {


            HashMap<String, Object> mapitem = listData.get(position);
            //0--用户中心消息 1--优惠操 2--返利套餐 3--固固币变动提醒 4--待办事项 5--待办事项详情 6--保养、维护类消息  7--保险提醒
            int msgType = Integer.parseInt(mapitem.get("msgType").toString());
            //待办事项跳转url
            String accessUrl = (String) mapitem.get("accessUrl");

            if (msgSource.equals("0")) {
                if (accessUrl.length() > 0) {
                    Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(accessUrl));
                    startActivity(intentWeb);
                } else {
                    jumpAppActivty(msgType);
                }
            } else {
                jumpAppActivty(msgType);
            }
        }

    }

    /**
     * Maps msgType to a screen: 1 GiftPeckActivity, 2 VipActivity, 3 and 4 both GuGuBiActivity, 6
     * MaintenanceReportHistory, 7 InsuranceHistoryActivityNew. Any other value, 0 and 5 included,
     * opens nothing.
     */
    private void jumpAppActivty(int msgType) {

        switch (msgType) {
            case 1:
                Intent intent01 = new Intent(MessageActivity.this, GiftPeckActivity.class);
                startActivity(intent01);
                break;
            case 2:
                Intent intent02 = new Intent(MessageActivity.this, VipActivity.class);
                startActivity(intent02);
                break;
            case 3:
                Intent intent03 = new Intent(MessageActivity.this, GuGuBiActivity.class);
                startActivity(intent03);
                break;
            case 4:
                Intent intent04 = new Intent(MessageActivity.this, GuGuBiActivity.class);
                startActivity(intent04);
                break;
            case 6:

                Intent intent06 = new Intent(MessageActivity.this, MaintenanceReportHistory.class);
                startActivity(intent06);
                break;
            case 7:
                Intent intent07 = new Intent(MessageActivity.this, InsuranceHistoryActivityNew.class);
                startActivity(intent07);
                break;

        }
    }


    /**
     * Acts only in delete mode, where the confirm button shows while the adapter holds at least
     * one selected id.
     */
    private void setConFirmDeleteBtn() {

        if (deleteItemFlag) {
            if (messageAdapter.messageSelectedIds.size() > 0) {
                confirm_delete_btn.setVisibility(View.VISIBLE);
            } else {
                confirm_delete_btn.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Starts again from page 1, and parseData clears listData for this flag. Clearing delete makes
     * the reply take the normal refresh path.
     */
    @Override
    public void onRefresh() {
        currPageNo = 1;
        delete = false;
        getMessageList(REFRESHING_FLAG);
    }

    /**
     * Asks for the next page; for example, currPageNo 1 becomes 2 before the request is built.
     */
    @Override
    public void onLoadMore() {
        currPageNo++;
        delete = false;
        getMessageList(PULL_LOADING_FLAG);
    }


    /**
     * Sends the selected ids as one comma-separated string; nothing is sent when none are
     * selected.
     */
    private void deleteSelectItem() {

        Map<Integer, String> selectedIds = messageAdapter.messageSelectedIds;
        String ids = "";
        if (selectedIds.size() > 0) {
            for (String id : selectedIds.values()) {
                ids += id + ",";
            }

            // Drops the trailing comma: selected values "5" and "9" build "5,9," and become "5,9".
            ids = ids.substring(0, ids.toString().length() - 1);

            String url = AppConfig.APP_HTTP_DELETEPUSHMESSAGE;

            OkHttpUtils.post().url(url)
                    .addParams("cellphone", MyTabFragment.cellphone)
                    .addParams("pwd", MyTabFragment.signedPwd)
                    .addParams("customcode", MyTabFragment.customkey)
                    .addParams("ids", ids)
                    .build()
                    .execute(new OkhttpStringCallback(this, new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            // On 200 the list reloads from page 1 with delete set, so UPDATE_VIEW
                            // leaves delete mode; any other value leaves the screen as it is.
                            int code = parseJson(backdata);
                            if (code == 200) {
                                delete = true;
                                currPageNo = 1;
                                getMessageList(REFRESHING_FLAG);
                            }
                        }
                    }));
        }
    }


}
