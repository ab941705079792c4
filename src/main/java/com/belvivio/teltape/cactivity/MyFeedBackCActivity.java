/*
 * Lists the user's own feedback from one unpaged request and reloads it after a new entry is
 * written. The write icon opens AdviceCActivity with request code 102, and only a RESULT_OK return
 * under that code calls loadFeedbacks again. Replies are read as JSON: code and des, with the rows
 * under result.
 */
package com.belvivio.teltape.cactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.MessageAdapter;
import com.belvivio.teltape.cbean.MsgBoardInfo;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedBackCActivity extends BaseSimpleCActivity{

	private ListView feedbackList;
	/**
	 * Replaced on each successful reply; still null when the adapter is created, before any reply
	 * arrives.
	 */
	private List<MsgBoardInfo> feedbacks;
	private MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_c_my_feedback);
		
		initViews();
		initListeners();
		loadFeedbacks();
	}
	
	private void initViews(){
		titleText.setText(R.string.my_feedback);
		rightIcon.setImageResource(R.drawable.ico_white_write);
		rightIcon.setVisibility(View.VISIBLE);
		leftIcon.setVisibility(View.VISIBLE);
		feedbackList=(ListView)findViewById(R.id.lv_my_feedback);
		adapter = new MessageAdapter(context, feedbacks);
		feedbackList.setAdapter(adapter);
	}
	
	private void initListeners(){
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exit();
			}
		});
		rightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(context,AdviceCActivity.class);
				startActivityForResult(intent, 102);
			}
		});
	}
	
	private void loadFeedbacks(){
		long timestamp = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("timestamp", timestamp + "");
		map.put("token", TokenBuilder.buildToken(userId, timestamp));
		HttpPostUtil.post(context, "DRGetMyAdvice.ashx", map, new HttpCallback() {
			@Override
			public void onResult(String response) {
				String des = "";
				// -999 remains only when the reply is not valid JSON, which gives the
				// connection-error toast; a missing code counts as 1, a success.
				int code = -999;
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
					if(code > 0){
						feedbacks = JSON.parseArray(json.optString("result"), MsgBoardInfo.class);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// The UI update has its own try, so a parse failure above still reaches the error
				// branch.
				try {
					if(code > 0){
						adapter.setData(feedbacks);
					}else{
						if(!TextUtils.isEmpty(des)){
							UiUtil.showToast(context, des);
						}
						if(code == -999){
							UiUtil.showToastById(context, R.string.connct_error);
						}
						
						// A code of 0 clears the shown list, while negative codes keep the old
						// rows.
						if (code == 0) {
							adapter.setData(null);
						}	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back any other way, such as with back and RESULT_CANCELED, leaves the list as it
		// is.
		if(requestCode == 102){
			if(resultCode == RESULT_OK){
				loadFeedbacks();
			}
		}
	}
}
