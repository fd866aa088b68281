/*
 * Hosts three calculator pages, each a CalcFragment with mode money, price or number, under a
 * strip of three tab layouts. showTab greys all tabs and hides every existing page. It then
 * highlights the chosen tab and shows its page, or creates the page on first use and adds it under
 * a tag equal to its mode. onCreate picks those tags up again after the activity is recreated and
 * always opens the money tab. Back needs two presses within three seconds to pass through, and the
 * search key is swallowed.
 */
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

import app.calculator.JisuanmainSlot0ClickListener;
import app.calculator.JisuanmainSlot1ClickListener;
import app.calculator.JisuanmainSlot2ClickListener;
import app.calculator.CalcFragment;

public class JisuanmainActivity extends FragmentActivity {
	public RelativeLayout moneyTab, priceTab, numberTab;
    /**
     * Kept so showTab can change margins; each change is followed by setLayoutParams so the layout
     * applies it.
     */
    public LinearLayout.LayoutParams moneyTabParams, priceTabParams, numberTabParams;
    public FragmentManager fragmentManager;
    public CalcFragment moneyFragment, priceFragment, numberFragment;
    public TextView exitHint;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jisuanmain);
		exitHint = (TextView) findViewById(R.id.exittishi);
		exitHint.setVisibility(View.GONE);
        moneyTab = (RelativeLayout) findViewById(R.id.xuexi_layout);
        priceTab = (RelativeLayout) findViewById(R.id.detection_layout);
        numberTab = (RelativeLayout) findViewById(R.id.news_layout);
        moneyTabParams = (LinearLayout.LayoutParams) moneyTab.getLayoutParams();
        priceTabParams = (LinearLayout.LayoutParams) priceTab.getLayoutParams();
        numberTabParams = (LinearLayout.LayoutParams) numberTab.getLayoutParams();

        fragmentManager = getSupportFragmentManager();
        // After a rotation or a process restore the manager already holds the pages: they are
        // taken up again by tag, and their mode, a plain field, is set again.
        moneyFragment = (CalcFragment) fragmentManager.findFragmentByTag("money");
        priceFragment = (CalcFragment) fragmentManager.findFragmentByTag("price");
        numberFragment = (CalcFragment) fragmentManager.findFragmentByTag("number");
        if (moneyFragment != null) moneyFragment.mode = "money";
        if (priceFragment != null) priceFragment.mode = "price";
        if (numberFragment != null) numberFragment.mode = "number";
        moneyTab.setOnClickListener(new JisuanmainSlot0ClickListener(this));
        priceTab.setOnClickListener(new JisuanmainSlot1ClickListener(this));
        numberTab.setOnClickListener(new JisuanmainSlot2ClickListener(this));
        // Runs on every creation, restored or not, so the money tab is always shown first;
        // restored pages are hidden by showTab before money is shown.
        showTab(0);
    }

    /**
     * Static entry point that forwards only the index to showTab.
     */
    public static void selectTab(JisuanmainActivity activity, int index, int extra) {
        activity.showTab(index);
    }
    
    //切换 money、price、number 计算页
    public final void showTab(int index) {
        // Every tab is reset first to grey with margins left 0, top 0, right 2, bottom 2, so only
        // the chosen tab differs below: it is white and has a bottom margin of 0.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        moneyTab.setBackgroundResource(R.color.F1F1F1);
        priceTab.setBackgroundResource(R.color.F1F1F1);
        numberTab.setBackgroundResource(R.color.F1F1F1);
        moneyTabParams.setMargins(0, 0, 2, 2);
        moneyTab.setLayoutParams(moneyTabParams);
        priceTabParams.setMargins(0, 0, 2, 2);
        priceTab.setLayoutParams(priceTabParams);
        numberTabParams.setMargins(0, 0, 2, 2);
        numberTab.setLayoutParams(numberTabParams);
        if (moneyFragment != null)transaction.hide(moneyFragment);
        if (priceFragment != null)transaction.hide(priceFragment);
        if (numberFragment != null)transaction.hide(numberFragment);
        // For example, the first showTab(1) hides money, creates price with mode "price" and adds
        // it to R.id.content tagged "price". An index outside 0 to 2 leaves all tabs grey and all
        // pages hidden.
        switch (index) {
            case 0:
                moneyTab.setBackgroundResource(R.color.white);
                moneyTabParams.setMargins(0, 0, 2, 0);
                moneyTab.setLayoutParams(moneyTabParams);
                if (moneyFragment != null)transaction.show(moneyFragment);
                else {
                    moneyFragment = new CalcFragment();
                    moneyFragment.mode = "money";
                    transaction.add(R.id.content, moneyFragment, "money");
                }
                break;
            case 1:
                priceTab.setBackgroundResource(R.color.white);
                priceTabParams.setMargins(0, 0, 2, 0);
                priceTab.setLayoutParams(priceTabParams);
                if (priceFragment != null)transaction.show(priceFragment);
                else {
                    priceFragment = new CalcFragment();
                    priceFragment.mode = "price";
                    transaction.add(R.id.content, priceFragment, "price");
                }
                break;
            case 2:
                numberTab.setBackgroundResource(R.color.white);
                numberTabParams.setMargins(0, 0, 2, 0);
                numberTab.setLayoutParams(numberTabParams);
                if (numberFragment != null)transaction.show(numberFragment);
                else {
                    numberFragment = new CalcFragment();
                    numberFragment.mode = "number";
                    transaction.add(R.id.content, numberFragment, "number");
                }
                break;
        }
        // commit schedules the hide, show and add on the main thread instead of applying them
        // before this returns.
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc only requests a collection.
        System.gc();
    }
    // The first back press only shows the exit hint for 3 seconds; a press while it is shown goes on to the default handling
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitHint.getVisibility() == View.GONE) {
                    exitHint.setVisibility(View.VISIBLE);
                    // Created on the main thread, so the delayed hide runs there; the runnable
                    // removes itself from the handler after hiding the hint.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                            public void run() {
                                exitHint.setVisibility(View.GONE);
                                handler.removeCallbacks(this);
                            }
                        }, 3000);
                    return true;
                }
                // Reached only while the hint is visible, so this press goes on to the default
                // handling.
                break;
            case KeyEvent.KEYCODE_SEARCH:
                // Returning true consumes the search key, so it does nothing here.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
