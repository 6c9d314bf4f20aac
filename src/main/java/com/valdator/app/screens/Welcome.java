/*
 * Entry screen that obtains Facebook authorization and reports the result to its caller. It
 * returns RESULT_OK, RESULT_CANCELED, or code 2 with an "errorMessage" extra. The forceDialogAuth
 * flag decides what the connect button does: when false it returns OK at once, and when true it
 * authorizes through a dialog. If the Facebook app is installed, onCreate authorizes through it or
 * reuses a valid session, then loads the user's name on a worker thread to show the "connect as"
 * line and the "not you" link. "Not you" logs out asynchronously and forces the dialog path.
 * onActivityResult hands results back to the Facebook client.
 */
package com.valdator.app.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;
import com.valdator.facebook.AsyncFacebookRunner;
import com.valdator.facebook.DialogError;
import com.valdator.facebook.Facebook;
import com.valdator.facebook.FacebookError;
import com.valdator.facebook.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Logger;

import org.json.JSONException;

public class Welcome extends MChatActivity
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// This default means that leaving with Back reports a cancel.
		setResult(Activity.RESULT_CANCELED);
		// Reset here because the connect button reads this flag; the steps below may set it again.
		forceDialogAuth = false;
		ImageButton connect = (ImageButton) findViewById(R.id.connect_button);
		connect.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				authorize(Welcome.this);
			}

		});

		final TextView connectAsName = (TextView) findViewById(R.id.connect_as_name);
		final TextView notYou = (TextView)findViewById(R.id.not_you);

		notYou.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try 
				{
					// The dialog stays open until a logout callback dismisses it, whether logout
					// succeeds or fails.
					progress = ProgressDialog.show(Welcome.this,
							getString(R.string.progress_dialog_log_out_title),
							getString(R.string.progress_dialog_log_out_body));
					MChatApp.getInstance().getAsyncFacebookRunner().logout(Welcome.this, new AsyncFacebookRunner.RequestListener()
					{

						public void onComplete(String response, Object state)
						{
							// After logout, the next press of connect must go through the dialog
							// instead of returning OK.
							forceDialogAuth = true;
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									progress.dismiss();
									progress = null;
									// Hides the "connect as" line and the "not you" link, because
									// they named the user who was just logged out.
									connectAsName.setVisibility(View.GONE);
									notYou.setVisibility(View.GONE);
								}

							});
						}

						@Override
						public void onIOException(IOException e, Object state)
						{
							logger.throwing("AsyncFacebookRunner.RequestListener", "onIOException", e);
							dismissProgress();
						}

						@Override
						public void onFileNotFoundException(
								FileNotFoundException e, Object state)
						{
							logger.throwing("AsyncFacebookRunner.RequestListener", "onFileNotFoundException", e);
							dismissProgress();
						}

						@Override
						public void onMalformedURLException(
								MalformedURLException e, Object state)
						{
							logger.throwing("AsyncFacebookRunner.RequestListener", "onMalformedURLException", e);
							dismissProgress();
						}

						@Override
						public void onFacebookError(FacebookError e, Object state)
						{
							logger.throwing("AsyncFacebookRunner.RequestListener", "onFacebookError", e);
							dismissProgress();
						}

					});
				} 
				catch (RuntimeException e) 
				{
					logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
				}

			}
		});

		// See if we have the facebook app installed

		try
		{
			// This throws NameNotFoundException when the Facebook app is not installed; the catch
			// below then forces dialog authorization.
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);

			if (! MChatApp.getInstance().getFacebook().isSessionValid())
			{
				// Authorizes through the installed app. Errors return code 2 with the message, and
				// cancel returns RESULT_CANCELED, both of which end the screen.
				MChatApp.getInstance().getFacebook().authorize(this, PERMISSIONS,
						new Facebook.DialogListener()
				{
					@Override
					public void onComplete(Bundle values)
					{
						// fill in Facebook name, off the UI thread
						fillNameInBackground(notYou, connectAsName);
					}

					@Override
					public void onFacebookError(FacebookError e)
					{
						logger.throwing("Facebook.DialogListener", "onFacebookError", e);
						Intent data = new Intent();
						data.putExtra("errorMessage", e.getMessage());
						setResult(2, data);
						finish();
					}

					@Override
					public void onError(DialogError e)
					{
						logger.throwing("Facebook.DialogListener", "onFacebookError", e);
						Intent data = new Intent();
						data.putExtra("errorMessage", e.getMessage());
						setResult(2, data);
						finish();
					}

					@Override
					public void onCancel()
					{
						Welcome.this.setResult(Activity.RESULT_CANCELED);
						Welcome.this.finish();
					}
				});
			}
			else
			{
				// fill in Facebook name, off the UI thread
				fillNameInBackground(notYou, connectAsName);
			}

		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Without the Facebook app, the connect button has to use dialog authorization.
			forceDialogAuth = true;
		}
		catch (RuntimeException e) 
		{
			logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
		}
	}

	private void fillNameInBackground(final TextView notYou, final TextView connectAsName)
	{
		// getSSOInfo makes a blocking network request, so it runs on a new thread and posts its UI
		// changes back to the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				getSSOInfo(notYou, connectAsName);
			}
		}).start();
	}

	/** Closes the logout progress dialog after a failed logout. */
	private void dismissProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The field is cleared after dismissal; it is set again only when "not you" is
				// pressed.
				progress.dismiss();
				progress = null;
			}
		});
	}

	/**
	 * Requests the "me" object and reads its "name". On the UI thread, it appends the name to the
	 * current label: a label "Connect as" with name N becomes "Connect as N. ". It then shows both
	 * views, clears forceDialogAuth and stores "sso" as true. Every failure is only logged, which
	 * leaves the views and the flag unchanged.
	 */
	private void getSSOInfo(final TextView notYou, final TextView connectAsName)
	{
		String result;
		try
		{
			result = MChatApp.getInstance().getFacebook().request("me");
			final String name = Util.parseJson(result).getString("name");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					connectAsName.setText(connectAsName.getText() + " " + name + ". ");
					connectAsName.setVisibility(View.VISIBLE);
					notYou.setVisibility(View.VISIBLE);
					forceDialogAuth = false;
					MChatStore.putBoolean(Welcome.this, "sso", Boolean.TRUE);
				}
			});

		}
		catch (IOException e)
		{
			logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
		}
		catch (FacebookError e)
		{
			logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
		}
		catch (JSONException e)
		{
			logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
		}
		catch (RuntimeException e) 
		{
			logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
		}
	}

	private void authorize(final Activity activity)
	{
		try 
		{
			// False means a session is taken as already obtained through the Facebook app, so the
			// screen returns OK without prompting.
			if (! forceDialogAuth)
			{
				// already authorized through the facebook app
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				// logged out or no facebook app: authorize through the dialog

				MChatApp.getInstance().getFacebook().authorize(activity, PERMISSIONS, -1, new Facebook.DialogListener()
				{

					@Override
					public void onComplete(Bundle values)
					{
						setResult(Activity.RESULT_OK);
						finish();
					}

					@Override
					public void onFacebookError(FacebookError e)
					{
						logger.throwing("Facebook.DialogListener", "onFacebookError", e);
						Intent data = new Intent();
						data.putExtra("errorMessage", e.getMessage());
						setResult(2, data);
						finish();
					}

					@Override
					public void onError(DialogError e)
					{
						logger.throwing("Facebook.DialogListener", "onFacebookError", e);
						Intent data = new Intent();
						data.putExtra("errorMessage", e.getMessage());
						setResult(2, data);
						finish();
					}

					@Override
					public void onCancel()
					{
						Welcome.this.setResult(Activity.RESULT_CANCELED);
						Welcome.this.finish();
					}
				});
			}
		} 
		catch (RuntimeException e) 
		{
			logger.throwing("com.valdator.app.screens.WelcomeActivity", "onCreate", e);
		}
	}

	/**
	 * These permission scopes are requested by both authorize calls in this class.
	 */
	public static String[] PERMISSIONS = new String[]
	{ "offline_access",
		"xmpp_login",
		"user_status",
		"friends_status",
		"user_birthday",
		"friends_birthday",
		"user_online_presence",
		"friends_online_presence",
		"user_photo_video_tags",
		"friends_photo_video_tags",
		"user_photos",
		"friends_photos",
		"publish_stream",
		"read_mailbox"
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to the Facebook client's authorizeCallback, which
		// receives the results of authorizations started from this screen.
		MChatApp.getInstance().getFacebook().authorizeCallback(requestCode, resultCode, data);

	}

	/**
	 * Set by the "not you" handler and set back to null by whichever logout callback dismisses it.
	 */
	private ProgressDialog progress = null;
	/**
	 * Read by authorize. It becomes true after logout or when the Facebook app is absent, and
	 * false once the user's name has loaded.
	 */
	private boolean forceDialogAuth = false;
	private static Logger logger = Logger.getLogger("com.mChat");
}
