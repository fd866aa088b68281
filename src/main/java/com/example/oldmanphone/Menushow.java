/*
 * Shows a three-option skin picker. onCreate wires the close button and the three radio buttons,
 * then highlights the option matching the current ViewfinderView.skinId. A tap goes through
 * onClick, which highlights the tapped option, stores its number (1 to 3) in ViewfinderView.skinId
 * and in SettingsStore, sets result code 1 and closes. The close button, the back key and a tapped
 * option all exit through closeMenu, so finishing and the transition override always happen
 * together.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import app.io.SettingsStore;

import view.ViewfinderView;

public class Menushow extends Activity implements View.OnClickListener {

	public RadioButton option1;
	public RadioButton option2;
	public RadioButton option3;

	/**
	 * Static helper that lets the anonymous close-button listener close the menu through the outer
	 * instance.
	 */
	public static void finishMenu(Menushow menushow) {
		menushow.closeMenu();
	}

	public final void closeMenu() {
		finish();
		// Called right after finish() so the transition override applies to this activity's
		// closing.
		overridePendingTransition(-1, -1);
	}

	/**
	 * Clears the background and checked state of all three options before marking the given one,
	 * so only one option appears selected; the fields must already be set by onCreate.
	 */
	public final void selectOption(RadioButton option) {
		// 初始化
		option1.setBackgroundResource(R.drawable.corners_black);
		option2.setBackgroundResource(R.drawable.corners_black);
		option3.setBackgroundResource(R.drawable.corners_black);
		option1.setChecked(false);
		option2.setChecked(false);
		option3.setChecked(false);

		// 选择项
		option.setBackgroundResource(R.drawable.back4);
		option.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		// The cast holds because only the three radio buttons register this activity as their
		// click listener.
		selectOption((RadioButton) v);
		int skinId = 1;
		switch (v.getId()) {
		case R.id.button1:
			skinId = 1;
			break;
		case R.id.button2:
			skinId = 2;
			break;
		case R.id.button3:
			skinId = 3;
			break;
		default:
			// Any other id falls back to skin 3, the same fallback onCreate uses when choosing the
			// initial option.
			skinId = 3;
			break;
		}
		if (skinId > 0) {
			ViewfinderView.skinId = skinId;
			//保存设置
			SettingsStore.setSetting(String.valueOf(skinId), 4);
			Intent newintent = new Intent();
			// Result code 1 with an empty intent tells the caller a skin was chosen.
			setResult(1, newintent);
		}
		closeMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menushow);

		// 关闭菜单
		((ImageButton) findViewById(R.id.closebtn)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Menushow.finishMenu(Menushow.this);
					}
				});

		option1 = (RadioButton) findViewById(R.id.button1);
		option1.setOnClickListener(this);
		option2 = (RadioButton) findViewById(R.id.button2);
		option2.setOnClickListener(this);
		option3 = (RadioButton) findViewById(R.id.button3);
		option3.setOnClickListener(this);

		// 初始化选择项
		RadioButton option = option3;
		// skinId 1 or 2 selects the matching option; any other value, including 0, highlights
		// option 3.
		switch (ViewfinderView.skinId) {
		case 1:
			option = option1;
			break;
		case 2:
			option = option2;
			break;
		default:
			option = option3;
			break;
		}
		selectOption(option);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed here so it closes through closeMenu instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeMenu();
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

}
