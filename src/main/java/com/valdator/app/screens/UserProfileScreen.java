/*
 * Shows the signed-in account's avatar, presence icon, name and Facebook status, and lets the user
 * post a new status. On send, the text is checked and then posted to "me/feed" on a worker thread.
 * The response is judged back on the UI thread: on success the label, the account object and the
 * stored copy are all updated; on failure the old status is restored.
 */
package com.valdator.app.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileScreen extends MChatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		ImageView avatar = (ImageView)findViewById(R.id.avatar);
		ImageView status = (ImageView)findViewById(R.id.status);
		TextView name = (TextView)findViewById(R.id.name);
		final TextView fbStatus = (TextView)findViewById(R.id.fb_status);
		
		Bitmap img = MChatApp.getInstance().getAvatar(MChatApp.getInstance().getAccount().getPhotoHash());
		// Falls back to the bundled placeholder when no bitmap is found for the account's photo
		// hash.
		if(img == null)
		{
			avatar.setImageResource(R.drawable.avatar_profile);
		}else{
			avatar.setImageBitmap(img);
		}
		status.setImageResource(MChatApp.getInstance().getAccount().getStatus().getResourceId());

		name.setText(MChatApp.getInstance().getAccount().getName());
		fbStatus.setText(MChatApp.getInstance().getAccount().getFacebookStatus());
		
		final TextView newStatus = (TextView) findViewById(R.id.new_fb_status);
		Button sendStatus = (Button) findViewById(R.id.send_status);
		sendStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				final Bundle params = new Bundle();
				// The access token is reloaded from the stored "fb-token" on every click, before
				// the input checks run.
				MChatApp.getInstance().getFacebook().setAccessToken(MChatStore.getString("fb-token"));
				// Blank or unchanged text sends nothing; for example, "   " trims to length 0 and
				// returns here.
				if(newStatus.getText().toString().trim().length() == 0) return;
				if(newStatus.getText().toString().equals(MChatApp.getInstance().getAccount().getFacebookStatus())) return;
				Toast toast = Toast.makeText(MChatApp.getInstance().getContext(),
						MChatApp.getInstance().getContext().getText(R.string.updatinFacebookStatus), Toast.LENGTH_LONG);
				toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 20);
				toast.show();
				params.putString("message", newStatus.getText().toString());
				// Only "message" carries content, and the other post fields are sent empty.
				params.putString("link", "");
				params.putString("name", "");
				params.putString("caption", "");
				params.putString("description", "");
				// The post runs off the UI thread; the screen is updated back on it.
				new Thread(new Runnable() {
					public void run() {
						try {
							// This is a blocking network call, which is why it runs off the UI
							// thread. An IOException is only printed, so the user sees no failure
							// toast in that case.
							final String response = MChatApp.getInstance().getFacebook().request("me/feed", params, "POST");
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										// A response containing an "id" counts as a created post,
										// and anything else counts as failure. Unparseable JSON is
										// only printed, leaving the label as it was.
										if(new JSONObject(response).has("id"))
										{
											fbStatus.setText(newStatus.getText());
											Toast toast = Toast.makeText(MChatApp.getInstance().getContext(),
													MChatApp.getInstance().getContext().getText(R.string.FacebookStatusUpteted), Toast.LENGTH_LONG);
											toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 20);
											toast.show();
											MChatApp.getInstance().getAccount().setFacebookStatus(newStatus.getText().toString());
											// Persists the new status under the account JID plus
											// "_fb"; for example, the JID "user@host" gives the
											// key "user@host_fb".
											MChatStore.putString(UserProfileScreen.this, MChatApp.getInstance().getAccount().getJid()+"_fb", newStatus.getText().toString());
										}else
										{
											fbStatus.setText(MChatApp.getInstance().getAccount().getFacebookStatus());
											Toast failedToast = Toast.makeText(MChatApp.getInstance().getContext(),
													MChatApp.getInstance().getContext().getText(R.string.FacebookStatusFailed), Toast.LENGTH_LONG);
											failedToast.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, 20);
											failedToast.show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
		});
	}
}
