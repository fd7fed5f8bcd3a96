/*
 * Dismisses the dialog when the Menu key is reported to this key listener.
 */
package com.ixrara.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 对话框里按下Menu键时使对话框消失！
 */
public class DialogKeyDismissListener implements DialogInterface.OnKeyListener {

   @Override
   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
         dialog.dismiss();
         break;
     default:
     }
      // Returning false leaves the key event unconsumed, so the dialog's normal key handling still
      // runs.
      return false;
   }
   
}
