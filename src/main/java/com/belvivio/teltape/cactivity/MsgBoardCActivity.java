/*
 * Shows a paged message board, posts new messages and deletes one after a long press and
 * confirmation. Every request is a POST carrying userid, a millisecond timestamp and a token built
 * from those same two values, and each callback reads code and des from a JSON reply. pageNum
 * decides whether a loaded page replaces the adapter's rows or is appended, and it is stepped back
 * when a later page fails. A posted message is inserted at the top and a deleted one removed from
 * the adapter, both without reloading the list.
 */
package com.belvivio.teltape.cactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.MessageAdapter;
import com.belvivio.teltape.cbean.MsgBoardInfo;
import com.belvivio.teltape.cview.dialog.InputDialog;
import com.belvivio.teltape.cview.xlist.XListViewByAutoLoad;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgBoardCActivity extends BaseSimpleCActivity implements XListViewByAutoLoad.XListViewListener{
	
	private MessageAdapter adapter;
	private XListViewByAutoLoad listView;
	/**
	 * Zero-based page sent as pagenum; 0 replaces the rows, higher values append.
	 */
	private int pageNum = 0;
	/**
	 * Read from the reply's ext field only while still 0, so the first reply that sets it fixes
	 * the value; long-press deletion is offered only when it equals 1.
	 */
	private int pageCount = 0;
	private List<MsgBoardInfo> messages;
	/**
	 * Index into the adapter's data, one less than the list position.
	 */
	private int selectedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_c_msgboard);
		
		initViews();
		initListeners();
		
		loadMessages();
	}
	
	private void initViews(){
		titleText.setText(R.string.msg_board);
		rightIcon.setImageResource(R.drawable.ico_write);
		rightIcon.setVisibility(View.VISIBLE);
		leftIcon.setVisibility(View.VISIBLE);
		
		listView = (XListViewByAutoLoad)findViewById(R.id.lv_msgboard);
		listView.setXListViewListener(this);
		// Pull-loading is switched on only after a page loads successfully in loadMessages.
		listView.setPullLoadEnable(false);
		adapter = new MessageAdapter(context, messages);
		listView.setAdapter(adapter);
	}
	
	private void initListeners(){
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back icon goes through onKeyDown, so it acts like pressing the back key.
				KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, ev);
			}
		});
		rightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputDialog dialog = new InputDialog();
				// The dialog opens empty and confirmed text goes straight to postMessage.
				dialog.setup(context, "", new InputDialog.InputCallback() {
					@Override
					public void onConfirm(String message) {
						postMessage(message);
					}
				});
				dialog.show(getSupportFragmentManager(), "reply");
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int pos, long l) {
				// position 0 is the list header
				if(pageCount == 1 && pos > 0){
					selectedPosition = pos - 1;
					confirmDelete();
				}
				return true;
			}
		});
	}

	@Override
	public void onRefresh() {
		// Pull-loading stays off until the refreshed first page succeeds.
		listView.setPullLoadEnable(false);
		pageNum = 0;
		loadMessages();
	}

	@Override
	public void onLoadMore() {
		// Advanced before the request; a failed reply steps it back so the same page is asked for
		// next time.
		pageNum ++;
		loadMessages();
	}
	
	private void loadMessages(){
		long timestamp = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("timestamp", timestamp + "");
		map.put("token", TokenBuilder.buildToken(userId, timestamp));
		map.put("pagenum", pageNum + "");
		HttpPostUtil.post(context, "DRGetMessageList.ashx", map, new HttpCallback() {
			@Override
			public void onResult(String response) {
				String des = "";
				// -999 survives only if the reply cannot be parsed as JSON, which leads to the
				// connection-error toast; a reply with no code counts as 1, a success.
				int code = -999;
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
					if(pageCount == 0){
						pageCount = json.optInt("ext");
					}
					if(code > 0){
						messages = JSON.parseArray(json.optString("result"), MsgBoardInfo.class);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// The UI update has its own try so a parse failure above still reaches the error
				// branch.
				try {
					if(code > 0){
						// A refresh at pageNum 0 replaces the rows, while pageNum 2 appends after
						// the rows of pages 0 and 1.
						if(pageNum == 0){
							adapter.setData(messages);
							listView.stopRefresh();
						}else{
							adapter.addData(messages);
							listView.stopLoadMore();
						}
						listView.setPullLoadEnable(true);
					}else{
						if(!TextUtils.isEmpty(des)){
							UiUtil.showToast(context, des);
						}
						if(code == -999){
							UiUtil.showToastById(context, R.string.connct_error);
						}
						
						listView.setPullLoadEnable(false);
						// A failed load of page 3 sets pageNum back to 2; on page 0 a code of
						// exactly 0 empties the list, while a negative code keeps the old rows.
						if (pageNum > 0) {
							pageNum--;
						} else if (code == 0) {
							adapter.setData(null);
						}
						// Both indicators are stopped since either a refresh or a load-more may
						// have started this request.
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void postMessage(String message){
		long timestamp = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("timestamp", timestamp + "");
		map.put("token", TokenBuilder.buildToken(userId, timestamp));
		map.put("content", message);
		HttpPostUtil.post(context, "DRAddMessage.ashx", map, new HttpCallback() {
			@Override
			public void onResult(String response) {
				String des = "";
				int code = -999;
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
					if(code > 0){
						MsgBoardInfo info = JSON.parseObject(json.optString("result"), MsgBoardInfo.class);
						// The returned message goes in at row 0; pageNum and the loaded pages stay
						// as they are.
						adapter.insert(0, info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(code <= 0){
					if(!TextUtils.isEmpty(des)){
						UiUtil.showToast(context, des);
					}
					if(code == -999){
						UiUtil.showToastById(context, R.string.connct_error);
					}
				}
			}
		});
	}
	
	/**
	 * Only the confirm button sends the delete request; cancel just closes the dialog.
	 */
	private void confirmDelete(){
		AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
		builder.setMessage(R.string.dialog_delete).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				deleteMessage();
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}

	private void deleteMessage(){
		long timestamp = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("timestamp", timestamp + "");
		map.put("token", TokenBuilder.buildToken(userId, timestamp));
		// The row is kept for the callback, so a row pressed while the request is on its way is not removed.
		final int position = selectedPosition;
		// The recid is read from the adapter's row now, before the request is sent.
		map.put("recid", adapter.getData().get(position).getRecID() + "");
		HttpPostUtil.post(context, "DRDelMsgAdmin.ashx", map, new HttpCallback() {
			@Override
			public void onResult(String response) {
				String des = "";
				int code = -999;
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(code > 0){
					adapter.removeItem(position);
				}
				// des is shown on success and failure alike.
				if(!TextUtils.isEmpty(des)){
					UiUtil.showToast(context, des);
				}
				if(code == -999){
					UiUtil.showToastById(context, R.string.connct_error);
				}
			}
		});
	}
}
