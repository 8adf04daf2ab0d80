/*
 * Builds a dimmed full-screen overlay with a side panel listing the signed-in user, the linked
 * students, a settings entry and a log-out entry, all read from shared CommonInfo state. Tapping a
 * linked student puts a LoadingInfo overlay over the same parent and starts a background thread
 * running loginWithOtherStudentId. That method fetches the student's data and either switches user
 * and restarts ParentPageManager, or sends an empty message to the handler, which removes the
 * loading overlay on the thread that built the menu. The create* helpers give rows, headers and
 * separators a shared look scaled by CommonInfo.screenDensity.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsMenu extends RelativeLayout {
    private Activity activity;
    private TextView settingsBtn;
    private TextView logOutBtn;
    private TextView[] students;
    /**
     * Set when a student row is tapped and cleared from the screen by the handler; only the latest
     * overlay is tracked, so a second tap before the first request ends replaces the reference.
     */
    private LoadingInfo loadingInfo;
    private Handler handler;

    public SettingsMenu(Activity context) {
        super(context);

        activity = context;

        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(menuParams);

        // ARGB 0x33000000 lays roughly 20% black over whatever lies beneath the overlay.
        this.setBackgroundColor(0x33000000);

        RelativeLayout contentLayout = new RelativeLayout(context);
        // The panel is three quarters of CommonInfo.screenWidth wide (1080 gives 810) and hangs
        // from the top right below a 48dp margin, which is 144 px at density 3.
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                Math.round(CommonInfo.screenWidth * 0.75f),
                -3);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentParams.topMargin = Math.round(48 * CommonInfo.screenDensity);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setBackgroundResource(R.drawable.settings_bg5);
        this.addView(contentLayout);

        // A tap that reaches the overlay itself, rather than a clickable row, removes the menu;
        // the parent check makes a tap after removal do nothing.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParent() != null)
                    ((ViewGroup)getParent()).removeView(SettingsMenu.this);
            }
        });

        LinearLayout container = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(container);

        // Header above the user rows.
        container.addView(createMenuTextView(R.string.settings_student));

        // Built in the constructor, so it handles messages on the thread that created the menu;
        // the login thread sends it a message so the loading overlay is removed there.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (loadingInfo != null) {
                    ViewGroup parent = (ViewGroup)loadingInfo.getParent();
                    if (parent != null)
                        parent.removeView(loadingInfo);
                }
            }
        };

        // The user rows come from profile.linkedstudents in CommonInfo.commonData. If that JSON or
        // either key is missing, the exception is swallowed and no user rows appear, not even the
        // signed-in user; a failure partway through the loop keeps the rows already added.
        try {
            JSONObject jso = new JSONObject(CommonInfo.commonData);
            jso = jso.getJSONObject("profile");
            JSONArray arr = jso.getJSONArray("linkedstudents");

            UserButton ub;
            // The signed-in user is listed first in bold blue and gets no click listener, so
            // tapping it does nothing.
            ub = createUserButton(CommonInfo.userName, CommonInfo.userId);
            ub.setTextColor(0xFF1496FF);
            ub.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helveticaneue_bold.otf"));
            container.addView(ub);
            container.addView(createLine());

            UserButton[] userButtons = new UserButton[arr.length()];
            for (int i = 0; i < userButtons.length; i++) {
                // Each linked student becomes a row that carries its sid, which the click listener
                // reads back through getUserId.
                userButtons[i] = createUserButton(arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).getInt("sid"));
                container.addView(userButtons[i]);

                userButtons[i].setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The loading overlay goes into the menu's parent so it sits above the
                        // menu; if the menu is already detached, no overlay is shown but the login
                        // request still runs.
                        ViewGroup parent = (ViewGroup)getParent();
                        if (parent != null) {
                            loadingInfo = new LoadingInfo(CommonInfo.currentActivity, true);
                            parent.addView(loadingInfo);
                        }

                        // The id is read from the tapped view on the UI thread before the thread
                        // starts, so the background work never touches the view.
                        final int id = ((UserButton)v).getUserId();
                        // The network request cannot run on the UI thread, so it runs on its own
                        // thread.
                        Thread thread = new Thread() {
                            @Override public void run() {
                                loginWithOtherStudentId(id);
                            }
                        };
                        thread.start();
                    }

                });

                container.addView(createLine());
            }
        } catch (Exception ex) {

        }

        // System section: a settings row that opens SettingsPage, then a log-out row.
        container.addView(createMenuTextView(R.string.settings_system));
        settingsBtn = createContentTextView(R.string.settings_settings);
        container.addView(settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, SettingsPage.class);
                activity.startActivity(intent);
            }
        });
        container.addView(createLine());

        logOutBtn = createContentTextView(R.string.settings_logout);
        container.addView(logOutBtn);
        logOutBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Log-out clears the current user id and every stored user, then starts
                // ParentPageManager with CLEAR_TOP, which finishes any activities above it when it
                // is already in the task.
                CommonInfo.userId = -1;
                DatabaseController.removeAllUser();

                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setClass(activity, ParentPageManager.class);
                activity.startActivity(intent);
            }

        });
    }

    private void loginWithOtherStudentId(int id) {
        CommonInfo.stopNewDataCheck();
        // The student id is appended to the endpoint; id 42 gives serverURL + getStudentInfoURL +
        // "42".
        String url = CommonInfo.serverURL +
                CommonInfo.getStudentInfoURL +
                id;
        String jsonString = HttpController.getJsonData(url);
        JSONObject jso = null;
        Boolean loginSuccessful = false;
        Boolean gotoTermsAndConditions = true;

        // An empty body is the failure case. The empty message only wakes the handler, which
        // removes the loading overlay, and then message 11 is shown.
        if (jsonString.equals("")) {
            Message msg = new Message();
            handler.sendMessage(msg);
            CommonInfo.showMessage(11, jsonString);
        } else {
            // A body that is not JSON, or has no boolean "successful" field, is reported like a
            // refusal and the method returns early.
            try {
                jso = new JSONObject(jsonString);
                loginSuccessful = jso.getBoolean("successful");
            } catch (Exception ex) {
                Message msg = new Message();
                handler.sendMessage(msg);
                CommonInfo.showMessage(12, jsonString);
                return;
            }

            if (loginSuccessful) {
                Intent intent = new Intent();
                if (gotoTermsAndConditions) {
                    // On success the raw response is stored as a user record with
                    // CommonInfo.userName2 and the server address, command is set to change_user,
                    // and ParentPageManager is brought to the top without animation.
                    DatabaseController.insertUser(jsonString, CommonInfo.userName2, CommonInfo.serverURL);
                    CommonInfo.command = "change_user";
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setClass(activity, ParentPageManager.class);
                    activity.startActivity(intent);
                } else {
                    intent.setClass(this.getContext(), TermsAndConditions.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("CommonData", jsonString);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            } else {
                // A refusal keeps the current student: the overlay goes and the user is told.
                Message msg = new Message();
                handler.sendMessage(msg);
                CommonInfo.showMessage(12, jsonString);
            }
        }

    }

    /**
     * Section header style: bold font, grey 12sp text and 10dp padding on every side (20 px at
     * density 2); the label comes from CommonInfo.configText with the given string id.
     */
    private TextView createMenuTextView(int tid) {
        TextView textView = new TextView(this.getContext());

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                -3);
        textView.setLayoutParams(llp);

        textView.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helveticaneue_bold.otf"));
        textView.setPadding(Math.round(10 * CommonInfo.screenDensity),
                Math.round(10 * CommonInfo.screenDensity),
                Math.round(10 * CommonInfo.screenDensity),
                Math.round(10 * CommonInfo.screenDensity));
        textView.setTextColor(0xFF999999);
        textView.setTextSize(12);
        CommonInfo.configText(textView, tid);

        return textView;
    }

    /**
     * Clickable row style: light font, white 14sp text, 10dp side padding and 12dp top and bottom
     * padding.
     */
    private TextView createContentTextView(int tid) {
        TextView textView = new TextView(this.getContext());

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                -3);
        textView.setLayoutParams(llp);

        textView.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helveticaneue_light.otf"));
        textView.setPadding(Math.round(10 * CommonInfo.screenDensity),
                Math.round(12 * CommonInfo.screenDensity),
                Math.round(10 * CommonInfo.screenDensity),
                Math.round(12 * CommonInfo.screenDensity));
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(14);
        CommonInfo.configText(textView, tid);

        return textView;
    }

    /**
     * Student row style. It matches createContentTextView but uses light grey text and a literal
     * name instead of a string resource.
     */
    private UserButton createUserButton(String text, int id) {
        UserButton userButton = new UserButton(this.getContext(), id);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                -3);
        userButton.setLayoutParams(llp);

        userButton.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/helveticaneue_light.otf"));
        userButton.setPadding(Math.round(10 * CommonInfo.screenDensity),
                Math.round(12 * CommonInfo.screenDensity),
                Math.round(10 * CommonInfo.screenDensity),
                Math.round(12 * CommonInfo.screenDensity));
        userButton.setTextColor(0xFFE6E6E6);
        userButton.setTextSize(14);
        userButton.setText(text);

        return userButton;
    }

    /**
     * Separator 2dp high (3 px at density 1.5), drawn in dark grey between rows.
     */
    private View createLine() {
        View view = new View(this.getContext());

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(2 * CommonInfo.screenDensity));
        view.setLayoutParams(llp);
        view.setBackgroundColor(0xFF3E3E3E);

        return view;
    }

    /**
     * TextView that keeps the student id it was built with, so a click handler can tell from the
     * view alone which student was tapped.
     */
    private class UserButton extends TextView {
        private int userId;

        public UserButton(Context context, int id) {
            super(context);
            userId = id;
        }

        public int getUserId() {
            return userId;
        }

    }
}
