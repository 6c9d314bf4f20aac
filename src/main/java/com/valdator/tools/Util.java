/*
 * Static helpers for a chat client. They sort message bodies into text, photo, audio or map links
 * and scale, save and load photos under /sdcard/mChat, /sdcard/DCIM/mChat and the app's private
 * files. They also hash and escape message text, and cover network, location, update-check and
 * support-mail tasks. The class holds no instance state: shared state comes from the MChatApp
 * singleton (context, Facebook client, location manager, smile list) and from MChatStore keys such
 * as fb-token, upgVersion and execute. checkNewVersion writes the upgrade keys on a background
 * thread, and checkUpgrade later reads them to decide whether to open UpgradeApp. Save and load
 * methods pair up by path: saveExternalPhoto with loadExternalPhoto, and savePhoto with loadPhoto.
 */
package com.valdator.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;
import com.valdator.app.screens.UpgradeApp;
import com.valdator.entitys.MessageType;
import com.valdator.entitys.Smile;
import com.valdator.facebook.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Essential static helper methods.
 *
 */
public class Util {
	/**
	 * java.util.logging logger shared by every helper here; failures in file, network and package
	 * lookups are reported through logger.throwing instead of being rethrown.
	 */
	private static Logger logger = Logger.getLogger("com.mChat");

	/**
	 * Whole-body match for a photo short link: the host followed by exactly six letters or digits,
	 * captured as group 1.
	 */
	public static final Pattern PHOTO_PATTERN = Pattern.compile("^http://short.example/([a-zA-Z0-9]{6})$");

	/**
	 * Whole-body match for a media short link: one type letter (a, A, v or V) in group 1, then the
	 * six-character hash in group 2.
	 */
	public static final Pattern MEDIA_PATTERN = Pattern.compile("^http://short.example/([aAvV]{1})([a-zA-Z0-9]{6})$");

	/**
	 * Although there is no leading anchor, matches() in isLocationLink still requires the entire
	 * string to fit, so text before the link makes it a plain TEXT message.
	 */
	public static final Pattern LOCATION_PATTERN = Pattern.compile("http://goo.gl/([a-zA-Z0-9]+)$");

	/**
	 * Rows of accepted type letters; isAudioLink checks group 1 of MEDIA_PATTERN against row 0
	 * only.
	 */
	public static final String[][] MEDIA_TYPE = {
		{ "a", "A" }, { "v", "V" }
		};

	/**
	 * Extract link hash (6 letters) from short link. Also extract type
	 * from media links.
	 *
	 * @param link original short link
	 * @return only hash (without any symbols)
	 */
	public static String getLinkHash(String link) {
		String retVal = null;
		Matcher m = PHOTO_PATTERN.matcher(link);
		if (m.matches()) {
			retVal = m.group(1);
		} else {
			m = MEDIA_PATTERN.matcher(link);
			if (m.matches()) {
				retVal = m.group(1) + m.group(2);
			}
		}
		return retVal;
	}

	/**
	 * Checking URL message body on photo link.
	 *
	 * @param link messag body for checking
	 * @return true if link is photo and false if its not
	 */
	public static boolean isPhotoLink(String link) {
		Matcher m = PHOTO_PATTERN.matcher(link);
		return m.matches();
	}

	/**
	 * Checking URL message body on audio link.
	 *
	 * @param link messag body for checking
	 * @return true if link is audio and false if its not
	 */
	public static boolean isAudioLink(String link) {
		Matcher m = MEDIA_PATTERN.matcher(link);
		// The pattern match alone also accepts video letters, so the group-1 check against
		// MEDIA_TYPE[0] is what restricts this to audio.
		return m.matches() && Arrays.asList(MEDIA_TYPE[0]).contains(m.group(1));
	}

	/**
	 * Checking URL message body on video link.
	 * <b>Always return false, because not realized.</b>
	 *
	 * @param link messag body for checking
	 * @return true if link is video and false if its not
	 */
	public static boolean isVideoLink(String link) {
		// Always returns false, so checkType can never produce VIDEO.
		return false;
	}

	/**
	 * Checking URL message body on location (or map) link.
	 *
	 * @param link messag body for checking
	 * @return true if link is map and false if its not
	 */
	public static boolean isLocationLink(String link) {
		Matcher m = LOCATION_PATTERN.matcher(link);
		return m.matches();
	}

	/**
	 * Checking message body on media links.
	 *
	 * @param data message body for checking
	 * @return type of message: TEXT, AUDIO, VIDEO, PHOTO or LOCATION (google map)
	 */
	public static MessageType checkType(String data) {
		MessageType retVal = MessageType.TEXT;
		// Order matters: audio is checked before photo. A body that matches no pattern, including
		// one with extra text around a link, stays TEXT.
		if (isAudioLink(data)) {
			retVal = MessageType.AUDIO;
		} else if (isVideoLink(data)) {
			retVal = MessageType.VIDEO;
		} else if (isPhotoLink(data)) {
			retVal = MessageType.PHOTO;
		} else if (isLocationLink(data)) {
			retVal = MessageType.LOCATION;
		}
		return retVal;
	}

	/**
	 * Scale and rotate (by EXIF orientation) bitmap or image file.
	 *
	 * @param path original image path
	 * @param img original bitmap
	 * @param maxSideSize new size of the longest side (proportions are kept)
	 * @return new (scaled) bitmap
	 */
	public static Bitmap scaleBitmap(String path, Bitmap img, int maxSideSize) {
		// The switch falls through on purpose: ROTATE_270 adds 90 three times, ROTATE_180 twice
		// and ROTATE_90 once. Any other orientation, or an unreadable EXIF block (the IOException
		// is swallowed), leaves the rotation at 0.
		int rotate = 0;
		if (path != null) {
			try {
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate += 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate += 90;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate += 90;
				}
			} catch (IOException e) {
			}
		}
		// When a path is given, the bitmap is decoded from the file and the img argument is
		// ignored. Null is returned if decoding fails or img is null.
		Bitmap origImg = (path != null) ? BitmapFactory.decodeFile(path) : img;
		if (origImg == null) {
			return null;
		}
		int origWidth = origImg.getWidth();
		int origHeight = origImg.getHeight();
		// The scale maps the longer side onto maxSideSize and can enlarge as well as shrink. For
		// example, 2000x1000 with maxSideSize 500 gives 0.25 and a 500x250 result, which becomes
		// 250x500 after a 90 degree rotation.
		float scale = ((float) maxSideSize) / ((origWidth > origHeight) ? origWidth : origHeight);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotate);
		return Bitmap.createBitmap(origImg, 0, 0, origWidth, origHeight, matrix, true);
	}


	/**
	 * Convert file size to human readable presentation (for example KB, MB, GB etc..).
	 *
	 * @param bytes size in bytes
	 * @param si if true then 1 Kb = 1000 b else 1 Kb = 1024
	 * @return human readable file size
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		// Example with si false and bytes 1536: exp = floor(ln 1536 / ln 1024) = 1, so the prefix
		// is 'K' and the result is "1.5 Kb". String.format uses the default locale, so the decimal
		// separator can be a comma.
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp is at least 1 here because bytes >= unit. The prefix strings cover only up to 'E',
		// which long values cannot exceed.
		int exp = (int)(Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
		return String.format("%.1f %sb", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Get path to file (file name) from [activity] Context and [uri].
	 *
	 * @param activity activity object
	 * @param uri object
	 * @return path to file
	 */
	public static String getPath(Activity activity, Uri uri) {
		String [] proj={MediaStore.Images.Media.DATA};
		// The uri must resolve to a row that has the MediaStore DATA column; getColumnIndexOrThrow
		// throws IllegalArgumentException otherwise. Only the first row's path is returned.
		Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Load picture from photo directory (/sdcard/DCIM/mChat/%hash%.jpg)
	 * or from /sdcard/mChat/%hash%.
	 *
	 * @param hash images file name
	 * @param ext if true then try get picture from external (shared) directory
	 * @return bitmap object
	 */
	public static Bitmap loadExternalPhoto(String hash, boolean ext) {
		// The two paths mirror saveExternalPhoto: the DCIM copy has a ".jpg" suffix and the
		// /sdcard/mChat copy has none. decodeFile returns null when the file is missing or
		// unreadable.
		return (ext) ? BitmapFactory.decodeFile("/sdcard/DCIM/mChat/"+hash+".jpg"):BitmapFactory.decodeFile("/sdcard/mChat/"+hash);
	}

	/**
	 * Load picture (%hash%.jpg) from private application directory.
	 *
	 * @param context Context object
	 * @param hash images file name
	 * @return bitmap object (NULL if file is not exist)
	 */
	public static Bitmap loadPhoto(Context context, String hash) {
		Bitmap retVal = null;
		try {
			// A missing file raises FileNotFoundException, which is an IOException, so it is
			// logged and null is returned.
			InputStream in = context.openFileInput(hash+".jpg");
			retVal = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			logger.throwing(Util.class.getName(), "loadPhoto", e);
		}
		return retVal;
	}

	/**
	 * Save data to file
	 * @param fName file name
	 * @param data content
	 * @throws IOException If file can not create
	 */
	public static void saveFile(String fName, ByteArrayOutputStream data) throws IOException {
		// Creates /sdcard/mChat if needed, then overwrites fName in it with the whole buffer.
		// Failures in mkdirs or in writing propagate to the caller as IOException.
		File destFolder = new File("/sdcard/mChat");
		String destPath = "/sdcard/mChat/"+fName;
		if(!destFolder.exists()) {
			destFolder.mkdirs();
		}
		File file = new File(destPath);
		if(!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream fout = new FileOutputStream(file);
		fout.write(data.toByteArray());
		fout.close();
	}

	/**
	 * Save picture (%hash%.jpg) to private application directory.
	 *
	 * @param context Context object
	 * @param hash images file name
	 * @param b bitmap object
	 */
	public static void savePhoto(Context context, String hash, Bitmap b) {
		try {
			if (b != null) {
				// MODE_PRIVATE replaces any existing file of the same name, so saving the same
				// hash again overwrites it. Quality 100 keeps the best JPEG the encoder gives.
				OutputStream os = context.openFileOutput(hash+".jpg", Context.MODE_PRIVATE);
				if (os != null) {
					b.compress(CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
				}
			} else {
				logger.info("Bitmap for ["+hash+"] = null");
			}
		} catch (FileNotFoundException e) {
			logger.throwing(Util.class.getName(), "savePhoto", e);
		} catch (IOException e) {
			logger.throwing(Util.class.getName(), "savePhoto", e);
		}
	}

	/**
	 * Save picture to external memory and (if [ext] is true)
	 * in photo-directory /sdcard/DCIM/mChat.
	 *
	 * @param hash file name (without extension)
	 * @param b Bitmap
	 * @param ext if true then also save picture to the photo-directory
	 *
	 * @return absolute path to the last saved file or null if file not saved
	 */
	public static synchronized String saveExternalPhoto(String hash, Bitmap b, boolean ext) {
		// synchronized on the Util class, so concurrent saves run one at a time and never
		// interleave writes to the shared folders.
		String retVal = null;
		try {
			if (b != null) {
				File destFolder = new File("/sdcard/mChat");
				String destPath = "/sdcard/mChat/"+hash;
				if(!destFolder.exists()) {
					destFolder.mkdirs();
				}
				// The app-folder copy is written at JPEG quality 50 and has no extension;
				// loadExternalPhoto(hash, false) reads it back by the same bare name.
				OutputStream os = new FileOutputStream(destPath, false);
				boolean savedToAppDir = b.compress(CompressFormat.JPEG, 50, os);
				os.flush();
				os.close();
				// Starts as true so that when ext is false, only the app-folder result decides
				// success.
				boolean savedToGallery = true;
				if (ext) {
					destFolder = new File("/sdcard/DCIM/mChat");
					if(!destFolder.exists()) {
						destFolder.mkdirs();
					}
					destPath = "/sdcard/DCIM/mChat/"+hash+".jpg";
					os = new FileOutputStream(destPath, false);
					savedToGallery = b.compress(CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
				}
				// The return value is the gallery path when ext is true, otherwise the app-folder
				// path. It becomes null if either compress call reported failure or an IOException
				// was caught.
				if (!savedToAppDir || !savedToGallery) {
					destPath = null;
				}
				retVal = destPath;
			} else {
				logger.info("Bitmap for ["+hash+"] = null");
			}
		} catch (FileNotFoundException e) {
			logger.throwing(Util.class.getName(), "saveExternalPhoto", e);
		} catch (IOException e) {
			logger.throwing(Util.class.getName(), "saveExternalPhoto", e);
		}
		return retVal;
	}

	/**
	 * Send broadcast message for update media database (picture, audio, video, etc).
	 * @param context Context object
	 */
	public static void updateMediaDatabase(Context context) {
		// Broadcasting MEDIA_MOUNTED for the external storage root asks the media scanner to
		// rescan, so new or deleted files show up or disappear in gallery apps.
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_MOUNTED,
				Uri.parse("file://"+Environment.getExternalStorageDirectory())));
	}

	/**
	 * Decode Base64 photo from string to byte array.
	 *
	 * @param data Base64-encoded data
	 * @return Decoded data as byte array or null if data == null
	 */
	public static byte[] decodeBase64Photo(String data) {
		byte[] retVal = null;
		if (data != null) {
			// Base64.decode throws IllegalArgumentException on malformed input; only null input is
			// turned into a null result.
			retVal = Base64.decode(data, Base64.DEFAULT);
		}
		return retVal;
	}

	/**
	 * Get statuses of current users friends by using fql query.
	 * @return status messages keyed by friend JID
	 *
	 * @throws IOException Can't establish connection with facebook servers
	 * @throws FacebookError Can't read data
	 * @throws JSONException Bad server response (invalid token)
	 */
	public static Hashtable<String, String> getFbStatusFql() throws IOException, FacebookError, JSONException {
		logger.entering("com.valdator.tools.Util", "getFbStatusFql");
		Hashtable<String, String> retVal = new Hashtable<String, String>();
		// The shared Facebook client is loaded with the stored token and expiry before the
		// request, so later calls on that client use the same session.
		MChatApp.getInstance().getFacebook().setAccessToken(MChatStore.getString("fb-token"));
		MChatApp.getInstance().getFacebook().setAccessExpires(MChatStore.getLong("fb-expires"));
		String url = "https://api.facebook.com/method/fql.query";
		Bundle params = new Bundle();
		params.putString("access_token", MChatStore.getString("fb-token"));
		params.putString("format", "JSON");
		params.putString("query", "SELECT uid,message,time FROM status " +
				"WHERE uid=me() OR uid IN (SELECT uid2 FROM friend " +
				"WHERE uid1=me()) ORDER BY uid" );
		String response = com.valdator.facebook.Util.openUrl(url, "GET", params);
		// The FQL endpoint returns a bare JSON array, so it is wrapped in an object under "data"
		// before parsing.
		JSONObject jObject = com.valdator.facebook.Util.parseJson("{\"data\":"+response+"}");
		JSONArray json = jObject.getJSONArray("data");
		int end = json.length();
		for (int i = 0; i < end; i++) {
			JSONObject status = json.getJSONObject(i);
			// Keys use the Facebook chat JID form "-<uid>@chat.facebook.com", which getUID turns
			// back into the uid. When a uid has several statuses, the last one in the response
			// overwrites the earlier ones in the table.
			String jid = "-"+status.getString("uid")+"@chat.facebook.com";
			String message = status.getString("message");
			retVal.put(jid, message);
		}
		logger.exiting("com.valdator.tools.Util", "getFbStatusFql");

		return retVal;
	}

	/**
	 * Open email chooser for sending the log file to support, together with
	 * version, device and session details.
	 *
	 * @param logFile log filename
	 */
	public static void sendLog(String logFile) {
		logger.entering("com.valdator.tools.Util", "sendLog");

		try {
			String ID;
			// Before FROYO the device is identified by Settings.Secure.ANDROID_ID; on later
			// releases the value stored under "registration" is used instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				ID = Secure.getString(MChatApp.getInstance().getContext().getContentResolver(), Secure.ANDROID_ID);
			} else {
				ID = MChatStore.getString(MChatApp.getInstance().getContext(), "registration");
			}
			PackageInfo pInfo = MChatApp.getInstance().getContext().getPackageManager().getPackageInfo("com.valdator", PackageManager.GET_META_DATA);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"android-support@support.example"} );
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "mChat Android Support");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+logFile));
			sendIntent.putExtra(Intent.EXTRA_TEXT, "mChat version: " + pInfo.versionName + "\n" +
												"Device: "+ID +"\n" +
												"FB Session: "+MChatStore.getString("fb-token")+"\n" +
												"mChat session: "+MChatStore.getString("mchat-session")+"\n" +
												"Permisions: "+MChatApp.getInstance().getContext().getApplicationInfo().permission+"\n" +
												"SDK: "+Build.VERSION.SDK+"\n" +
												"CODENAME: "+Build.VERSION.CODENAME+"\n" +
												"RELEASE: "+Build.VERSION.RELEASE+"\n" +
												"::"+Build.DEVICE+"::\n" +
												"\n" +
												"Problem description: <please enter description here>");
			// FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the
			// application context rather than from an Activity.
			MChatApp.getInstance().getContext().startActivity(Intent.createChooser(sendIntent, "Email:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (NameNotFoundException e) {
			logger.throwing("com.valdator.tools.Util", "sendLog", e);
		}

		logger.exiting("com.valdator.tools.Util", "sendLog");
	}

	/**
	 * Checking new version in the version file on the update server.
	 * <b>Warning</b> - This method working in new thread.
	 *
	 * @param context Context object
	 * @param isGui if true then show messages when no upgrade
	 */
	public static void checkNewVersion(final Context context, final boolean isGui) {
		logger.entering("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")");
		// The network request runs on a new thread so the caller, typically the UI thread, is
		// never blocked. This method returns before the check finishes.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL("http://updates.example/android/market_version.txt");
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					InputStream is = urlConnection.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ( (len = is.read(buffer)) != -1 ) {
						bos.write(buffer, 0, len);
					}
					is.close();
					// An empty response body leaves the stored upgrade state unchanged.
					if (!"".equals(bos.toString())) {
						// The version file must read "<versionCode> <versionName>", separated by a
						// single space. For example, "42 2.1" stores upgVersion 42 and
						// upgVersionName "2.1" when the installed versionCode is below 42.
						String[] versionData = bos.toString().split(" ");
						int version = Integer.parseInt(versionData[0]);
						PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.valdator", PackageManager.GET_META_DATA);
						if (pInfo.versionCode < version) {
							MChatStore.putInt(context, "upgVersion", version);
							MChatStore.putString(context, "upgVersionName", versionData[1]);
							// Setting execute to UPGRADE makes checkUpgrade open UpgradeApp on
							// this call or on any later one, until the installed versionCode
							// reaches upgVersion.
							MChatStore.putString(context, "execute", "UPGRADE");
							if (isGui) {
								checkUpgrade(context);
							}
						} else {
							if (isGui) {
								// A Toast must be shown from a thread with a Looper, so the
								// "latest version" message is posted to the main looper instead of
								// being shown from this worker thread.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										Toast.makeText(context, "You have the latest version: "+pInfo.versionName, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				} catch (MalformedURLException e) {
					logger.throwing("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")", e);
				} catch (ProtocolException e) {
					logger.throwing("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")", e);
				} catch (FileNotFoundException e) {
					logger.throwing("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")", e);
				} catch (IOException e) {
					logger.throwing("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")", e);
				} catch(NameNotFoundException e) {
					logger.throwing("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")", e);
				}
			}
		}).start();
		logger.exiting("com.valdator.tools.Util", "checkNewVersion("+context+","+isGui+")");
	}

	/**
	 * Start upgrade activity if have any new version.
	 * With an UPGRADE or FORCEUPGRADE command the upgrade screen is opened,
	 * without a command the stored broadcast message (brdMsg) is shown.
	 *
	 * @param context Context object
	 */
	public static void checkUpgrade(final Context context) {
		logger.entering("com.valdator.tools.Util", "checkUpgrade("+context+")");

		try {
			// Reads the values written by checkNewVersion, or by other code that stores these
			// MChatStore keys. Nothing happens unless the installed versionCode is below
			// upgVersion.
			int upgradeToVersion = MChatStore.getInt(context, "upgVersion");
			String versionName = MChatStore.getString(context, "upgVersionName");
			String execute = MChatStore.getString(context, "execute");
			String brdMsg = MChatStore.getString(context, "brdMsg");
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.valdator", PackageManager.GET_META_DATA);
			if (pInfo.versionCode < upgradeToVersion ) {
				// With no command stored, the broadcast text in brdMsg is shown instead of the
				// upgrade screen.
				if (execute == null) {
					Toast.makeText(context, brdMsg, Toast.LENGTH_LONG).show();
				} else if (execute.equals("UPGRADE")) {
					Intent upgrade = new Intent(context, UpgradeApp.class);
					upgrade.putExtra("curVer", pInfo.versionName);
					upgrade.putExtra("newVer", versionName);
					context.startActivity(upgrade);
				} else if (execute.equals("FORCEUPGRADE")) {
					Intent upgrade = new Intent(context, UpgradeApp.class);
					upgrade.putExtra("curVer", pInfo.versionName);
					upgrade.putExtra("newVer", versionName);
					context.startActivity(upgrade);
				}
			}
		} catch(NameNotFoundException e) {
			logger.throwing("com.valdator.tools.Util", "checkUpgrade", e);
		}

		logger.exiting("com.valdator.tools.Util", "checkUpgrade("+context+")");
	}

	/**
	 * Get UID from facebook JID.
	 *
	 * @param jid FacebookJID
	 * @return substring from "-" to "@"
	 */
	public static String getUID(String jid) {
		return jid.substring(1,jid.indexOf("@"));
	}

	/**
	 * Replace smiles in string to ```<img src="%smile_id%"/>```.
	 *
	 * @param data message body
	 * @return new message body with replaced smiles
	 */
	public static String replaceSmile(String data) {
		// Concatenating with "" turns a null body into the text "null" instead of throwing.
		String retVal = "" + data;
		
		// Each Smile's text holds space-separated codes, and every occurrence of each code becomes
		// an img tag carrying the smile's id. Replacements run in list order over the growing
		// result, so when one code contains another, whichever smile comes first in the list wins.
		for (Smile smile : MChatApp.SMILES_LIST) {
			String[] smiles = smile.getText().split(" ");
			for (String string : smiles) {
				retVal = retVal.replace(string, "<img src=\""+smile.getId()+"\"/>");
			}
		}
		return retVal;
	}

	/**
	 * Combine two byte arrays to one.
	 * @param first first (top) array
	 * @param second second (bottom) array
	 * @return new byte array with (first+second) data
	 */
	public static byte[] byteArraysJoin(byte[] first, byte[] second) {
		byte[] retVal;
		// If only one array is null, the other array itself is returned, not a copy, so later
		// changes to it show through. If both are null, an empty array is returned.
		if ((first == null) || (second == null)) {
			if(first == null) {
				if (second != null) {
					retVal = second;
				}
				else {
					retVal = new byte[0];
				}
			} else {
				retVal = first;
			}
		} else {
			// Example: first {1,2,3} and second {4,5} give the 5-byte array {1,2,3,4,5}.
			retVal = new byte[first.length+second.length];
			System.arraycopy(first, 0, retVal, 0, first.length);
			System.arraycopy(second, 0, retVal, first.length, second.length);
		}
		return retVal;
	}

	/**
	 * Checking string for null or empty presentation.
	 * @param data string for check
	 * @return true if data is empty or null and false otherwise
	 */
	public static boolean isEmpty(String data) {
		return (data==null)||"".equals(data)?true:false;
	}
	/**
	 * Generating message hash for checking messages.
	 * @param from sender (or author) JID
	 * @param body message body
	 * @return new message hash (md5(-{UID}@{message}))
	 */
	public static String getMessageHash(String from, String body) {
		String hash = null;
		hash = md5("-"+getUID(from)+"@"+body);
		logger.info("MD5 for [-"+getUID(from)+"@"+body+"] = "+hash);
		return hash;
	}

	/**
	 * Hash message data with MD5 algorithm.
	 * @param stringData message body (text)
	 * @return MD5 hash data
	 */
	public static String md5(String stringData) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same text could hash differently
			// if that charset differs between devices.
			digest.update(stringData.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				// The mask gives each byte a value from 0 to 255, and the loop pads to two digits:
				// byte 0x0A becomes "0a". The result is always 32 lowercase hex characters, or ""
				// if MD5 is not available.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Hash message data with MD5 algorithm.
	 * @param data message body (byte array)
	 * @return MD5 hash data
	 */
	public static String md5(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data);
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Checking internet connection.
	 * @param context Context object
	 * @return true if connected and false if not connected
	 */
	public static boolean checkInternet(Context context) {
		ConnectivityManager connectionManager = (ConnectivityManager) context
		                                .getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only the mobile and Wi-Fi network types are checked; getNetworkInfo returns null for a
		// type the device lacks, which is treated as not connected.
		NetworkInfo mobNetInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean connected = ( mobNetInfo != null && mobNetInfo.getState() == NetworkInfo.State.CONNECTED )
						|| ( wifiNetInfo != null && wifiNetInfo.getState() == NetworkInfo.State.CONNECTED );

		return connected;
	}

	/**
	 * Checking card roaming.
	 * @param context Context object
	 * @return false only if connected over Wi-Fi or over UMTS without roaming,
	 * true otherwise
	 */
	public static boolean isInRoaming(Context context) {

	    boolean isInRoaming = false;
        final ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            final int netType = networkInfo.getType();
            final int netSubtype = networkInfo.getSubtype();
            // The result is false only for a connected Wi-Fi network, or a connected mobile
            // network whose subtype is exactly UMTS and that is not roaming. Other mobile subtypes
            // such as HSPA or LTE, and having no active network, all give true.
            if ((netType != ConnectivityManager.TYPE_WIFI
                    || !networkInfo.isConnected())
                    && (netType != ConnectivityManager.TYPE_MOBILE
                    || netSubtype != TelephonyManager.NETWORK_TYPE_UMTS
                    || tm.isNetworkRoaming()
                    || !networkInfo.isConnected())) {
                isInRoaming = true;
            }
        } else {
            isInRoaming = true;
        }

        return isInRoaming;
	}

    /**
     * Replace conflicting symbols with ESCAPE sequence
     * @param data input string
     * @param html not used
     * @return formatted string
     */
    public static String replaceSymbols(String data, boolean html) {
        // "&" is escaped first so the ampersands added by later entities are not escaped again.
        // For example "a<b & c" becomes "a&lt;b &amp; c".
        return data
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'","&apos;")
                .replace(">", "&gt;")
                .replace("<", "&lt;");
    }

    /**
     * Replace conflicting human link pattern (,http:// and other) with simple
     * symbols.
     *
     * @param data Original text
     * @return Safe text
     */
    public static String replaceHttp(String data) {
        return data.replace("\n", "<br/>")
                .replace("http://", "[||http||]")
                .replace("ftp://", "[||ftp||]")
                .replace("https://", "[||https||]")
                .replace("Http://", "[||Http||]")
                .replace("Ftp://", "[||Ftp||]")
                .replace("Https://", "[||Https||]");
    }

    /**
     * Back conflicting human link pattern (,http:// and other) with simple
     * symbols.
     *
     * @param data Original text
     * @return Normal (non-safe) text
     */
    public static String fixHttp(String data) {
        return data.replace("[||http||]", "http://")
                .replace("[||ftp||]", "ftp://")
                .replace("[||https||]", "https://")
                .replace("[||Http||]", "Http://")
                .replace("[||Ftp||]", "Ftp://")
                .replace("[||Https||]", "Https://");
    }

    /**
     * Delete file by file name (full path to file: /sdcard/%filename%).
     * @param context Context object
     * @param fileName file name (/sdcard/%filename%)
     */
    public static void deleteFile(Context context, String fileName) {
		File file = new File(fileName);
		// The delete result is ignored; the media rescan runs in any case so gallery apps drop the
		// removed file.
		file.delete();
		updateMediaDatabase(context);
	}

	
	public static boolean isLocationProviderEnabled() {
		// Only the GPS provider is checked, so a device with only network location enabled reports
		// false.
		return (MChatApp.getInstance().getLocationManager()).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static String getLocationURL() {
		String data = null;
		LocationManager locationManager = MChatApp.getInstance().getLocationManager();
		Criteria criteria = new Criteria();
		// With an empty Criteria and enabledOnly false, the chosen provider may be disabled; its
		// last known location can then be old or null, and null leads to the my_location_null
		// text.
		String provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			// US symbols force '.' as the decimal separator, so the coordinates stay valid in the
			// URL under locales that use a comma.
			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
			DecimalFormat decimalFormat = new DecimalFormat("#.######", formatSymbols);
			String latitude=decimalFormat.format(location.getLatitude());
			String longitude=decimalFormat.format(location.getLongitude());
			data = MChatApp.getInstance().getContext().
					getString(R.string.my_location_maps);
			// The pattern "#.######" keeps up to six decimals and drops trailing zeros, and %7C is
			// the URL-encoded '|' separating marker fields. For example, latitude 12.5 and
			// longitude -3.25 end the URL with "A%7C12.5,-3.25".
			data += " http://maps.googleapis.com/maps/api/staticmap?sensor=false&size=512x512&zoom=15&maptype=roadmap&markers=color:green%7Clabel:A%7C"+latitude+","+longitude;
		} else {
			data = MChatApp.getInstance().getContext().
					getString(R.string.my_location_null);
		}
		return data;
	}

	/**
	 * Receiving current Term of Service (raw resource file)
	 *
	 * @param context Context object
	 * @return Current TOS (plain text)
	 *
	 * @throws IOException If file not found.
	 */
	public static String getTOS(Context context) throws IOException {
		// Reads the whole raw resource into memory; bos.toString decodes it with the platform
		// default charset.
		InputStream is = context.getResources().openRawResource(R.raw.toc);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ( (len = is.read(buffer)) != -1 ) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return bos.toString();
	}

	public static void playBeep() {
        // 5600 samples at 8000 Hz give a 0.7 second beep. At 1250 Hz, one cycle lasts 8000 / 1250
        // = 6.4 samples.
        int sampleRate = 8000;

        int numSamples = 5600;
        double sample[] = new double[numSamples];
        double freqOfTone = 1250;
        byte generatedSnd[] = new byte[2 * numSamples];


        for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;

        for (double dVal : sample) {
            // Multiplying by 0x0FFF scales the unit sine to at most 4095 of the 16-bit range of
            // 32767, a fairly quiet tone.
            final short val = (short) ((dVal * 0x0FFF));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // Each short is stored as two bytes, low byte first, so generatedSnd holds 11200 bytes
            // for 5600 mono samples.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // MODE_STATIC needs the whole buffer written before play(), which is why the write comes
        // first. The buffer size equals the data length.
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, generatedSnd.length);     // Load the track
        // For 16-bit mono, one frame is one sample, so the marker at numSamples fires after the
        // last sample and onMarkerReached releases the track without the caller having to.
        audioTrack.setNotificationMarkerPosition(numSamples);       // Release it once played
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            public void onMarkerReached(AudioTrack track) {
                track.release();
            }

            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        audioTrack.play();                                          // Play the track
}

	/**
	 * Convert wav file to amr audio format.
	 * @param path file name with path (/sdcard/mChat/...)
	 * @return new amr file name (/sdcard/mChat/{currentTime}.amr)
	 */
	public static String convertWavToAmr(String path) {
		String amrFilePath = null;
		try {
			// Whatever the input file holds is passed through AmrInputStream as it stands.
			InputStream inStream = new FileInputStream(path);
			AmrInputStream aStream = new AmrInputStream(inStream);
			// The output name is the current time in milliseconds. The /sdcard/mChat folder must
			// already exist, since createNewFile throws there if it does not; the resulting
			// IOException is caught below and null is returned.
			amrFilePath = "/sdcard/mChat/"+System.currentTimeMillis()+".amr";
			File file = new File(amrFilePath);
			file.createNewFile();
			OutputStream out = new FileOutputStream(file);
			// These six bytes, "#!AMR\n", form the AMR file header, written before the encoded
			// frames.
			out.write('#');
			out.write('!');
			out.write('A');
			out.write('M');
			out.write('R');
			out.write('\n');
			byte[] buffer = new byte[1024];
			int len = 0;
			while ( (len = aStream.read(buffer)) != -1 ) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			aStream.close();
		} catch (Exception e) {
			Log.d("com.valdator.Util", "convertWavToAmr", e);
			amrFilePath = null;
		}
		return amrFilePath;
	}
}
