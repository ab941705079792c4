/*
 * Serves as the launch screen: it checks the app signature, then either forwards a signed-in user
 * straight to the main tabs or offers start-use and agreement links. A rejected signature finishes
 * the activity before any views or helpers are set up. While the activity is alive, a static
 * reference to it is reachable through getInstance. Each resume ensures the image directory exists
 * and contains a .nomedia file.
 */
package com.belvivio.teltape.cactivity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.openudid.DeviceIdHelper;
import com.belvivio.teltape.util.SignatureVerifier;
import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.io.IOException;

public class StartAppBActivity extends BaseSimpleCActivity {

    private TextView startButton;
    private TextView agreementText;

    /**
     * Returns null before a successful onCreate, after onDestroy, or when the signature check
     * rejected the launch.
     */
    public static StartAppBActivity getInstance() {
        return instance;
    }

    private static StartAppBActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen layout flags and the transparent status bar are applied before
        // setContentView, so the layout is drawn under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        statusBarTint = false;
        StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT);
        setContentView(R.layout.activity_c_start);
        // On failed verification the activity finishes before instance, views and DeviceIdHelper
        // are set, so none of them exist for a rejected launch.
        if (!SignatureVerifier.verifySignature(this, getPackageName())) {
            finish();
            return;
        }
        instance = this;
        initViews();
        setListeners();
        DeviceIdHelper.init(this);
        // A positive userId means a stored login, so the intro is skipped and this screen is
        // closed behind MainTabCActivity.
        if (userId > 0) {
            Intent intent = new Intent(context, MainTabCActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initViews() {
        startButton = (TextView) findViewById(R.id.tv_start_use);
        agreementText = (TextView) findViewById(R.id.tv_agreement);
    }

    private void setListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginCActivity.class);
                startActivity(intent);
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewBActivity.class);
                intent.putExtra("intent_url",
                        "http://service.example/rule_direcord.html");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates the image directory if it is absent and places an empty .nomedia file in it, so
        // Android's media scanner leaves its images out of the gallery; a failure to create the
        // file is only logged.
        File imageDir = new File(AppConfig.imageDir);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        File noMediaFile = new File(imageDir, ".nomedia");
        try {
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
