/*
 * Shows the About screen: a toolbar with a back button, the installed version name read from the
 * package manager, and two rows that share one click listener. One row opens the agreement screen
 * with a tag saying where it came from. The other row shows a confirmation dialog and places a
 * phone call only after the positive button is pressed.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.utils.DialogUtils;
import com.renrivia.guguche_pe.utils.PerfectClickListener;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    private TextView app_version_tv;
    private RelativeLayout aap_introduce_rl;
    private RelativeLayout contact_us_rl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initView();
    }

    private void initView() {
        initToolBar("关于我们", true);

        app_version_tv = (TextView) findViewById(R.id.app_version_tv);

        aap_introduce_rl = (RelativeLayout) findViewById(R.id.aap_introduce_rl);
        contact_us_rl = (RelativeLayout) findViewById(R.id.contact_us_rl);

        // listener is set by an instance field initializer, so it already exists when onCreate
        // calls initView and both rows get the same object.
        aap_introduce_rl.setOnClickListener(listener);
        contact_us_rl.setOnClickListener(listener);
        try {
            // The lookup is for this app's own package. If it throws, the stack trace is printed
            // and the text view keeps its layout text; for example, versionName 1.2.0 shows as
            // v1.2.0.
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            app_version_tv.setText("v"+info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    //点击监听事件
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            // Dispatches on the id of the tapped row; any other id falls through with no action.
            switch(v.getId()){
                //应用介绍
                case R.id.aap_introduce_rl:
                    Intent intent = new Intent(AboutUsActivity.this,UserAgreementActivity.class);
                    // The extra under key from carries this activity's simple class name to the
                    // opened screen.
                    intent.putExtra("from","AboutUsActivity");
                    startActivity(intent);
                    break;
                //联系我们
                case R.id.contact_us_rl:
                    DialogUtils.showNormalDialog(AboutUsActivity.this, "联系我们", "确定拨打：4001234567吗？", new DialogUtils.OnClickListener() {
                        @Override
                        public void OnClickPositiveButton() {
                            // ACTION_CALL starts the call directly instead of opening the dialer,
                            // and it runs only from the positive button; the negative button does
                            // nothing.
                            Intent phoneIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:4001234567"));
                            startActivity(phoneIntent);
                        }

                        @Override
                        public void OnClickNegativeButton() {

                        }
                    });
                    break;
            }
        }
    };

}
