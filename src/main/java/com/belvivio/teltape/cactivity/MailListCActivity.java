/*
 * Shows the device contacts in a list you can search and jump through by letter, and places a call
 * through the server when a contact is tapped. Once contacts permission is granted, a worker
 * thread reads every contact with a phone number, sorts the rows by first letter and hands them to
 * the adapter on the main thread. Tapping a row asks for phone permission, then bindPhone
 * registers the user's number and the chosen one and receives a middle number. dialPhone calls
 * that number and records the call, and returning from the call makes cancelPhoneCall release the
 * binding.
 */
package com.belvivio.teltape.cactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chinese.pinyin.util.PinyinConverter;
import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.ContactAdapter;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.util.ContactsUtil;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.PermissionUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;
import com.belvivio.teltape.cbean.CallLogInfo;
import com.belvivio.teltape.cbean.ContactMember;
import com.belvivio.teltape.cview.MyLetterView;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MailListCActivity extends BaseSimpleCActivity {
    /**
     * Call history read from and written back to the user preferences in dialPhone.
     */
    private List<CallLogInfo> callLogs;
    /**
     * Replaced as a whole by loadContacts on its worker thread, then handed to the adapter.
     */
    private List<ContactMember> contacts;
    private RelativeLayout panelLayout;
    private View searchBarView;
    private EditText searchEdit;
    private ImageButton clearButton;
    private TextView dialogText;
    private MyLetterView letterView;
    private ListView listView;
    private ContactAdapter contactAdapter;
    private TextView failedView;
    /**
     * Number of the last tapped contact, used by bindPhone, dialPhone and cancelPhoneCall.
     */
    private String selectedPhone = "";
    /**
     * Number returned by the server in bindPhone. The call is placed to it, and it is sent back
     * when the call is cancelled.
     */
    private String middleNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_maillist);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams toolbarParams =
                    (RelativeLayout.LayoutParams) toolbarPanel.getLayoutParams();
            // From Lollipop on, the toolbar's top margin is set to the status bar height.
            toolbarParams.topMargin = UiUtil.getStatusBarHeight(this);
        }
        initViews();
        bindListeners();
        Acp.getInstance(context).request(
                new AcpOptions.Builder()
                        .setPermissions(PermissionUtil.contactsPermissions)
                        .setDeniedMessage(context.getString(R.string.denied_msg_contacts))
                        .setRationalMessage(context.getString(R.string.ration_msg_contacts))
                        .build(), new AcpListener() {
                    @Override
                    public void onGranted() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadContacts();
                            }
                        }).start();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                        // Without permission the list panel is hidden and the failure text shown
                        // instead.
                        panelLayout.setVisibility(View.GONE);
                        failedView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void initViews() {
        titleText.setText(R.string.str_contacts);
        panelLayout = (RelativeLayout) findViewById(R.id.rl_mail_panel);
        listView = (ListView) findViewById(R.id.lv_mlist);
        failedView = (TextView) findViewById(R.id.tv_cantact_failed);
        dialogText = (TextView) findViewById(R.id.dialog);
        letterView = (MyLetterView) findViewById(R.id.right_letter);
        letterView.setTextView(dialogText);
        letterView.setOnTouchingLetterChangedListener(new LetterListener());
        // Inflated without a parent and added as a list header, so it scrolls with the rows.
        searchBarView = LayoutInflater.from(context).inflate(R.layout.view_c_search_bar, null);
        searchEdit = (EditText) searchBarView.findViewById(R.id.et_query);
        clearButton = (ImageButton) searchBarView.findViewById(R.id.iv_search_clear);
        // The header is added before setAdapter, which older platform versions require.
        listView.addHeaderView(searchBarView);
        // contacts is still null here; rows arrive later through updateData.
        contactAdapter = new ContactAdapter(context, contacts);
        listView.setAdapter(contactAdapter);
    }

    private void bindListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a scroll started by touch drops focus and hides the keyboard; a fling or an
                // idle scroll leaves them alone.
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    searchEdit.clearFocus();
                    UiUtil.hideKeyboardForView(context, searchEdit);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke filters the adapter with the full query. Any exception from
                    // the filter is ignored.
                    contactAdapter.getFilter().filter(s.toString());
                } catch (Exception e) {
                }
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtil.hideKeyboard(context);
                searchEdit.getText().clear();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The first list row is the search bar header
                int cursorPosition = position - 1;
                // Tapping the header gives position 0, which selects no contact.
                if (cursorPosition < 0) return;
                // The row comes from the adapter's current list, so it matches the filtered
                // results shown.
                final ContactMember selected = contactAdapter.getContacts().get(cursorPosition);
                Acp.getInstance(context).request(
                        new AcpOptions.Builder()
                                .setPermissions(PermissionUtil.phonePermissions)
                                .setDeniedMessage(context.getString(R.string.denied_msg_call_phone))
                                .setRationalMessage(context.getString(R.string.ration_msg_call_phone))
                                .build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                selectedPhone = selected.getPhoneNum();
                                bindPhone();
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });
            }
        });
    }

    /**
     * Runs on a worker thread. Each phone number becomes its own row, so a contact with two
     * numbers appears twice with the same name and letter.
     */
    public void loadContacts() {
        contacts = new ArrayList<ContactMember>();
        Cursor phoneCursor = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor =
                    resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                            "sort_key COLLATE LOCALIZED asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactName =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Contacts without a display name are skipped, which also keeps getFirstLetter
                    // from getting an empty string.
                    if (TextUtils.isEmpty(contactName)) continue;
                    long contactId =
                            cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String sortKey =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
                    int hasPhone =
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String firstLetter = getFirstLetter(contactName);
                    // The phone table is only queried for contacts that report at least one
                    // number.
                    if (hasPhone > 0) {
                        phoneCursor =
                                getContentResolver()
                                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                        + "=" + contactId, null, null);
                        if (phoneCursor.moveToFirst()) {
                            do {
                                // Spaces, dashes and a "+86" prefix are removed, for example "+86
                                // 123-4567-8901" becomes "12345678901".
                                String phoneNum =
                                        phoneCursor
                                                .getString(
                                                        phoneCursor
                                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                                .replace(" ", "").replace("-", "").replace("+86", "");
                                ContactMember member = new ContactMember();
                                member.setContactId(contactId);
                                member.setContactName(contactName);
                                member.setPhoneNum(phoneNum);
                                member.setFirstLetter(firstLetter);
                                contacts.add(member);
                            } while (phoneCursor.moveToNext());
                        }
                        phoneCursor.close();
                    }
                }
                cursor.close();
            }
            // Collections.sort is stable, so rows with equal letters, which the comparator treats
            // as equal, keep their sort_key order.
            Collections.sort(contacts, new ContactComparator());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactAdapter.updateData(contacts);
                    panelLayout.setVisibility(View.VISIBLE);
                    failedView.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading hides the list and shows the failure text, as a refused
            // permission does.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    panelLayout.setVisibility(View.GONE);
                    failedView.setVisibility(View.VISIBLE);
                }
            });
        } finally {
            // A row that throws part-way leaves the cursors open; closing twice is harmless.
            if (cursor != null) cursor.close();
            if (phoneCursor != null) phoneCursor.close();
        }
    }

    /**
     * Takes the first pinyin letter of the first character, or the character itself when the
     * converter gives null, and upper-cases it. Anything outside A to Z becomes "#": "b" gives
     * "B", and a name starting with "7" gives "#".
     */
    private String getFirstLetter(String str) {
        StringBuffer buffer = new StringBuffer();
        char c = str.charAt(0);
        String pinyinStr = PinyinConverter.toPinyin(c);
        if (pinyinStr != null) {
            buffer.append(pinyinStr.charAt(0));
        } else {
            buffer.append(c);
        }
        String letter = buffer.toString().toUpperCase(Locale.CHINESE);
        if (!letter.matches("[A-Z]")) {
            letter = "#";
        }
        return letter;
    }

    /**
     * Sends the user's own number and the selected one with a token built from the user id and the
     * timestamp. A successful reply must carry a "result" object with MiddleNumber.
     */
    private void bindPhone() {
        long curTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        params.put("timestamp", curTime + "");
        params.put("phonea", userPhone);
        params.put("phoneb", selectedPhone);
        params.put("token", TokenBuilder.buildToken(userId, curTime));
        HttpPostUtil.post(context, "DRPhoneBind.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                String des = "";
                int code = -999;
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply with no "code" key counts as success (1). -999 remains when the
                    // reply is not JSON.
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    JSONObject object = json.optJSONObject("result");
                    // If "result" is missing, object is null and the exception is caught; a
                    // success code is then dropped, so the earlier middleNumber is not dialed.
                    middleNumber = object.optString("MiddleNumber");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A success without a usable "result" is turned into -999, so it takes the
                    // failure path with no message.
                    if (code > 0) {
                        code = -999;
                    }
                }
                try {
                    if (code > 0) {
                        // The confirm dialog appears until the user has confirmed it once (the
                        // default is true); after that the call is placed straight away.
                        if (settingsPrefs.getBoolean(AppConfig.dialFirstTipKey, true)) {
                            showDialDialog();
                        } else {
                            dialPhone();
                        }
                    } else {
                        // -9 shows the dialog that leads to the VIP purchase screen; other
                        // failures show the server's text, if any.
                        if (code == -9) {
                            showBuyVipDialog(des);
                        } else {
                            if (!TextUtils.isEmpty(des)) {
                                showMessage(des);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(message)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Cannot be dismissed by Back or an outside tap; the user picks either the purchase screen or
     * cancel. An empty message falls back to a default string.
     */
    private void showBuyVipDialog(String message) {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        if (TextUtils.isEmpty(message)) {
            message = context.getResources().getString(R.string.dialog_time_short);
        }
        builder.setMessage(message)
                .setPositiveButton(R.string.str_go_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, VipCenterBActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        builder.create().show();
    }

    /**
     * Sends the same pair of numbers plus the middle number to release the binding. The reply is
     * ignored.
     */
    private void cancelPhoneCall() {
        long curTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        params.put("timestamp", curTime + "");
        params.put("phonea", userPhone);
        params.put("phoneb", selectedPhone);
        params.put("middlenumber", middleNumber);
        params.put("token", TokenBuilder.buildToken(userId, curTime));
        HttpPostUtil.post(context, "DRPhoneCancel.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101: returning from the call started in dialPhone()
        if (requestCode == 101) {
            DialRecordingCActivity.needRefresh = true;
            cancelPhoneCall();
        }
    }

    /**
     * The message shows the middle number to be dialed. Confirming is the only way out, and it
     * stores the flag so this dialog is skipped on later calls.
     */
    private void showDialDialog() {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(context.getResources().getString(R.string.dial_line_with_num, middleNumber))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialPhone();
                        settingsPrefs.edit()
                                .putBoolean(AppConfig.dialFirstTipKey, false).commit();
                    }
                }).setCancelable(false);
        builder.create().show();
    }

    private void dialPhone() {
        // The middle number is saved as a contact under a fixed label only if write permission was
        // already granted; it is never requested here.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            ContactsUtil.saveContact(context, getResources().getString(R.string.dial_vip_line), middleNumber);
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + middleNumber));
        // Request code 101 is the one onActivityResult waits for to cancel the binding.
        startActivityForResult(intent, 101);

        // When nothing is stored the parse can give null, so a new list is started.
        callLogs =
                JSON.parseArray(userInfoPrefs.getString("key_calllog", ""), CallLogInfo.class);
        if (callLogs == null) {
            callLogs = new ArrayList<CallLogInfo>();
        }
        CallLogInfo logInfo = new CallLogInfo();
        logInfo.setNumber(selectedPhone);
        logInfo.setDate(System.currentTimeMillis());
        // The new entry goes to the front, so the saved list runs newest first, and it holds the
        // contact's own number, not the middle number.
        callLogs.add(0, logInfo);
        userInfoPrefs.edit()
                .putString("key_calllog", JSON.toJSONString(callLogs)).commit();
        // Reloads the dial screen's call log if that screen is open, so it shows the new entry.
        if (DialCActivity.getInstance() != null) {
            DialCActivity.getInstance().loadCallLogs();
        }
    }

    /**
     * Moves the list to the first row under the letter the user touches on the side index.
     */
    private class LetterListener implements MyLetterView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            // -1 means no section for that letter, so the list is not moved. The search bar
            // header comes before the rows, so the list position is one more than the row's.
            int position = contactAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                listView.setSelection(position + listView.getHeaderViewsCount());
            }
        }
    }

    /**
     * Orders rows by first letter only: "#" before every letter, then A to Z, and rows with the
     * same letter compare as equal.
     */
    public class ContactComparator implements Comparator<ContactMember> {
        public int compare(ContactMember user1, ContactMember user2) {
            return compareMembers(user1, user2);
        }

        public int compareMembers(ContactMember user1, ContactMember user2) {
            if (user1.getFirstLetter().equals(user2.getFirstLetter())) {
                // Equal letters return 0, including two "#" rows, so only the sort_key order from
                // the query separates them.
                return 0;
            } else if (user1.getFirstLetter().equals("#")) {
                return -1;
            } else if (user2.getFirstLetter().equals("#")) {
                return 1;
            } else {
                return user1.getFirstLetter().compareTo(user2.getFirstLetter());
            }
        }
    }
}
