/*
 * Shows one order received as a serializable "order_info" extra: its price, a status text with a
 * matching colour, and a list of five title/description rows drawn by OrderProfileAdapter.
 * ButterKnife binds the views right after setContentView, before any of them is filled. If the
 * extra is missing, the views stay empty.
 */
package com.melnovan.mynt.uix.activity.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.uix.adapter.OrderProfileAdapter;
import com.melnovan.mynt.uix.base.ActionBarActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailActivity extends ActionBarActivity {

  @BindView(R.id.tv_price)
  TextView mTextPrice;
  @BindView(R.id.tv_status)
  TextView mTextStatus;
  @BindView(R.id.lv_detail)
  ListView mLvDetail;

  private OrderProfileAdapter mOrderProfileAdapter;

  public static void toActivity(Activity from, OrderInfo orderInfo) {
    Intent intent = new Intent(from, OrderDetailActivity.class);
    intent.putExtra("order_info", orderInfo);
    from.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_detail);
    ButterKnife.bind(this);

    // The cast result is null when the extra is absent, and then nothing below is filled in.
    OrderInfo orderInfo = (OrderInfo) getIntent().getSerializableExtra("order_info");
    if (orderInfo != null) {
      mTextPrice.setText(String.valueOf(orderInfo.getPrice()));

      // Only status 3 counts as success. Every other value shows the failure text and colour.
      boolean paySuccess = orderInfo.getStatus() == 3;
      mTextStatus.setText(paySuccess ? "充值成功" : "充值失败");
      mTextStatus.setTextColor(getResources().getColor(
          paySuccess ? R.color.charge_pay_success : R.color.charge_pay_fail
      ));

      List<OrderProfileAdapter.ProfileItem> dataList = new ArrayList<>();

      dataList.add(generateOrderProfile("购买时长", orderInfo.getChargeMonth() + "个月"));
      dataList.add(generateOrderProfile("订单号", orderInfo.getOrderNo()));
      // createTime is treated as seconds and widened to milliseconds with 1000L in long
      // arithmetic, so 86400 becomes 86400000 ms before formatting.
      dataList.add(generateOrderProfile("支付日期", DateFormat
          .format("yyyy-MM-dd", orderInfo.getCreateTime() * 1000L).toString()));
      dataList.add(generateOrderProfile("设备识别号", orderInfo.getSn()));
      // Pay method 2 gets one label and any other value gets the other, so an unknown method still
      // shows text.
      dataList.add(generateOrderProfile("支付方式",
          orderInfo.getPayMethod() == 2 ? "支付宝支付" : "微信支付"));

      mOrderProfileAdapter = new OrderProfileAdapter(this, dataList);
      mLvDetail.setAdapter(mOrderProfileAdapter);
    }

  }

  @Override
  public void onActionBarCreated(View actionbar, Bundle savedInstanceState) {
    super.onActionBarCreated(actionbar, savedInstanceState);

    mBtnLeft.setImageResource(R.drawable.ic_title_back);
    mTextTitle.setText("订单详情");
  }

  @Override
  protected void onActionBarBtnLeftClick(View v) {
    super.onActionBarBtnLeftClick(v);

    finish();
  }

  /**
   * Builds one list row by setting the item's public fields directly.
   */
  private OrderProfileAdapter.ProfileItem generateOrderProfile(@NonNull String title, @NonNull String description) {
    OrderProfileAdapter.ProfileItem profileItem = new OrderProfileAdapter.ProfileItem();
    profileItem.title = title;
    profileItem.description = description;
    return profileItem;
  }
}
