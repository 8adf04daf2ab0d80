/*
 * Shows the terms and conditions for a pending login whose JSON arrives as the "CommonData" extra,
 * and lets the user accept or decline. onCreate starts a background thread running init, which
 * loads the terms HTML from the local database or the server and then posts message 11 so the
 * handler calls initComplete on the UI thread. initComplete fills the WebView, labels the buttons
 * and keeps Accept disabled until the scroll check passes. Accept stores the user and opens Home
 * while acceptance is sent in the background; Cancel removes stored users and opens LoginPage.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class TermsAndConditions extends Activity {
    String commonData;
    String tcString;
    Handler handler;
    private int lastScrollY;
    private Button acceptBtn;
    private WebView webView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions);
        
        CommonInfo.currentActivity = this;
        CommonInfo.checkScreenDimension(this);
        
        // The extra must be present. It is only kept here, and it is written to the database only
        // if the user accepts.
        commonData = this.getIntent().getExtras().getString("CommonData");
        
        // Created on the UI thread in onCreate, so initComplete touches views on that thread;
        // messages other than 11 are ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 11:
                    initComplete();
                    break;
                default:
                    break;
                }
            }
        };

        Thread thread = new Thread() {
            @Override public void run() {
                init();
            }
        };
        thread.start();
    }
    
    private void init() {
        // init terms and conditions
        String jsonString = DatabaseController.getTermsAndConditions(CommonInfo.tcVersion);
        // "dataNotFound" is what the database returns when no terms are cached for
        // CommonInfo.tcVersion. Only then is the server asked, with the version appended to the
        // URL.
        if (jsonString.equals("dataNotFound")) {
            String url = CommonInfo.serverURL +
                    CommonInfo.tcURL +
                    CommonInfo.tcVersion;
            jsonString = HttpController.getJsonData(url);
            if (jsonString.equals("")) {
                CommonInfo.showMessage(91, jsonString);
            } else {
                // Escaped slashes (\/) are turned into plain / before the text is cached, so later
                // reads get the same unescaped form.
                jsonString = jsonString.replace("\\/", "/");
                DatabaseController.insertTermsAndConditions(jsonString, CommonInfo.tcVersion);
            }
        }
        
        // An empty server reply reaches this point as "", fails to parse and shows message 92
        // after message 91. tcString is then empty, and the page still finishes with a blank
        // WebView.
        try {
            JSONObject jso = new JSONObject(jsonString);
            tcString = jso.getString("tc");
         } catch (Exception ex) {
             CommonInfo.showMessage(92, jsonString);
             tcString = "";
         }
        
        Message message = new Message();
        message.what = 11;
        handler.sendMessage(message);
    }
    
    private void initComplete() {
        webView = (WebView)findViewById(R.id.tc_content);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.loadDataWithBaseURL(null, tcString, "text/html", "UTF-8", null);
        
        acceptBtn = (Button)findViewById(R.id.tc_accept_button);
        acceptBtn.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
        CommonInfo.configText(acceptBtn, R.string.tc_accept);
        
        Button cancelBtn = (Button)findViewById(R.id.tc_cancel_button);
        cancelBtn.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
        CommonInfo.configText(cancelBtn, R.string.tc_cancel);
        
        CommonInfo.configText((TextView)findViewById(R.id.tc_title), R.string.tc_title);
        
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHomePage();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLoginPage();
            }
        });
        // Accept starts disabled and faded to about 20% black until the scroll check below enables
        // it.
        acceptBtn.setClickable(false);
        acceptBtn.setTextColor(0x33000000);
        
        final ScrollView sv = (ScrollView)findViewById(R.id.tc_scroll_view);
        lastScrollY = 0;
        // Enables Accept on ACTION_UP when the scroll position matches the one seen on the
        // previous event and is not the top. For example, it enables after a release at scrollY
        // 480 following a move at 480. Terms that fit the view, with nothing to scroll, enable it
        // on the first release. Returning false lets the ScrollView keep scrolling.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((Math.abs(lastScrollY-sv.getScrollY()) == 0 && sv.getScrollY() != 0) || sv.getChildAt(0).getHeight() <= sv.getHeight()) {
                        acceptBtn.setClickable(true);
                        acceptBtn.setTextColor(0xFF000000);
                    }
                } else {
                    lastScrollY = sv.getScrollY();
                }
                return false;
            }
        });
    }
    
    private void gotoHomePage() {
        // The pending user data is saved first. Acceptance is reported on a separate thread
        // because it is a network call, so Home opens without waiting for it.
        DatabaseController.insertUser(commonData, CommonInfo.userName2, CommonInfo.serverURL);
        
        Thread thread = new Thread() {
            @Override public void run() {
                HttpController.acceptTermsAndConditions();
            }
        };
        thread.start();
        
        Intent intent = new Intent();
        intent.setClass(this, Home.class);
        this.startActivity(intent);
    }
    
    /**
     * Declining drops every stored user and shows the login screen without animation; NO_HISTORY
     * keeps LoginPage out of the back stack once the user leaves it.
     */
    private void gotoLoginPage() {
        DatabaseController.removeAllUser();
        
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(this, LoginPage.class);
        this.startActivity(intent);
    }
}
