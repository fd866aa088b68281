package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 消息框：显示 title、messagetxt，确定按钮 okbtntxt，取消按钮 cancelbtntxt（为空时不显示），
 * 图标 icontype。确定返回 resultCode（为 0 时返回 20000）并带回 resultvalue，取消返回 20001；
 * 没有取消按钮且 resultCode 为 0 的提示框返回 RESULT_CANCELED。
 */
public class Messagebox extends Activity {
    public static final int RESULT_OK_DEFAULT = 20000;
    public static final int RESULT_CANCEL = 20001;
    public int resultCode = 0;
    public String resultValue;
    public Button cancelbtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagebox);
        Bundle data = getIntent().getExtras();
        if (data == null) data = new Bundle();
        resultCode = data.getInt("resultCode", 0);
        resultValue = data.getString("resultvalue");
        ((TextView) findViewById(R.id.title)).setText(data.getString("title", ""));
        ((TextView) findViewById(R.id.messagetxt)).setText(data.getString("messagetxt", ""));
        ImageView icon = findViewById(R.id.icon);
        switch (data.getInt("icontype", 0)) {
            case 1:
                icon.setImageResource(android.R.drawable.ic_dialog_alert);
                break;
            case 2:
                icon.setImageResource(android.R.drawable.ic_dialog_info);
                break;
            case 3:
                icon.setImageResource(android.R.drawable.ic_menu_help);
                break;
            default:
                icon.setVisibility(View.GONE);
        }
        Button okbtn = findViewById(R.id.okbtn);
        String okText = data.getString("okbtntxt", "");
        if (!okText.isEmpty()) okbtn.setText(okText);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(resultCode == 0 ? RESULT_OK_DEFAULT : resultCode);
            }
        });
        cancelbtn = findViewById(R.id.cancelbtn);
        String cancelText = data.getString("cancelbtntxt", "");
        if (cancelText.isEmpty()) {
            cancelbtn.setVisibility(View.GONE);
        } else {
            cancelbtn.setText(cancelText);
        }
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(RESULT_CANCEL);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键等同取消
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close(RESULT_CANCEL);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void close(int code) {
        Intent intent = new Intent();
        intent.putExtra("resultvalue", resultValue);
        // 只有确定按钮、请求码为 0 的是提示框：没有可确认的事，返回 RESULT_CANCELED
        setResult(cancelbtn.getVisibility() == View.GONE && resultCode == 0 ? RESULT_CANCELED : code, intent);
        finish();
    }
}
