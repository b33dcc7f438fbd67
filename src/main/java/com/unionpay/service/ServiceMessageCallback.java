/*
 * Handler callback for a PaymentController. Error messages (what 1) and result bundles (what 4000)
 * first remove any queued timeout (what 4) and then pass their payload on. The timeout itself
 * reports ERROR_TIMEOUT for arg1 and triggers another controller step.
 */
package com.unionpay.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unionpay.UPSEInfoResp;
import com.unionpay.utils.LogUtil;

final class ServiceMessageCallback
  implements Handler.Callback
{
  final PaymentController owner;

  ServiceMessageCallback(PaymentController controller)
  {
    this.owner = controller;
  }

  @Override
  public final boolean handleMessage(Message message)
  {
    switch (message.what)
    {
    case 1:
      // Removing what 4 here keeps a later timeout from also reporting after this error.
      this.owner.handler.removeMessages(4);
      LogUtil.log("uppay", "msg error");
      PaymentController.access$7800(this.owner, message.arg1, (String) message.obj);
      break;
    case 4:
      LogUtil.log("uppay", "timeout");
      PaymentController.access$7800(this.owner, message.arg1, UPSEInfoResp.ERROR_TIMEOUT);
      PaymentController.access$11800(this.owner);
      break;
    case 4000:
      // Same timeout cancellation on success, before the bundle is handed over.
      this.owner.handler.removeMessages(4);
      Bundle bundle = (Bundle) message.obj;
      PaymentController.access$8400(this.owner, bundle);
      break;
    default:
      break;
    }
    return false;
  }
}
