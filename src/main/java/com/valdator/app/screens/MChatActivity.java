/*
 * Base for the app's screens: it gets the ORMLite helper from OrmLiteBaseActivity and tells
 * MChatApp whether a screen is in front. The flag is cleared on pause and set on resume, each
 * before the super call.
 */
package com.valdator.app.screens;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.valdator.app.MChatApp;
import com.valdator.db.MChatDatabaseHelper;

import java.util.logging.Logger;

abstract class MChatActivity extends OrmLiteBaseActivity<MChatDatabaseHelper>{
    protected static Logger logger = Logger.getLogger("com.mChat");
    
    @Override
    protected void onPause() {
        logger.info("onPause()");
        MChatApp.getInstance().setUiState(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        logger.info("onResume()");
        MChatApp.getInstance().setUiState(true);
        super.onResume();
    }    
}
