/*
 * Shows the signed-in user's call recordings fetched from the server, and lets each one be played,
 * exported to another app, or deleted. loadRecordings fills the adapter on create, on
 * pull-to-refresh, and on resume when the static needRefresh flag is set. Row taps and the export
 * popup either open a local copy in the full-screen player or start an OkDownload task. When that
 * task finishes, its RecordingDownloadListener plays or shares the file. The click handlers write
 * selectedPosition and shareTarget, which deleteRecording and the download listener read later, so
 * each handler sets them before starting that work.
 */
package com.belvivio.teltape.cactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.RecordingAdapter;
import com.belvivio.teltape.adapter.base.listener.OnItemButtonClickListener;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.cbean.DialRecordingInfo;
import com.belvivio.teltape.cview.popup.ActionPopupWindow;
import com.belvivio.teltape.cview.xlist.XListViewByAutoLoad;
import com.belvivio.teltape.util.FileUtil;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话录音Activity
 */
public class DialRecordingCActivity extends BaseSimpleCActivity implements XListViewByAutoLoad.XListViewListener {

    /**
     * Public and static so other code can ask for a reload; onResume reloads once and clears it,
     * so several requests before one resume cause a single request.
     */
    public static boolean needRefresh;

    private XListViewByAutoLoad listView; // ListView控件
    private LinearLayout emptyLayout; // 无数据提示
    private TextView emptyText; // 无数据提示文字
    private RecordingAdapter adapter; // Adapter
    private List<DialRecordingInfo> recordings; // 录音列表
    /**
     * Index into the adapter's data, not the list row: row handlers subtract one, while the export
     * button uses its position as given. deleteRecording reads it when it runs, so it must be set
     * first.
     */
    private int selectedPosition; // list选中位置
    private DownloadTask downloadTask; // 下载任务
    private ActionPopupWindow actionPopup; // 导出弹出
    /**
     * Minutes a recording stays unavailable after upload; taken from the "ext" field of each list
     * response and used by showRecordExpiredTip.
     */
    private int limitMinutes; // 录音上传后需等待的分钟数
    /**
     * Written just before a download starts and read in RecordingDownloadListener.onFinish, so its
     * value at finish time chooses between playing and sharing, and which share target.
     */
    private int shareTarget = 0; // 文件分享类型 0：不分享直接播放 1：分享到qq联系人 2：分享到微信 3：分享到通用

    /**
     * Holds the live instance from onCreate until onDestroy clears it, so the static reference
     * does not keep a destroyed activity.
     */
    private static DialRecordingCActivity currentInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_dialrecord);

        currentInstance = this;

        // On Lollipop and later the toolbar gets a top margin equal to the status bar height so it
        // sits below the status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams titleRlp = (RelativeLayout.LayoutParams) toolbarPanel.getLayoutParams();
            titleRlp.topMargin = UiUtil.getStatusBarHeight(this);
        }

        // Views must exist before initListeners attaches to them, and the loadRecordings callback
        // uses listView and the adapter.
        initViews();
        initListeners();

        loadRecordings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needRefresh) {
            loadRecordings();

            needRefresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        titleText.setText(R.string.str_recording_file);

        // 列表
        listView = (XListViewByAutoLoad) findViewById(R.id.lv_dial_record);
        listView.setPullRefreshEnable(true);
        // Only pull-to-refresh is on; onLoadMore stays empty because the whole list arrives in one
        // response.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        // 无数据提示
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_content);
        emptyText = (TextView) findViewById(R.id.tv_empty_content);
        emptyText.setText(R.string.str_dialrecord_no_data);
        // 设置adapter
        adapter = new RecordingAdapter(context, recordings);
        listView.setAdapter(adapter);
    }

    /**
     * 设置事件监听
     */
    private void initListeners() {
        // list点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List row positions run one ahead of the adapter data, so row 1 is item 0 and row
                // 0 is ignored.
                selectedPosition = position - 1;
                if (selectedPosition < 0) {
                    return;
                }

                DialRecordingInfo info = adapter.getData().get(selectedPosition);
                // Only recordings with isOK 1 can be played; others get the waiting-time dialog.
                if (info.getIsOK() == 1) {
                    String filePath = AppConfig.audioDir;
                    // The cache name joins post time and local name, with the colons of the time
                    // swapped for underscores, so a later tap finds the same file and skips the
                    // download.
                    String saveName = (info.getPostTime() + info.getLocalName()).replace(":", "_");
                    File file = new File(filePath, saveName);
                    if (file.exists()) {
                        // The URI joins directory and name with nothing between them, so it relies
                        // on AppConfig.audioDir ending in a separator.
                        JCVideoPlayer.toFullscreenActivity(context, "file://" + filePath + saveName, null, info.getPostTime() + info.getLocalName());
                    } else {
                        // Zero tells the download listener to play the file once it arrives
                        // instead of sharing it.
                        shareTarget = 0;

                        // The remote file name serves as both the download URL and the OkDownload
                        // task tag; save() stores the task before start() runs it, and the
                        // listener keeps the recording for the player title and share name.
                        downloadTask = OkDownload.request(info.getFileName(), OkGo.get(info.getFileName()))
                                .fileName(saveName) // 保存的文件名
                                .folder(filePath) // 保存的文件路径
                                .save() // 创建下载任务
                                .register(new RecordingDownloadListener(info));
                        downloadTask.start();
                    }
                } else {
                    showRecordExpiredTip(info.getPostTime());
                }
            }
        });

        // 导出按钮点击事件
        adapter.setOnItemButtonClickListener(R.id.ll_export, new OnItemButtonClickListener() {
            @Override
            public void onItemButtonClick(View view, View parentView, Integer position, Object object) {
                // Adapter button positions are already data indices, so no offset is subtracted
                // here.
                selectedPosition = position;

                DialRecordingInfo info = adapter.getData().get(selectedPosition);
                if (info.getIsOK() == 1) {
                    final String filePath = AppConfig.audioDir; // 存储文件路径
                    final String saveName = (info.getPostTime() + info.getLocalName()).replace(":", "_"); // 存储文件名称
                    // The popup is built with the main tab activity's instance as its context and
                    // shown at the bottom of the tapped row's parent view; every button dismisses
                    // it first, then acts.
                    actionPopup = new ActionPopupWindow(MainTabCActivity.getInstance(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actionPopup != null) {
                                actionPopup.dismiss();
                            }

                            String shareToPkgName = ""; // 分享文件给应用的包名
                            String shareToPkgActName = ""; // 分享文件给应用的Activity
                            switch (v.getId()) {
                                // Same play-or-download path as a row tap.
                                case R.id.ll_play:
                                    File file = new File(filePath, saveName);
                                    if (file.exists()) {
                                        JCVideoPlayer.toFullscreenActivity(context, "file://" + filePath + saveName, null, info.getPostTime() + info.getLocalName());
                                    } else {
                                        shareTarget = 0;

                                        downloadTask = OkDownload.request(info.getFileName(), OkGo.get(info.getFileName()))
                                                .fileName(saveName) // 保存的文件名
                                                .folder(filePath) // 保存的文件路径
                                                .save() // 创建下载任务
                                                .register(new RecordingDownloadListener(info));
                                        downloadTask.start();
                                    }

                                    break;
                                // The export cases fall through: each guards its own assignments
                                // by view id, so one shared block below finds or downloads the
                                // file. The generic case leaves both names empty, which gives an
                                // unrestricted chooser.
                                case R.id.ll_export_wx:
                                    shareToPkgName = "com.tencent.mm"; // 微信的包名
                                    shareToPkgActName = "com.tencent.mm.ui.tools.ShareImgUI"; // 微信的Activity

                                    shareTarget = 2;
                                case R.id.ll_export_qq:
                                    if (v.getId() == R.id.ll_export_qq) {
                                        shareToPkgName = "com.tencent.mobileqq"; // QQ的包名
                                        shareToPkgActName = "com.tencent.mobileqq.activity.JumpActivity"; // QQ的Activity

                                        shareTarget = 1;
                                    }
                                case R.id.ll_export_com:
                                    if (v.getId() == R.id.ll_export_com) {
                                        shareTarget = 3;
                                    }

                                    File exportFile = new File(filePath, saveName);

                                    // 如果本地文件存在，则直接分享，否则，先下载
                                    if (exportFile.exists()) {
                                        // The cached file is copied under the share name in the
                                        // same folder, and that copy is what gets shared.
                                        String saveShareName = filePath + info.getLocalShareName();
                                        FileUtil.copyFile(filePath + saveName, saveShareName);

                                        shareFile(new File(saveShareName), shareToPkgName, shareToPkgActName);
                                    } else {
                                        // When the file is missing, the package names chosen here
                                        // are not passed along; the listener rebuilds the same
                                        // target from shareTarget after the download.
                                        downloadTask = OkDownload.request(info.getFileName(), OkGo.get(info.getFileName()))
                                                .fileName(saveName) // 保存的文件名
                                                .folder(filePath) // 保存的文件路径
                                                .save() // 创建下载任务
                                                .register(new RecordingDownloadListener(info));
                                        downloadTask.start();
                                    }

                                    break;
                                // Deletes without the confirmation dialog that a long press shows.
                                case R.id.ll_delete:
                                    deleteRecording();

                                    break;
                            }
                        }
                    });
                    actionPopup.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    showRecordExpiredTip(info.getPostTime());
                }
            }
        });

        // list长按事件
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Same one-row offset as a tap; returning true consumes the press, so no item
                // click follows it.
                selectedPosition = position - 1;
                if (selectedPosition < 0) {
                    return true;
                }

                confirmDelete(); // 确认是否删除当前录音

                return true;
            }
        });
    }

    /**
     * 分享文件
     *
     * @param file
     * @param shareToPkgName    分享到应用的包名
     * @param shareToPkgActName 分享到应用Activity
     */
    private void shareFile(File file, String shareToPkgName, String shareToPkgActName) {
        // When both names are given and that app is installed, the intent is addressed to that
        // activity; otherwise any app that accepts audio can take it through the chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(shareToPkgName) && !TextUtils.isEmpty(shareToPkgActName)) {
            if (UiUtil.isAppInstalled(context, shareToPkgName)) {
                share.setComponent(new ComponentName(shareToPkgName, shareToPkgActName));
            }
        }
        share.setType("audio/*");
        Uri shareUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            shareUri = Uri.fromFile(file);
        }
        share.putExtra(Intent.EXTRA_STREAM, shareUri);
        // The app slogan goes along as text next to the audio stream.
        share.putExtra(Intent.EXTRA_TEXT, AppConfig.appSlogan);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_to)));
    }

    @Override
    public void onRefresh() {
        loadRecordings();
    }

    /**
     * Empty because load-more is switched off in initViews.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * 加载录音列表
     */
    private void loadRecordings() {
        // The token is built from the same user id and timestamp that are sent alongside it, so
        // all three must use this one timeStamp value.
        final long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", "" + userId); // 登录者id
        params.put("timestamp", "" + timeStamp); // 时间戳
        params.put("token", TokenBuilder.buildToken(userId, timeStamp));

        HttpPostUtil.post(context, "DRGetUserAudio.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // Stops the pull-to-refresh spinner whether or not the reply parses.
                listView.stopRefresh();

                int code = -999; // 业务结果
                String des = "";
                try {
                    JSONObject json = new JSONObject(result); // 外层json
                    // A missing code counts as 1, and only a reply that is not JSON keeps -999. If
                    // "result" is absent, getString throws after code is set, so the previous list
                    // stays in recordings.
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    limitMinutes = json.optInt("ext"); // 时长
                    recordings = JSON.parseArray(json.getString("result"), DialRecordingInfo.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty or missing list is handled as code 0, so the empty hint shows even when
                // the server reports success; a reply that does not parse keeps -999.
                if (code != -999 && (recordings == null || recordings.size() == 0)) {
                    code = 0;
                }

                try {
                    // A positive code shows the list, and -999 gives the connection-error toast.
                    // Zero empties the list and shows the hint, while any other non-positive code
                    // leaves the list as it is. Zero and negative codes also toast the server's
                    // des text when present.
                    if (code > 0) {
                        emptyLayout.setVisibility(View.GONE);

                        adapter.setData(recordings);
                    } else if (code == -999) {
                        UiUtil.showToastById(context, R.string.connct_error);
                    } else {
                        if (code == 0) { // 无数据
                            emptyLayout.setVisibility(View.VISIBLE);
                            adapter.setData(recordings);
                        }

                        if (!TextUtils.isEmpty(des)) {
                            UiUtil.showToast(context, des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 录音过期提示
     *
     * @param postTime
     */
    private void showRecordExpiredTip(String postTime) {
        // The upload time is read in this format; if parsing fails, postTimeMs stays 0, the
        // elapsed minutes become huge, and the branch below is taken.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long postTimeMs = 0; // 录音上传时间戳
        try {
            postTimeMs = simpleDateFormat.parse(postTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long currentTimeMs = System.currentTimeMillis(); // 当前时间戳
        // Example: limitMinutes 30 and an upload 12 minutes ago give duration 12 and waitMins 18.
        int duration = (int) ((currentTimeMs - postTimeMs) / 1000 / 60); // 录音已经存在服务器的时间：分钟

        int waitMins = limitMinutes - duration; // 距离可查看还需等待的分钟数
        // When the wait has already passed, the list is reloaded to fetch the current isOK values,
        // and the dialog shows 1 instead of zero or a negative count.
        if (waitMins <= 0) {
            loadRecordings();

            waitMins = 1;
        }

        // The dialog is not cancelable, so only its confirm button closes it.
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(context.getResources().getString(R.string.dialog_dialrecord_tip, waitMins))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        Dialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * 确认是否删除录音
     */
    private void confirmDelete() {
        // Only the confirm button calls deleteRecording, which reads selectedPosition as the long
        // press set it.
        AlertDialog.Builder deleteDialogBuilder = UiUtil.createAlertBuilder(context);
        deleteDialogBuilder.setMessage(R.string.dialog_delete_record)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteRecording();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        Dialog deleteDialog = deleteDialogBuilder.create();
        deleteDialog.show();
    }

    /**
     * 删除录音
     */
    private void deleteRecording() {
        final int position = selectedPosition;
        DialRecordingInfo info = adapter.getData().get(position);

        final long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", "" + userId); // 登录者id
        params.put("timestamp", "" + timeStamp); // 时间戳
        params.put("token", TokenBuilder.buildToken(userId, timeStamp));
        // The server identifies the recording by its recID; the token covers user and timestamp
        // the same way as in loadRecordings.
        params.put("recid", "" + info.getRecID()); // 录音id

        HttpPostUtil.post(context, "DRDelAudio.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                int code = -999; // 业务结果
                String des = "";
                try {
                    JSONObject json = new JSONObject(result); // 外层json
                    // Same parsing as the list reply: a missing code counts as success and
                    // unparseable text keeps -999.
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (code > 0) {
                        // The row the request was sent for is removed, even if another was selected meanwhile.
                        adapter.removeItem(position);

                        // Removing the last row shows the empty hint without a reload.
                        if (adapter.getData().size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (code == -999) {
                        UiUtil.showToastById(context, R.string.connct_error);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            UiUtil.showToast(context, des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Carries the recording along with the download so onFinish can title the player and name the
     * shared copy.
     */
    private class RecordingDownloadListener extends DownloadListener {
        private DialRecordingInfo info;

        /**
         * The tag must be a DialRecordingInfo, since it is cast without a check.
         */
        public RecordingDownloadListener(Object tag) {
            super(tag);
            info = (DialRecordingInfo) tag;
        }

        @Override
        public void onFinish(File file, Progress progress) {
            // Unregisters from whichever task downloadTask holds at this moment.
            downloadTask.unRegister(this); // 下载完成后注销监听

            // Zero plays the downloaded file; 1, 2 and 3 rebuild the same targets as the export
            // popup, with 3 leaving both names empty for the open chooser.
            if (shareTarget == 0) {
                JCVideoPlayer.toFullscreenActivity(context, "file://" + file.getAbsolutePath(), null, info.getPostTime() + info.getLocalName());
            } else {
                String shareToPkgName = ""; // 分享文件给应用的包名
                String shareToPkgActName = ""; // 分享文件给应用的Activity

                if (shareTarget == 1) {
                    shareToPkgName = "com.tencent.mobileqq"; // QQ的包名
                    shareToPkgActName = "com.tencent.mobileqq.activity.JumpActivity"; // QQ的Activity
                } else if (shareTarget == 2) {
                    shareToPkgName = "com.tencent.mm"; // 微信的包名
                    shareToPkgActName = "com.tencent.mm.ui.tools.ShareImgUI"; // 微信的Activity
                } else if (shareTarget == 3) {
                    shareToPkgName = "";
                    shareToPkgActName = "";
                }

                String saveShareName = file.getAbsolutePath();
                String shareFilePath = AppConfig.audioDir + info.getLocalShareName();
                // As in the export path, the share copy is written into the audio folder under the
                // share name, and that copy is shared.
                FileUtil.copyFile(saveShareName, shareFilePath);

                shareFile(new File(shareFilePath), shareToPkgName, shareToPkgActName);
            }
        }

        /**
         * Start, progress and failure produce no UI feedback.
         */
        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
        }

        @Override
        public void onError(Progress progress) {
        }
    }
}
