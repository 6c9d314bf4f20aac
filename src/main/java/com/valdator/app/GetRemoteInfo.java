/*
 * Checks remote files with HTTP HEAD requests on a background thread, filling each RemoteInfo with
 * the content type, Content-Length and, when sent, the X-ORIGINAL-FILESIZE header. For each info
 * checked without an exception, doDone is called on the UI thread through publishProgress, and
 * isValid tells the callback whether usable data was found.
 */
package com.valdator.app;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.logging.Logger;

public class GetRemoteInfo extends AsyncTask<GetRemoteInfo.RemoteInfo, GetRemoteInfo.RemoteInfo , GetRemoteInfo.RemoteInfo>{

	public static abstract class RemoteInfo {
		private String url;
		private int contentLength;
		private int originalSize;
		private String type;
		
		public RemoteInfo(String url) {
			this.url = url;
			this.type = "";
			this.contentLength = -1;
			this.originalSize = -1;
		}

		public abstract void doDone();

		public String getUrl() {
			return url;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getContentLength() {
			return contentLength;
		}

		public void setContentLength(int contentLength) {
			this.contentLength = contentLength;
		}
		
		public int getOriginalSize() {
			return originalSize;
		}

		public void setOriginalSize(int originalSize) {
			this.originalSize = originalSize;
		}

		public boolean isValid() {
			// A fresh info, with type "" and length -1 from the constructor, is invalid until a
			// 200 response sets a positive length.
			return !"".equals(type) && contentLength > 0;
		}
	}
	
	protected static Logger logger = Logger.getLogger("com.mChat");

	@Override
	protected RemoteInfo doInBackground(RemoteInfo... remoteInfos) {
		RemoteInfo retVal = null;
		for (RemoteInfo remoteInfo : remoteInfos) {
			HttpURLConnection connection = null;
			try {

				logger.info("GetRemoteInfo::beginCheck(" + remoteInfo.getUrl() + ")");

				URL fileUrl = new URL(remoteInfo.getUrl());
				connection = (HttpURLConnection) fileUrl.openConnection();

				connection.setRequestMethod("HEAD");
				// Redirects are not followed, so a moved file answers with its own 3xx code
				// instead of the target's headers.
				connection.setInstanceFollowRedirects(false);
				connection.connect();
				
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					logger.info("GetRemoteInfo::checkSuccess(" + remoteInfo.getUrl() + ")");
					
					String type = connection.getHeaderField("Content-Type");
					String contentLength = connection.getHeaderField("Content-Length");
					// Throwing here skips publishProgress, so doDone is never called for an info
					// without Content-Length.
					if (contentLength == null) {
						// An unknown size is handled as a failed check
						throw new IOException("No Content-Length: " + remoteInfo.getUrl());
					}
					
					String originalFilesize = connection.getHeaderField("X-ORIGINAL-FILESIZE");
					if (originalFilesize != null) {
						remoteInfo.setOriginalSize(Integer.parseInt(originalFilesize));
					}
					
					remoteInfo.setType(type);
					remoteInfo.setContentLength(Integer.parseInt(contentLength));
				} else if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
					logger.info("GetRemoteInfo::checkFailed(" + remoteInfo.getUrl() + ")");
					
					remoteInfo.setType("");
					remoteInfo.setContentLength(-1);
					remoteInfo.setOriginalSize(-1);
				}
				
				connection.disconnect();

				publishProgress(remoteInfo);
				retVal = remoteInfo;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Results reach callers through doDone; the value returned is the last info checked
		// without an exception.
		return retVal;
	}

	@Override
	protected void onProgressUpdate(RemoteInfo... values) {
		super.onProgressUpdate(values);
		
		values[0].doDone();
	}

	
}
