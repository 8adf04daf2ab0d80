/*
 * Read-only view of the terms and conditions, opened from SettingsPage. It loads the terms the
 * same way as TermsAndConditions: init runs on a background thread, reads the cached copy for
 * CommonInfo.tcVersion or fetches and caches it, takes the "tc" HTML and posts message 11. The
 * handler then calls initComplete on the UI thread, which fills the WebView and wires an OK button
 * that closes the screen.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class TermsAndConditions2 extends Activity {
    String tcString;
    String jsonString;
    Handler handler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonInfo.currentActivity = this;
        
        setContentView(R.layout.terms_and_conditions2);
        CommonInfo.checkScreenDimension(this);
        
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
        jsonString = DatabaseController.getTermsAndConditions(CommonInfo.tcVersion);
        if (jsonString.equals("dataNotFound")) {
            String url = CommonInfo.serverURL +
                    CommonInfo.tcURL +
                    CommonInfo.tcVersion;
            jsonString = HttpController.getJsonData(url);
            // An empty reply shows message 91 and then, because "" is not JSON, message 92,
            // leaving tcString empty.
            if (jsonString.equals("")) {
                CommonInfo.showMessage(91, jsonString);
            } else {
                jsonString = jsonString.replace("\\/", "/");
                DatabaseController.insertTermsAndConditions(jsonString, CommonInfo.tcVersion);
            }
        }
        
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
        WebView webView = (WebView)findViewById(R.id.tc2_content);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The base URL is null, so relative links in the terms HTML have no base to resolve
        // against.
        webView.loadDataWithBaseURL(null, tcString, "text/html", "UTF-8", null);
        
        Button okBtn = (Button)findViewById(R.id.tc_ok_button);
        okBtn.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
        CommonInfo.configText(okBtn, R.string.tc_ok);
        
        CommonInfo.configText((TextView)findViewById(R.id.tc_title), R.string.tc_title);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only finishes the activity, returning to the screen that opened it.
                TermsAndConditions2.this.finish();
            }
        });
    }
}
