package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renrivia.guguche_pe.R;

/**
 * Welcome screen shown by LoadingActivity on the first launch of a version; its start button
 * opens MainActivity.
 */
public class WelcomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
        findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
