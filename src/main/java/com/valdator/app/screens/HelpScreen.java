/*
 * Help screen that titles itself with the installed version name and offers four buttons: an FAQ
 * web page, the Problem screen, a social media page and a check for a new version. A HOME key
 * press raises a notification and sends the task to the back.
 */
package com.valdator.app.screens;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.Notify;
import com.valdator.app.components.ButtonView;
import com.valdator.tools.Util;

public class HelpScreen extends MChatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_screen);
        try {
            // The version lookup uses a fixed package name. If that package is not found, the
            // stack trace is printed and the layout's default title stays.
            PackageInfo pInfo = MChatApp.getInstance().getContext().getPackageManager().getPackageInfo("com.valdator", PackageManager.GET_META_DATA);
            // The title resource acts as a format string that receives the version name.
            setTitle(String.format(getString(R.string.help_screen_title), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ButtonView faqButton = (ButtonView) findViewById(R.id.LEGAL);
        faqButton.setButtonHeight(100);
        faqButton.setButtonWidth(80);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.messenger-app.example/faq/en/1-4"));
                // The browsing activity is started in a new task, outside this screen's back
                // stack.
                faq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(faq);
            }
        });

        ButtonView problemsButton = (ButtonView) findViewById(R.id.PROBLEMS);
        problemsButton.setButtonHeight(100);
        problemsButton.setButtonWidth(80);
        problemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Problem opens in this task, so BACK from it returns here.
                Intent problems = new Intent(HelpScreen.this, Problem.class);
                startActivity(problems);
            }
        });

        ButtonView twitterButton = (ButtonView) findViewById(R.id.TWITTER);
        twitterButton.setButtonHeight(100);
        twitterButton.setButtonWidth(80);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/messenger_app"));
                twitter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(twitter);
            }
        });

        ButtonView checkUpdate = (ButtonView) findViewById(R.id.CHK_UPDATE);
        checkUpdate.setButtonHeight(100);
        checkUpdate.setButtonWidth(80);
        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.checkNewVersion(HelpScreen.this, true);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME posts a notification with the app icon and empty text and moves the task back
        // without finishing it. The key still falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Notify.invoke(R.drawable.mchat, this, null, "", null, null);
            moveTaskToBack(false);
        }
        return super.onKeyDown(keyCode, event);
    }


}
