/*
 * Listens for TSM service connection changes on behalf of a PaymentController. A connection is
 * forwarded to onTsmServiceConnected. A disconnection is logged as an error and reported with the
 * controller's current seName and seType, ERROR_NONE, and a disconnect message.
 */
package com.unionpay.service;

import android.util.Log;

import com.unionpay.UPSEInfoResp;
import com.unionpay.tsmservice.UPTsmAddon;
import com.unionpay.utils.LogUtil;

final class TsmConnectionCallback
  implements UPTsmAddon.UPTsmConnectionListener
{
  final PaymentController owner;

  TsmConnectionCallback(PaymentController controller)
  {
    this.owner = controller;
  }

  @Override
  public final void onTsmConnected()
  {
    LogUtil.log("uppay", "TsmService connected.");
    this.owner.onTsmServiceConnected();
  }

  @Override
  public final void onTsmDisconnected()
  {
    Log.e("uppay", "TsmService disconnected.");
    PaymentController.access$9000(this.owner, this.owner.seName, this.owner.seType,
        UPSEInfoResp.ERROR_NONE, "Tsm service disconnect");
  }
}
