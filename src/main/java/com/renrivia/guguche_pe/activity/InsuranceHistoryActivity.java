/*
 * Shows the user's insurance claim records as a paged list and lets the user delete selected
 * records. Pull-to-refresh and load-more on the XRecyclerView call initData, which posts
 * currPageNo with the user's credentials. The reply goes to parseReturnData, which fills listData,
 * the list the adapter also holds, and then posts UPDATE_VIEW to the handler. The handler either
 * ends the loading indicators or, after a delete, leaves delete mode, and it enables or disables
 * paging by comparing currPageNo with totalpage. edit_ll switches delete mode on and off,
 * backup_btn_ll works as back or select-all, and confirm_delete_btn sends the selected ids and
 * then reloads page 1.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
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
import com.renrivia.guguche_pe.adapter.InsuranceHistoryAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.widget.recyclerview.XRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保险理赔 --->  理赔查询列表界面
 */
public class InsuranceHistoryActivity extends BaseActivity implements XRecyclerView.LoadingListener, 
		InsuranceHistoryAdapter.OnItemClickListener{

	private RelativeLayout backup_btn_ll;
    private ImageView back_up_bg;
    private TextView edit_tv01,edit_tv02;
	private LinearLayout empty_ll,confirm_delete_btn;

	private XRecyclerView recyclerView;
    private InsuranceHistoryAdapter adapter;

    /**
     * The adapter is built on this same list instance, and parsing changes it in place, so it must
     * not be replaced with a new list or the adapter would keep showing the old rows.
     */
    private List<Map<String, Object>> listData = new ArrayList<>();
    /**
     * currPageNo is the 1-based page sent to the server. totalpage is taken from the last
     * successful reply and is read only by the handler's no-more check.
     */
    private int currPageNo,totalpage;
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;
    /**
     * deleteItemFlag is true while delete mode is on; it stops row taps from opening the detail
     * page. delete is true only for the reload that follows a successful delete, and it sends the
     * handler into its exit-delete-mode branch.
     */
    private boolean deleteItemFlag = false;
    private boolean delete = false;
	private LinearLayout edit_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insurance_history);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    private void initView() {
		backup_btn_ll = (RelativeLayout) findViewById(R.id.backup_btn_ll);
		back_up_bg = (ImageView) findViewById(R.id.back_up_bg);
		edit_tv01= (TextView) findViewById(R.id.edit_tv01);
		edit_ll = (LinearLayout) findViewById(R.id.edit_ll);
        edit_tv02= (TextView) findViewById(R.id.edit_tv02);
		confirm_delete_btn = (LinearLayout) findViewById(R.id.confirm_delete_btn);
		empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        
        adapter = new InsuranceHistoryAdapter(this, listData);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickLitener(this);
        recyclerView.refresh();
		
		edit_ll.setOnClickListener(listener);
		backup_btn_ll.setOnClickListener(listener);
		confirm_delete_btn.setOnClickListener(listener);
    }
    private PerfectClickListener listener = new PerfectClickListener() {	
		@Override
		protected void onNoDoubleClick(View v) {
			switch (v.getId()) {
			case R.id.backup_btn_ll :
				// The back arrow's visibility tells the mode: it is visible in normal mode and
				// hidden by the edit_ll case when delete mode starts.
				if(back_up_bg.getVisibility() == View.VISIBLE){
					finish();
				}else{
					if(edit_tv01.getVisibility() == View.VISIBLE){
						String edittv01 = edit_tv01.getText().toString();
						// The label text is the toggle state, so these literals must match the
						// texts set here and in the edit_ll case.
						if(edittv01.equals("全选")){
							edit_tv01.setText("重置");
							adapter.setSelectteAll(true);
							deleteItemFlag = true;
							confirm_delete_btn.setVisibility(View.VISIBLE);
						}else { // 点击选择为 重置
							if(edittv01.equals("重置")){
								edit_tv01.setText("全选");
								adapter.setSelectteAll(false);
								// Resetting the selection still keeps delete mode, so the flag
								// stays true and only the confirm button is hidden.
								deleteItemFlag = true;
								confirm_delete_btn.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
            case R.id.edit_ll :
                // The label text toggles between 删除 (enter delete mode) and 取消 (leave it), so
                // these literals must match the ones set below and in the handler.
                String edittv02 = edit_tv02.getText().toString();
                if(edittv02.equals("删除")){
					adapter.setDelete(true);
                    back_up_bg.setVisibility(View.GONE);
                    edit_tv01.setVisibility(View.VISIBLE);
                    edit_tv01.setText("全选");
                    edit_tv02.setText("取消");
                    deleteItemFlag = true;
                } else {
                    if(edittv02.equals("取消")){
						adapter.setDelete(false);
                        back_up_bg.setVisibility(View.VISIBLE);
                        edit_tv01.setVisibility(View.GONE);
                        edit_tv02.setText("删除");
                        deleteItemFlag = false;
						confirm_delete_btn.setVisibility(View.GONE);
                    }
                }

				break;
			case R.id.confirm_delete_btn:
				deleteSelectItem();
				break;
			}
		}

	};

	private void deleteSelectItem() {
		// The adapter owns the selection; its values are the record ids that are sent to the
		// server.
		Map<Integer, String> selectedIds = adapter.selectedIds;
		// With nothing selected, no request is made.
		if(selectedIds.size()<=0){
			return ;
		}else{
			//拼接id
			String ids="";
			Collection<String> values = selectedIds.values();
			for (String id:values){
				ids+=id+",";
			}
			// Drops the trailing comma: values "7" and "9" build "7,9,", and this gives "7,9".
			String deleteIds = ids.substring(0, ids.toString().length() - 1);
			String url = AppConfig.APP_HTTP_DELETEINSUREREPORTS;
			OkHttpUtils.post().url(url)
					.addParams("cellphone", MyTabFragment.cellphone)
					.addParams("pwd", MyTabFragment.signedPwd)
					.addParams("customcode", MyTabFragment.customkey)
					.addParams("ids", deleteIds)
					.build()
					.execute(new OkhttpStringCallback(this, new CallBack() {
						@Override
						public void backString(String backdata) {
							// Only code 200 starts the reload; on any other code the list and
							// delete mode stay as they are. currPageNo goes back to 1 and
							// REFRESHING_FLAG makes parseReturnData clear the list before
							// refilling it.
							int code = parseJson(backdata);
							if(code == 200){
								delete = true;
								currPageNo = 1;
								initData(REFRESHING_FLAG);
							}
						}
					}));
		}
	}

    /**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Clearing delete makes the handler end the refresh indicator instead of running the
		// exit-delete-mode branch.
		currPageNo = 1;
		delete = false;
		initData(REFRESHING_FLAG);
	}
    
	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		delete = false;
		// The page number goes up before the request, and parseReturnData gives it back if the
		// load fails.
		currPageNo++;
		initData(PULL_LOADING_FLAG);
	}

	/**
	 * The flag is captured by the callback and passed to parseReturnData, where it decides between
	 * replacing the list and appending to it.
	 */
	private void initData(final int flag) {
    	String url = AppConfig.APP_HTTP_POST_SHOWINSURANCELIST;
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("currPageNo",""+currPageNo)
                .build()
                .execute(new OkhttpStringCallback(InsuranceHistoryActivity.this, new CallBack() {

                    @Override
                    public void backString(String backdata) {
						parseReturnData(backdata, flag);
                    }
                }));

    }

    private void parseReturnData(String response, int flag) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt("code");
			String msg = jsonObject.getString("message");
			if (code == 200) {
				// A refresh replaces the rows; a load-more appends to them.
				if (flag == REFRESHING_FLAG) {
					listData.clear();
				}
				totalpage = jsonObject.getInt("totalpage");
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				// Any missing key throws JSONException. That skips the rest of the page, while rows
				// already added stay in listData and the catch below still updates the view.
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, Object> map = new HashMap<>();
					JSONObject jsonObject1 = jsonArray.getJSONObject(i);
					map.put("companyId", jsonObject1.getString("companyId"));
					map.put("companyName", jsonObject1.getString("companyName"));
					map.put("compenstates", jsonObject1.getString("compenstates"));
					map.put("comment", jsonObject1.getString("comment"));
					map.put("dueday", jsonObject1.getString("dueday"));
					map.put("id", jsonObject1.getString("id"));
					map.put("policyNo", jsonObject1.getString("policyNo"));
					map.put("insuranceType", jsonObject1.getString("insuranceType"));
					map.put("readstatus", jsonObject1.getString("readstatus"));
					map.put("createtime", jsonObject1.getString("createtime"));
					map.put("identifyNo", jsonObject1.getString("identifyNo"));
					map.put("isGoback", jsonObject1.getInt("isGoback"));
					map.put("memberid", jsonObject1.getString("memberid"));
					map.put("orderid", jsonObject1.getString("orderId"));
					map.put("source1", jsonObject1.getInt("source1"));
					map.put("status", jsonObject1.getString("status"));
					listData.add(map);
				}
                // The delete entry is shown only when there are rows to delete.
                if(listData.size() > 0){
                    edit_tv02.setVisibility(View.VISIBLE);
                }else {
                    edit_tv02.setVisibility(View.GONE);
                }
				handler.sendEmptyMessage(UPDATE_VIEW);
			} else {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				// A failed load-more gives its page number back; the indicators end either way.
				if (flag == PULL_LOADING_FLAG) {
					currPageNo--;
				}
				handler.sendEmptyMessage(UPDATE_VIEW);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (flag == PULL_LOADING_FLAG) {
				currPageNo--;
			}
			handler.sendEmptyMessage(UPDATE_VIEW);
		}
	}

	/**
	 * Every reply path, whether success, error code or a JSON failure, posts UPDATE_VIEW, so the
	 * loading indicators are always ended here.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
					// After a delete reload, the controls are reset to the same state as the 取消
					// branch of the click listener.
					if(!delete){
						recyclerView.refreshComplete();
						recyclerView.loadMoreComplete();
						if (adapter == null) {
							adapter = new InsuranceHistoryAdapter(InsuranceHistoryActivity.this, listData);
							recyclerView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}else{
						adapter.setDelete(false);
						back_up_bg.setVisibility(View.VISIBLE);
						edit_tv01.setVisibility(View.GONE);
						edit_tv02.setText("删除");
						deleteItemFlag = false;
						confirm_delete_btn.setVisibility(View.GONE);
					}
					// Paging ends at the last page. For example, with totalpage 3 and page 3
					// loaded, load-more is disabled; with totalpage 0 and page 1, too.
					if (currPageNo >= totalpage) {
                        recyclerView.setNoMore(true);
                    } else {
                        recyclerView.setNoMore(false);
                    }
                    // The empty placeholder is attached only when no rows are left.
                    if(listData.size()==0){
                        recyclerView.setEmptyView(empty_ll);
                    }
                    break;
            }

        }
    };


    /**
	 * RecyclerView类item选择监听 生成h5报告页面
     */
    @Override
    public void onItemClick(View view, int position) {
        // This runs first so that in delete mode a tap updates the confirm button; the detail page
        // opens only outside delete mode.
        setConFirmDeleteBtn();
        if(!deleteItemFlag){//不是处于编辑状态
            String edittv02 = edit_tv02.getText().toString();
            if (edittv02.equals("删除")) {
                String url = AppConfig.APP_HTTP_POST_H5INSURE_GETNEWS;
                String id = (String) listData.get(position).get("id");
                ArrayList<String> urls = new ArrayList<>();
                // Both URLs carry the same record id, with type 0 and type 1; default_select "0"
                // picks the first one.
                urls.add(url+ "?id=" + id+"&type=0");
                urls.add(url+ "?id=" + id+"&type=1");
                Intent intent = new Intent(this,ResultDetailtH5Activity.class);
                intent.putExtra("from","InsuranceQueryActivity");
                intent.putStringArrayListExtra("urls", urls);
                intent.putExtra("default_select", "0");
                intent.putExtra("companyName", (String) listData.get(position).get("companyName"));
                startActivity(intent);
            }
        }
    }

	/**
	 * Has an effect only in delete mode: the confirm button is shown while the adapter holds at
	 * least one selected id and hidden otherwise.
	 */
	private void setConFirmDeleteBtn() {
		if(deleteItemFlag){
			if(adapter.selectedIds.size()>0){
				confirm_delete_btn.setVisibility(View.VISIBLE);
			}else{
				confirm_delete_btn.setVisibility(View.GONE);
			}
		}
	}

}
