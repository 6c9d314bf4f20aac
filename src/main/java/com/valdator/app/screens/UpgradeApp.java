/*
 * Offers an app upgrade based on values kept in MChatStore. The "execute" value selects an
 * optional "UPGRADE", a mandatory "FORCEUPGRADE", or neither; with neither, only the stored
 * "brdMsg" text is shown. The button handlers exec and execDownload either leave or start the
 * upgrade. execDownload downloads the package on a worker thread into the app's files, then
 * launches the package installer, and onActivityResult closes the screen when the installer
 * returns. The Back key behaves differently for forced and optional upgrades.
 */
package com.valdator.app.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.Notify;
import com.valdator.app.data.MChatStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.logging.Logger;

public class UpgradeApp extends MChatActivity 
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		
		TextView text = (TextView)findViewById(R.id.upgrade_textview_id);
		// This is the default text; it is replaced below when an upgrade is pending.
		text.setText(MChatStore.getString(this, "brdMsg"));
		if(	("UPGRADE").equals(MChatStore.getString(this, "execute")) || 
				("FORCEUPGRADE").equals(MChatStore.getString(this, "execute")) )
		{
			String message = "The new update is available.";
			// Only the optional upgrade asks a question, while a forced one just announces the new
			// version.
			if(("UPGRADE").equals(MChatStore.getString(this, "execute")))
			{
				message += " Do you want to update?";
			}
			// The launching intent must carry "newVer" and "curVer" extras. For example, "1.0" and
			// "1.1" with UPGRADE produce "The new update is available. Do you want to
			// update?\nCurrent Version is 1.0\nNew Version is 1.1".
			String newVersion = getIntent().getExtras().getString("newVer");
			message += "\nCurrent Version is " + getIntent().getExtras().getString("curVer");
			message += "\nNew Version is " + newVersion;
			
			text.setText(message);
			
			Button upgrade = (Button)findViewById(R.id.upgrade_upgrade_button_id);
			upgrade.setVisibility(View.VISIBLE);
			
			Button laterUpgrade = (Button)findViewById(R.id.upgrade_later_button_id);
			laterUpgrade.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any button closes the screen, and the upgrade button first opens the app's store listing.
	 */
	public void exec(View view)
	{
		if(view instanceof Button)
		{
			if(view.getId() == R.id.upgrade_upgrade_button_id)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.valdator"));				
				startActivity(intent);
			}
			finish();
		}
	}
	
	public void execDownload(View view)
	{
		if(!(view instanceof Button)) return;
		if(view.getId() == R.id.upgrade_upgrade_button_id)
		{
			// The dialog is indeterminate and not cancelable. It is kept in a field so the worker
			// thread can dismiss it once the download ends.
			upgradeProgressDialog = ProgressDialog.show(
					this, 
					"", 
					MChatApp.getInstance().getContext().getString(R.string.downloadingAPK),
					true,
					false);
			
			new Thread(new Runnable()
			{
				public void run()
				{
					URL url;
					HttpURLConnection connection;
					FileOutputStream out = null;
					File file = null;
					InputStream in;
					boolean noError = true;
					byte[] buffer;
					int bytesRead;
					try
					{
						url = new URL( "https://beta.example/android/app.apk");
						connection = (HttpURLConnection)url.openConnection( );
						connection.setRequestMethod("GET");
						connection.connect();
						// Kept in the app's own files: only this app can write it, the installer can read it
						file = getFileStreamPath("mchat.apk");
						out = openFileOutput(file.getName(), MODE_WORLD_READABLE);
						in = connection.getInputStream();

						// Copies the response body in 1024-byte chunks until read returns -1 at
						// the end of the stream.
						buffer = new byte[1024];
						bytesRead = 0;
						while ( (bytesRead = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, bytesRead);
						}
						out.close();
						in.close();	
					}
					catch (MalformedURLException e)
					{
						logger.throwing(UpgradeApp.class.getName(), "exec", e);

						// Each caught failure is logged and clears noError, so the finally block
						// skips the installer.
						noError = false; 
					}
					catch (ProtocolException e)
					{
						logger.throwing(UpgradeApp.class.getName(), "exec", e);
						noError = false; 
					}
					catch (FileNotFoundException e)
					{
						logger.throwing(UpgradeApp.class.getName(), "exec", e);
						noError = false;
					}
					catch (IOException e)
					{
						logger.throwing(UpgradeApp.class.getName(), "exec", e);
						noError = false;
					}
					finally
					{
						// This runs after success and after every caught failure, so the dialog
						// closes in both cases. The installer is launched only if every step above
						// completed.
						upgradeProgressDialog.dismiss();
						if(noError)
						{
							final Intent intent = new Intent( Intent.ACTION_VIEW );
							intent.setDataAndType( Uri.fromFile( getFileStreamPath("mchat.apk") ), "application/vnd.android.package-archive" );
							// This request code must match the one checked in onActivityResult.
							startActivityForResult(intent, 347627);
						}
					}
				}
			}).start();
		}
		else if(view.getId() == R.id.upgrade_later_button_id)
		{
			finish();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The screen closes only when the installer reports RESULT_OK; any other outcome leaves it
		// open for another try or for "later".
		if (requestCode == 347627 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
	
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A forced upgrade cannot be skipped with Back, which quits the whole app. Otherwise a
			// notification is posted and the task moves to the background, keeping the activity.
			if(	("FORCEUPGRADE").equals(MChatStore.getString(this, "execute")))
			{
				MChatApp.finish();
			}
			else
			{
				Notify.invoke(R.drawable.mchat_notification, this, null, "", null, null);        
				moveTaskToBack(false);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private ProgressDialog upgradeProgressDialog;
	private static Logger logger = Logger.getLogger("com.mChat");

}
