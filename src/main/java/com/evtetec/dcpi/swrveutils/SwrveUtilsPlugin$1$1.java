package com.evtetec.dcpi.swrveutils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Handles one message carrying GIDA and ISLAT, then stops its looper.
 */
class SwrveUtilsPlugin$1$1 extends Handler {
   final SwrveUtilsPlugin$1 owner;


   SwrveUtilsPlugin$1$1(SwrveUtilsPlugin$1 outer) {
      this.owner = outer;
   }

   public void handleMessage(final Message msg) {
      Bundle bundle = msg.getData();
      String gida = bundle.getString(SwrveUtilsInfo.GIDA);
      // A missing ISLAT key reads as 0, the same as isLatDisabled.
      int isLat = bundle.getInt(SwrveUtilsInfo.ISLAT);
      // GIDA is stored only when the read succeeded. isLat is always stored, marking collection
      // done.
      if(isLat != SwrveUtilsInfo.isLatException) {
         SwrveUtilsInfo.setGida(SwrveUtilsPlugin._context, gida);
      } else {
         Log.d("SwrveUtils", "isLat Exception, no GIDA available");
      }

      SwrveUtilsInfo.setIsLat(SwrveUtilsPlugin._context, isLat);
      // Stops this thread's loop, so later messages are not handled.
      Looper.myLooper().quit();
   }
}
