/*
 * Holds the process-wide chat state: the XMPP client, the account, the contact collections and a
 * cache of avatar bitmaps, reached through getInstance() or the static accessors. onCreate starts
 * the background service, picks an app directory on external or private storage, attaches a
 * size-capped file log there and fills the emoticon tables on a separate thread. Contacts are
 * indexed by jid in contactsByJid, and updateContact places each one in online or offline and
 * moves it between them as its status changes. moveToChat, moveFromChat, deleteContact and
 * clearContacts keep chats and conversations in step and persist through each contact's refresh()
 * and update(). A presence sweep runs startOnlineProcessing(), then processPresence() for each
 * presence, then stopOnlineProcessing().
 */
package com.valdator.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;

import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.Smile;
import com.valdator.entitys.Status;
import com.valdator.facebook.AsyncFacebookRunner;
import com.valdator.facebook.Facebook;
import com.valdator.tools.Util;
import com.valdator.xmpp.MChatXmppClient;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MChatApp extends Application {
	
	/**
	 * Kept in the static applicationState field, which starts as null; this class only stores and
	 * returns the value and sets it nowhere itself.
	 */
	public static enum AppState {
		AUTH_ERROR, GO_OFFLINE, LOGOUT, CONNECTED, CONNECTING, DEFAULT
	}

    /**
     * Keyed by photo hash. getAvatar also locks this map for its whole check-then-load, so two
     * threads asking for the same hash do not both insert.
     */
    private final Map<String, Bitmap> avatarCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    
	private final static Logger logger = Logger.getLogger("com.mChat");
    /**
     * Filled by the SMILES-LOADER thread started in onCreate, so readers may find these two
     * collections empty or partly filled right after startup.
     */
    public final static Hashtable<Integer, Smile> SMILES = new Hashtable<Integer, Smile>();
    public final static ArrayList<Smile> SMILES_LIST = new ArrayList<Smile>();
    
    /**
     * Static so it outlives any one instance; the public constructor creates it only when it is
     * still null, which keeps a client installed through setClient().
     */
    private static MChatXmppClient client = null;
	private Account account;
	/**
	 * Set by the public constructor. If none has run yet, getInstance() builds one with the empty
	 * private constructor, whose fields keep their default values.
	 */
	private static MChatApp instance = null;
	private Context context;

	private Vector<Contact> online = new Vector<Contact>();
	private Vector<Contact> offline = new Vector<Contact>();
	private Vector<Contact> chats = new Vector<Contact>();
	/**
	 * Index of every known contact by jid. The online, offline and chats vectors hold the same
	 * Contact objects that are stored here.
	 */
	private Hashtable<String, Contact> contactsByJid = new Hashtable<String, Contact>();
	/**
	 * Jids of open conversations: added by moveToChat, removed by moveFromChat.
	 */
	private Vector<String> conversations = new Vector<String>();
	/**
	 * Relative default; onCreate replaces it with a full path inside the app directory.
	 */
	private String logFile = "mChat.log";
	/**
	 * Empty until onCreate sets it; the value set there ends with a path separator.
	 */
	private String mChatDir = "";
	
	private static boolean onlineProcessing = false;
	/**
	 * Jids that reported presence during the current sweep. Every read and write of this list
	 * happens while holding its own lock.
	 */
	private static final List<String> onlineContacts = new LinkedList<String>();
	private boolean uiState;
	
	private Facebook facebook;
	private AsyncFacebookRunner asyncFacebookRunner;
	
	private boolean run;
	private NotificationManager notificationManager;
	private static AppState applicationState;
	private static LocationManager locationManager = null; 
    
	/**
	 * Runs when the platform instantiates the Application, making this object the one
	 * getInstance() returns.
	 */
	public MChatApp(){
		instance = this;
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		asyncFacebookRunner = new AsyncFacebookRunner(facebook);
		if(client == null) {
			client = new MChatXmppClient("xmpp.example", 5222);
		}
		run = false;
		account = new Account();
	}

	private MChatApp(boolean inst) {
	}
    
	public static MChatApp getInstance(){
		if (instance == null) {
			instance = new MChatApp(true);
		}
		
		return instance;
	}
		
	public static AppState getApplicationState() {
		return applicationState;
	}

	public static void setApplicationState(AppState applicationState) {
		MChatApp.applicationState = applicationState;
	}

	/**
	 * Needs setContext() to have been called first. The manager is cached in a static field, so
	 * later calls return the first one even if the context changes.
	 */
	public LocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	public boolean isUiState() {
		return uiState;
	}

	public void setUiState(boolean uiState) {
		this.uiState = uiState;
	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


	public Facebook getFacebook() {
		return facebook;
	}

	public AsyncFacebookRunner getAsyncFacebookRunner() {
		return asyncFacebookRunner;
	}
	
	public static MChatXmppClient getClient() {
		return client;
	}
	
	public static void setClient(MChatXmppClient client) {
		MChatApp.client = client;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Vector<Contact> getOnline() {
		return online;
	}

	public void setOnline(Vector<Contact> online) {
		this.online = online;
	}

	public Vector<Contact> getOffline() {
		return offline;
	}

	public void setOffline(Vector<Contact> offline) {
		this.offline = offline;
	}

	public Vector<Contact> getChats() {
		return chats;
	}

	public void setChats(Vector<Contact> chats) {
		this.chats = chats;
	}

	public Hashtable<String, Contact> getContactsByJid() {
		return contactsByJid;
	}

	public void setContactsByJid(Hashtable<String, Contact> contactsByJid) {
		this.contactsByJid = contactsByJid;
	}

	public Vector<String> getConversations() {
		return conversations;
	}

	public void setConversations(Vector<String> conversations) {
		this.conversations = conversations;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}



	/**
	 * A cache hit needs a non-empty hash whose entry is non-null; otherwise Util.loadPhoto is
	 * asked. A result is cached only when the hash is non-empty and the load returned a bitmap, so
	 * a failed load is tried again on the next call. The lock is held during loading, so one slow
	 * load delays every other lookup.
	 */
	public Bitmap getAvatar(final String photoHash) {
		synchronized (avatarCache) {
			Bitmap result;
			if (!Util.isEmpty(photoHash) &&
					avatarCache.containsKey(photoHash) && 
					avatarCache.get(photoHash) != null) {
				result = avatarCache.get(photoHash);
			} else {
				result = Util.loadPhoto(getApplicationContext(), photoHash);
				if(!Util.isEmpty(photoHash) && result != null) {
					avatarCache.put(photoHash, result);
				}
			}
			return result;
		}
	}
	
	public void onCreate(){
		super.onCreate(); 
				
		// Starts the service by action name, limited to this package so only this app's component
		// matches.
		startService(new Intent("com.valdator.service.MChatService").setPackage(getPackageName()));
		
		String state = Environment.getExternalStorageState();
		String path = "";
		// Uses an mChat folder on external storage when it is mounted, otherwise a private
		// directory from getDir().
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mChat"; 

		}else{
			File appDir = this.getDir("mChat", MODE_PRIVATE);
			path = appDir.getAbsolutePath();
		}
		
		File mChat = new File(path);
		
		if(!mChat.exists()){
			mChat.mkdirs();
		}
		
		// The trailing separator lets callers append file names to getAppDir() directly.
		this.setAppDir(path + File.separator);
		this.setLogFile(path + File.separator + "mChat.log");
		logger.setLevel(Level.ALL);
        FileHandler fh;
        try {
            // Limit of 1024 * 1024 bytes with a single file and append mode: the log keeps growing
            // across runs until it reaches about 1 MiB, then starts over.
            fh = new FileHandler(this.getLogFile(), 1024 * 1024, 1, true);
            fh.setEncoding("UTF-8");
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setNotificationManager((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        // Loading every drawable is kept off the thread that runs onCreate.
        new Thread(new Runnable() {
			public void run() {
				 initSmiles();
			}}, "SMILES-LOADER").start();
	
	}
	
	private void initSmiles(){
        // Each smile goes into SMILES by id for lookup and into SMILES_LIST in this order for
        // display. The third argument lists the space-separated text codes, including HTML-escaped
        // forms such as &gt; and &lt;.
        Smile smile = new Smile(2131427400, this.getResources().getString(R.string.smile_grumpy), ">:( >:-) &gt;:(", this.getResources().getDrawable(R.drawable.smile_grumpy));
        SMILES.put(smile.getId(), smile);
        SMILES_LIST.add(smile);
        Smile smile1 = new Smile(2131427415, this.getResources().getString(R.string.smile_penguin), "<(\") &lt;(&quot;)", this.getResources().getDrawable(R.drawable.smile_penguin));
        SMILES.put(smile1.getId(), smile1);
        SMILES_LIST.add(smile1);
        Smile smile2 = new Smile(2131427403, this.getResources().getString(R.string.smile_devil), "3:)", this.getResources().getDrawable(R.drawable.smile_devil));
        SMILES.put(smile2.getId(), smile2);
        SMILES_LIST.add(smile2);
        Smile smile3 = new Smile(2131427410, this.getResources().getString(R.string.smile_evil), ">:) &gt;:)", this.getResources().getDrawable(R.drawable.smile_evil));
        SMILES.put(smile3.getId(), smile3);
        SMILES_LIST.add(smile3);
        Smile smile4 = new Smile(2131427404, this.getResources().getString(R.string.smile_angel), "O:)", this.getResources().getDrawable(R.drawable.smile_angel));
        SMILES.put(smile4.getId(), smile4);
        SMILES_LIST.add(smile4);
        Smile smile5 = new Smile(2131427392, this.getResources().getString(R.string.smile_smile), ":-) :) =)", this.getResources().getDrawable(R.drawable.smile_smile));
        SMILES.put(smile5.getId(), smile5);
        SMILES_LIST.add(smile5);
        Smile smile6 = new Smile(2131427393, this.getResources().getString(R.string.smile_sad), ":-( :( =(", this.getResources().getDrawable(R.drawable.smile_sad));
        SMILES.put(smile6.getId(), smile6);
        SMILES_LIST.add(smile6);
        Smile smile7 = new Smile(2131427394, this.getResources().getString(R.string.smile_tongue), ":-P :p =P", this.getResources().getDrawable(R.drawable.smile_tongue));
        SMILES.put(smile7.getId(), smile7);
        SMILES_LIST.add(smile7);
        Smile smile8 = new Smile(2131427395, this.getResources().getString(R.string.smile_grin), ":-D :D =D", this.getResources().getDrawable(R.drawable.smile_grin));
        SMILES.put(smile8.getId(), smile8);
        SMILES_LIST.add(smile8);
        Smile smile9 = new Smile(2131427396, this.getResources().getString(R.string.smile_gasp), ":-O :o", this.getResources().getDrawable(R.drawable.smile_gasp));
        SMILES.put(smile9.getId(), smile9);
        SMILES_LIST.add(smile9);
        Smile smile10 = new Smile(2131427397, this.getResources().getString(R.string.smile_wink), ";-) ;)", this.getResources().getDrawable(R.drawable.smile_wink));
        SMILES.put(smile10.getId(), smile10);
        SMILES_LIST.add(smile10);
        Smile smile11 = new Smile(2131427398, this.getResources().getString(R.string.smile_glasses), "8-) 8)", this.getResources().getDrawable(R.drawable.smile_glasses));
        SMILES.put(smile11.getId(), smile11);
        SMILES_LIST.add(smile11);
        Smile smile12 = new Smile(2131427399, this.getResources().getString(R.string.smile_sunglasses), "8-| 8|", this.getResources().getDrawable(R.drawable.smile_sunglasses));
        SMILES.put(smile12.getId(), smile12);
        SMILES_LIST.add(smile12);
        Smile smile13 = new Smile(2131427401, this.getResources().getString(R.string.smile_unsure), ":/ :\\", this.getResources().getDrawable(R.drawable.smile_unsure));
        SMILES.put(smile13.getId(), smile13);
        SMILES_LIST.add(smile13);
        Smile smile14 = new Smile(2131427402, this.getResources().getString(R.string.smile_cry), ":'(", this.getResources().getDrawable(R.drawable.smile_cry));
        SMILES.put(smile14.getId(), smile14);
        SMILES_LIST.add(smile14);
        Smile smile15 = new Smile(2131427405, this.getResources().getString(R.string.smile_kiss), ":-*", this.getResources().getDrawable(R.drawable.smile_kiss));
        SMILES.put(smile15.getId(), smile15);
        SMILES_LIST.add(smile15);
        Smile smile16 = new Smile(2131427406, this.getResources().getString(R.string.smile_heart), "<3 &lt;3", this.getResources().getDrawable(R.drawable.smile_heart));
        SMILES.put(smile16.getId(), smile16);
        SMILES_LIST.add(smile16);
        Smile smile17 = new Smile(2131427407, this.getResources().getString(R.string.smile_kiki), "^_^", this.getResources().getDrawable(R.drawable.smile_kiki));
        SMILES.put(smile17.getId(), smile17);
        SMILES_LIST.add(smile17);
        Smile smile18 = new Smile(2131427408, this.getResources().getString(R.string.smile_squint), "-_-", this.getResources().getDrawable(R.drawable.smile_squint));
        SMILES.put(smile18.getId(), smile18);
        SMILES_LIST.add(smile18);
        Smile smile19 = new Smile(2131427409, this.getResources().getString(R.string.smile_confused), "o.O O.o", this.getResources().getDrawable(R.drawable.smile_confused));
        SMILES.put(smile19.getId(), smile19);
        SMILES_LIST.add(smile19);

        Smile smile20 = new Smile(2131427411, this.getResources().getString(R.string.smile_pacman), ":v", this.getResources().getDrawable(R.drawable.smile_pacman));
        SMILES.put(smile20.getId(), smile20);
        SMILES_LIST.add(smile20);
        Smile smile21 = new Smile(2131427412, this.getResources().getString(R.string.smile_curly), ":3", this.getResources().getDrawable(R.drawable.smile_curly));
        SMILES.put(smile21.getId(), smile21);
        SMILES_LIST.add(smile21);

        Smile smile22 = new Smile(2131427413, this.getResources().getString(R.string.smile_robot), ":|]", this.getResources().getDrawable(R.drawable.smile_robot));
        SMILES.put(smile22.getId(), smile22);
        SMILES_LIST.add(smile22);

        Smile smile23 = new Smile(2131427414, this.getResources().getString(R.string.smile_shark), "(^^^)", this.getResources().getDrawable(R.drawable.smile_shark));
        SMILES.put(smile23.getId(), smile23);
        SMILES_LIST.add(smile23);

	}
	
	/**
	 * Ends the whole process with status 0, without the usual activity teardown.
	 */
	public static void finish() {		
        System.exit(0);        
    }
	
	/**
	 * Merges a received contact into the stored one with the same jid, or registers it when the
	 * jid is new.
	 */
	public void updateContact(Contact updContact, Boolean ignoreStatus){
		Contact stored = contactsByJid.get(updContact.getJid());
		
		if(stored != null){
			stored.setName(updContact.getName());
			stored.setPhotoHash(updContact.getPhotoHash());
			stored.setDevice(updContact.getDevice());
			// An update with an empty Facebook status keeps the one already stored.
			if (!Util.isEmpty(updContact.getFacebookStatus())) {
				stored.setFacebookStatus(updContact.getFacebookStatus());
			}
			// With ignoreStatus true, the stored presence is kept and only the name, photo hash
			// and device change.
			if(!ignoreStatus) {
				stored.setStatus(updContact.getStatus());
			}
			// Leaving online is decided by the merged stored status, while entering online is
			// decided by the incoming status. A contact in neither vector, such as one only in
			// chats, is not moved.
			if (online.contains(stored)) {
				if (stored.getStatus().equals(Status.OFFLINE)) {
					online.remove(stored);
					offline.add(stored);
				}
			} else {
				if (offline.contains(stored)) {
					if (!updContact.getStatus().equals(Status.OFFLINE)) {
						offline.remove(stored);				
						online.add(stored);
					}
				}
			}
			
			// A failed database write is logged; the in-memory merge still stands.
			try {
				stored.update();
			} catch (SQLException e) {
				logger.throwing(MChatApp.class.getName(), "updateContact", e);
			}
		}else{
			// The passed object itself becomes the stored contact; nothing is written to the
			// database on this path.
			contactsByJid.put(updContact.getJid(), updContact);
			if(!updContact.getStatus().equals(Status.OFFLINE)){
				online.add(updContact);
			}else{
				offline.add(updContact);
			}
		}
	}
	
	/**
	 * The jid must already be in contactsByJid; otherwise stored is null and refresh() throws.
	 * Refreshing first makes the update write stored fields plus the chat flag.
	 */
	public void moveToChat(Contact contact){
		Contact stored = contactsByJid.get(contact.getJid());
		
		try {
			stored.refresh();
			stored.setChat(true);
			stored.update();
		} catch (SQLException e) {
			logger.throwing("com.valdator.app.MChatApp", "moveToChat", e);
		}
		 
		 // The contains checks keep chats and conversations free of duplicates when a chat is
		 // opened again.
		 if(!chats.contains(stored)){
			 chats.add(stored);
		 }
		 if(!conversations.contains(contact.getJid())){
			 conversations.add(contact.getJid());
		 }
	}
	/**
	 * Also removes the contact from chats.
	 */
	public void moveFromChat(Contact contact){
		moveFromChat(contact, true);
	}
	
	/**
	 * remove=false leaves chats alone, so a caller that is iterating chats can remove the entry
	 * through its own iterator, as clearContacts does.
	 */
	public void moveFromChat(Contact contact, boolean remove){
		Contact stored = contactsByJid.get(contact.getJid());
		
		try {
			stored.refresh();
			stored.setChat(false);
			stored.update();
		} catch (SQLException e) {
			logger.throwing("com.valdator.app.MChatApp", "moveFromChat", e);
		}
		 if(remove){
			 chats.remove(stored);
		 }
		 if(conversations.contains(contact.getJid())){
			 conversations.remove(contact.getJid());
		 }
	}

	/**
	 * An unknown jid is ignored. Only the in-memory collections change; conversations and the
	 * database row stay as they are.
	 */
	public void deleteContact(Contact contact){
		Contact stored = contactsByJid.get(contact.getJid());
		if (stored != null){
			chats.remove(stored);
			online.remove(stored);
			offline.remove(stored);
			contactsByJid.remove(stored.getJid());
		}
	}
	
	/**
	 * Each chat contact first gets its chat flag cleared in storage. iter.remove() is needed
	 * because moveFromChat is called with remove=false while this loop walks chats.
	 */
	public void clearContacts(){
		Iterator<Contact> iter = chats.iterator();
		while (iter.hasNext()) {
			moveFromChat(iter.next(), false);
			iter.remove();
		} 
		chats.clear();
		online.clear();
		offline.clear();
		contactsByJid.clear();
	}
	
	public String getAppDir(){
		return mChatDir;
	}
	
	public void setAppDir(String path){
		mChatDir = path;
	}
	
	
	/**
	 * Clears the collected jids so that only presences arriving after this call count in the
	 * sweep.
	 */
	public void startOnlineProcessing() {
		onlineProcessing = true;
		synchronized (onlineContacts) {
			onlineContacts.clear();
		}
	}
	
	public boolean isOnlineProcessing() {
		return onlineProcessing;
	}
	
	/** Marks every contact without a presence since startOnlineProcessing() as offline. */
	public void stopOnlineProcessing() {
		// The flag is cleared first, so processPresence stops collecting; the lock keeps the jid
		// list stable during the loop.
		onlineProcessing = false;
		synchronized (onlineContacts) {
			for (Iterator<String> iter = contactsByJid.keySet().iterator(); iter.hasNext();) {
				String jid = iter.next();				
				// Example: contacts a, b and c, with presences from a and c during the sweep. Only
				// b is refreshed, saved as OFFLINE and passed to updateContact, which finds the
				// same object stored and moves it from online to offline.
				if (!onlineContacts.contains(jid)) {
					Contact contact = contactsByJid.get(jid);					
					try {
						contact.refresh();
						contact.setStatus(Status.OFFLINE);
						contact.update();
					} catch (SQLException e) {
						logger.throwing("com.valdator.app.MChatApp", "stopOnlineProcessing", e);
					}
					updateContact(contact, false);
				} 
			}
			onlineContacts.clear();
		}
	}
	
	/**
	 * Outside a sweep the presence is ignored. Repeated presences add the jid again, which does
	 * not change the contains check in stopOnlineProcessing.
	 */
	public void processPresence(Contact c) {
		synchronized (onlineContacts) {
			if (isOnlineProcessing()) {
				onlineContacts.add(c.getJid());	
			}			
		}		
	}
	
}
