/*
 * Shows a splash screen with today's date and, when the adname extra is missing, empty or "1",
 * loads a splash ad through the com.qq.e SDK. On API 23+ with extras it first requests
 * READ_PHONE_STATE if missing and loads from onRequestPermissionsResult; otherwise it loads at
 * once. A non-"1" adname skips the ad and closes after the minimum display time. SDK callbacks
 * show the ad once loaded, hide the placeholder and update the skip text. Dismissal and no-ad both
 * lead into finishIfReady, whose splashDone flag is shared with onPause and onResume so the screen
 * closes only while in front.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogoActivity extends Activity implements SplashADListener, View.OnClickListener {

  public ViewGroup splashContainer;

  public SplashAD splashAd;
  public TextView skipView;
  public ImageView splashHolder;
  /**
   * Replaced by a non-empty "postid" extra before any ad is loaded.
   */
  public String posId = "YOUR_SPLASH_POS_ID";

  public boolean hasExtras = false;
  public boolean adLoadedShown = false;

  /**
   * 是否拉取全屏类型的开屏广告
   */
  public boolean fullScreenMode = false;

  // 开屏最小展示时长（毫秒）
  public int minDisplayMs = 3000;
  /**
   * Set when an ad load starts, or in onCreate when no ad is used; scheduleFinish measures the
   * minimum display time from it.
   */
  public long startTime = 0;
  public Handler handler = new Handler(Looper.getMainLooper());
  public TextView dateView;
  public CheckBox showAdCheck;

//////////////////////////////////////////////////////////////////////
  public boolean adClicked;            // 广告是否已点击
  public boolean skipChecked;          // 复选框是否勾选
  public boolean adPresented;         // 广告已展现
  /**
   * 0 shows the checkbox at once and 1 shows it when the ad presents. The default 3 applies only
   * without extras; with extras, a missing "oknums" reads as 0.
   */
  public int okNums = 3;                     // 控制复选框何时显示
  /**
   * Passed as the last SplashAD constructor argument, with null turned into 0.
   */
  public Integer adPosition = 0;
//////////////////////////////////////////////////////////////////////

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 隐藏顶部状态条
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_logo);
    splashHolder = (ImageView) findViewById(R.id.splash_holder);
    splashContainer = (ViewGroup) findViewById(R.id.splash_container);
    skipView = (TextView) findViewById(R.id.skip_view);
    skipView.setVisibility(View.INVISIBLE);
    showAdCheck = findViewById(R.id.Nshowadbtn);
    showAdCheck.setVisibility(View.INVISIBLE);
    showAdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  @Override
  public void onCheckedChanged(CompoundButton view, boolean b) {
      skipChecked = b;
    }
  });
    dateView = findViewById(R.id.dateview);
    // Calendar.MONTH is zero-based, hence the +1.
    dateView.setText(Calendar.getInstance().get(Calendar.YEAR)+"年"+(Calendar.getInstance().get(Calendar.MONTH)+1)+"月"+Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+"日");

    boolean loadAdNow = true;
    hasExtras = false;
    Bundle extras = this.getIntent().getExtras();
    String adname = "1";
    if (extras != null) {
      adname = extras.getString("adname");
      if (TextUtils.isEmpty(adname))
        adname = "1";
      TextUtils.isEmpty(extras.getString("appid"));
      String posId = extras.getString("postid");
      if (!TextUtils.isEmpty(posId)) {
        this.posId = posId;
      }
      okNums = extras.getInt("oknums");
      hasExtras = true;
    }
    if (okNums == 0) {
      showAdCheck.setVisibility(View.VISIBLE);
    }

    if (adname.equals("1")) {
      // The permission check runs only on API 23+ when the activity was started with extras;
      // otherwise the ad loads straight away.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasExtras) {
        String[] permission = {Manifest.permission.READ_PHONE_STATE};
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < permission.length; i++) {
          String p1 = permission[i];
          if (LogoActivity.this.checkSelfPermission(p1) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(p1);
          }
        }
        if (mPermissionList.size() != 0) {
          //有权限没有通过，需要申请
          String [] requestPermission = new String[mPermissionList.size()];
          //将List转为数组
          mPermissionList.toArray(requestPermission);
          // Loading is deferred here; onRequestPermissionsResult matches code 1024 and starts it.
          requestPermissions(requestPermission, 1024);
          loadAdNow = false;
        }
        if (loadAdNow) {
          loadSplashAd(this, this.posId, this);
        }
      } else {
        loadSplashAd(this, this.posId, this);
      }
    } else {

      // With no ad, the clock starts now and the screen closes after minDisplayMs.
      startTime = System.currentTimeMillis();

      scheduleFinish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1024) {
      // The ad is loaded whatever the user granted.
      loadSplashAd(this, this.posId, this);
    }
  }

  public final void scheduleFinish() {
    long elapsed = System.currentTimeMillis() - startTime;
    // For example, 1200 ms elapsed gives a 1800 ms delay, and 3500 ms elapsed gives 1 ms.
    long delay = elapsed > minDisplayMs ? 1 : (minDisplayMs - elapsed);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Setting splashDone first makes the finishIfReady call close the screen immediately.
        splashDone = true;
        finishIfReady();
      }
    }, delay);
  }

  /**
   * 拉取开屏广告
   *
   * @param activity  展示广告的activity
   * @param posId     广告位ID
   * @param listener  广告状态监听器
   */
  public final void loadSplashAd(Activity activity, String posId, SplashADListener listener) {
    startTime = System.currentTimeMillis();
    splashAd = new SplashAD(activity, posId, listener, adPosition == null ? 0 : adPosition);
    if (fullScreenMode) {
      splashAd.setDeveloperLogo(getIntent().getIntExtra("developer_logo", 0));
    }
    Map<String, String> adExtra = new HashMap<String, String>();
    adExtra.put("custom_key", "splash");

    LoadAdParams params = new LoadAdParams();
    params.setDevExtra(adExtra);
    splashAd.setLoadAdParams(params);


    if (fullScreenMode) {
      // Only fetches; onADLoaded puts the ad into splashContainer.
      splashAd.fetchFullScreenAdOnly();
    } else {
      splashAd.fetchAdOnly();
    }
  }


  /**
   * 预留的广告视图准备方法（当前为空）
   */
  public final void prepareAdView() {

  }

  /**
   * 广告点击回调
   */
  @Override
  public void onADClicked() {
    adClicked = true;
    // Announces the click with the ACTION_ADCLICK broadcast action.
    sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
  }

  /**
   * 广告展示回调
   */
  @Override
  public void onADPresent() {
    splashHolder.setVisibility(View.INVISIBLE);
    adPresented = true;
    if (okNums == 1) {
      showAdCheck.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 广告被关闭回调
   */
  @Override
  public void onADDismissed() {
    // While a landing page has the splash paused this only marks it done; onResume then closes.
    finishIfReady();
  }

  /**
   * 无广告回调
   */
  @Override
  public void onNoAD(AdError error) {
    // With no ad, the screen closes once minDisplayMs has passed since the load started.
    scheduleFinish();
  }

  /**
   * 广告曝光回调
   */
  @Override
  public void onADExposure() {
    splashHolder.setVisibility(View.INVISIBLE);
  }

  /**
   * 广告剩余展示时间回调
   *
   * @param millisUntilFinished 剩余毫秒数
   */
  @Override
  public void onADTick(long millisUntilFinished) {
    // Rounds to whole seconds; for example, 2600 ms gives 2.6, which shows as "跳过 3".
    skipView.setText(String.format("跳过 %d", Math.round(millisUntilFinished / 1000f)));
  }

  /**
   * 广告加载完毕回调
   */
  @Override
  public void onADLoaded(long expireTimestamp) {

    splashHolder.setVisibility(View.INVISIBLE);

    prepareAdView();

    // 加载完成后立即展示开屏广告
    if (!adLoadedShown) {
      if (fullScreenMode) {
        splashAd.showFullScreenAd(splashContainer);
      } else {
        splashAd.showAd(splashContainer);
      }
    }
  }

  @Override
  public void onClick(View view) {

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes a pending scheduleFinish runnable so it cannot run after destruction.
    handler.removeCallbacksAndMessages(null);
    splashContainer.removeAllViews();
    splashContainer = null;
    splashAd = null;
    System.gc();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back and Home are consumed, so neither closes the splash.
    if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  ////////////////////////////////////////////////////////////
  public boolean splashDone;           // the ad is done(dismissed or error happen)
  /**
   * The first call only marks the splash done; the next call finishes. The result adds 1 for a
   * ticked checkbox and 2 for a presented ad, giving 1, 2 or 3, and it is set only when one of
   * them applies.
   */
  public final void finishIfReady() {
    if (splashDone) {
      int result = 0;
      if (skipChecked)
          result = 1;
      if (adPresented)
        result += 2;
      if (skipChecked || adPresented) {
        setResult(result);
      }
      finish();
      overridePendingTransition(-1, -1);
    } else {
      // mark as done; the next call will finish
      splashDone = true;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // While paused, for example on an ad landing page, a dismissal only sets the flag instead of
    // closing.
    splashDone = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A dismissal during the pause left splashDone true, so the screen closes here. Otherwise the
    // flag is set so the next finishIfReady call closes at once.
    if (splashDone) {
      // Splash already done
      finishIfReady();
    }
    splashDone = true;
  }
}
