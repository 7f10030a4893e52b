/*
 * Base fragment that gives subclasses a shared loading overlay with a timeout, a network-state
 * toast and the application's common request parameters. CreatProgressbar adds a centered progress
 * view to the host activity once and afterwards only toggles its visibility. Each time the overlay
 * is shown, a delayed message is queued on ProgressBarCancelHanlder, which after POSTDELAY_TIME
 * toasts a timeout and hides it, unless DismissProgressbar hides it first and removes that
 * message. A receiver registered with the activity in onCreate and removed in onDestroy toasts
 * when a disconnect broadcast arrives.
 */
package com.renrivia.guguche_pe.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.utils.NetUtil;

import java.util.Map;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    public static final int MESSAGE_WHAT_TIMMING_CANCEL = 1;//加载框消失
    /**
     * Static and not final, so a change affects the timeout of every fragment; the value is in
     * milliseconds, 30000 being 30 seconds.
     */
    public static int POSTDELAY_TIME = 30000;
    public View mProgressBarView;
    /**
     * Read on each CreatProgressbar call, so setMaskIsShow must come before that call to take
     * effect.
     */
    private boolean maskShow = false;
    /**
     * The same map object as BaseApplication.baseParms, not a copy.
     */
    public Map<String, String> baseParms;
    //广播
    private MyBroadCastReceiver myBroadCastReceiver;

    public ProgressBarCancelHanlder myHanlder;
    private ImageView progress_loading;
    private long system_time_flag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHanlder = new ProgressBarCancelHanlder();
        // Uses getActivity, so the fragment must already be attached when onCreate runs; the
        // matching unregister is in onDestroy.
        initReceiver();
        baseParms = BaseApplication.getInstance().getBaseParms();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 设置是否显示遮罩
     *
     * @param isShow
     */
    public void setMaskIsShow(boolean isShow) {
        maskShow = isShow;
    }

    /**
     * @Title: CreatProgressbar
     * @Description: 创建进度条
     */
    public void CreatProgressbar() {
        // On the first call the view is inflated, attached to the activity's content and the
        // timeout is scheduled; later calls reuse that view.
        if (mProgressBarView == null) {
            mProgressBarView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.progressbar_custom, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            getActivity().addContentView(mProgressBarView, params);
            mProgressBarView.setVisibility(View.VISIBLE);
            myHanlder.sendEmptyMessageDelayed(MESSAGE_WHAT_TIMMING_CANCEL,
                    POSTDELAY_TIME);
        } else {
            // Only a hidden overlay is reshown and rescheduled; a call while it is visible queues
            // no second timeout, so the first one still counts from the original show.
            if (mProgressBarView.getVisibility() == View.GONE) {
                mProgressBarView.setVisibility(View.VISIBLE);
                myHanlder.sendEmptyMessageDelayed(MESSAGE_WHAT_TIMMING_CANCEL,
                        POSTDELAY_TIME);
            }
        }
        // Runs on every call, so the mask text follows the latest setMaskIsShow even when the
        // overlay was already visible.
        final TextView tv = (TextView) mProgressBarView.findViewById(R.id.tv_mask);
        if (maskShow) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * @Title: DismissProgressbar
     * @Description: 取消进度条
     */
    public void DismissProgressbar() {
        if (mProgressBarView != null) {
            if (mProgressBarView.getVisibility() == View.VISIBLE) {
                mProgressBarView.setVisibility(View.GONE);
                // Removing the pending message stops a timeout toast from appearing later for a
                // load that already finished.
                if (myHanlder.hasMessages(MESSAGE_WHAT_TIMMING_CANCEL)) {
                    myHanlder.removeMessages(MESSAGE_WHAT_TIMMING_CANCEL);
                }
            }
        }
    }

    //取消进程的Handler
    public class ProgressBarCancelHanlder extends Handler {
        public ProgressBarCancelHanlder() {
        }

        ProgressBarCancelHanlder(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached only if nothing dismissed the overlay within POSTDELAY_TIME.
                case MESSAGE_WHAT_TIMMING_CANCEL:
                    Toast.makeText(getActivity(),getString(R.string.connect_timeout),Toast.LENGTH_LONG).show();
                    DismissProgressbar();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    //初始化广播接收器
    public void initReceiver() {
        myBroadCastReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AT_NET_DISSCONNECTcom.renrivia.testdemo");
        filter.addAction("AT_NET_CONNECTEDcom.renrivia.testdemo");
        getActivity().registerReceiver(myBroadCastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the overlay and drops any pending timeout before the fragment goes away.
        DismissProgressbar();
        if (myBroadCastReceiver != null) {
            getActivity().unregisterReceiver(myBroadCastReceiver);
        }
    }

    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The connected action is registered too, but its branch does nothing.
            if (action.equals("AT_NET_DISSCONNECTcom.renrivia.testdemo")) {
                Toast.makeText(getActivity(), "当前网络不可用，请连接网络", Toast.LENGTH_SHORT).show();
            } else if (action.equals("AT_NET_CONNECTEDcom.renrivia.testdemo")) {

            }
        }
    }

    //判断网络连接
    public boolean isNetConnected() {
        // Returns true when NetUtil.checkNet reports a connection; otherwise it shows the same
        // toast as the disconnect broadcast and returns false.
        boolean flag = false;
        if (!NetUtil.checkNet(getActivity())) {
            Toast.makeText(getActivity(), "当前网络不可用，请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }
}
