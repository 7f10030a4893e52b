/*
 * Builds and shows AlertDialogs from app layouts: each method inflates a layout, fills its text
 * views, and wires its buttons so that a click first calls the given listener and then dismisses
 * the dialog. The dialogs are cancelable and no cancel listener is set, so closing one without a
 * button calls no listener method. Most dialogs report through OnClickListener; the input dialog
 * uses InputOClickListener and hands back the two typed fields. The listener must be non-null by
 * the time a button is tapped.
 */
package com.renrivia.guguche_pe.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

public class DialogUtils {
    /**
     * Title, message and both button labels come from the arguments, and the layout must contain
     * the ids title_tv, message_tv, negetive_btn and positive_btn for the setText calls to
     * succeed.
     */
    public static void showDialog(Context context, String title, String mesage, String positiveBtnText, String negativeBtnText, final OnClickListener onClickListener) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_normal_view, null);
        TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
        TextView message_tv = (TextView) view.findViewById(R.id.message_tv);
        TextView negetive_btn = (TextView) view.findViewById(R.id.negetive_btn);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        title_tv.setText(title);
        message_tv.setText(mesage);
        negetive_btn.setText(negativeBtnText);
        positive_btn.setText(positiveBtnText);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so an exception thrown inside it leaves the
                // dialog open.
                onClickListener.OnClickPositiveButton();
                dialog.dismiss();
            }
        });
        negetive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickNegativeButton();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shared by the two-button, single-button, update, network-error and lottery dialogs; the
     * single-button and lottery dialogs only call OnClickPositiveButton.
     */
    public interface OnClickListener {
        void OnClickPositiveButton();

        void OnClickNegativeButton();
    }


    /**
     * Uses the same layout as showDialog, but only the title and message are set, so the buttons
     * keep the labels the layout gives them.
     */
    public static void showNormalDialog(Context context, String title, String mesage, final OnClickListener onClickListener) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_normal_view, null);
        TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
        TextView message_tv = (TextView) view.findViewById(R.id.message_tv);
        TextView negetive_btn = (TextView) view.findViewById(R.id.negetive_btn);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        title_tv.setText(title);
        message_tv.setText(mesage);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickPositiveButton();
                dialog.dismiss();
            }
        });
        negetive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickNegativeButton();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Uses a layout with a single positive button, so OnClickNegativeButton is never called from
     * this dialog.
     */
    public static void showPositioveDialog(Context context, String title, String mesage, String positiveBtnText, final OnClickListener onClickListener) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_normal_positivebtn_view, null);
        TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
        TextView message_tv = (TextView) view.findViewById(R.id.message_tv);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        title_tv.setText(title);
        message_tv.setText(mesage);
        positive_btn.setText(positiveBtnText);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickPositiveButton();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * 请输入所有的信息对话框
     */
    public static void showInputDialog(Context context, final InputOClickListener onClickListener) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_improve_info_view, null);
        final EditText engine_num_et = (EditText) view.findViewById(R.id.engine_num_et);
        final EditText number_et = (EditText) view.findViewById(R.id.number_et);
        TextView negetive_btn = (TextView) view.findViewById(R.id.negetive_btn);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read at click time, so empty input arrives as empty strings
                // rather than null.
                onClickListener.OnClickPositiveInput(engine_num_et.getText().toString(), number_et.getText().toString());
                dialog.dismiss();
            }
        });
        negetive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only dismisses the dialog; InputOClickListener.OnClickNegativeButton is not
                // called anywhere in this class.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Receives the engine_num_et text first and the number_et text second.
     */
    public interface InputOClickListener {
        void OnClickPositiveInput(String engine, String number);

        void OnClickNegativeButton();
    }



    public static void showUpdateDialog(Context context, String content, boolean isForceUpdate, final OnClickListener onClickListener) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_update_version, null);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        TextView negetive_btn = (TextView) view.findViewById(R.id.negetive_btn);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        // A forced update hides the negative button and, a few lines below, turns off closing by
        // an outside touch, which leaves the positive button as the way forward.
        if(isForceUpdate){
            negetive_btn.setVisibility(View.GONE);
        }
        tv_content.setText(content);
        // This dialog is built with R.style.CustomDialog, as is the lottery dialog, while the
        // other dialogs use the default theme.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(isForceUpdate ? false : true);
        positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickPositiveButton();
                dialog.dismiss();
            }
        });
        negetive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickNegativeButton();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * 网络连接错误对话框
     *
     * @param context
     * @param onClickListener
     */
    public static void showNetErrorDialog(Context context, final OnClickListener onClickListener) {
        // No text is set here, so the layout's own title, message and labels are shown.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_net_error, null);
        TextView negetive_btn = (TextView) view.findViewById(R.id.negetive_btn);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickPositiveButton();
                dialog.dismiss();
            }
        });
        negetive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickNegativeButton();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * 抽奖对话框
     */
    public static void showLotteryDialog(Context context, String url, final OnClickListener onClickListener) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_go_lottery, null);
        ImageView img_go_lottery = (ImageView) view.findViewById(R.id.img_go_lottery);
        // Passing enableBitMap as false means no placeholder is shown while the image loads, the
        // error image appears on failure, and nothing is written to the disk cache.
        LoadingImageUtils.glide(context, url, img_go_lottery, false);
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        // The image itself is the only button: tapping it counts as positive, and this dialog has
        // no negative callback.
        img_go_lottery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.OnClickPositiveButton();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
