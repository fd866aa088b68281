package com.example.oldmanphone;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.calculator.ActionOneClickListener;
import app.calculator.ActionTwoClickListener;
import app.calculator.ActivityClickListener;
import app.calculator.CalcFragment;

/**
 * Calculator host with three tabs, each showing a CalcFragment in money, price or number mode.
 */
public class JisuanmainActivity extends FragmentActivity {
	public RelativeLayout studyLayout, detectionLayout, newsLayout;
    public LinearLayout.LayoutParams studyParams, detectionParams, newsParams;
    public FragmentManager fragmentManager;
    public CalcFragment moneyFragment, priceFragment, numberFragment;
    public TextView exitHint;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jisuanmain);
		exitHint = (TextView) findViewById(R.id.exittishi);
		exitHint.setVisibility(View.GONE);
        studyLayout = (RelativeLayout) findViewById(R.id.xuexi_layout);
        detectionLayout = (RelativeLayout) findViewById(R.id.detection_layout);
        newsLayout = (RelativeLayout) findViewById(R.id.news_layout);
        studyParams = (LinearLayout.LayoutParams) studyLayout.getLayoutParams();
        detectionParams = (LinearLayout.LayoutParams) detectionLayout.getLayoutParams();
        newsParams = (LinearLayout.LayoutParams) newsLayout.getLayoutParams();

        fragmentManager = getSupportFragmentManager();
        // After a rotation or a process restore the manager already holds the pages: they are
        // taken up again by tag, and their mode, a plain field, is set again.
        moneyFragment = (CalcFragment) fragmentManager.findFragmentByTag("money");
        priceFragment = (CalcFragment) fragmentManager.findFragmentByTag("price");
        numberFragment = (CalcFragment) fragmentManager.findFragmentByTag("number");
        if (moneyFragment != null) moneyFragment.mode = "money";
        if (priceFragment != null) priceFragment.mode = "price";
        if (numberFragment != null) numberFragment.mode = "number";
        studyLayout.setOnClickListener(new ActionOneClickListener(this));
        detectionLayout.setOnClickListener(new ActionTwoClickListener(this));
        newsLayout.setOnClickListener(new ActivityClickListener(this));
        showTab(0);
    }

    /**
     * The extra argument is ignored.
     */
    public static void selectTab(JisuanmainActivity activity, int index, int extra) {
        activity.showTab(index);
    }
    
    //切换 money、price、number 计算页
    public final void showTab(int index) {
        // Every tab is first reset to grey with a 2-pixel bottom margin. The chosen tab is then
        // set to white with no bottom margin.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        studyLayout.setBackgroundResource(R.color.F1F1F1);
        detectionLayout.setBackgroundResource(R.color.F1F1F1);
        newsLayout.setBackgroundResource(R.color.F1F1F1);
        studyParams.setMargins(0, 0, 2, 2);
        // The margin change takes effect only when the params are set on the view again.
        studyLayout.setLayoutParams(studyParams);
        detectionParams.setMargins(0, 0, 2, 2);
        detectionLayout.setLayoutParams(detectionParams);
        newsParams.setMargins(0, 0, 2, 2);
        newsLayout.setLayoutParams(newsParams);
        // All existing fragments are hidden first, so only the chosen one is visible after commit.
        if (moneyFragment != null)transaction.hide(moneyFragment);
        if (priceFragment != null)transaction.hide(priceFragment);
        if (numberFragment != null)transaction.hide(numberFragment);
        // 0 is money, 1 is price and 2 is number. Any other index leaves every fragment hidden and
        // every tab grey.
        switch (index) {
            case 0:
                studyLayout.setBackgroundResource(R.color.white);
                studyParams.setMargins(0, 0, 2, 0);
                studyLayout.setLayoutParams(studyParams);
                // Each fragment is created once and then only shown or hidden, so it keeps its
                // state across tab switches.
                if (moneyFragment != null)transaction.show(moneyFragment);
                else {
                    moneyFragment = new CalcFragment();
                    // Mode is set before the fragment is added, so it is in place before the
                    // fragment is attached.
                    moneyFragment.mode = "money";
                    transaction.add(R.id.content, moneyFragment, "money");
                }
                break;
            case 1:
                detectionLayout.setBackgroundResource(R.color.white);
                detectionParams.setMargins(0, 0, 2, 0);
                detectionLayout.setLayoutParams(detectionParams);
                if (priceFragment != null)transaction.show(priceFragment);
                else {
                    priceFragment = new CalcFragment();
                    priceFragment.mode = "price";
                    transaction.add(R.id.content, priceFragment, "price");
                }
                break;
            case 2:
                newsLayout.setBackgroundResource(R.color.white);
                newsParams.setMargins(0, 0, 2, 0);
                newsLayout.setLayoutParams(newsParams);
                if (numberFragment != null)transaction.show(numberFragment);
                else {
                    numberFragment = new CalcFragment();
                    numberFragment.mode = "number";
                    transaction.add(R.id.content, numberFragment, "number");
                }
                break;
        }
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
    // The first back press only shows the exit hint for 3 seconds; a press while it is shown goes on to the default handling
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitHint.getVisibility() == View.GONE) {
                    exitHint.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                            public void run() {
                                exitHint.setVisibility(View.GONE);
                                // Stops the exit hint window after 3 seconds, so the next back
                                // press shows the hint again.
                                handler.removeCallbacks(this);
                            }
                        }, 3000);
                    return true;
                }
                break;
            // The search key is consumed and does nothing here.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
