/*
 * Shows the car models that match an earlier query result and lets the user narrow them by
 * configuration features before choosing one. onCreate reads that result from the intent, builds a
 * model list and a feature grid, then posts its vehicle key to the vehicle-diff service; parseData
 * fills both lists from the reply and keeps its diff object. Toggling a feature updates the
 * function adapter's static selected-key list and recomputes which models stay marked from that
 * diff. Tapping a model either sends the choice back over the event bus or checks prize and VIP
 * coupon counts and opens the matching payment screen.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.SelectCarFunctionAdapter;
import com.renrivia.guguche_pe.adapter.SelectCarTypeAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCarTypeActivity extends BaseActivity {
	private RecyclerView recyclerview_car_type;
	private GridView gridView_function;
	private SelectCarTypeAdapter selectCarTypeAdapter;
	private SelectCarFunctionAdapter selectCarfunctionAdapter;
	/**
	 * Each row is a single-entry map from vehicle key to sale description; the click listener
	 * reads its one entry.
	 */
	private List<HashMap<String, Object>> carTypeListData = new ArrayList<>();
	/**
	 * Each row is a single-entry map keyed by a feature key from the reply's diff object.
	 */
	private List<HashMap<String, Object>> carDiffListData = new ArrayList<>();
	/**
	 * One list of car keys per selected feature, in the order the features were selected.
	 */
	private List<List<String>> list_diff_exist;
	String vechilekeys = "";
	/**
	 * The intent's query result; parseData and the coupon callback declare locals of the same
	 * name, so this field keeps the intent data that getVehicleResult checks for ispayed.
	 */
	JSONObject result;
	JSONObject diff;
	JSONArray description;
	String functionid = "";
	String vin ="";


	int prizeCount=0;
	int vipCount=0;

	int code = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_car_type);
		initView();
		initData();
	}

	private void initView() {
		getData();
		initToolBar("根据配置选择车型", true);
		recyclerview_car_type = (RecyclerView) findViewById(R.id.recyclerview_car_type);
		gridView_function = (GridView) findViewById(R.id.gridView_function);
		recyclerview_car_type.setLayoutManager(new LinearLayoutManager(this));
		recyclerview_car_type.setItemAnimator(new DefaultItemAnimator());
		recyclerview_car_type.setHasFixedSize(true);
		selectCarTypeAdapter = new SelectCarTypeAdapter(this, carTypeListData);
		recyclerview_car_type.setAdapter(selectCarTypeAdapter);
		selectCarTypeAdapter.setOnItemClickLitener(new SelectCarTypeAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Reads the field rather than a captured list, so it still matches the list that
				// parseData swaps in and hands to the adapter.
				HashMap<String, Object> item_selected = carTypeListData.get(position);
				Map.Entry<String, Object> entry = item_selected.entrySet().iterator().next();
				String key = entry.getKey();
				String value = (String) entry.getValue();
				getVehicleResult(key,value);
			}
		});
		selectCarfunctionAdapter = new SelectCarFunctionAdapter(this, carDiffListData);
		gridView_function.setAdapter(selectCarfunctionAdapter);
		selectCarfunctionAdapter.setOnItemClickLitener(new SelectCarFunctionAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				HashMap<String, Object> item = carDiffListData.get(position);
				Map.Entry<String, Object> entry = item.entrySet().iterator().next();
				String key = entry.getKey();
				// selectKeys is static and shared with the adapter, so a tap toggles the feature
				// on or off there as well and the grid redraws from it.
				if (SelectCarFunctionAdapter.selectKeys.contains(key)) {
					SelectCarFunctionAdapter.selectKeys.remove(key);
				} else {
					SelectCarFunctionAdapter.selectKeys.add(key);
				}
				selectCarfunctionAdapter.notifyDataSetChanged();
				filterCarList(SelectCarFunctionAdapter.selectKeys);
			}
		});
	}

	public void getData() {
		try {
			// If the extra is not valid JSON, the exception is printed and result, functionid, vin
			// and vechilekeys keep their defaults.
			result = new JSONObject(getIntent().getStringExtra("result"));
			functionid = getIntent().getStringExtra("functionid");
			vin = getIntent().getStringExtra("vin");
			vechilekeys = result.optString("vehiclekey");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		// Credentials come from MyTabFragment's static fields, so they must be set before this
		// screen opens; the reply string goes to parseData.
		OkHttpUtils.post()
				.url(AppConfig.APP_HTTP_URL_VEHICLEDIFF)
				.addParams("vechilekeys", vechilekeys)
				.addParams("pwd", MyTabFragment.signedPwd)
				.addParams("customcode", MyTabFragment.customkey)
				.addParams("cellphone", MyTabFragment.cellphone)
				.build()
				.execute(new OkhttpStringCallback(SelectCarTypeActivity.this, new CallBack() {
					@Override
					public void backString(String backdata) {
						parseData(backdata);
					}
				}));

	}


	public void parseData(String data) {
		try {
			JSONObject json = new JSONObject(data);
			code = json.optInt("code");
			JSONObject result = json.optJSONObject("result");
			// An error answer may carry no result object; it then shows as no car types.
			description = result == null ? null : result.optJSONArray("description");
			// A fresh list replaces the old one and is passed to the adapter below, keeping the
			// adapter and the click listener on the same list.
			carTypeListData = new ArrayList<>();
			// Every returned vehicle key is added back below, so all models start marked before
			// any feature is chosen.
			SelectCarTypeAdapter.selectCarKeys.clear();
			if (description != null&&description.length()>0) {
				for (int i = 0; i < description.length(); i++) {
					JSONObject item = description.getJSONObject(i);
					HashMap<String, Object> mapitem = new HashMap<String, Object>();
					mapitem.put(item.getString("vehiclekey"), item.getString("saledesc"));
					SelectCarTypeAdapter.selectCarKeys.add(item.getString("vehiclekey"));
					carTypeListData.add(mapitem);
				}
				selectCarTypeAdapter.setListData(carTypeListData);
			}else {
				Toast.makeText(SelectCarTypeActivity.this,"无车型数据",Toast.LENGTH_SHORT).show();
			}
			if (code == 200) {
				// diff is set only on a 200 reply, and filterCarList reads it for every selected
				// feature.
				diff = result.optJSONObject("diff");
				Iterator<String> sIterator = diff.keys();
				while (sIterator.hasNext()) {
					String key = sIterator.next();
					// Throws JSONException when a value is not an object, which ends the loop and
					// leaves the later features out.
					diff.getJSONObject(key);
					HashMap<String, Object> item = new HashMap<>();
					item.put(key, item);
					// Appended without clearing, so a second reply would add its features after
					// the first.
					carDiffListData.add(item);
				}
				selectCarfunctionAdapter.setListData(carDiffListData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	public void filterCarList(List<String> list) {
		try {
			SelectCarTypeAdapter.selectCarKeys.clear();
			if (list.size() > 0) {
				// collect the car keys of every selected function, then keep only those common to all
				list_diff_exist = new ArrayList<>();
				for (int i = 0; i < list.size(); i++) {
					// Each feature's entry keeps its car keys under "0"; with features A and B
					// chosen, the lists might be [k1,k2] then [k2,k3].
					JSONArray selectedKeys = diff.optJSONObject(list.get(i)).optJSONArray("0");
					List<String> exist = new ArrayList<>();
					for (int j = 0; j < selectedKeys.length(); j++) {
						exist.add(selectedKeys.get(j).toString());
					}
					list_diff_exist.add(exist);
				}
				SelectCarTypeAdapter.selectCarKeys = StringUtil.getSameData(list_diff_exist);
				selectCarTypeAdapter.notifyDataSetChanged();
			}else {
				// With no feature chosen, the adapter marks all models again.
				selectCarTypeAdapter.setSelecttedAll();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void getVehicleResult(final String vechilekey, String value) {
		// ispayed 2 sends the choice back to the listening screen and closes; 1 checks coupons;
		// any other value makes the tap do nothing.
		if (result.optInt("ispayed")==2){
			try {
				IntentAction action = new IntentAction();
				action.setCallfrom("recharge_result");
				JSONObject backdata = new JSONObject();
				backdata.put("functionid",functionid);
				backdata.put("vehiclekey",vechilekey);
				backdata.put("vin",vin);
				// useType "0" travels with the vehicle key, VIN and function id in the bus
				// payload.
				backdata.put("useType","0");
				action.setCallParameter(backdata.toString());
				BusProvider.getInstance().post(action);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else if (result.optInt("ispayed")==1){
			OkHttpUtils
					.post()
					.url(AppConfig.APP_HTTP_PRIZEVALIDATE)
					.addParams("pwd", MyTabFragment.signedPwd)
					.addParams("customcode", MyTabFragment.customkey)
					.addParams("cellphone", MyTabFragment.cellphone)
					.addParams("funcId","1")
					.build()
					.execute(new OkhttpStringCallback(SelectCarTypeActivity.this, new CallBack() {
						@Override
						public void backString(String backdata) {

							try {
								// Runs before parsing, so it is called even when the reply is not
								// valid JSON.
								dismissProgressbar();
								JSONObject result = new JSONObject(backdata);
								int code = result.optInt("code");
								String message = result.optString("message");
								if (code == 200) {
									JSONObject resultA = result.optJSONObject("result");
									prizeCount = resultA.optInt("prizeCount");
									vipCount = resultA.optInt("vipCount");
									if (prizeCount > 0 || vipCount > 0) {//有奖券
										Intent intentA = new Intent(SelectCarTypeActivity.this, RechargeVinQueryActivity.class);
										// Prize is checked first: prizeCount 2 with vipCount 3
										// gives type "prize"; only prizeCount 0 with vipCount 3
										// gives "vip".
										if(prizeCount>0){
											intentA.putExtra("type","prize");
										}else if(vipCount>0){
											intentA.putExtra("type","vip");
										}
										intentA.putExtra("vechilekey", vechilekey);
										intentA.putExtra("value", vin);
										intentA.putExtra("prizeCount", prizeCount);
										intentA.putExtra("fromType", 0);
										startActivity(intentA);
										finish();

									} else {//无奖券
										// With no coupons, the user goes straight to payment with
										// productid "0" and the chosen vehicle key.
										Intent goPay = new Intent(SelectCarTypeActivity.this, RechargeActivity.class);
										goPay.putExtra("productid", "0");
										goPay.putExtra("vehiclekey", vechilekey);
										goPay.putExtra("vin", vin);
										goPay.putExtra("functionid", functionid);
										startActivity(goPay);
										finish();
									}
								} else {
									ToastUtils.showToast(SelectCarTypeActivity.this,message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}));
		}

	}
}
