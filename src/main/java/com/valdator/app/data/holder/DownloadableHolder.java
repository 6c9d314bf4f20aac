/*
 * Renders the download controls shared by message rows whose body is a link to a media file.
 * initDownloadable() wires the download and delete buttons, and subclasses react through the four
 * abstract hooks. A click first checks external storage, then asks GetRemoteInfo about the typed
 * URL. If that URL is valid it streams the file with DownloadFile; if not, it hides every control.
 * Database writes and file deletion are posted to the shared holderHandler thread. The setup*
 * methods switch the view between "download offered", "downloaded" and "failed".
 */
package com.valdator.app.data.holder;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valdator.app.DownloadFile;
import com.valdator.app.GetRemoteInfo;
import com.valdator.app.GetRemoteInfo.RemoteInfo;
import com.valdator.app.R;
import com.valdator.entitys.Message;
import com.valdator.entitys.MessageState;
import com.valdator.tools.MChatFileTransfer;
import com.valdator.tools.Util;

import java.sql.SQLException;

public abstract class DownloadableHolder extends MessageHolder {
	ProgressBar progressBarView;
	LinearLayout downloadData;
	Button downloadButton;
	Button deleteButton;
	/**
	 * The message body; it is the base of the download URL and, hashed, the key of the local file
	 * that delete removes.
	 */
	String link;
	String fileName;

	protected DownloadableHolder(Message mess, Context context) {
		super(mess, context);

		link = mess.getBody();

		// For example, a PHOTO message with id 42 is saved as "mChat_PHOTO_42".
		fileName = "mChat_" + mess.getMessageType().name() + "_" + mess.getId();
	}

	/**
	 * Called from the delete click after all controls are hidden and before the file is removed on
	 * the handler thread.
	 */
	protected abstract void doDelete();

	/**
	 * Called when the download ends, after the download area is hidden and before the buttons and
	 * progress bar are hidden.
	 */
	protected abstract void downloadFinish();

	/**
	 * Called once remote info is valid, after the progress bar is reset and before the download
	 * starts.
	 */
	protected abstract void infoSuccess();

	/**
	 * Called when remote info is invalid, after every control is hidden and before the message is
	 * marked DELETED.
	 */
	protected abstract void infoFail();

	protected void initDownloadable(View v) {
		progressBarView = (ProgressBar) v.findViewById(R.id.progress_download);
		downloadData = (LinearLayout) v.findViewById(R.id.download_present);

		/* Download */
		downloadButton = (Button) v.findViewById(R.id.button_download);

		OnClickListener downloadListener = new OnClickListener() {

			public void onClick(View v) {

				String storageState = Environment.getExternalStorageState();

				// Downloading goes ahead for any storage state except read-only, unmounted or
				// removed; otherwise a warning toast is shown.
				if (!Environment.MEDIA_MOUNTED_READ_ONLY.equalsIgnoreCase(storageState) && !Environment.MEDIA_UNMOUNTED.equals(storageState) && !Environment.MEDIA_REMOVED.equals(storageState)) {

					// Types other than PHOTO, AUDIO and VIDEO keep this empty link.
					String downloadLink = "";

					if (holderType.equals(HolderType.PHOTO)) {
						downloadLink = link + ".orig.jpg";
					} else if (holderType.equals(HolderType.AUDIO)) {
						downloadLink = link + ".3gp";
					} else if (holderType.equals(HolderType.VIDEO)) {
						downloadLink = link + ".3gp";
					}

					new GetRemoteInfo().execute(new RemoteInfo(downloadLink) {

						@Override
						public void doDone() {
							if (isValid()) {
								downloadButton.setVisibility(View.GONE);
								// The progress bar's maximum is the remote content length, so the
								// download's progress values fill it in bytes.
								progressBarView.setMax(getContentLength());
								progressBarView.setProgress(0);
								progressBarView.setVisibility(View.VISIBLE);

								infoSuccess();

								DownloadFile downloadFile = new DownloadFile();
								downloadFile.execute(new DownloadFile.DownloadInfo(getUrl(), fileName) {

									@Override
									public void doProgress() {
										progressBarView.setProgress(getProgress());
									}

									public void doFinish() {
										downloadData.setVisibility(View.GONE);

										downloadFinish();

										downloadButton.setVisibility(View.GONE);
										progressBarView.setVisibility(View.GONE);

										if (deleteButton != null) {
											deleteButton.setVisibility(View.VISIBLE);
										}

										// The state is set in memory at once, then persisted on
										// the holder thread. It is set again after refresh() so
										// that whatever refresh() reloads cannot replace it before
										// update() writes it.
										message.setMessageState(MessageState.DOWNLOADED);

										holderHandler.post(new Runnable() {
											public void run() {
												try {
													message.refresh();
													message.setMessageState(MessageState.DOWNLOADED);
													message.update();
												} catch (SQLException e) {
													Log.e(DownloadableHolder.class.getName(), "SQL", e);
												}
											}
										});
									}
								});
							} else {
								// An invalid remote file hides all controls and marks the message
								// DELETED, so later bindings can show the failed layout.
								downloadData.setVisibility(View.GONE);
								downloadButton.setVisibility(View.GONE);

								if (deleteButton != null) {
									deleteButton.setVisibility(View.GONE);
								}

								progressBarView.setVisibility(View.GONE);

								infoFail();
								holderHandler.post(new Runnable() {
									public void run() {
										try {
											message.refresh();
											message.setMessageState(MessageState.DELETED);
											message.update();
										} catch (SQLException e) {
											Log.e(DownloadableHolder.class.getName(), "SQL", e);
										}
									}
								});
							}
						}
					});

				} else {
					Toast.makeText(context, R.string.warning_sd, Toast.LENGTH_LONG).show();
				}

			}
		};

		downloadButton.setOnClickListener(downloadListener);
		// Audio downloads start by themselves unless the device is roaming; the click handler is
		// invoked directly with this view.
		if (!Util.isInRoaming(context) && holderType.equals(HolderType.AUDIO)) {
			downloadListener.onClick(v);
		}

		// Only non-audio holders get a delete button, which is why deleteButton is null-checked
		// elsewhere.
		if (!holderType.equals(HolderType.AUDIO)) {
			deleteButton = (Button) v.findViewById(R.id.button_file_delete);
			deleteButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					progressBarView.setVisibility(View.GONE);
					downloadButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);

					doDelete();

					holderHandler.post(new Runnable() {
						public void run() {
							// The local file is found by the hash of the link; the message becomes
							// DELETED only if the file was actually removed.
							boolean deleted = MChatFileTransfer.deleteFile(Util.getLinkHash(link));
							if (deleted) {
								try {
									message.refresh();
									message.setMessageState(MessageState.DELETED);
									message.update();
								} catch (SQLException e) {
									Log.e(DownloadableHolder.class.getName(), "SQL", e);
								}

								Toast.makeText(context, R.string.delete_succes, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		}
	}

	protected void setupDownloadPresent() {
		progressBarView.setVisibility(View.GONE);
		downloadData.setVisibility(View.VISIBLE);
		// The message size is shown in parentheses after the download label.
		String humanReadableByteCount = Util.humanReadableByteCount(message.getMessageSize(), false);
		downloadButton.setText(context.getText(R.string.download) + "(" + humanReadableByteCount + ")");
	}

	protected void setupDeletePresent() {
		// Hides the download area; the delete button appears only when the holder has one.
		downloadData.setVisibility(View.GONE);
		if (deleteButton != null) {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	protected void setupDownloadFail() {
		// Hides both the download area and any delete button, leaving no file controls.
		downloadData.setVisibility(View.GONE);
		if (deleteButton != null) {
			deleteButton.setVisibility(View.GONE);
		}
	}
}
