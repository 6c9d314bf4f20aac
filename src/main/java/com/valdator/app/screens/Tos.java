/*
 * Shows the terms-of-service HTML in a WebView and returns the user's choice as the activity
 * result. Accept gives RESULT_OK, and decline or Back gives RESULT_CANCELED. If the WebView
 * reports a load error, the result is code 2 with an "errorMessage" extra. Both buttons stay
 * disabled until the inner WebViewClient reports that the page has finished loading.
 */
package com.valdator.app.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valdator.R;
import com.valdator.tools.Util;

import java.io.IOException;

public class Tos extends MChatActivity 
{
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tos);
		
		// This default means that leaving with Back, without pressing either button, counts as a
		// decline.
		setResult(Activity.RESULT_CANCELED);

		accept = (Button)findViewById(R.id.tos_accept);
		accept.setEnabled(false);
		
		decline = (Button)findViewById(R.id.tos_decline);
		decline.setEnabled(false);
		
		// This fallback text is shown when Util.getTOS throws, and it also serves as the log
		// message.
		String tosHtml = "Could not load Terms of service";
		WebView tosView = (WebView)findViewById(R.id.tos_content);
		try
		{
			tosHtml = Util.getTOS(this);
		}
		catch (IOException e)
		{
			Log.e("TOS.java", tosHtml, e);
		}
		tosView.loadDataWithBaseURL(null, tosHtml, "text/html", "utf-8", null);
		
		tosView.setWebViewClient(new TosClient());
		
		accept.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		decline.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private final class TosClient extends WebViewClient
	{

		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			Intent data = new Intent();
			data.putExtra("errorMessage", description);
			// Code 2 differs from both RESULT_OK and RESULT_CANCELED, so the caller can tell a
			// load failure apart from a decline.
			setResult(2, data);
			finish();
		}
		
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// The buttons are enabled only here, so the terms cannot be accepted before they are
			// displayed.
			accept.setEnabled(true);
			decline.setEnabled(true);
		}
	}

	public Button accept;
	public Button decline;
}
