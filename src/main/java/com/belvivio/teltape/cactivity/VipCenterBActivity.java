/*
 * Runs the VIP purchase screen: it loads the purchasable items from DRGetVipItem.ashx into a list
 * framed by a header picture and footer texts, lets the user pick one, and submits an order
 * through DRAddVipOrder.ashx. After choosing a payment method in VipPayDialog, payType is set and
 * submitOrder reads the item at selectedIndex. submitOrder then checks the returned money token
 * and hands the order to AlipayPayment or WxPayHelper. A payment reported as successful sets
 * RESULT_OK and closes the screen.
 */
package com.belvivio.teltape.cactivity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.VipItemAdapter;
import com.belvivio.teltape.pay.alipay.AlipayPayment;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.cbean.PayInfo;
import com.belvivio.teltape.cbean.VipBuyExtInfo;
import com.belvivio.teltape.cbean.VipBuyInfo;
import com.belvivio.teltape.cview.popup.VipPayDialog;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;
import com.belvivio.teltape.wxpay.WxPayHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VipCenterBActivity extends BaseSimpleCActivity {

    private ListView vipListView;  //列表字段

    //列表头和尾
    private View headerView;  //列表头部文件
    private ImageView vipPicView;  //VIP图片
    private View footerView;  //列表尾部文件
    private TextView payButton;  //支付
    private TextView footerDesText;  //底部描述信息
    private TextView footerSubText;  //底部子描述信息

    //数据
    private List<VipBuyInfo> vipBuyInfos;  //VIP购买信息
    private VipBuyExtInfo vipBuyExtInfo;  //购买信息的扩展信息
    private VipItemAdapter vipAdapter;  //适配器
    /**
     * Index into the adapter's data list, not a ListView position; submitOrder uses it directly
     * with get().
     */
    private int selectedIndex;  //当前选中项

    private VipPayDialog payDialog;  //支付选项对话框
    private int payType = 1;  //支付方式, 1:支付宝, 2:微信
    /**
     * Read from the item reply and passed to VipPayDialog when it is created.
     */
    private int wxPayFlag = 0;  //服务端返回的微信支付标记

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_vip_center);
        initViews();
        setListeners();
        loadVipItems();
    }

    private void initViews() {
        titleText.setText(R.string.str_member_center);
        leftIcon.setVisibility(View.VISIBLE);
        vipListView = (ListView) findViewById(R.id.lv_vipcenter);
        headerView = LayoutInflater.from(context).inflate(R.layout.view_c_vipcenter_header, null);
        vipPicView = (ImageView) headerView.findViewById(R.id.iv_vip_pic);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vipPicView.getLayoutParams();
        // The header picture is given a height of three fifths of the screen width, e.g. 1080 px
        // wide gives 648 px.
        layoutParams.height = UiUtil.getScreenWidth(context) * 3 / 5;
        vipPicView.setLayoutParams(layoutParams);

        footerView = LayoutInflater.from(context).inflate(R.layout.view_c_vipcenter_footer, null);
        payButton = (TextView) footerView.findViewById(R.id.tv_pay);
        footerDesText = (TextView) footerView.findViewById(R.id.tv_footer_des);
        footerSubText = (TextView) footerView.findViewById(R.id.tv_footer_des1);

        // vipBuyInfos is not loaded yet at this point; the adapter receives the real list later
        // through setData.
        vipAdapter = new VipItemAdapter(context, vipBuyInfos);
        // Header and footer are added as non-selectable, so taps on them do not reach the item
        // listener, and the header takes ListView position 0.
        vipListView.addHeaderView(headerView, null, false);
        vipListView.addFooterView(footerView, null, false);
        vipListView.setAdapter(vipAdapter);
    }

    private void setListeners() {
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        vipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so the first item at position 1 maps to index 0; the
                // guard drops any header position.
                selectedIndex = position - 1;
                if (selectedIndex < 0) {
                    return;
                }
                vipAdapter.setSelected(selectedIndex);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new dialog is built on every tap; the chosen row's view id picks the pay type,
                // and the dialog is dismissed before the order is submitted.
                payDialog = new VipPayDialog(context, wxPayFlag, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (payDialog != null) {
                            payDialog.dismiss();
                        }
                        switch (view.getId()) {
                            case R.id.ll_alipay:
                                payType = 1;
                                submitOrder();
                                break;
                            case R.id.ll_wxpay:
                                payType = 2;
                                submitOrder();
                                break;
                        }
                    }
                });
                payDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    //获取VIP项目信息
    private void loadVipItems() {
        long _time = new Date().getTime();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("timestamp", "" + _time);
        requestParams.put("userid", "" + userId);
        // The token is derived from the same userId and timestamp sent in this request.
        requestParams.put("token", TokenBuilder.buildToken(userId, _time));
        HttpPostUtil.post(context, "DRGetVipItem.ashx", requestParams, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // -999 remains only if the reply is not JSON and later triggers the
                // connection-error toast; a missing "code" counts as 1, i.e. success.
                int code = -999;
                String des = "";
                try {
                    JSONObject resultObject = new JSONObject(result);
                    code = resultObject.optInt("code", 1);
                    des = resultObject.optString("des");
                    vipBuyExtInfo = JSON.parseObject(resultObject.optString("ext"), VipBuyExtInfo.class);
                    vipBuyInfos = JSON.parseArray(resultObject.optString("result"), VipBuyInfo.class);
                    // Read last, so an ext block that fails to parse leaves wxPayFlag unchanged
                    // while the item list above may already be set.
                    wxPayFlag = vipBuyExtInfo.getWXPay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        payButton.setVisibility(View.VISIBLE);
                        vipAdapter.setData(vipBuyInfos);
                        // The server's default id is used as the selected index into the list as
                        // it stands, with no offset applied.
                        selectedIndex = vipBuyExtInfo.getDefaultID();
                        vipAdapter.setSelected(selectedIndex);
                        // Each optional text in the ext block controls its own view: empty hides
                        // it, otherwise it is shown. des3 is loaded as an image into the header
                        // picture with Glide.
                        if (!TextUtils.isEmpty(vipBuyExtInfo.getDes2())) {
                            footerDesText.setText(vipBuyExtInfo.getDes2());
                            footerDesText.setVisibility(View.VISIBLE);
                        } else {
                            footerDesText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(vipBuyExtInfo.getDes3())) {
                            vipPicView.setVisibility(View.VISIBLE);
                            Glide.with(context).load(vipBuyExtInfo.getDes3()).into(vipPicView);
                        } else {
                            vipPicView.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(vipBuyExtInfo.getDes4())) {
                            footerSubText.setText(vipBuyExtInfo.getDes4());
                            footerSubText.setVisibility(View.VISIBLE);
                        } else {
                            footerSubText.setVisibility(View.GONE);
                        }
                    } else if (code == -999) {
                        // Server-side failure codes show the server's "des" text, but only when it
                        // is non-empty.
                        UiUtil.showToastById(context, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        UiUtil.showToast(context, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //提交订单
    private void submitOrder() {
        // Uses the index last set by a tap or by the server default; the adapter's list is cast
        // back to VipBuyInfo.
        VipBuyInfo vipBuyInfo = (VipBuyInfo) vipAdapter.getData().get(selectedIndex);
        long _time = new Date().getTime();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("timestamp", "" + _time);
        requestParams.put("userid", "" + userId);
        requestParams.put("itemid", vipBuyInfo.getVipID());
        requestParams.put("paytype", "" + payType);
        requestParams.put("token", TokenBuilder.buildToken(userId, _time));
        HttpPostUtil.post(context, "DRAddVipOrder.ashx", requestParams, new HttpCallback() {
            @Override
            public void onResult(String result) {
                int code = -999;
                String des = "";
                PayInfo payInfo = null;
                try {
                    JSONObject resultObject = new JSONObject(result);
                    code = resultObject.optInt("code", 1);
                    des = resultObject.optString("des");
                    payInfo = JSON.parseObject(resultObject.optString("result"), PayInfo.class);
                    // The returned app id is stored in settings as soon as the reply parses,
                    // before the code or the money token is checked.
                    settingsPrefs.edit().putString(AppConfig.wxAppIdKey, payInfo.getWXID()).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The price is checked against a token computed from this request's timestamp;
                    // a mismatch forces code to -999, so the user sees the connection-error toast
                    // and no payment starts. If payInfo is null, this line throws and the outer
                    // catch only logs it.
                    if (!TokenBuilder.buildMoneyToken("" + _time, payInfo.getPrice()).equals(payInfo.getMoneyToken())) {
                        code = -999;
                    }
                    if (code > 0) {
                        String orderID = payInfo.getOrderID();
                        String alPrivateKey = payInfo.getPrivateKey();
                        String alPartner = payInfo.getPartner();
                        String alSeller = payInfo.getSeller();
                        String wxPartner = payInfo.getWXPartner();
                        String wxKey = payInfo.getWXKey();
                        // Fields for both payment paths are read from the reply; only the ones for
                        // the chosen payType are passed on.
                        if (payType == 1) {
                            AlipayPayment payment = new AlipayPayment((Activity) context, alPrivateKey,
                                    alPartner, alSeller, vipBuyInfo.getVipTitle(),
                                    orderID, payInfo.getPrice());
                            payment.pay();
                            // On success, a toast is shown, RESULT_OK is returned to the caller
                            // and the screen is closed.
                            payment.setPayCallback(new AlipayPayment.AlipayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    UiUtil.showToastById(context, R.string.pay_success);
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } else if (payType == 2) {
                            // The price string is turned into the smallest currency unit, e.g.
                            // "12.5" gives 1250.0 before formatNumber; an unparsable price leaves
                            // money at 0.
                            double money = 0;
                            try {
                                money = Double.parseDouble(payInfo.getPrice());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            WxPayHelper payHelper = new WxPayHelper((Activity) context, wxPartner,
                                    wxKey, vipBuyInfo.getVipTitle(), orderID,
                                    UiUtil.formatNumber(money * 100), true);
                            // The callback is registered on the WxPayHelper class, not on
                            // payHelper, and is set before pay is called.
                            WxPayHelper.setPayCallback(new WxPayHelper.PayCallback() {
                                @Override
                                public void onPayDone() {
                                    UiUtil.showToast(context, getResources().getString(R.string.pay_success));
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            payHelper.pay();
                        }
                    } else if (code == -999) {
                        UiUtil.showToastById(context, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        UiUtil.showToast(context, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
