/*
 * Downloads one or more files with HTTP GET on a background thread and saves each one under its
 * file name through Util.saveFile. Callers subclass DownloadInfo to get callbacks on the UI
 * thread: doProgress for each chunk read, and doFinish once at the end for the last file saved.
 */
package com.valdator.app;

import android.os.AsyncTask;

import com.valdator.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class DownloadFile extends AsyncTask<DownloadFile.DownloadInfo, DownloadFile.DownloadInfo , DownloadFile.DownloadInfo>{

	public static abstract class DownloadInfo {
		private String url;
		private String fileName;
		private Integer progress;
		
		public DownloadInfo(String url, String fileName) {
			this.url = url;
			this.fileName = fileName;
			
			progress = 0;
		}

		public abstract void doProgress();
		public abstract void doFinish();

		public String getUrl() {
			return url;
		}

		public String getFileName() {
			return fileName;
		}

		public Integer getProgress() {
			return progress;
		}

		public void setProgress(Integer progress) {
			this.progress = progress;
		}
		
	}
	
	protected static Logger logger = Logger.getLogger("com.mChat");

	@Override
	protected DownloadInfo doInBackground(DownloadInfo... downloadInfos) {
		DownloadInfo retVal = null;
		// Only a 200 response is saved; other codes and I/O failures leave retVal unchanged, so
		// retVal is the last info saved, or null if none was.
		for (DownloadInfo downloadInfo : downloadInfos) {
			HttpURLConnection connection = null;
			try {

				logger.info("DownloadFile::startDownload(" + downloadInfo.getUrl() + ")");

				URL fileUrl = new URL(downloadInfo.getUrl());
				connection = (HttpURLConnection) fileUrl.openConnection();

				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					logger.info("DownloadFile::filePresent(" + downloadInfo.getUrl() + ")");

					ByteArrayOutputStream out = new ByteArrayOutputStream();

					InputStream is = connection.getInputStream();
					int bytesRead = 0;
					int downloadBytes = 0;
					byte[] buffer = new byte[1024];
					// Progress is a running byte count, not a percentage: reads of 1024, 1024 and
					// 500 bytes report 1024, 2048 and 2548. The whole file is kept in memory until
					// it is written.
					while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
						downloadBytes += bytesRead;
						downloadInfo.setProgress(downloadBytes);
						publishProgress(downloadInfo);
						out.write(buffer, 0, bytesRead);
					}
					is.close();

					Util.saveFile(downloadInfo.getFileName(), out);

					logger.info("DownloadFile::startFileSaved(" + downloadInfo.getUrl() + " => " + downloadInfo.getFileName() + ")");
					retVal = downloadInfo;
				}

				connection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return retVal;
	}

	@Override
	protected void onProgressUpdate(DownloadInfo... values) {
		super.onProgressUpdate(values);
		
		// publishProgress always passes a single info, so values[0] is the one being downloaded.
		values[0].doProgress();
	}

	@Override
	protected void onPostExecute(DownloadInfo downloadInfo) {
		super.onPostExecute(downloadInfo);
		
		// doFinish is skipped when no file was saved.
		if (downloadInfo != null) {
			downloadInfo.doFinish();
		}
	}

	
}
