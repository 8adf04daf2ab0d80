/*
 * Shows the settings screen. It labels the views of R.layout.settings through CommonInfo, links
 * the terms row to TermsAndConditions2, puts the app version in the footer and drives a
 * phone-notification switch image. The switch starts from CommonInfo.notificationPhone, and each
 * change writes the new value both to that field and to the database through
 * DatabaseController.insertSettings. The back button and the logo both close the activity. The
 * dialog and mail-switch helpers below work on the same CommonInfo and DatabaseController state.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsPage extends Activity {
    ImageView phoneSwitch, mailSwitch;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonInfo.currentActivity = SettingsPage.this;

        setContentView(R.layout.settings);
        CommonInfo.checkScreenDimension(this);
        
        TextView textView = (TextView)findViewById(R.id.settings_notification);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_bold.otf"));
        CommonInfo.configText(textView, R.string.settings_notification);
        // INVISIBLE hides the notification heading but keeps its space in the layout, so the rows
        // below it do not shift.
        textView.setVisibility(View.INVISIBLE);

        textView = (TextView)findViewById(R.id.settings_parents);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_bold.otf"));
        CommonInfo.configText(textView, R.string.settings_parents);

        textView = (TextView)findViewById(R.id.settings_phone);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_light.otf"));
        CommonInfo.configText(textView, R.string.settings_notification2);
        
        textView = (TextView)findViewById(R.id.settings_tac);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_light.otf"));
        CommonInfo.configText(textView, R.string.settings_tc);
        textView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // NO_HISTORY keeps the terms screen out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setClass(SettingsPage.this, TermsAndConditions2.class);
                SettingsPage.this.startActivity(intent);
            }
        });

        textView = (TextView)findViewById(R.id.settings_bottom);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_light.otf"));
        // copy_right is a format pattern, and its placeholder receives the build's version name.
        textView.setText(String.format(getString(R.string.copy_right), BuildConfig.VERSION_NAME));
        
        textView = (TextView)findViewById(R.id.settings_title);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_light.otf"));
        CommonInfo.configText(textView, R.string.settings_settings);

        phoneSwitch = (ImageView)findViewById(R.id.settings_phone_switch);
        // A value other than 0 or 1 leaves whatever image the layout defines.
        if (CommonInfo.notificationPhone == 0) {
            phoneSwitch.setImageResource(R.drawable.settings_off);
        } else if (CommonInfo.notificationPhone == 1) {
            phoneSwitch.setImageResource(R.drawable.settings_on);
        }
        // A horizontal swipe sets the switch and a tap toggles it, decided on release from the x
        // distance since the press. More than 5 px right turns it on, more than 5 px left turns it
        // off, and anything in between flips the current value. Pressing at x 20 and releasing at
        // 40 gives 20, so it turns on; releasing at 23 gives 3, so it toggles.
        phoneSwitch.setOnTouchListener(new View.OnTouchListener() {
            float x0, y0;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                
                // Consuming ACTION_DOWN is what makes the view receive the rest of the gesture,
                // including the ACTION_UP that applies the change; other actions are reported as
                // unhandled.
                switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = event.getX();
                    break;
                
                case MotionEvent.ACTION_UP:
                    if (event.getX() - x0 > 5) {
                        phoneSwitch.setImageResource(R.drawable.settings_on);
                        // Each change is saved for the current user with a third argument of 0 and
                        // mirrored in CommonInfo.notificationPhone, which the toggle branch reads
                        // on the next tap.
                        DatabaseController.insertSettings(CommonInfo.userId, 1, 0);
                        CommonInfo.notificationPhone = 1;
                    } else if (event.getX() - x0 < -5) {
                        phoneSwitch.setImageResource(R.drawable.settings_off);
                        DatabaseController.insertSettings(CommonInfo.userId, 0, 0);
                        CommonInfo.notificationPhone = 0;
                    } else {
                        if (CommonInfo.notificationPhone == 0) {
                            phoneSwitch.setImageResource(R.drawable.settings_on);
                            DatabaseController.insertSettings(CommonInfo.userId, 1, 0);
                            CommonInfo.notificationPhone = 1;
                        } else {
                            phoneSwitch.setImageResource(R.drawable.settings_off);
                            DatabaseController.insertSettings(CommonInfo.userId, 0, 0);
                            CommonInfo.notificationPhone = 0;
                        }
                    }
                    break;
                    
                default:
                    handled = false;
                    break;
                }
                
                return handled;
            }
        });

        View backBtn = findViewById(R.id.settings_back_btn);
        View logo = findViewById(R.id.settings_logo);
        
        // Both the back button and the logo just finish the activity, returning to the screen that
        // started it.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsPage.this.finish();
            }
        });
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsPage.this.finish();
            }
        });
    }
    
    /**
     * Asks for confirmation. On yes it deletes all stored data and then ends the app's own
     * process, so no further screen is shown; cancel only closes the dialog.
     */
    private void clearCache() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(CommonInfo.getText(R.string.settings_clear_confirm));
        dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DatabaseController.removeAllData();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }
    
    /**
     * Plain notice with a single OK button that only dismisses it.
     */
    private void clearCacheComplete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(CommonInfo.getText(R.string.settings_clear_complete));
        dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }
    
    /**
     * Flips CommonInfo.notificationMail between 0 and 1 and shows the matching image on
     * mailSwitch; any other value leaves both unchanged.
     */
    private void checkNotificationMail() {
        if (CommonInfo.notificationMail == 0) {
            mailSwitch.setImageResource(R.drawable.settings_on);
            CommonInfo.notificationMail = 1;
        } else if (CommonInfo.notificationMail == 1) {
            mailSwitch.setImageResource(R.drawable.settings_off);
            CommonInfo.notificationMail = 0;
        }
    }
}
