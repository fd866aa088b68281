/*
 * Confirmation screen shown before a call is placed. It displays the prompt text from the "titext"
 * extra and keeps the "phoneNumber" extra. The OK button passes the number to
 * ContactHelper.dialNumber, and the cancel button simply closes the screen. Every close calls
 * overridePendingTransition(-1, -1) right after finish().
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.calculator.ContactHelper;

public class callblacktishi extends Activity {
    public String titext;
    public String phoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
        setContentView(R.layout.activity_callblacktishi);

        Bundle bundle = getIntent().getExtras();//获得跳转值
        if (bundle != null) {
            phoneNumber = bundle.getString("phoneNumber");
            titext=bundle.getString("titext");//提示文字
        }

        TextView messagetxt=(TextView)findViewById(R.id.messagetxt);
        messagetxt.setText(titext);

        ImageButton okbtn=(ImageButton)findViewById(R.id.okbtn);
        Button cancelbtn=(Button) findViewById(R.id.cancelbtn);

        okbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {//继续呼出
                // The screen closes only when dialNumber returns true. On false it stays open, so
                // the user can press OK again or cancel.
                if (ContactHelper.dialNumber(callblacktishi.this, phoneNumber)) {
                    callblacktishi.this.finish();
                    callblacktishi.this.overridePendingTransition(-1, -1);
                }

            }
        });

        cancelbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {//取消呼出
                callblacktishi.this.finish();
                callblacktishi.this.overridePendingTransition(-1, -1);
            }
        });

    }


}
