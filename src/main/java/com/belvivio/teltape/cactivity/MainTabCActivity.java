/*
 * Hosts four child activities in a TabHost and switches them from a custom bar of four tab views
 * found in the layout. onCreate restores the chosen index from saved state first, because
 * initTabView uses it to mark the selected bar item and initTabHost uses it to pick the tab shown
 * once all four tabs are added. A click on a bar item updates currentTab, the TabHost's current
 * tab and the bar's selected item together. A static reference to the running activity is held
 * from onCreate until onDestroy.
 */
package com.belvivio.teltape.cactivity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvivio.teltape.R;

public class MainTabCActivity extends TabActivity implements View.OnClickListener{
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
	 * onCreate and after onDestroy.
	 */
	private static MainTabCActivity instance;
	
	private TabHost mTabHost;
	
	private View view_item1;
	private View view_item2;
	private View view_item3;
	private View view_item4;
	private Context context;
	
	/**
	 * Index of the shown tab, 0 to 3 in the order initTabHost adds the tabs; saved under the key
	 * currentTab so a recreated activity reopens the same tab.
	 */
	private int currentTab = 0;

	public static MainTabCActivity getInstance(){
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_c_main_tab);
		
		super.onCreate(savedInstanceState);
		
		// The layout flag lets content extend behind the status bar, and is applied only from API
		// 21 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		
		context = this;
		// The index must be restored before either init method runs, since both read currentTab; a
		// missing key falls back to tab 0.
		if(savedInstanceState != null){
			currentTab = savedInstanceState.getInt("currentTab", 0);
		}
		instance = this;
		initTabView();
		initTabHost();
	}

	private void initTabView(){
		view_item1 = findViewById(R.id.view_item1);
		view_item2 = findViewById(R.id.view_item2);
		view_item3 = findViewById(R.id.view_item3);
		view_item4 = findViewById(R.id.view_item4);
		
		// Bar item N gets the same selector drawable and string as the TabHost tab at index N-1,
		// so the bar mirrors the tab order.
		ImageView icon1 = (ImageView)view_item1.findViewById(R.id.tab_item_icon);
		icon1.setImageResource(R.drawable.tab_dial_selector);
		TextView name1 = (TextView)view_item1.findViewById(R.id.tab_item_name);
		name1.setText(R.string.str_recording);
		
		ImageView icon2 = (ImageView)view_item2.findViewById(R.id.tab_item_icon);
		icon2.setImageResource(R.drawable.tab_record_selector);
		TextView name2 = (TextView)view_item2.findViewById(R.id.tab_item_name);
		name2.setText(R.string.str_file);
		
		ImageView icon3 = (ImageView)view_item3.findViewById(R.id.tab_item_icon);
		icon3.setImageResource(R.drawable.tab_contact_selector);
		TextView name3 = (TextView)view_item3.findViewById(R.id.tab_item_name);
		name3.setText(R.string.str_contacts);
		
		ImageView icon4 = (ImageView)view_item4.findViewById(R.id.tab_item_icon);
		icon4.setImageResource(R.drawable.tab_myinfo_selector);
		TextView name4 = (TextView)view_item4.findViewById(R.id.tab_item_name);
		name4.setText(R.string.str_my);
		
		view_item1.setOnClickListener(this);
		view_item2.setOnClickListener(this);
		view_item3.setOnClickListener(this);
		view_item4.setOnClickListener(this);
		
		updateTabItemSelected(currentTab);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", currentTab);
	}
	
	private void initTabHost(){
		mTabHost = getTabHost();
		addTab("dial", R.string.str_recording,
				new Intent().setClass(MainTabCActivity.this, DialCActivity.class),
				R.drawable.tab_dial_selector);
		addTab("record", R.string.str_file,
				new Intent().setClass(MainTabCActivity.this, DialRecordingCActivity.class),
				R.drawable.tab_record_selector);
		addTab("contact", R.string.str_contacts,
				new Intent().setClass(MainTabCActivity.this, MailListCActivity.class),
				R.drawable.tab_contact_selector);
		addTab("my", R.string.str_my,
				new Intent().setClass(MainTabCActivity.this, MyInfoBActivity.class),
				R.drawable.tab_myinfo_selector);
		// Set only after all four tabs exist; after a rotation on the contacts tab, for example,
		// this shows index 2 again.
		mTabHost.setCurrentTab(currentTab);
	}
	
	private void addTab(String id, int title_id, Intent intent, int drawable_id) {
		String title = getResources().getString(title_id);
		addTabItem(id, title, intent, drawable_id);
	}
	
	/**
	 * Each TabHost tab gets its own inflated indicator, separate from the bar items set up in
	 * initTabView; the intent is started as that tab's content activity.
	 */
	private void addTabItem(String id, String title, Intent intent, int drawable_id) {
		View view = LayoutInflater.from(this).inflate(R.layout.view_c_main_tab_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.tab_item_icon);
		icon.setImageResource(drawable_id);
		TextView tv = (TextView) view.findViewById(R.id.tab_item_name);
		tv.setText(title);
		TabHost.TabSpec spec = mTabHost.newTabSpec(id).setIndicator(view).setContent(intent);
		mTabHost.addTab(spec);
	}
	
	/**
	 * Marks exactly one bar item selected so its selector drawables switch to their selected
	 * state; an index outside 0 to 3 changes nothing.
	 */
	private void updateTabItemSelected(int selected){
		if(selected == 0){
			view_item1.setSelected(true);
			view_item2.setSelected(false);
			view_item3.setSelected(false);
			view_item4.setSelected(false);
		}else if(selected == 1){
			view_item1.setSelected(false);
			view_item2.setSelected(true);
			view_item3.setSelected(false);
			view_item4.setSelected(false);
		}else if(selected == 2){
			view_item1.setSelected(false);
			view_item2.setSelected(false);
			view_item3.setSelected(true);
			view_item4.setSelected(false);
		}else if(selected == 3){
			view_item1.setSelected(false);
			view_item2.setSelected(false);
			view_item3.setSelected(false);
			view_item4.setSelected(true);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.view_item1:
				// Clicking the tab already shown returns early, leaving the TabHost untouched.
				if(currentTab == 0){
					return;
				}
				currentTab = 0;
				mTabHost.setCurrentTab(currentTab);
				updateTabItemSelected(currentTab);
				break;
			case R.id.view_item2:
				if(currentTab == 1){
					return;
				}
				currentTab = 1;
				mTabHost.setCurrentTab(currentTab);
				updateTabItemSelected(currentTab);
				break;
			case R.id.view_item3:
				if(currentTab == 2){
					return;
				}
				currentTab = 2;
				mTabHost.setCurrentTab(currentTab);
				updateTabItemSelected(currentTab);
				break;
			case R.id.view_item4:
				if(currentTab == 3){
					return;
				}
				currentTab = 3;
				mTabHost.setCurrentTab(currentTab);
				updateTabItemSelected(currentTab);
				break;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
