/*
 * Runs a three-digit lock-password screen: the keypad grid fills three digit boxes, shows a filled
 * box as "。" and keeps the real digit in the box's tag. After the third digit the grid is disabled
 * and verifyRunnable runs 300 ms later. Depending on step, it checks the old password against
 * setting 46, stores a first new entry in the static password field, or compares the confirmation
 * and saves it. It then clears the boxes and posts enableRunnable, which turns the grid back on
 * 500 ms later. onCreate picks the starting step from whether setting 46 is empty, and the dotype
 * extra decides what a correct old password leads to.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.io.SettingsStore;
import app.calculator.ContactHelper;

// 设置密码界面，支持三步式：输入旧密码 -> 输入新密码 -> 再次确认新密码
public class Lockpassword extends Activity implements View.OnClickListener {
    /**
     * Each digit box shows "." when empty and "。" when filled, and its tag holds the entered digit
     * or "" when empty.
     */
    public TextView digit1;   // 已输入的第一位密码
    public TextView digit2;   // 已输入的第二位密码
    public TextView digit3;   // 已输入的第三位密码
    public TextView titleText;  // 标题文本（提示用户当前该做什么）
    public TextView markText;   // 提示信息文本（显示错误提示）
    public Button cancelPasswordButton;       // 取消密码按钮
    public GridView keypadGrid;
    public String[] keys;
    public PasswordGridAdapter adapter;
    /**
     * Static, so it is shared by every instance of this screen; it holds the first new-password
     * entry from step 2 until step 3 compares the confirmation against it.
     */
    public static String password = "";       // 暂存输入的密码

    public int step = 0;                // 当前步骤：1=输入旧密码，2=输入新密码，3=再次确认密码
    /**
     * Read from the "dotype" extra. On a correct old password, 1 returns result 22 and closes, and
     * 2 moves on to entering a new password. Any other value leaves the screen at step 1.
     */
    public int doType = 0;
    public boolean inputLocked = false;
    /**
     * Posts verifyRunnable and enableRunnable, which both touch views, on the thread that
     * constructed the activity.
     */
    public Handler handler = new Handler();

    public final void exitScreen() {
        finish();
        overridePendingTransition(-1, -1);
    }

    /**
     * The cancel-password button stores "" in setting 46, shows a confirmation box and then falls
     * through to exitScreen. The close button only exits, and any other id returns without
     * closing.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelpasswordbtn) {
            SettingsStore.setSetting("", 46);
            ContactHelper.showMessageBox(
                    this, "", getString(R.string.cancelpasswordok), "", "", 2, null, 0);
        } else if (id != R.id.cancelbtn) {
            return;
        }
        exitScreen();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockpassword);
        ((ImageView) findViewById(R.id.cancelbtn)).setOnClickListener(this);
        titleText = findViewById(R.id.titletext);
        markText = findViewById(R.id.marktext);
        cancelPasswordButton = findViewById(R.id.cancelpasswordbtn);
        cancelPasswordButton.setOnClickListener(this);
        cancelPasswordButton.setVisibility(View.GONE);     // 默认隐藏
        digit1 = findViewById(R.id.passwordtext1);
        digit2 = findViewById(R.id.passwordtext2);
        digit3 = findViewById(R.id.passwordtext3);
        digit1.setTag("");
        digit2.setTag("");
        digit3.setTag("");
        keypadGrid = findViewById(R.id.gridView1);
        keypadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                if (inputLocked) return;

                // Position 10 is the blank cell between "0" and the delete key.
                if (pos == 10) return;  // 空位置（第11个位置）不处理
                if (pos == 11) {
                    // 点击"删除"按钮：从最后一位已输入的密码框开始清除（逆序回退）
                    TextView targetView;
                    // Delete scans from box 3 back to box 1 for the last "。"; for example, with
                    // boxes 1 and 2 filled, box 2 is emptied and its tag reset.
                    if (digit3.getText().equals("。")) {
                        targetView = digit3;
                    } else if (digit2.getText().equals("。")) {
                        targetView = digit2;
                    } else if (digit1.getText().equals("。")) {
                        targetView = digit1;
                    } else {
                        // With no box filled, delete only clears the message.
                        markText.setText("");
                        return;
                    }
                    targetView.setText(".");
                    targetView.setTag("");
                    markText.setText("");
                    return;
                }
                // 输入数字键 0-9（pos 0~9 对应 keys[pos]）

                // 密码已满（第三位已填），不再接受新输入
                if (digit3.getText().equals("。")) {
                    markText.setText("");
                    return;
                }
                // Each digit goes into the first empty box; for example, with only box 1 filled,
                // tapping position 6 puts "7" in box 2's tag.
                if (digit2.getText().equals("。")) {
                    // 第二位已填，当前输入填到第三位
                    digit3.setText("。");
                    digit3.setTag(keys[pos]);
                    // Disabling the grid blocks further taps until enableRunnable runs. The 300 ms
                    // delay leaves the third dot on screen before verifyRunnable clears the boxes.
                    keypadGrid.setEnabled(false);
                    handler.postDelayed(verifyRunnable, 300);
                } else if (digit1.getText().equals("。")) {
                    // 第一位已填，当前输入填到第二位
                    digit2.setText("。");
                    digit2.setTag(keys[pos]);
                } else {
                    // 第一次输入：填到第一位
                    digit1.setText("。");
                    digit1.setTag(keys[pos]);
                }
                markText.setText("");
            }
        });
        // position 10 is empty
        keys = new String[12];
        keys[0] = "1";
        keys[1] = "2";
        keys[2] = "3";
        keys[3] = "4";
        keys[4] = "5";
        keys[5] = "6";
        keys[6] = "7";
        keys[7] = "8";
        keys[8] = "9";
        keys[9] = "0";
        keys[10] = "";                // 空位置占位，对应网格中空按钮
        keys[11] = "删除";
        adapter = new PasswordGridAdapter();
        keypadGrid.setAdapter(adapter);

        // A non-empty setting 46 means an old password exists and must be verified first; an empty
        // one starts directly at entering a new password.
        String typedPassword = SettingsStore.getSetting(46);
        if (typedPassword.equals("") == false) {
            // 已有旧密码，需要先验证旧密码
            titleText.setText(getString(R.string.needpassword));
            step = 1;   // 第一步：验证旧密码
        } else {
            // 没有旧密码（首次设置），直接进入输入新密码步骤
            step = 2;   // 第二步：输入新密码
        }
        Bundle b = getIntent().getExtras();
        if (b != null) {
            doType = b.getInt("dotype");
        }
    }

    // 验证任务：在用户输入第 3 位数字后 300ms 执行
    public Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy so a single check runs per completed entry.
            handler.removeCallbacks(verifyRunnable);
            switch (step) {
                case 1:  // 验证旧密码
                    // Joins the three tags in box order; for example, tags "4", "0", "9" give
                    // "409".
                    password = digit1.getTag().toString()
                            + digit2.getTag().toString()
                            + digit3.getTag().toString();
                    // If doType is neither 1 nor 2, a correct password changes nothing and the
                    // screen stays at step 1 with the boxes cleared.
                    if (SettingsStore.getSetting(46).equals(password)) {
                        // 旧密码正确
                        if (doType == 1) {
                            // dotype=1：返回结果 22 并关闭
                            setResult(22);
                            exitScreen();
                        } else if (doType == 2) {
                            // dotype=2：切到输入新密码并显示取消密码按钮
                            step = 2;
                            titleText.setText(getString(R.string.newpassword));
                            cancelPasswordButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        markText.setText(getString(R.string.passworderror));
                    }
                    break;
                case 2:  // 输入新密码（第一次）→ 暂存
                    // The first entry is only kept in the static field; nothing is saved until
                    // step 3 matches it.
                    password = digit1.getTag().toString()
                            + digit2.getTag().toString()
                            + digit3.getTag().toString();
                    titleText.setText(getString(R.string.passwordtwo));
                    step = 3;
                    break;
                case 3:  // 再次确认新密码
                    String confirmation = digit1.getTag().toString()
                            + digit2.getTag().toString()
                            + digit3.getTag().toString();
                    // On a match the new password is written to setting 46 and shown in the
                    // message box before the screen closes.
                    if (password.equals(confirmation)) {
                        SettingsStore.setSetting(confirmation, 46);
                        ContactHelper.showMessageBox(Lockpassword.this, "",
                                getString(R.string.setpasswordok) + confirmation, "", "", 2, null, 0);
                        exitScreen();
                    } else {
                        // On a mismatch the flow returns to step 2, and the next entry overwrites
                        // the kept password. The title depends on whether an old password is
                        // stored.
                        step = 2;
                        String setupPassword = SettingsStore.getSetting(46);
                        if (setupPassword.equals(""))
                            titleText.setText(getString(R.string.setlockpassword));
                        else
                            titleText.setText(getString(R.string.newpassword));
                        markText.setText(getString(R.string.configpassworderr));
                    }
                    break;
            }
            // Every step, including the ones that closed the screen, ends by emptying all three
            // boxes and their tags.
            digit1.setText(".");
            digit2.setText(".");
            digit3.setText(".");
            digit1.setTag("");
            digit2.setTag("");
            digit3.setTag("");
            // The grid stays disabled for another 500 ms, so a full entry blocks input for about
            // 800 ms in total.
            handler.postDelayed(enableRunnable, 500);
        }
    };

    public Runnable enableRunnable = new Runnable() {
        public void run() {
            keypadGrid.setEnabled(true);
            handler.removeCallbacks(enableRunnable);
        }
    };

    /**
     * Back closes the screen the same way exitScreen does and consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(-1, -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class KeyHolder {
        public TextView label;
    }

    public static class DeleteKeyHolder {
        public TextView label;
    }

    /**
     * Supplies one grid cell per keys entry. Position 11 uses its own layout and holder class, and
     * every other position shares the digit layout.
     */
    public class PasswordGridAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public PasswordGridAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return keys.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // The delete cell is its own view type, so the grid never hands it a digit cell to reuse.
        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return position == 11 ? 1 : 0;
        }

        /**
         * A fresh cell is inflated with a holder stored as its tag. A recycled cell's tag is cast
         * to the holder class for its position, which matches because getItemViewType keeps the
         * two kinds of cell apart.
         */
        public View getView(int position, View reusableView, ViewGroup parent) {
            // position 11 为删除键，使用单独的布局和 ViewHolder
            DeleteKeyHolder deleteHolder = null;
            KeyHolder normalHolder = null;
            View layout = null;
            if (reusableView == null) {
                if (position == 11) {
                    deleteHolder = new DeleteKeyHolder();
                    layout = inflater.inflate(R.layout.activity_lockpassworditem1, null);
                    deleteHolder.label = layout.findViewById(R.id.textView1);
                    layout.setTag(deleteHolder);
                } else {
                    normalHolder = new KeyHolder();
                    layout = inflater.inflate(R.layout.activity_lockpassworditem, null);
                    normalHolder.label = layout.findViewById(R.id.textView1);
                    layout.setTag(normalHolder);
                }
            } else {
                layout = reusableView;
                if (position == 11) deleteHolder = (DeleteKeyHolder) layout.getTag();
                else normalHolder = (KeyHolder) layout.getTag();
            }
            if (position == 11) {
                deleteHolder.label.setText(keys[position]);
            } else {
                normalHolder.label.setText(keys[position]);
            }
            return layout;
        }
    }
}
