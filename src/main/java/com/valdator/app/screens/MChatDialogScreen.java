/*
 * General dialog screen built from its starting intent. Extras choose which of the OK and Cancel
 * buttons appear, their labels and the message text. The chosen button returns its result with an
 * intent carrying the same action, so the caller can tell which dialog answered. When started with
 * the logout action, the screen also listens to the XMPP client and closes with RESULT_OK once a
 * bind event arrives; every other listener callback does nothing.
 */
package com.valdator.app.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.components.ButtonView;
import com.valdator.xmpp.Actions;
import com.valdator.xmpp.MChatXmppClient;
import com.valdator.xmpp.XmppListener;

public class MChatDialogScreen extends MChatActivity implements XmppListener {
    /**
     * Kept so that doBind can check the action after onCreate.
     */
    private Intent dialogIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_screen);
        dialogIntent = getIntent();
        // The starting intent must carry an action, since equals is called on it directly.
        if (dialogIntent.getAction().equals("com.valdator.action.LOGOUT")) {
            // Registration happens while holding the monitor of Actions.STATE_CHANGED.
            synchronized (Actions.STATE_CHANGED) {
                MChatApp.getClient().getHandler().addListener(this);
            }
        }
        ButtonView okView = (ButtonView) findViewById(R.id.OK);
        // Each button is shown only when its boolean extra is true, so a missing extra hides it.
        if (dialogIntent.getBooleanExtra("OK", false)) {
            okView.setVisibility(View.VISIBLE);
            okView.setButtonWidth(80);
            okView.setText(dialogIntent.getStringExtra("OK_TEXT"));
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result intent copies the starting action, so a logout dialog answers
                    // RESULT_OK together with the logout action.
                    setResult(RESULT_OK, new Intent(getIntent().getAction()));
                    finish();
                }
            });
        } else {
            okView.setVisibility(View.GONE);
        }

        ButtonView cancelView = (ButtonView) findViewById(R.id.CANCEL);
        if (dialogIntent.getBooleanExtra("CANCEL", false)) {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setButtonWidth(80);
            cancelView.setText(dialogIntent.getStringExtra("CANCEL_TEXT"));
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED, new Intent(getIntent().getAction()));
                    finish();
                }
            });
        } else {
            cancelView.setVisibility(View.GONE);
        }
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(dialogIntent.getStringExtra("TEXT"));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK answers RESULT_CANCELED with no data intent, unlike the Cancel button, and
            // consumes the key.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void doConnect() {
    }

    @Override
    public void doStateChanged(MChatXmppClient.ConnectionState state) {
    }

    @Override
    protected void onDestroy() {
        // The logout dialog's listener goes with the screen.
        MChatApp.getClient().getHandler().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void doAuthFail() {
    }

    @Override
    public void doAuthSuccess(String ip, String session, int timeout) {
    }

    @Override
    public void doBind(String jid) {
        // A bind finishes the logout dialog as accepted. Only that dialog registers as a listener,
        // and other actions ignore the event here.
        if (dialogIntent.getAction().equals("com.valdator.action.LOGOUT")) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void doVCard(String contactJid, String name, String photo) {
    }

    @Override
    public void doRosterItem(String name, String jid, String subscription) {
    }

    @Override
    public void doMessage(String state, String from, String body, String msgDelivery, String type, String name) {
    }

    @Override
    public void doMessageDelivered(String hash) {
    }

    @Override
    public void doBrd(String message, String execute, String version) {
    }

    @Override
    public void doPresence(String jid, String resource, String type, String show, String photo) {
    }

    @Override
    public void doLogout() {
    }

    @Override
    public void doPresenceEnd() {
    }

    @Override
    public void doReadReport(String from, String hashes) {
    }

    @Override
    public void doDeliveryReport(String from, String hash) {
    }

    @Override
    public Context getContext() {
        return this;
    }
}
