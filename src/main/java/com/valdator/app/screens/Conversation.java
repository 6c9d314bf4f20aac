/*
 * Shows one chat with a single contact and sends text, smiley, photo, voice and location messages
 * to it through the app-wide XMPP client. Each outgoing media message is first stored as a SENDING
 * Message row so the list can show it at once. A background thread then uploads or resolves the
 * content, sets the body and hash, updates the row and sends a chat packet carrying that body and
 * hash. Client events arrive through the XmppListener callbacks on other threads and are passed to
 * runOnUiThread to redraw the list and header. holder.contactJid is the shared current contact:
 * swipes change it, and the adapter, header and notification cancelling follow it.
 */
package com.valdator.app.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableIterator;
import com.valdator.app.MChatApp;
import com.valdator.app.Notify;
import com.valdator.app.R;
import com.valdator.app.components.AvatarView;
import com.valdator.app.data.MessageAdapter;
import com.valdator.app.data.holder.AudioMessageHolder;
import com.valdator.app.data.holder.MessageHolderListener;
import com.valdator.app.screens.holders.HeaderHolder;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.entitys.MessageState;
import com.valdator.entitys.MessageType;
import com.valdator.entitys.Smile;
import com.valdator.facebook.FacebookError;
import com.valdator.location.Google;
import com.valdator.location.Utils;
import com.valdator.tools.MChatFileTransfer;
import com.valdator.tools.MChatGraphUtils;
import com.valdator.tools.RehearsalAudioRecorder;
import com.valdator.tools.Util;
import com.valdator.xmpp.MChatXmppClient;
import com.valdator.xmpp.XmppListener;
import com.valdator.xmpp.request.Composing;
import com.valdator.xmpp.request.Gone;
import com.valdator.xmpp.request.Paused;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * The screen registers itself with the client handler at the end of onCreate and removes itself in
 * onDestroy, so the XmppListener callbacks below only reach a screen that is still alive.
 */
public class Conversation extends MChatActivity implements MessageHolderListener, XmppListener {
   /**
    * Holds the views plus the current contact jid; background tasks and client callbacks read
    * holder.contactJid, so a swipe changes the target of every later send.
    */
   private ViewHolder  holder;
   private HeaderHolder headerHolder;
   /**
    * Time in ms of the last text change in the input field; 0 means nothing has been typed yet,
    * and the composing timer skips that case.
    */
   private long lastKeyPress = 0L;
   /**
    * True while the peer was last told Paused or Gone (or nothing yet), false after Composing was
    * sent; starting true makes the first keystroke send Composing.
    */
   private boolean isPaused = true;
   /**
    * Ticks the record time label every 100 ms; the anonymous subclass made in startRecordAudio
    * also sets cancelRecord when cancelled.
    */
   private Timer recordTimer;
   /**
    * Guarded by syncObj; non-null only between a successful start in startRecordAudio and the
    * release in finishRecordAudio.
    */
   private RehearsalAudioRecorder mRecorder;
   private MessageAdapter messageAdapter;
   /**
    * Set by a button release that finds no recorder, or by cancelling recordTimer; the recording
    * thread and each timer tick read it.
    */
   private boolean cancelRecord = false;
   /**
    * Lock shared by the recording thread and finishRecordAudio, so a release cannot run while the
    * recorder is being created and started.
    */
   private final Object syncObj = new Object();
   /**
    * Seeded with the provider's last known fix when a location share starts; MChatLocationListener
    * compares each new fix against it.
    */
   private Location lastBestLocation;
   /**
    * Fires every second to send Paused after ten idle seconds; cancelled in onDestroy so its
    * thread ends with the screen.
    */
   private Timer notifyTimer;

   /**
    * Static, so the capture path is shared by every instance of this screen. setCaptureFilePath fills it
    * before the camera starts, and result code 347635 reads it back.
    */
   public static String captureFilePath = "";
   /**
    * Both derived from captureFilePath by setCaptureFilePath; both are null when that path is
    * empty.
    */
   public static File currentFile = null;
   public static Uri currentUri = null;

   /**
    * Every send on this screen goes through the single client held by MChatApp.
    */
   @Override
   public MChatXmppClient getClient() {
      return MChatApp.getClient();
   }

   static class ViewHolder {
      String contactJid;
      ListView  messages;
      RelativeLayout enterText;
      EditText messageOut;
      ImageButton smileBtn;
      LinearLayout audioData;
      ImageButton recordAudio;
      TextView recordTime;
   }

   /**
    * updateContact posts to the UI thread itself, so this outer post only adds a second hop; it
    * refreshes the header on any connection state.
    */
   @Override
   public void doStateChanged(MChatXmppClient.ConnectionState state) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            updateContact();
         }
      });
   }

   /**
    * Any presence, for any jid, refreshes the header; the header holder decides what to show for
    * the current contact.
    */
   @Override public void doPresence(String jid, String resource, String type, String show, String photo) {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            updateContact();
         }
      });
   }

   /**
    * This callback, and the other empty ones below, ignore their event on this screen.
    */
   @Override
   public void doPresenceEnd() {
   }

   @Override
   public void doConnect() {

   }

   @Override
   public void doAuthFail() {

   }

   @Override
   public void doAuthSuccess(String ip, String session, int timeout) {

   }

   @Override
   public void doBind(String jid) {

   }

   @Override
   public void doVCard(String contactJid, String name, String photo) {
   }

   @Override
   public void doRosterItem(String name, String jid, String subscription) {

   }

   /**
    * Toasts "<name> says <body>" for a message from a contact other than the one on screen; a
    * sender jid that is not in the contact map shows nothing.
    */
   private class DoMessageUI implements Runnable {
      private String from, body;

      private DoMessageUI(String from, String body) {
         this.from = from;
         this.body = body;
      }

      @Override
      public void run() {
         Contact c = MChatApp.getInstance().getContactsByJid().get(from);
         if (c != null) {
            Toast.makeText(getContext(), c.getName() + " " + getContext().getString(R.string.says) + " " + body, Toast.LENGTH_LONG).show();
         }
      }
   }

   /**
    * Runs on a client thread. A non-empty body from another jid only toasts; a body or an "active"
    * state from the current contact clears its composing flag. Either way the list is redrawn and
    * scrolled to the last row, and the header is refreshed. For example, "hi" from another jid
    * gives a toast while the current contact's flag is left as it was.
    */
   @Override
   public void doMessage(final String state, final String from, final String body, final String msgDelivery, final String type, final String name) {
      // Looked up by the jid on screen, not by the sender, so only the current contact's composing
      // flag is changed.
      Contact c = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
      if (!Util.isEmpty(body)) {
         if (!from.equals(holder.contactJid)) {
            runOnUiThread(new DoMessageUI(from, body));
         } else {
            if (c != null) {
               c.setComposing(false);
            }
         }
      }
      if ("active".equals(state)) {
         if (from.equals(holder.contactJid)) {
            if (c != null) {
               c.setComposing(false);
            }
         }
      }

      // Runs for every message event, including ones from other contacts, because the adapter
      // reads its rows again on notify.
      runOnUiThread(new Runnable() {
         @Override public void run() {
            messageAdapter.notifyDataSetChanged();
            holder.messages.setSelection(messageAdapter.getCount() - 1);
            updateContact();
         }
      });
   }

   /**
    * The delivered hash is not used; the whole list is redrawn and scrolled so the changed state
    * shows.
    */
   @Override
   public void doMessageDelivered(final String hash) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            messageAdapter.notifyDataSetChanged();
            holder.messages.setSelection(messageAdapter.getCount() - 1);
         }
      });
   }

   @Override
   public void doBrd(String message, String execute, String version) {

   }

   @Override
   public void doLogout() {

   }

   /**
    * Read reports from other contacts are ignored, since only the current contact's rows are on
    * screen.
    */
   @Override public void doReadReport(String from, String hashes) {
      if (holder.contactJid.equals(from)) {
         runOnUiThread(new Runnable() {
            @Override public void run() {
               messageAdapter.notifyDataSetChanged();
            }
         });
      }
   }

   @Override public void doDeliveryReport(String from, String hash) {
      if (holder.contactJid.equals(from)) {
         runOnUiThread(new Runnable() {
            @Override public void run() {
               messageAdapter.notifyDataSetChanged();
            }
         });
      }
   }

   /**
    * Called on button press. A worker thread resets the label, then under syncObj builds a 44100
    * Hz mono 16-bit PCM recorder writing a WAV file to the fixed voice path, prepares it, beeps
    * and starts it, and then starts a 100 ms tick timer. finishRecordAudio later reads the same
    * mRecorder under the same lock.
    */
   private void startRecordAudio() {
      cancelRecord = false;
      new Thread(new Runnable() {
         @Override public void run() {
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  holder.recordTime.setText("00:00");
               }
            });

            try {
               // Holding the lock through setup means a release arriving mid-setup waits until the
               // recorder has started and then stops it, instead of finding a half-built recorder.
               synchronized (Conversation.this.syncObj) {
                  // A release that came before this point has set cancelRecord: nothing starts.
                  if (cancelRecord) {
                     return;
                  }
                  mRecorder = new RehearsalAudioRecorder( true, MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                  mRecorder.setOutputFile("/sdcard/mChat/voice.wav");
                  mRecorder.prepare();
                  Util.playBeep();
                  mRecorder.start();
                  // Overriding cancel makes finishRecordAudio's recordTimer.cancel() also set
                  // cancelRecord, so ticks already posted to the UI thread stop writing the label.
                  recordTimer = new Timer() {
                     @Override
                     public void cancel() {
                        cancelRecord = true;
                        super.cancel();
                     }
                  };
                  // Each tick adds 100 ms and shows mm:ss; for example 65300 ms gives 65300/60000
                  // = 1 minute and 65300/1000 % 60 = 5 seconds, so "01:05". Minutes are not
                  // wrapped at 60.
                  recordTimer.schedule(new TimerTask() {
                     private long recordTime = 0L;
                     @Override public void run() {
                        recordTime += 100;
                        runOnUiThread(new Runnable() {
                           @Override public void run() {
                              // After cancel the counter is reset inside the posted runnable, so a
                              // tick queued before cancelling writes nothing.
                              if (cancelRecord) {
                                 recordTime = 0L;
                              } else {
                                 holder.recordTime.setText(String.format("%02d:%02d", recordTime / 60000, recordTime / 1000 % 60));
                              }
                           }
                        });
                     }
                  }, 100, 100);
               }
            }
            catch(Exception e) {
               // Clearing the recorder makes the later release take the null path: it logs, sets
               // cancelRecord and sends nothing.
               Log.e("com.valdator.app.screens.Conversation", "startRecordAudio", e);
               mRecorder = null;
            }
         }
      }).start();
   }

   /**
    * Runs on button release. If no recorder has been set, nothing is stopped or sent, and a
    * recording that has not started yet is cancelled.
    */
   private void finishRecordAudio() {
      // The steps run in this order: stop, release, then sendAudio. The WAV file is complete only
      // after stop, and sendAudio reads it on its own background task.
      synchronized (syncObj) {
         if (mRecorder == null) {
            Log.d("com.valdator.app.screens.Conversation", "finishRecordAudio recorder == null");
            cancelRecord = true;
            return;
         }
         try {
            mRecorder.stop();
            mRecorder.release();
            // Reached only when stop and release did not throw; otherwise the recording is dropped
            // and only logged.
            sendAudio();
         } catch (Exception e) {
            Log.e("finishRecordAudio", "stop player exception", e);
         }
         finally {
            // Runs whether or not sending started: clears the recorder and timer so the next press
            // starts fresh, and resets the label to 00:00.
            mRecorder = null;
            if (recordTimer != null) {
               recordTimer.cancel();
               recordTimer = null;
            }
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  holder.recordTime.setText("00:00");
               }
            });
         }
      }
   }

   /**
    * Creates the AUDIO row first with an empty body and hash so the list shows it as SENDING; its
    * database id is needed for the file name. The WAV is converted to AMR and renamed to
    * mChat_AUDIO_<id> (id 42 gives mChat_AUDIO_42), uploaded, and the returned guid becomes the
    * body. If conversion or the rename fails, the row stays SENDING and no packet is sent.
    */
   private void sendAudio() {
      new AsyncTask<Void, Void, Void>() {
         @Override protected Void doInBackground(Void... params) {
            try {
               Contact contact = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
               contact.refresh();
               Message m = new Message(contact, "", "", false);
               m.setDeliveryState(DeliveryState.NOT_DELIVERED);
               m.setMessageState(MessageState.SENDING);
               m.setMessageType(MessageType.AUDIO);
               m.setDirection(Direction.OUT);
               m.setDao(getHelper().getMessageDao());
               m.create();
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     messageAdapter.notifyDataSetChanged();
                  }
               });

               // The name depends on m.getId(), so it can only be built after create; the delete
               // menu rebuilds the same name to remove the file.
               String fileName = "mChat_" + m.getMessageType().name() + "_" + m.getId();
               String amrFileName = Util.convertWavToAmr("/sdcard/mChat/voice.wav");
               if (amrFileName != null && new File(amrFileName).renameTo(new File("/sdcard/mChat/" + fileName))) {
                  Log.d("com.valdator.app.screens.Conversation", "Rename /sdcard/mChat/voice.wav => /sdcard/mChat/" + fileName);
                  String url = "/sdcard/mChat/" + fileName;
                  String guid = MChatFileTransfer.uploadAudio(url);
                  String body = "http://media.example/" + guid;
                  // The hash is computed after the body is final, because it is derived from the
                  // contact jid and that body.
                  String hash = Util.getMessageHash(m.getContact().getJid(), body);
                  m.setHash(hash);
                  m.setBody(body);
                  m.setMessageState(MessageState.DOWNLOADED);
                  m.setDeliveryState(DeliveryState.NOT_DELIVERED);
                  m.update();
                  // Tells the platform's media store about the new file.
                  Util.updateMediaDatabase(Conversation.this);

                  runOnUiThread(new Runnable() {
                     @Override public void run() {
                        messageAdapter.notifyDataSetChanged();
                     }
                  });
                  // Called only after a successful upload, as in the other send paths, before the
                  // packet goes out.
                  MChatApp.getInstance().moveToChat(contact);
                  //send hash
                  getClient().sendPacket(new com.valdator.xmpp.request.Message(m.getContact().getJid(), m.getContact().getAccount().getJid(), "chat", m.getBody(), m.getHash()));
               }
            }
            catch (SQLException e) {
               // Only SQL failures are caught here; the row created before such a failure keeps
               // whatever state it reached.
               Log.e("com.valdator.app.screens.Conversation", "SQL", e);
            }
            return null;
         }
      }.execute();
   }

   /**
    * deleteAfterSend is true only for camera captures, whose temporary file is deleted after
    * sending.
    */
   private void sendPhoto(final String path, final boolean deleteAfterSend) {
      // Creates a SENDING PHOTO row, scales the image to 800 and a 120 preview, uploads the large
      // bitmap and sets the body from the upload result. The hash is then recomputed from jid and
      // body, the row is updated and both bitmaps are saved under mChat_PHOTO_<id> names before
      // the packet is sent. If scaling returns null, the row stays SENDING and nothing is uploaded
      // or sent.
      new AsyncTask<Void, Void, Void>() {
         @Override protected Void doInBackground(Void... params) {
            try {
               Contact contact = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
               contact.refresh();
               Message m = new Message(contact, "", "", false);
               m.setDeliveryState(DeliveryState.NOT_DELIVERED);
               m.setMessageState(MessageState.SENDING);
               m.setMessageType(MessageType.PHOTO);
               m.setDirection(Direction.OUT);
               m.setDao(getHelper().getMessageDao());
               m.create();
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     messageAdapter.notifyDataSetChanged();
                  }
               });

               // Scaled from the file path; the preview on the next line is scaled from this
               // bitmap instead of reading the file again.
               Bitmap processedPicture = Util.scaleBitmap(path, null, 800);
               if (processedPicture != null) {
                  Bitmap preview = Util.scaleBitmap(null, processedPicture, 120);
                  String hash = MChatFileTransfer.uploadPicture(processedPicture);
                  String body = "http://media.example/" + hash;
                  // Reuses the variable: the upload's return value only ends up in the body, and
                  // the message hash is taken over jid plus that body.
                  hash = Util.getMessageHash(m.getContact().getJid(), body);
                  m.setHash(hash);
                  m.setBody(body);
                  m.setMessageState(MessageState.DOWNLOADED);
                  m.setDeliveryState(DeliveryState.NOT_DELIVERED);
                  m.update();
                  MChatApp.getInstance().moveToChat(contact);

                  // Same id-based name scheme as audio; the delete menu removes this file and the
                  // "_preview" one.
                  String fileName = "mChat_" + m.getMessageType().name() + "_" + m.getId();

                  String name = Util.saveExternalPhoto(fileName + "_preview", preview, false);
                  logger.info("Photo " + name + " saved");
                  name = Util.saveExternalPhoto(fileName, processedPicture, false);
                  logger.info("Photo " + name + " saved");
                  Util.updateMediaDatabase(getApplicationContext());
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        messageAdapter.notifyDataSetChanged();
                     }
                  });
                  // The camera file and its folder are removed only after the saved copies exist.
                  // File.delete on a folder succeeds only when it is empty, so the shared temp
                  // folder stays if other captures remain in it.
                  if (deleteAfterSend) {
                     File photoFile = new File(path);
                     File photoDir = new File(photoFile.getParent());
                     photoFile.delete();
                     photoDir.delete();
                  }

                  //send hash
                  getClient().sendPacket(new com.valdator.xmpp.request.Message(m.getContact().getJid(), m.getContact().getAccount().getJid(), "chat", m.getBody(), m.getHash()));
               }
            }
            catch (SQLException e) {
               Log.e("com.valdator.app.screens.Conversation", "SQL", e);
            }
            return null;
         }
      }.execute();
   }

   /**
    * Reads the "jid" extra, builds the header, adapter and a one-shot history fetch, wires the
    * record button, composing timer, list gestures, text watcher, smiley picker and both send
    * triggers. Registering as a client listener is the last step, after holder and adapter exist,
    * so early callbacks find the views in place.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.conversation);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      String contactJid = getIntent().getStringExtra("jid");

      holder = new ViewHolder();
      holder.contactJid = contactJid;
      // Notify.cancel is called with the contact jid on open, on resume and after every swipe.
      Notify.cancel(contactJid);

      headerHolder = new HeaderHolder(contactJid, findViewById(R.id.header_subct_layout),
              (AvatarView) findViewById(R.id.chat_avatar), (ImageView) findViewById(R.id.chat_presence),
              (TextView) findViewById(R.id.chat_contact), (TextView) findViewById(R.id.chat_account),
              new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    Intent intent = new Intent(Conversation.this, UserInfo.class);
                    intent.putExtra("jid", holder.contactJid);
                    startActivity(intent);
                 }
              });

      messageAdapter = new MessageAdapter(this);
      messageAdapter.setContactJid(contactJid);
      messageAdapter.notifyDataSetChanged();

      // A dedicated looper thread runs the history fetch once, off the UI thread, because it does
      // network and database work.
      HandlerThread thread = new HandlerThread("DOWNLOAD-LAST-MESSAGES");
      thread.start();
      Handler downloadLastMessagesHandler = new Handler(thread.getLooper());
      downloadLastMessagesHandler.post(new Runnable() {
         @Override public void run() {
            Contact contact = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
            // The last five messages are fetched only when the contact has no stored messages and
            // the tmp-message count is 0; a failed count query is logged and treated as 0.
            if (contact != null && contact.getMessages().size() == 0) {
               boolean hasTmpMessages = false;
               try {
                  hasTmpMessages = getHelper().getMessageDao().getTmpMessageCount(contact) != 0;
               } catch (SQLException e) {
                  logger.throwing(Conversation.class.getName(), "downloadLastMessagesHandler", e);
               }
               if (!hasTmpMessages) {
                  try {
                     MChatGraphUtils.downloadLastFiveMessages(getApplicationContext(), contact);
                     // The contact goes to the chat list only if the fetch actually stored
                     // messages; IO, Facebook and JSON errors are logged and skipped.
                     if (contact.getMessages().size() > 0) {
                        MChatApp.getInstance().moveToChat(contact);
                     }
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           messageAdapter.notifyDataSetChanged();
                        }
                     });
                  } catch (IOException e) {
                     logger.throwing(Conversation.class.getName(), "onCreate", e);
                  } catch (FacebookError e) {
                     logger.throwing(Conversation.class.getName(), "onCreate", e);
                  } catch (JSONException e) {
                     logger.throwing(Conversation.class.getName(), "onCreate", e);
                  }
               }
            }
            // The fetch runs once, so its thread ends here.
            Looper.myLooper().quit();
         }
      });


      holder.enterText =  (RelativeLayout) findViewById(R.id.conversation_enter);

      holder.audioData = (LinearLayout) findViewById(R.id.audio_layout);
      holder.recordAudio = (ImageButton) findViewById(R.id.record_audio);
      holder.recordTime = (TextView) findViewById(R.id.record_time);
      // Press starts recording and release stops and sends it; returning true consumes every touch
      // so the press is not passed on to the button's click handling.
      holder.recordAudio.setOnTouchListener(new View.OnTouchListener() {
         @Override public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
               holder.recordAudio.setBackgroundResource(R.drawable.rec_btn_dw);
               startRecordAudio();
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
               runOnUiThread(new Runnable() {
                  @Override public void run() {
                     holder.recordAudio.setBackgroundResource(R.drawable.rec_btn_up);
                  }
               });
               finishRecordAudio();
            }
            return true;
         }
      });

      // Checks every second after a one second delay. It sends Paused once typing has happened,
      // more than 10000 ms have passed since the last change, and Composing is still in effect.
      // For example, a key at t and a check at t+10.5 s gives 10500 > 10000, so Paused is sent and
      // isPaused set; the next keystroke sends Composing again.
      notifyTimer = new Timer("Composing-notify");
      notifyTimer.schedule(new TimerTask() {
         @Override
         public void run() {
            if (System.currentTimeMillis() - lastKeyPress > 10000L && lastKeyPress != 0L && !isPaused) {
               getClient().sendPacket(new Paused(holder.contactJid, MChatApp.getInstance().getAccount().getJid()));
               isPaused = true;
            }
         }
      }, 1000L, 1000L);

      holder.messages = (ListView) findViewById(R.id.conversation_list);
      holder.messages.setAdapter(messageAdapter);
      // Keeps the list scrolled to the bottom whenever the adapter reports new data.
      holder.messages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
      holder.messages.setSelection(messageAdapter.getCount() - 1);

      // Flings on the message list switch conversations; see SwitchDetector.
      final GestureDetector detector = new GestureDetector(new SwitchDetector());
      holder.messages.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent) {
            return detector.onTouchEvent(motionEvent);
         }
      });

      holder.smileBtn = (ImageButton) findViewById(R.id.conversation_smiles);
      holder.messageOut = (EditText) findViewById(R.id.conversation_message_out);
      holder.messageOut.requestFocus();
      // Turns edits into chat states. Text becoming empty sends Gone each time, including the
      // clear after sending. The first non-empty text after a pause sends Composing, and later
      // edits send nothing. Typing "h" sends Composing, "hi" sends nothing, and deleting both
      // letters sends Gone.
      holder.messageOut.addTextChangedListener(new TextWatcher() {
         @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
         }

         @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            lastKeyPress = System.currentTimeMillis();
            // Reads the whole field rather than the changed range, so the check is on the full
            // current text.
            if ("".equals(holder.messageOut.getText().toString())) {
               getClient().sendPacket(new Gone(holder.contactJid, MChatApp.getInstance().getAccount().getJid()));
               isPaused = true;
            } else if (isPaused) {
               getClient().sendPacket(new Composing(holder.contactJid, MChatApp.getInstance().getAccount().getJid()));
               isPaused = false;
            }
         }

         @Override public void afterTextChanged(Editable editable) {
         }
      });
      // Looks up the same view as holder.smileBtn; the picker result returns with code 347626 and
      // is handled in onActivityResult.
      ImageButton smiles = (ImageButton) findViewById(R.id.conversation_smiles);
      smiles.setOnClickListener(new View.OnClickListener() {
         @Override  
         public void onClick(View view) {
            Intent intent = new Intent(getContext(), Smiles.class);
            startActivityForResult(intent, 347626);
         }
      });

      // Only the key-down of Enter sends, and returning true consumes it; other keys return false
      // and are handled by the field as usual.
      holder.messageOut.setOnKeyListener(new View.OnKeyListener() {
         @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
               sendMessage();
               return true;
            }
            return false;
         }
      });

      Button send = (Button) findViewById(R.id.conversation_send);
      send.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            sendMessage();
         }
      });

      // Hides row dividers so rows touch.
      holder.messages.setDivider(null);
      holder.messages.setDividerHeight(0);

      updateContact();
      MChatApp.getClient().getHandler().addListener(this);
   }

   /**
    * Reads the field on the background task and clears it on the UI thread before storing. A body
    * that is empty after trimming, such as "   ", is dropped with no row or packet, though the
    * field is still cleared. Otherwise the row is stored with the hash over jid and body and a
    * current timestamp, and the packet carries the same hash.
    */
   private void sendMessage() {
      new AsyncTask<Void, Void, Void>() {
         @Override protected Void doInBackground(Void... params) {
            final String body = holder.messageOut.getText().toString();
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  holder.messageOut.getText().clear();
               }
            });
            if (!"".equals(body.trim())) {
               try {
                  Contact contact = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
                  contact.refresh();

                  String hash = Util.getMessageHash(contact.getJid(), body);
                  Message message = new Message(contact, body, hash, false);
                  message.setDeliveryState(DeliveryState.NOT_DELIVERED);
                  message.setMessageState(MessageState.SENDING);
                  message.setDirection(Direction.OUT);
                  message.setDatetime(System.currentTimeMillis());
                  message.setDao(getHelper().getMessageDao());
                  message.create();
                  MChatApp.getInstance().moveToChat(contact);
                  // Saves the contact after the chat-list move.
                  contact.update();

                  //send message
                  getClient().sendPacket(new com.valdator.xmpp.request.Message(holder.contactJid, MChatApp.getInstance().getAccount().getJid(), "chat", body, hash));
               }
               catch (SQLException e) {
                  Log.e("com.valdator.app.screens.Conversation", "SQL", e);
               }
               // Runs for any non-empty body, even after an SQL error, so the list shows whatever
               // was stored.
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     messageAdapter.notifyDataSetChanged();
                     holder.messages.setSelection(messageAdapter.getCount() - 1);
                  }
               });
            }
            return null;
         }
      }.execute();
   }
   
   /**
    * Uses holder.contactJid, which may differ from the intent's jid after a swipe. The soft
    * keyboard is forced open on each resume.
    */
   @Override
   protected void onResume() {
      super.onResume();
      Notify.cancel(holder.contactJid);

      runOnUiThread(new Runnable() {
         @Override public void run() {
            holder.messages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(holder.messageOut, InputMethodManager.SHOW_FORCED);
         }
      });
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   /**
    * Removing the listener stops client callbacks from touching this screen's views; cancelling
    * notifyTimer ends its thread.
    */
   @Override
   protected void onDestroy() {
      MChatApp.getClient().getHandler().removeListener(this);
      notifyTimer.cancel();
      super.onDestroy();
   }

   /**
    * While the recorder panel is open, back returns to text entry instead of leaving. Otherwise it
    * stops the shared audio player, ignoring any error, and moves the contact out of the chat list
    * when it has no messages, then finishes.
    */
   @Override
   public void onBackPressed() {
      if (holder.audioData.getVisibility() == View.VISIBLE) {
         holder.enterText.setVisibility(View.VISIBLE);
         holder.audioData.setVisibility(View.GONE);
      } else {
         if (AudioMessageHolder.currentPlayer != null) {
            try {
               AudioMessageHolder.currentPlayer.stop();
               AudioMessageHolder.currentPlayer = null;
            } catch (Exception e) {
            }
         }
         Contact c = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
         if (c != null) {
            try {
               c.refresh();
               if (c.getMessages().size() == 0) {
                  MChatApp.getInstance().moveFromChat(c);
               }
            }
            catch (SQLException e) {
               Log.e("com.valdator.app.screens.Conversation", "SQL Error", e);
            }
         }
         finish();
      }
   }

   /**
    * Posts to the UI thread so that client callbacks on any thread can call it.
    */
   @Override
   public void updateContact() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            headerHolder.updateHeader();
         }
      });
   }

   /**
    * A mostly horizontal fling switches to the neighbouring entry of getChats, wrapping at both
    * ends. A left swipe (start x exceeds end x by more than 120 px, |velocityX| > 50) goes to the
    * previous entry, with index 0 wrapping to the last; a right swipe goes to the next, with the
    * last wrapping to the first. With chats [A, B, C] and A shown, a left swipe shows C; with C
    * shown, a right swipe shows A.
    */
   private class SwitchDetector extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         try {
            // More than 90 px of vertical travel counts as a scroll, so the fling is left to the
            // list.
            if (Math.abs(e1.getY() - e2.getY()) > 90.0F) {
               return false;
            }

            List<Contact> conversations = MChatApp.getInstance().getChats();
            if(e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 50.0F) {
               // If the current contact is not in the chat list, indexOf gives -1, and the swipe
               // is consumed without switching.
               int idx = conversations.indexOf(MChatApp.getInstance().getContactsByJid().get(holder.contactJid));
               if (idx >= 0) {
                  String jid;
                  if (idx == 0) {
                     jid = conversations.get(conversations.size() - 1).getJid();
                  } else {
                     jid = conversations.get(idx - 1).getJid();
                  }
                  // Adapter, holder and header switch together, so the list, the jid checks in the
                  // callbacks and the header all refer to the same contact.
                  messageAdapter.setContactJid(jid);
                  holder.contactJid = jid;
                  headerHolder.setContactJid(jid);
                  updateContact();
                  runOnUiThread(new Runnable() {
                     @Override public void run() {
                        messageAdapter.notifyDataSetChanged();
                     }
                  });
                  Notify.cancel(jid);
               }
               return true;
            } else if (e2.getX() - e1.getX() > 120.0F  && Math.abs(velocityX) > 50.0F) {
               int idx = conversations.indexOf(MChatApp.getInstance().getContactsByJid().get(holder.contactJid));
               if (idx >= 0) {
                  String jid;
                  if (idx < conversations.size() - 1) {
                     jid = conversations.get(idx + 1).getJid();
                  } else {
                     jid = conversations.get(0).getJid();
                  }
                  messageAdapter.setContactJid(jid);
                  holder.contactJid = jid;
                  headerHolder.setContactJid(jid);
                  updateContact();
                  runOnUiThread(new Runnable() {
                     @Override public void run() {
                        messageAdapter.notifyDataSetChanged();
                     }
                  });
                  Notify.cancel(jid);
               }
               return true;
            }
         } catch (RuntimeException e) {
         }
         // A fling that is not horizontal enough, or whose handling threw a RuntimeException, is
         // reported as not handled.
         return false;
      }
   }

   /**
    * Dispatches on the request codes this screen starts: 347626 smiley picker, 347636 gallery,
    * 347635 camera and 347637 audio. Anything else, or a failed result, goes to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 347626) {
         if (resultCode == RESULT_OK) {
            // A missing "id" extra picks index 0.
            Smile pickedSmile = MChatApp.SMILES.get(data.getIntExtra("id", 0));
            String smile = pickedSmile.getText();
            // Keeps the smiley text up to its first space and appends one space; for example "a b"
            // becomes "a ".
            if(smile.contains(" ")) {
               smile = smile.substring(0, smile.indexOf(" "));
            }
            smile = smile + " ";
            int selectionStart = holder.messageOut.getSelectionStart();
            int selectionEnd = holder.messageOut.getSelectionEnd();
            // Replaces the selection, or inserts at the cursor when start equals end; min and max
            // cover a selection made backwards.
            holder.messageOut.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), smile, 0, smile.length());
         }
      } else if (requestCode == 347636 && resultCode == RESULT_OK) {
         // A gallery result without data is passed on to the superclass and nothing is sent.
         if (data == null) {
            Log.d("com.valdator.app.screens.Conversation", "GALLERY DATA is NULL");
            super.onActivityResult(requestCode, resultCode, data);
            return;
         }
         Uri selectedImage = data.getData();
         // The content Uri is resolved to a file path, and that file is sent and kept.
         String imgPath = Util.getPath(this, selectedImage);
         sendPhoto(imgPath, false);
      } else if (requestCode == 347635 && resultCode == RESULT_OK) {
         // The camera wrote to the Uri built from currentFile before launch, so that static field
         // locates the capture; the file is deleted after sending.
         if (currentFile != null) {
            sendPhoto(currentFile.getAbsolutePath(), true);
         }
      } else if (requestCode == 347637 && resultCode == RESULT_OK) {
         // sendAudio reads the fixed voice file path, whatever the result intent holds.
         sendAudio();
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * Resets both derived fields first, so an empty path leaves currentFile and currentUri null.
    */
   public void setCaptureFilePath(String captureFilePath) {
      Conversation.captureFilePath = captureFilePath;  
      currentFile = null;
      currentUri=null;  
      if (!Conversation.captureFilePath.equalsIgnoreCase("")) {
         currentFile = new File(Conversation.captureFilePath);
         currentUri = Uri.fromFile(currentFile);
      }
   }

   @Override
   public Context getContext() {
      return this;
   }

   /**
    * Returns a path inside the mChat_camera.tmp folder on external storage, named by current
    * milliseconds plus ".jpg" (1234 gives 1234.jpg). The result of mkdir is not checked.
    */
   private String getTempFileString(){
      File photoDir = new File(Environment.getExternalStorageDirectory(),  "mChat_camera.tmp" );
      if (!photoDir.exists()) {
         photoDir.mkdir();
      }
      File path = new File(photoDir, String.valueOf(System.currentTimeMillis()) + ".jpg");  
      return path.getPath();
   }
   
   /**
    * Back cannot dismiss the dialog: "yes" opens the location source settings, "No" closes it, and
    * no location is shared either way.
    */
   private void buildAlertMessageNoGps() {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.yourGPSseemstobedisabled))
             .setCancelable(false)
             .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, final int id) {
                   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                   startActivity(intent);
               }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
               }
            });
      final AlertDialog alert = builder.create();
      alert.show();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.conversation_menu, menu);
      return true;
   }

   /**
    * Bound to one placeholder location message. The first fix that is better than lastBestLocation
    * finishes that message, stops updates and quits the location looper, so at most one result is
    * sent per share.
    */
   private class MChatLocationListener implements LocationListener {
      private Message message;
      private LocationManager manager;

      public MChatLocationListener(Message message, LocationManager manager) {
         this.message = message;
         this.manager = manager;
      }

      @Override public void onLocationChanged(Location location) {
         // The first comparison is against the last known location taken when the share began,
         // which may be null.
         if (Utils.isBetterLocation(location, lastBestLocation)) {
            logger.info("Location: " + location.getProvider() + ", al=" + location.getAltitude() + ", la=" + location.getLatitude() + ", lo=" + location.getLongitude() + ", ac=" + location.getAccuracy());
            lastBestLocation = location;
            processLocation(message, lastBestLocation);
            manager.removeUpdates(this);
            // The updates came on the share's own looper thread, which ends with them.
            Looper.myLooper().quit();
         }
      }

      @Override public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override public void onProviderEnabled(String provider) {
      }

      /**
       * A disabled provider ends the share: the message gets the error text, and updates and the
       * looper stop.
       */
      @Override public void onProviderDisabled(String provider) {
         processLocation(message, null);
         manager.removeUpdates(this);
         Looper.myLooper().quit();
      }
   }
   /**
    * Posted to the "Location" handler thread so requestLocationUpdates registers on that thread's
    * looper. Callbacks then run there, and the listener can quit that looper. Updates are asked
    * for at most every 10000 ms or 10 m of movement.
    */
   private class LocationRunnable implements Runnable {
      private LocationManager locationManager;
      private String provider;
      private LocationListener listener;

      LocationRunnable(LocationManager locationManager, String provider, LocationListener listener) {
         this.locationManager = locationManager;
         this.provider = provider;
         this.listener = listener;
      }

      @Override
      public void run() {
         locationManager.requestLocationUpdates(provider, 10000L, 10, listener);
      }
   }

   /**
    * Handles the menu; res stays true for the handled items and only the default case asks the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean res = true;
      switch (item.getItemId()) {
         case R.id.menu_photo_gallary_button: {
            // Hides the keyboard before the image chooser opens; the result returns with code
            // 347636.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.messageOut.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Intent chooserIntent = new Intent();
            chooserIntent.setType("image/*");
            chooserIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(chooserIntent, getText(R.string.selectphoto)), 347636);
            break;
         }
         case R.id.menu_photo_camera_button: {
            // Needs mounted external storage. The temp path is set before building the Uri, and
            // the Uri is passed as EXTRA_OUTPUT so the camera writes the full-size image there.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
               Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
               setCaptureFilePath(getTempFileString());
               i.putExtra(MediaStore.EXTRA_OUTPUT, currentUri);
               startActivityForResult(i, 347635);
            } else {
               Toast sdcardErrorToast = Toast.makeText(getContext(), R.string.sdcard_error, Toast.LENGTH_LONG);
               sdcardErrorToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 20, 0);
               sdcardErrorToast.show();
            }
            break;
         }
         // If location providers are off, the settings dialog is shown. Otherwise a background
         // task stores a LOCATION placeholder with the "detecting location" text, picks the best
         // enabled provider with empty criteria, seeds lastBestLocation with its last known fix
         // and starts listening on a new looper thread.
         case R.id.menu_location_button:
            if (!Util.isLocationProviderEnabled()) {
               buildAlertMessageNoGps();
            } else {
               new AsyncTask<Void, Void, Void>() {
                  @Override protected Void doInBackground(Void... params) {
                     try {
                        Contact contact = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
                        contact.refresh();
                        Message m = new Message(contact, getString(R.string.detectinglocation), "", false);
                        m.setDatetime(System.currentTimeMillis());
                        m.setDirection(Direction.OUT);
                        m.setDeliveryState(DeliveryState.NOT_DELIVERED);
                        m.setMessageType(MessageType.LOCATION);
                        m.setMessageState(MessageState.SENDING);
                        m.setDao(getHelper().getMessageDao());
                        m.create();
                        MChatApp.getInstance().moveToChat(contact);
                        runOnUiThread(new Runnable() {
                           @Override public void run() {
                              messageAdapter.notifyDataSetChanged();
                           }
                        });

                        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                        Criteria criteria = new Criteria();

                        String provider = locationManager.getBestProvider(criteria, true);
                        lastBestLocation = locationManager.getLastKnownLocation(provider);

                        Log.d("com.valdator.app.screens.Conversation", "Provider:" + provider + ", location: " + lastBestLocation);
                        LocationListener locationListener = new MChatLocationListener(m, locationManager);

                        HandlerThread handlerThread = new HandlerThread("Location");
                        handlerThread.start();
                        Handler h = new Handler(handlerThread.getLooper());
                        h.post(new LocationRunnable(locationManager, provider, locationListener));
                     } catch (SQLException e) {
                        Log.e("com.valdator.app.screens.Conversation", "SQL", e);
                     }
                     return null;
                  }
               }.execute();
            }
            break;
         // Swaps the text entry row for the recorder panel; onBackPressed swaps it back.
         case R.id.menu_audio_button:
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(holder.messageOut.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
               holder.enterText.setVisibility(View.GONE);
               holder.audioData.setVisibility(View.VISIBLE);
            } else {
               Toast sdcardErrorToast = Toast.makeText(getContext(), R.string.sdcard_error, Toast.LENGTH_LONG);
               sdcardErrorToast.setGravity(Gravity.CENTER, 20, 0);
               sdcardErrorToast.show();
            }
            break;
         // Removes the contact from the chat list, then a background task deletes each stored
         // message. For audio and photo rows it first deletes the id-named files (and the photo
         // preview); text and location rows have no files. The contact is saved and the screen
         // finishes without waiting for the task.
         case R.id.menu_delete_button:
            try {
               Contact contact = MChatApp.getInstance().getContactsByJid().get(holder.contactJid);
               MChatApp.getInstance().moveFromChat(contact);
               new AsyncTask<Contact, Void, Void>() {

                  @Override
                  protected Void doInBackground(Contact... contacts) {
                     Contact contact = contacts[0];
                     CloseableIterator<Message> messages = contact.getMessages().closeableIterator();
                     try {
                        while (messages.hasNext()) {
                           Message message = messages.next();
                           // The names rebuilt here match those written by sendAudio and
                           // sendPhoto, so both sides must keep the same scheme.
                           if (!message.getMessageType().equals(MessageType.TEXT) && !message.getMessageType().equals(MessageType.LOCATION)) {
                              String fileName = "mChat_" + message.getMessageType().name() + "_" + message.getId();
                              if (MessageType.PHOTO.equals(message.getMessageType())) {
                                 Util.deleteFile(getApplicationContext(), "/sdcard/mChat/" + fileName + "_preview");
                              }
                              Util.deleteFile(getApplicationContext(), "/sdcard/mChat/" + fileName);
                           }
                           // Each row is deleted whatever its type; a failed SQL step stops the
                           // loop and is logged.
                           message.delete();
                        }
                     }
                     catch (SQLException e) {
                        logger.throwing(Conversation.class.getName(), "onOptionsItemSelected", e);                           
                     }
                     finally {
                        try {
                           // Closing the iterator in finally releases its database cursor, even
                           // when the loop stopped on an SQL error.
                           messages.close();
                        } catch (SQLException e) {
                           logger.throwing(Conversation.class.getName(), "onOptionsItemSelected", e);
                        }
                     }
                     return null;
                  }
               }.execute(contact);
               contact.update();
               MChatApp.getInstance().moveFromChat(contact);
            }
            catch (SQLException e) {
               Log.e("com.valdator.app.screens.Conversation", "SQL", e);
            }
            finish();
            break;
         default:
            res = super.onOptionsItemSelected(item);
      }
      return res;
   }

   /**
    * Runs on the location looper thread. It formats the fix and builds a static map URL with a
    * marker, then shortens it. With a short URL it sets the body to the "current location" text
    * plus that URL, hashes jid and short URL, updates the row and sends the packet. Because the
    * listener quits its looper only after this returns, that thread stays up through any retries.
    */
   private void processLocation(Message message, Location location) {
      try {
         // Without a location (the provider was disabled) the placeholder shows the error text.
         if (location == null) {
            message.setBody(getString(R.string.error));
            message.setMessageState(MessageState.DEFAULT);
            message.update();
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  messageAdapter.notifyDataSetChanged();
               }
            });
            return;
         }
         // Up to six decimals with US symbols, so the decimal point is '.' under any device
         // locale; for example 12.3456789 gives "12.345679" and 1.5 gives "1.5".
         DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
         DecimalFormat df = new DecimalFormat("#.######", usSymbols);
         String lat = df.format(location.getLatitude());
         String lng = df.format(location.getLongitude());
         final String url = "http://maps.googleapis.com/maps/api/staticmap?sensor=false&size=512x512&zoom=15&maptype=roadmap&markers=color:green%7Clabel:A%7C" + lat + "," + lng;
         String shortUrl = Google.shorten(url);
         // When the first shorten call returns null, the body is set to the error text and shown
         // right away. The loop below then retries every 5 s, up to 12 times, and only a short URL
         // that comes back finishes and sends the message.
         if (shortUrl == null) {
            message.setBody(getString(R.string.error));
            message.update();
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  messageAdapter.notifyDataSetChanged();
               }
            });

            // Retry until the shortener returns a URL, or give up and keep the error text
            int tries = 0;
            // Sleeping blocks only the location looper thread; at most 12 tries of 5 s each keep
            // it busy for up to 60 s.
            do {
               SystemClock.sleep(5000);
               shortUrl = Google.shorten(url);
            } while (shortUrl == null && ++tries < 12);
            if (shortUrl == null) {
               // After the last failed try the row keeps the error text, leaves SENDING and no
               // packet is sent.
               message.setMessageState(MessageState.DEFAULT);
               message.update();
               return;
            }

            message.setBody(getString(R.string.currlocation) + " " + shortUrl);
            // The hash is taken over jid and short URL, not over the full body as for text
            // messages.
            message.setHash(Util.getMessageHash(message.getContact().getJid(), shortUrl));
            message.setMessageState(MessageState.DEFAULT);
            message.update();
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  messageAdapter.notifyDataSetChanged();
               }
            });
            getClient().sendPacket(new com.valdator.xmpp.request.Message(message.getContact().getJid(), message.getContact().getAccount().getJid(), "chat", message.getBody(), message.getHash()));
         } else {
            // The first shorten call succeeded, so the message is finished and sent without the
            // error text ever showing.
            message.setBody(getString(R.string.currlocation) + " " + shortUrl);
            message.setHash(Util.getMessageHash(message.getContact().getJid(), shortUrl));
            message.setMessageState(MessageState.DEFAULT);
            message.update();
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  messageAdapter.notifyDataSetChanged();
               }
            });
            getClient().sendPacket(new com.valdator.xmpp.request.Message(message.getContact().getJid(), message.getContact().getAccount().getJid(), "chat", message.getBody(), message.getHash()));
         }
      }
      catch (SQLException e) {
         Log.e("com.valdator.app.screens.Conversation", "SQL", e);
      }
   }
}
