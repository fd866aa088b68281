/*
 * Shows a lock-mode choice screen and reports the pick to the caller as the result code. The first
 * button returns 1, or 2 when setting 45 is "1". The second button returns 3, relabelled when
 * setting 46 holds a password. Cancel or Back closes without setting a result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.io.SettingsStore;

// 锁屏方式选择对话框
// 用户可以选择：
//   1 - 设置锁屏密码启动
//   2 - 取消密码锁屏
//   3 - 设置/修改密码
public class Locksel extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locksel);
        Button lockButton = findViewById(R.id.lockselbtn);
        Button passwordButton = findViewById(R.id.lockselbtn1);
        Button cancelButton = findViewById(R.id.cancelbtn);
        // 默认选项为"设置锁屏密码启动"（value=1）
        lockButton.setTag(Integer.valueOf(1));
        // 如果密码锁屏已开启（设置项 45 为 1），按钮文字改为"取消锁屏"（value=2）
        if (SettingsStore.getSetting(45).equals("1")) {
            lockButton.setTag(Integer.valueOf(2));
            lockButton.setText(R.string.unlocktext);
        }
        // 如果已设过密码，第二个按钮文字改为"修改密码"
        if (SettingsStore.getSetting(46).equals("") == false) {
            passwordButton.setText(getString(R.string.changepassword));
        }
        lockButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public final void exitScreen() {
        finish();
        overridePendingTransition(-1, -1);
    }

    @Override
    public void onClick(View v) {
        int type = 0;
        switch (v.getId()) {
            case R.id.lockselbtn:        // 设置锁屏（密码）/ 取消锁屏
                // Parses the tag set in onCreate; for example, with setting 45 equal to "1" the
                // tag is 2, so the result is 2.
                type = Integer.parseInt(v.getTag().toString());
                setResult(type);
                exitScreen();
                break;
            case R.id.lockselbtn1:       // 设置/修改密码
                type = 3;
                setResult(type);
                exitScreen();
                break;
            case R.id.cancelbtn:         // 取消
                // Closes without calling setResult, so the caller gets the default result.
                exitScreen();
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(-1, -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
