/*
 * Shows a version-update notice that touching outside does not close. The message points to an
 * installed store app when one is detected, or otherwise to the notification icon. The confirm
 * button, the back key and a home-key system broadcast all lead to closeAllActivity. That method
 * finishes this screen and calls UpdateChecker.destroyActivity, and only the confirm path also
 * opens the detected store. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.velbetix.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogActivity extends Activity {

	private static final String FORCE_PMP2 = "发现新版本，请去示例商城下载更新";
	private static final String FORCE_PMP1 = "发现新版本，请点击通知栏中图标下载更新";
	private static final String FORCE_QUIT = "确定";

	private LinearLayout mLinearLayout;
	// 0: 无商城, 1: AppShop, 2: appstore
	private int mAppStoreType = 0;
	private InnerReceiver mInnerReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Store detection runs before the views are built because its result picks which message
		// text is shown.
		mAppStoreType = existAppStore();
		// requestWindowFeature has to come before setContentView; the icon drawable itself can
		// only be set once the content is attached.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mLinearLayout.setPadding(0, 4, 0, 0);

		TextView textView = new TextView(this);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		if (mAppStoreType != 0) {
			textView.setText(FORCE_PMP2);
		} else {
			textView.setText(FORCE_PMP1);
		}

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.setMeasureWithLargestChildEnabled(true);

		Button addOneButton = new Button(this);
		addOneButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addOneButton.setText(FORCE_QUIT);

		addOneButton.setOnClickListener(mAddContentListener);

		mLinearLayout.addView(textView);
		mLinearLayout.addView(buttonLayout);
		buttonLayout.addView(addOneButton);

		setContentView(mLinearLayout);
		// Uses the host application's own icon as the window's left icon.
		int smallIcon = this.getApplicationContext().getApplicationInfo().icon;
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, smallIcon);

		mInnerReceiver = new InnerReceiver();
		// Listening for ACTION_CLOSE_SYSTEM_DIALOGS lets a home-key press close this screen.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mInnerReceiver, intentFilter);

		// With outside touches ignored, this screen closes only through closeAllActivity.
		setFinishOnTouchOutside(false);
	}

	private View.OnClickListener mAddContentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			closeAllActivity(true);
		}
	};

	/**
	 * The store launch is gated on both the flag and a detected store, so the back and home paths
	 * only close the screen.
	 */
	private void closeAllActivity(boolean startAppStore) {
		finish();

		UpdateChecker.destroyActivity();
		Log.i("DialogActivity", "[closeAllActivity] mAppStoreType=" + mAppStoreType);
		if (startAppStore && mAppStoreType != 0) {
			startAppStore(DialogActivity.this);
		}
	}

	/**
	 * AppShop is probed first and yields 1 if installed. Only when it is missing is the appstore
	 * package tried, giving 2, or 0 when neither is found. With both installed, the result is 1.
	 */
	private int existAppStore() {
		int result = 1;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo("com.dralatro.Q.AppShop", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				pm.getPackageInfo("com.dralatro.appstore", PackageManager.GET_ACTIVITIES);
				result = 2;
			} catch (PackageManager.NameNotFoundException e1) {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Every value other than 1 targets the appstore package; callers reach here only with 1 or 2.
	 * If the launch fails, for example because no matching activity exists, the exception is
	 * logged and dropped.
	 */
	private void startAppStore(Context context) {
		Intent intent = new Intent();
		if (mAppStoreType == 1) {
			intent.setClassName("com.dralatro.Q.AppShop", "com.dralatro.Q.AppShop.ShopActivity");
		} else {
			intent.setClassName("com.dralatro.appstore", "com.dralatro.appstore.ShopActivity");
		}
		intent.putExtra("AppStore", "update");// 更新软件跳转
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("DialogActivity", "[startAppStore] start fail");
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes without opening the store.
		closeAllActivity(false);
	}

	@Override
	public void onDestroy() {
		// The null check and reset keep the receiver from being unregistered twice, which would
		// throw IllegalArgumentException.
		if (mInnerReceiver != null) {
			unregisterReceiver(mInnerReceiver);
			mInnerReceiver = null;
		}
		super.onDestroy();
	}

	class InnerReceiver extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// Only the home-key reason closes the screen; recent-apps, global-actions and
				// reasonless broadcasts are ignored.
				if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					// home key click
					Log.d("DialogActivity", "DialogActivity home");
					closeAllActivity(false);
				}
			}
		}
	}
}
