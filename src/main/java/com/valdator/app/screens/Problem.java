/*
 * Screen for reporting trouble, with an FAQ button and a send-logs button sized in onCreate. exec
 * handles presses on both and then closes the screen.
 */
package com.valdator.app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.Notify;
import com.valdator.app.components.ButtonView;
import com.valdator.tools.Util;

public class Problem extends MChatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.problem);
        ButtonView faqButton = (ButtonView) findViewById(R.id.FAQ);
        faqButton.setButtonHeight(100);
        faqButton.setButtonWidth(70);
        ButtonView sendLog = (ButtonView) findViewById(R.id.SENDLOGS);
        sendLog.setButtonHeight(100);
        sendLog.setButtonWidth(70);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME notifies and moves the task to the back, then still reaches the default key
        // handler.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Notify.invoke(R.drawable.mchat, this, null, "", null, null);
            moveTaskToBack(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only Button views are handled. The FAQ button must carry its address in its tag, since
     * toString is called on it. The log button passes MChatApp's log file to Util.sendLog.
     */
    public void exec(View button) {
        if (button instanceof Button) {
            if (button.getId() == R.id.FAQ) {
                Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getTag().toString()));
                faq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(faq);
                finish();
            } else if (button.getId() == R.id.SENDLOGS) {
                Util.sendLog(MChatApp.getInstance().getLogFile());
                finish();
            }
        }
    }
}
