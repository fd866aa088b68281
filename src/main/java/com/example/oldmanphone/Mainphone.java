/*
 * Hosts three tab fragments (dial, contacts and call records) in R.id.content and switches among
 * them with hide and show transactions rather than replacing them. onCreate hides tabs turned off
 * by settings 20 and 21, and recovers fragments by tag. It picks the start tab from setting 3 or a
 * notification extra, then calls showTab. showTab records the index in currentTab and setting 3,
 * and onActivityResult uses currentTab to forward results to the visible fragment.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.CallRecordFragment;
import app.calculator.DbHelper;
import app.calculator.ContactFragment;
import app.calculator.ContactHelper;
import app.calculator.MainphoneSlot0ClickListener;
import app.calculator.MainphoneSlot1ClickListener;
import app.calculator.MainphoneSlot2ClickListener;
import app.calculator.PhoneDialFragment;

public class Mainphone extends FragmentActivity {
    public View dialLayout;
    public View contactsLayout;
    public View callRecordLayout;
    public TextView dialText;
    public TextView contactsText;
    public TextView callRecordText;
    public FragmentManager fragmentManager;
    public PhoneDialFragment dialFragment;
    public ContactFragment contactsFragment;
    public CallRecordFragment callRecordFragment;

    // 当前显示的 Fragment 索引
    public int currentTab = -1;

    /**
     * Used by the return button; closes with the same slide animations as Back.
     */
    public static void closeActivity(Mainphone mainphoneScreen) {
        mainphoneScreen.finish();
        mainphoneScreen.overridePendingTransition(R.anim.out, R.anim.out_from_left);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mainphone);
        ((ImageButton) findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Mainphone.closeActivity(Mainphone.this);
            }
        });
        // ContactHelper.init runs only when DbHelper.dbPath is still null at this point.
        if (DbHelper.dbPath == null) {
            ContactHelper.init(this);
        }
        contactsLayout = findViewById(R.id.contacts_layout);
        dialLayout = findViewById(R.id.message_layout);
        callRecordLayout = findViewById(R.id.news_layout);
        if (SettingsStore.getSetting(20).equals("0")) {
            dialLayout.setVisibility(View.GONE);
        }
        if (SettingsStore.getSetting(21).equals("0")) {
            callRecordLayout.setVisibility(View.GONE);
        }
        // With dial and call records both hidden only contacts remain, so the whole tab bar is
        // hidden.
        if (dialLayout.getVisibility() == View.GONE && callRecordLayout.getVisibility() == View.GONE) {
            ((LinearLayout) findViewById(R.id.menulayout)).setVisibility(View.GONE);
        }
        dialText = (TextView) findViewById(R.id.message_text);
        contactsText = (TextView) findViewById(R.id.contacts_text);
        callRecordText = (TextView) findViewById(R.id.news_text);
        dialLayout.setOnClickListener(new MainphoneSlot0ClickListener(this));
        contactsLayout.setOnClickListener(new MainphoneSlot1ClickListener(this));
        callRecordLayout.setOnClickListener(new MainphoneSlot2ClickListener(this));
        fragmentManager = getSupportFragmentManager();
        // After a re-creation the fragment manager has restored the tabs' fragments; they are
        // taken up again by their tags rather than added a second time.
        dialFragment = (PhoneDialFragment) fragmentManager.findFragmentByTag("0");
        contactsFragment = (ContactFragment) fragmentManager.findFragmentByTag("1");
        callRecordFragment = (CallRecordFragment) fragmentManager.findFragmentByTag("2");
        AppSettings.missedCalls = 0;
        int currTab = 0;
        String ct = SettingsStore.getSetting(3);
        int t;
        // An empty setting 3 means tab 0.
        if (ct.length() > 0) {
            t = Integer.valueOf(ct);
        } else {
            t = 0;
        }
        // A saved tab that is now hidden falls back to contacts; for example, a saved "2" with
        // setting 21 equal to "0" opens tab 1.
        if (t == 0 && dialLayout.getVisibility() == View.GONE || t == 2 && callRecordLayout.getVisibility() == View.GONE) {
            t = 1;
        }
        currTab = t;
        // Check if launched from a notification
        int callType = 0;
        Bundle bn = getIntent().getExtras();
        if (bn != null) {
            String n = bn.getString("notification");
            // A "notification" extra of "1" overrides the saved tab with call records and passes
            // mode 1.
            if ("1".equals(n)) {
                currTab = 2;
                callType = 1;
            }
        }
        showTab(currTab, callType);
    }

    public final void showTab(int index, int notificationMode) {
        // 重置所有标签颜色
        dialText.setTextColor(Color.parseColor("#F1F1F1"));
        contactsText.setTextColor(Color.parseColor("#F1F1F1"));
        callRecordText.setTextColor(Color.parseColor("#F1F1F1"));
        // 隐藏所有 Fragment，准备显示选中的那个
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fragments not yet created are null and are skipped; only the chosen one is shown or
        // added.
        if (dialFragment != null) {
            transaction.hide(dialFragment);
        }
        if (contactsFragment != null) {
            transaction.hide(contactsFragment);
        }
        if (callRecordFragment != null) {
            transaction.hide(callRecordFragment);
        }
        currentTab = index;
        // Index 3 is not saved, and since no case below matches it, every tab stays hidden.
        if (index != 3) {
            SettingsStore.setSetting(String.valueOf(index), 3);
        }
        switch (index) {
            case 0:
                dialText.setTextColor(Color.parseColor("#FFBF55"));
                if (dialFragment != null) {
                    transaction.show(dialFragment);
                } else {
                    dialFragment = new PhoneDialFragment();
                    transaction.add(R.id.content, dialFragment, "0");
                }
                break;
            case 1:
                contactsText.setTextColor(Color.parseColor("#FFBF55"));
                if (contactsFragment != null) {
                    transaction.show(contactsFragment);
                } else {
                    contactsFragment = new ContactFragment();
                    transaction.add(R.id.content, contactsFragment, "1");
                }
                break;
            case 2:
                callRecordText.setTextColor(Color.parseColor("#FFBF55"));
                if (callRecordFragment != null) {
                    transaction.show(callRecordFragment);
                } else {
                    callRecordFragment = new CallRecordFragment();
                    // The mode reaches the fragment only when it is created here; an existing
                    // call-records fragment is just shown.
                    callRecordFragment.callType = notificationMode;
                    transaction.add(R.id.content, callRecordFragment, "2");
                }
                break;
        }
        transaction.commit();
    }

    /**
     * 重写 onActivityResult，将结果转发给当前显示的 Fragment 处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment of the visible tab receives the result.
        if (currentTab == 0) {
            dialFragment.onActivityResult(requestCode, resultCode, data);
        } else if (currentTab == 1) {
            contactsFragment.onActivityResult(requestCode, resultCode, data);
        } else if (currentTab == 2) {
            callRecordFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While AppSettings.taskRunning is true, Back is consumed without closing.
            if (AppSettings.taskRunning) {
                return true;
            }
            finish();
            overridePendingTransition(R.anim.out, R.anim.out_from_left);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static entry point that switches tabs from outside the activity.
     */
    public static void switchTab(Mainphone mainphoneScreen, int index, int notificationMode) {
        mainphoneScreen.showTab(index, notificationMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the activity's references to the three tab fragments when it is destroyed.
        dialFragment = null;
        contactsFragment = null;
        callRecordFragment = null;
        System.gc();
    }
}
