/*
 * Runs the login screen: a click on the login button shows a loading overlay, checks the
 * credentials on a background thread and hands the result back to the UI thread through a Handler.
 * startCheck either calls HttpController.authenticate or, for a fixed test user, reads canned JSON
 * from a string resource. loginResult parses that JSON, then saves the user and opens Home, or
 * passes the JSON to TermsAndConditions when the terms are not yet accepted. Back asks before
 * closing the app.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginPage extends Activity {
	private Handler handler;
	private Thread thread;
	private String jsonString;
	private boolean login = false;
	/**
	 * Set when a check starts and blocks repeat clicks. Only failure paths clear it, since success
	 * leaves the page.
	 */
	private boolean inProgress = false;
	private String userNameString;

	private RelativeLayout page;
	private LoadingInfo loadingInfo;
	
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		CommonInfo.currentActivity = this;

		page = (RelativeLayout) findViewById(R.id.login_page);

		CommonInfo.checkScreenDimension(this);
		
		loadingInfo = new LoadingInfo(this, true);
		
		TextView tv = (TextView) findViewById(R.id.forget_password);
		CommonInfo.configText(tv, R.string.login_forget);

		EditText et = (EditText) findViewById(R.id.user_name);
		et.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		CommonInfo.configEditText(et, R.string.login_username);
		// Prefills the user name that loginResult keeps when sending the user to the terms page.
		et.setText(CommonInfo.userName2);
		et.requestFocus();

		et = (EditText) findViewById(R.id.password);
		et.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		CommonInfo.configEditText(et, R.string.login_password);

		Button button = (Button) findViewById(R.id.login_button);
		button.setBackgroundResource(R.drawable.login_button);
		button.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		button.setText(CommonInfo.getText(R.string.login_login));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (!inProgress) {
					checkAccount();
				}
			}
		});

		View forgetPassword = findViewById(R.id.forget_password);
		forgetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonInfo.passwordURL));
				startActivity(browse);
			}
			
		});
	}

	private void checkAccount() {
		inProgress = true;
		page.addView(loadingInfo);
		// Created here on the UI thread so handleMessage, and thus loginResult, runs where views
		// may be changed.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				loginResult();
			}
		};
		thread = new Thread() {
			public void run() {
				startCheck();
			}
		};
		thread.start();
	}

	private void startCheck() {
		String userName = ((EditText) findViewById(R.id.user_name)).getText()
				.toString();
		String password = ((EditText) findViewById(R.id.password)).getText()
				.toString();
		userNameString = userName;
		
		// A fixed user name and password pair switches to test mode, which skips the network call.
		if (userName.equals("test") && password.equals("test"))
			CommonInfo.mode = "test";
		else
			CommonInfo.mode = "normal";

		if (CommonInfo.mode.equals("normal"))
			jsonString = HttpController.authenticate(this, userName, password);
		else
			jsonString = getString(R.string.login_page_json_string);

		// jsonString is written on this background thread and read by loginResult once the message
		// arrives, so sending the message comes last.
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
	}

	private void loginResult() {
		page.removeView(loadingInfo);
		if (jsonString == "") {
			// Shows message 11 and clears inProgress so the user can try again.
			CommonInfo.showMessage(11, "");
			inProgress = false;
		} else {
			boolean gotoTermsAndConditions = true;
			try{
				// Any missing key or malformed text throws into the catch. For example,
				// {"successful":false} without tc shows message 201 but leaves the fields filled
				// in.
				JSONObject jsonObject = new JSONObject(jsonString);
				login = jsonObject.getBoolean("successful");
				gotoTermsAndConditions = !jsonObject.getJSONObject("tc").getBoolean("accepted");
				CommonInfo.tcVersion = jsonObject.getJSONObject("tc").getString("ver");
			}catch(Exception e){
				inProgress = false;
				CommonInfo.showMessage(201, jsonString);
				return;
			}

			
			if (login == false) {
				CommonInfo.showMessage(201, jsonString);
				((EditText) findViewById(R.id.user_name)).setText("");
				((EditText) findViewById(R.id.password)).setText("");
				inProgress = false;
			} else {
				Intent intent = new Intent();
				// With terms already accepted, the user record is saved and Home opens. Otherwise
				// the raw JSON goes to TermsAndConditions under the key CommonData.
				if (!gotoTermsAndConditions) {
					DatabaseController.insertUser(jsonString, userNameString, CommonInfo.serverURL);
					intent.setClass(LoginPage.this, Home.class);
					startActivity(intent);
				}else{
					CommonInfo.userName2 = userNameString;
					// NO_HISTORY keeps the terms screen out of the back stack once the user leaves
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.setClass(LoginPage.this, TermsAndConditions.class);	
					Bundle bundle = new Bundle();
					bundle.putString("CommonData", jsonString);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted to confirm exit. Returning true stops the default handling, which
		// would finish this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(CommonInfo.getText(R.string.exit_app));
			dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Sets the shared command before starting ParentPageManager. CLEAR_TOP removes
					// activities above an existing ParentPageManager in the task.
					CommonInfo.command = "close_app";
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(LoginPage.this, ParentPageManager.class);
					startActivity(intent);
					
				}
			});
			dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
