/*
 * Lets the user type a question and send it to the app's server. The submit handler disables its
 * button and then takes one of two paths. If the text is empty or there is no network, it reports
 * this in a message box and enables the button again. Otherwise it builds an ordered parameter map
 * and starts a ServerRequest for inquiry_save.php, whose reply goes to an InquiryResultListener
 * that holds this activity. A help button opens the Web screen with a server page, and a result
 * for request code 1 closes this screen.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.core.InquiryResultListener;
import app.calculator.ServerRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Inquiry extends Activity {
	public EditText inputBox;
    public Button submitButton;
    /**
     * Holds the request started by the latest successful submit and stays null until then.
     */
    public ServerRequest uploadTask = null;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 finishes this screen with the same transition close uses; other codes
            // are ignored.
            case 1: {
                    finish();
                    overridePendingTransition(-1, -1);
                }
        }
    }    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry);
        ImageButton returnBtn = (ImageButton) findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close(Inquiry.this);
            }
        });
        inputBox = (EditText) findViewById(R.id.editTextTextMultiLine);
        Button submitBtn = (Button) findViewById(R.id.submitbtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = false;
                // Disabled at once so repeated taps cannot start a second request; only the two
                // failure paths turn it back on, so after a send it stays disabled here.
                v.setEnabled(false);
                
                Inquiry ac = Inquiry.this;
                // Trimmed, so text of only spaces counts as empty, e.g. "   " becomes "".
                String content = ac.inputBox.getText().toString().trim();
                if (content.equals("")) {
                    ContactHelper.showMessageBox(ac, ac.getString(R.string.MessageTitle), ac.getString(R.string.inquirytitle), "", "", 1, "", 0);
                    ac.inputBox.requestFocus();
                    
                } else if (ContactHelper.getNetworkType(null) < 0) {
                    ContactHelper.showMessageBox(ac, ac.getString(R.string.MessageTitle), ac.getString(R.string.connectionErr), "", "", 1, "", 0);
                } else {
                    // LinkedHashMap keeps the keys in the order they are put, for whatever
                    // iterates the map.
                    HashMap<String, String> data = new LinkedHashMap<String, String>();
                    data.put("0-action", "inquiry");
                    data.put("0-DeviceSystem", "android");
                    data.put("0-Tag", "Magnifying");
                    data.put("0-Name", ac.getString(R.string.app_name) + AppSettings.localVersion);//软件名称
                    String brand = "";
                    try {
                        // BRAND is guarded against null so the text does not start with "null";
                        // the value sent is brand, a space, then model.
                        brand = (Build.BRAND != null ? Build.BRAND: "");
                    } catch (Exception ex) {}
                    data.put("0-brand", brand + " " + Build.MODEL);
                    data.put("0-version", String.valueOf(Build.VERSION.SDK_INT));//系统版本
                    data.put("0-Content", content);
                    // The server base comes from the app_url resource, and the script name is
                    // passed to execute.
                    uploadTask = new ServerRequest(ac.getString(R.string.app_url));
                    uploadTask.fetchListener = new InquiryResultListener(ac);
                    uploadTask.params = data;
                    uploadTask.execute("inquiry_save.php");
                    success = true;
                }
                if (!success) v.setEnabled(true);
            }});        
        Button heltbtn = (Button) findViewById(R.id.heltbtn);
        heltbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.app_url) + "APP/apphtml.php?action=showhtml&vid=2269&fontsize=18";
                Intent intent = new Intent();
                // If a Web activity is already in the task it is brought to the front instead of a
                // new one being started.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url", url);
                intent.putExtra("headtitle", getString(R.string.help));
                intent.setClass(Inquiry.this, Web.class);
                startActivity(intent);
            }
        });
    }

    /**
     * finish and then overridePendingTransition, the same pair the return button uses.
     */
    public static void close(Inquiry a) {
        a.finish();
        a.overridePendingTransition(-1, -1);
    }
}
