/*
 * Turns the web-view base page into a help page with two entry points: a "my feedback" text in the
 * toolbar's right slot and a visible feedback block. The first opens MyFeedBackCActivity and the
 * second AdviceCActivity.
 */
package com.belvivio.teltape.cactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belvivio.teltape.R;

/**
 * 帮助和反馈Activity
 */
public class HelpAndFeedbackCActivity extends WebViewBActivity {

    private LinearLayout feedbackLayout; // 反馈页布局

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate runs first because rightText comes from the base class; views are found
        // before listeners are bound to them.
        initViews();

        bindClickListeners();
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        // The base class's right toolbar text becomes the entry to the user's earlier feedback.
        rightText.setText(R.string.my_feedback);
        rightText.setVisibility(View.VISIBLE);
        feedbackLayout = (LinearLayout) findViewById(R.id.ll_add_feedback);
        feedbackLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定事件监听
     */
    private void bindClickListeners() {
        // 我的反馈点击事件
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyFeedBackCActivity.class);
                startActivity(intent);
            }
        });
        // 反馈点击事件
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AdviceCActivity.class);
                startActivity(intent);
            }
        });
    }
}
