/*
 * Keeps a stored chat conversation in step with a server and notifies the user about new host
 * messages. Fetches (update) and posts (post) parse their response on a single-thread executor and
 * pass it to parseWhenDone, whose callback stores participants and messages in the inner SQLite
 * database and posts a ConversationUpdatedEvent. syncFuture marks a request in flight: update
 * skips while it is set, and postMessage waits for it. Cached per-role message times feed both the
 * since parameter and the refresh interval, and sync runs fetches on the main looper, repeating
 * only while stayAlive holds.
 */
package com.valvovio.droidguide.world.connect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.JSONDownloadService;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.CursorMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @note not thread-safe.
 */
public class ConnectService {

  /**
   * shouldUpdateIn uses the one-minute interval while the newest known message is under five
   * minutes old, and ten minutes otherwise.
   */
  private static final long HIGH_REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);
  private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);
  private static final long RECENT_MESSAGE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

  /**
   * A single thread, so JSON parsing and the parseWhenDone callbacks run one at a time and off the
   * main thread.
   */
  private static final ListeningExecutorService executor =
          MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

  private static ConnectService instance;

  /**
   * The singleton accessor. Synchronized as we create lazily.
   */
  public static synchronized ConnectService get() {
    if (instance == null) {
      instance = new ConnectService();
    }
    return instance;
  }


  /**
   * Non-null while a fetch or post is in flight; parseWhenDone sets it and its callback clears it
   * on success or failure.
   */
  private ListenableFuture<JSONObject> syncFuture = null;
  /**
   * Tells whether the pending request is a post; isSending reads it together with syncFuture.
   */
  private boolean sending;
  private boolean stayAlive = false;
  /**
   * The scheduled sync that has not started yet; scheduleNextSync adds nothing while this is set,
   * and the runnable clears it as it starts.
   */
  private Runnable syncRunnable = null;
  /**
   * Zero means no fetch has been parsed yet, which makes shouldUpdateIn return 0, so the next sync
   * runs at once.
   */
  private long lastSyncTimeMillis = 0;
  /**
   * Latest message timestamp per participant role, in seconds; it loads lazily from the database,
   * and removeEverything resets it to null.
   */
  private Map<String, Long> lastMessageTimeSeconds = null;
  private final ConnectDatabase db = new ConnectDatabase();
  /**
   * Cached result of getConversation; parseResult clears it after each database write so the next
   * read reloads.
   */
  private Conversation theConversation = null;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final NotificationManager notificationService =
          (NotificationManager)
                  App.get().getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * One id for every notification from this service, so a new notification replaces the last one
   * and cancel removes it.
   */
  private final int notificationId = App.getVolatileNotificationId();

  private ConnectService() {
  }

  public boolean available(GuideTrackedFragmentActivity activity) {
    return false;
  }

  private long getLastMessageTimeSeconds() {
    return getLastMessageTimeSeconds(
            "valvovio", "partner", "user");
  }

  /**
   * Returns the newest timestamp among the given roles, or 0 when none of them has a message. For
   * example, with cached times {a: 100, b: 250} and roles a, b, c, the result is 250, and the
   * absent c is skipped.
   */
  private long getLastMessageTimeSeconds(
          String... roles) {
    if (lastMessageTimeSeconds == null) {
      lastMessageTimeSeconds = db.getLatestMessageTimeSeconds();
    }
    long last = 0;
    for (String role : roles) {
      Long t = lastMessageTimeSeconds.get(role);
      last = (t == null) ? last : Math.max(last, t);
    }
    return last;
  }

  private long getLastReadTimeMillis() {
    return getSharedPreferences().getLong("last-read-time", 0);
  }

  private SharedPreferences getSharedPreferences() {
    return App.get().getSharedPreferences("connect", Context.MODE_PRIVATE);
  }

  /**
   * Runs on the executor thread inside the future callback. A decoding failure is only logged and
   * leaves lastSyncTimeMillis as it was, so the next delay is still measured from the earlier
   * sync.
   */
  private void parseResult(JSONObject json) {
    Log.i("GuideApp", "Got connect result");
    Conversation c;
    try {
      c = Conversation.valueOf(json);
    } catch (JSONException exc) {
      Log.e("GuideApp", "Failed to decode conversation", exc);
      return;
    }
    // Writing to the database also advances the timestamp cache through addMessage and posts the
    // update event.
    db.update(c);
    theConversation = null;
    if (c.getFirstHostMessage() != null) {
      showNotification(c);
    }
    synchronized (db) {
      lastSyncTimeMillis = System.currentTimeMillis();
    }
  }

  private void parseWhenDone(
          ListenableFuture<JSONObject> f, final boolean sending) {
    // Both the sending flag and syncFuture stay set until the callback clears the future, so
    // isSending is true only while a post is in flight. A failed post is reported with an update
    // that holds no user message, so the screen unlocks and keeps the message to send again.
    syncFuture = f;
    this.sending = sending;
    Futures.addCallback(syncFuture,
            new FutureCallback<JSONObject>() {
              public void onFailure(Throwable t) {
                Log.e("GuideApp", "Failed to parse connect response, sending=" +
                        sending, t);
                syncFuture = null;
                if (sending) {
                  TheBus.postOnMainThread(
                          new ConversationUpdatedEvent(Conversation.createVolatileConversation()));
                }
              }

              public void onSuccess(@Nullable JSONObject r) {
                parseResult(r);
                syncFuture = null;
              }
            }, executor
    );
  }

  private void post(final String contents, final Conversation c) {
    Map<String, String> params = Maps.newHashMap();
    // Adds one second to the newest message time across the three roles, so the request covers
    // only later messages.
    params.put("since", String.valueOf(getLastMessageTimeSeconds() + 1));

    Location loc = LocationRequester.get().getLocation();
    if (loc != null) {
      params.put("lat", Network.formatLatLng(loc.getLatitude()));
      params.put("lng", Network.formatLatLng(loc.getLongitude()));
    }

    // Sends the most recently opened location id, if there is one, along with the message.
    List<String> ids = UserDatabase.get().getLastOpenedLocationIds(1);
    if (!ids.isEmpty()) {
      params.put("locationId", ids.get(0));
    }
    params.put("contents", contents);

    ListenableFuture<String> fJson = JSONDownloadService.get().getJSON(
            "https://direct.guide.example/connect/post_message", params);
    // Turns the response string into a JSONObject in a task on the single-thread executor; a parse
    // exception fails this future and reaches onFailure in parseWhenDone.
    ListenableFuture<JSONObject> fJSONObject = Futures.transformAsync(fJson,
            new AsyncFunction<String, JSONObject>() {
              public ListenableFuture<JSONObject> apply(final String json) {
                return executor.submit(new Callable<JSONObject>() {
                  public JSONObject call() throws Exception {
                    return new JSONObject(json);
                  }
                });
              }
            }, executor
    );
    // True marks the request as a send, so isSending reports it and a failure posts an update
    // event.
    parseWhenDone(fJSONObject, true);
  }

  private void scheduleNextSync() {
    if (syncRunnable == null) {
      long updateIn = shouldUpdateIn();
      sync(updateIn);
    }
  }

  private void setLastReadTime(long t) {
    // commit writes the preference to storage before returning, on the calling thread.
    getSharedPreferences().edit().putLong("last-read-time", t).commit();
  }

  /**
   * Returns milliseconds until the next fetch is due, where zero or less means now. Example: last
   * sync at 1,000,000, now 1,030,000, newest message at 910,000. The message is 120,000 ms old,
   * under five minutes, so the interval is 60,000 and the result is 1,000,000 + 60,000 - 1,030,000
   * = 30,000.
   */
  private long shouldUpdateIn() {
    long updateIn = 0;
    if (lastSyncTimeMillis != 0) {
      long now = System.currentTimeMillis();
      long lastKnownMessage = getLastMessageTimeSeconds() * 1000;
      boolean recentMessage = now - lastKnownMessage < RECENT_MESSAGE_INTERVAL_MILLIS;
      long refreshInterval = recentMessage ? HIGH_REFRESH_INTERVAL_MILLIS :
              REFRESH_INTERVAL_MILLIS;
      updateIn = (lastSyncTimeMillis + refreshInterval) - now;
    }
    return updateIn;
  }

  private void showNotification(Conversation c) {
    // Only the first host message is shown: its participant's name becomes the title, and its text
    // becomes both the short and the expanded body.
    Message m = c.getFirstHostMessage();
    if (m != null) {
      Context context = App.get();
      NotificationCompat.Builder b = new NotificationCompat.Builder(context);

      b.setSmallIcon(android.R.drawable.stat_notify_chat);
      b.setOngoing(false);
      Intent entryIntent = ConversationActivity.getConversationIntent(context);
      b.setContentIntent(PendingIntent.getActivity(context,
              App.generateRequestId(), entryIntent, 0));
      b.setContentTitle(m.getParticipant().getName());
      String textContent = m.getTextContents();
      b.setContentText(textContent);
      b.setStyle(new NotificationCompat.BigTextStyle().bigText(textContent));
      Notification n = b.build();
      notificationService.notify(notificationId, n);
    }
  }

  /**
   * Posts a one-shot runnable to the main looper and runs it as soon as possible when delay is
   * zero or less. Without connectivity the runnable fetches nothing and schedules nothing, so
   * periodic syncing stops until sync or updateSync is called again.
   */
  private void sync(long delay) {
    syncRunnable = new Runnable() {
      @Override
      public void run() {
        syncRunnable = null;
        if (Network.hasInternetConnectivity()) {
          update();
          if (stayAlive) {
            scheduleNextSync();
          }
        }
      }
    };
    if (delay <= 0) {
      handler.post(syncRunnable);
    } else {
      handler.postDelayed(syncRunnable, delay);
    }
  }

  private void update() {
    // Skipped while a fetch or post is pending, which keeps this path from replacing syncFuture.
    if (syncFuture == null) {
      long s = getLastMessageTimeSeconds() + 1;
      String url = "https://direct.guide.example/connect/fetch_conversation" +
              "?since=" + s;
      ListenableFuture<String> fJson = JSONDownloadService.get().getJSON(
              url, true);
      ListenableFuture<JSONObject> fJSONObject = Futures.transformAsync(fJson,
              new AsyncFunction<String, JSONObject>() {
                public ListenableFuture<JSONObject> apply(final String json) {
                  return executor.submit(new Callable<JSONObject>() {
                    public JSONObject call() throws Exception {
                      return new JSONObject(json);
                    }
                  });
                }
              }, executor
      );
      parseWhenDone(fJSONObject, false);
    }
  }

  /**
   * Keeps the cache current for each stored message without another query; if the cache is still
   * null, the call below loads it from the database first.
   */
  private void updateLastMessageTimestamp(Message m) {
    if (lastMessageTimeSeconds == null) {
      getLastMessageTimeSeconds();
    }
    assert lastMessageTimeSeconds != null;
    long t = m.getTimestamp();
    String role = m.getParticipant().getRole();
    Long old = lastMessageTimeSeconds.get(role);
    // Keeps only the maximum per role; an older or equal timestamp leaves the entry unchanged.
    if (old == null || t > old) {
      lastMessageTimeSeconds.put(role, t);
    }
  }

  /**
   * The conversation to display to the user.
   */
  @Nonnull
  public Conversation getConversation() {
    Conversation result;  // What we'll return at the end of the method
    if (theConversation != null) {
      result = theConversation;

    } else {
      Conversation c = db.getConversation();
      // The volatile fallback is not cached, so each call checks the database again until a
      // conversation is stored.
      if (c == null) {
        result = Conversation.createVolatileConversation();
      } else {
        theConversation = c;
        result = c;
      }
    }
    return result;
  }

  public boolean hasUnreadMessages() {
    long t = getLastReadTimeMillis();
    // Only messages from the "valvovio" and "partner" roles count as unread; 0 means never read,
    // which counts as unread.
    return t == 0 ||
            getLastMessageTimeSeconds("valvovio", "partner") * 1000 > t;
  }

  public boolean isSending() {
    return syncFuture != null && this.sending;
  }

  /**
   * With a request pending, the post is chained after it, whether it succeeds or fails, and runs
   * through a HandlerThreadExecutor; otherwise it starts at once.
   */
  public void postMessage(final String contents, final Conversation c) {
    if (syncFuture == null) {
      post(contents, c);
    } else {
      Futures.addCallback(syncFuture,
              new FutureCallback<JSONObject>() {
                public void onFailure(Throwable t) {
                  post(contents, c);
                }

                public void onSuccess(@Nullable JSONObject r) {
                  post(contents, c);
                }
              }, new HandlerThreadExecutor()
      );
    }
  }

  /**
   * After this the cached times reload as empty, so the next fetch asks for messages since 1 and
   * shouldUpdateIn returns 0.
   */
  public void removeEverything() {
    db.removeEverything();
    theConversation = null;
    lastMessageTimeSeconds = null;
    lastSyncTimeMillis = 0;
    setLastReadTime(0);
    notificationService.cancel(notificationId);
  }

  public void sync() {
    sync(0);
  }

  public void updateLastReadTime() {
    setLastReadTime(System.currentTimeMillis());
    notificationService.cancel(notificationId);
  }

  public void updateSync(GuideTrackedFragmentActivity activity) {
    // A null activity turns off rescheduling; a sync already pending still runs once but schedules
    // nothing after it.
    stayAlive = activity != null && available(activity);
    if (stayAlive) {
      scheduleNextSync();
    }
  }

  /**
   * An inner class, so addMessage can update the outer service's timestamp cache.
   */
  private class ConnectDatabase extends SQLitePersistentOpenHelper {

    private static final String DATABASE_NAME = "connect.db";


    protected static final String PARTICIPANT_TABLE = "participant";
    protected static final String MESSAGE_TABLE = "message";
    private static final int CURRENT_VERSION = 1;

    private final CursorMapper<Participant> participantMapper =
            CursorMapper.create(Participant.class);
    private final CursorMapper<Message> messageMapper =
            CursorMapper.create(Message.class);

    public ConnectDatabase() {
      super(DATABASE_NAME, CURRENT_VERSION);

    }

    private void addMessage(Message m) {
      ContentValues v = new ContentValues();
      v.put("_id", m.getId());
      v.put("conversation_id", m.getConversationId());
      v.put("type", m.getType());
      v.put("contents", m.getContents());
      updateLastMessageTimestamp(m);
      v.put("timestamp", m.getTimestamp());
      v.put("participant_id", m.getParticipantId());

      // CONFLICT_REPLACE makes a message fetched again with a known _id overwrite the stored row;
      // participants are stored the same way.
      getWritableDatabase().insertWithOnConflict(MESSAGE_TABLE, null, v,
              SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void addParticipant(Participant p) {

      ContentValues v = new ContentValues();
      v.put("_id", p.getId());
      v.put("role", p.getRole());
      v.put("name", p.getName());
      v.put("picture_url", p.getPictureUrl());
      v.put("bio", p.getBio());
      getWritableDatabase().insertWithOnConflict(PARTICIPANT_TABLE, null, v,
              SQLiteDatabase.CONFLICT_REPLACE);
    }

    protected Conversation getConversation() {
      // Reads distinct conversation ids from the message table and loads only the first of them;
      // it returns null when no messages are stored.
      Cursor c = getReadableDatabase().query(true, MESSAGE_TABLE,
              new String[]{"conversation_id"},
              null, null, null, null, null, null);
      List<String> ids = LocationStore.getStrings(c);
      return ids.isEmpty() ? null : getConversation(ids.get(0));
    }

    protected Conversation getConversation(String conversationId) {
      Conversation conversation = new Conversation(conversationId);

      // participants
      {
        String sql = "SELECT * FROM " + PARTICIPANT_TABLE + " WHERE _id in (SELECT participant_id from " +
                MESSAGE_TABLE + " WHERE conversation_id = ?)";
        Cursor participantCursor = getReadableDatabase().rawQuery(sql,
                new String[]{conversationId});
        List<Participant> participants =
                participantMapper.map(participantCursor);
        for (Participant p : participants) {
          conversation.addParticipant(p);
        }
      }

      // messages
      {
        Cursor messageCursor = getReadableDatabase().query(MESSAGE_TABLE,
                null, "conversation_id = ?", new String[]{conversationId},
                null, null, "timestamp ASC");
        List<Message> messages = messageMapper.map(messageCursor);
        // The first message goes in before the stored messages, which are added in ascending
        // timestamp order.
        conversation.addFirstMessage();

        for (Message m : messages) {
          conversation.addMessage(m);
          // tie participants
          conversation.setParticipantFor(m);
        }
      }

      return conversation;
    }

    @Nonnull
    protected Map<String, Long> getLatestMessageTimeSeconds() {
      Map<String, Long> result = Maps.newHashMap();
      // The LEFT JOIN keeps messages whose participant row is missing, and they are grouped under
      // a null role key.
      String sql = "SELECT p.role, MAX(m.timestamp) FROM " + MESSAGE_TABLE + " m" +
              " LEFT JOIN " + PARTICIPANT_TABLE + " p ON m.participant_id = p._id" +
              " GROUP BY p.role";
      Cursor timeCursor = getReadableDatabase().rawQuery(sql, null);
      try {
        timeCursor.moveToFirst();
        while (!timeCursor.isAfterLast()) {
          result.put(timeCursor.getString(0), timeCursor.getLong(1));
          timeCursor.moveToNext();
        }
      } finally {
        timeCursor.close();
      }
      return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Applies each version step from oldVersion + 1 to newVersion; version 1 creates both tables
      // plus an index on (conversation_id, timestamp) for per-conversation queries ordered by
      // time.
      for (int i = oldVersion + 1; i <= newVersion; ++i) {
        if (i == 1) {
          db.execSQL("CREATE TABLE IF NOT EXISTS participant(" +
                  "_id TEXT PRIMARY KEY, " +
                  "role TEXT, " +
                  "name TEXT, " +
                  "picture_url TEXT, " +
                  "bio TEXT" +
                  ")");
          db.execSQL("CREATE TABLE IF NOT EXISTS message(" +
                  "_id TEXT PRIMARY KEY, " +
                  "conversation_id TEXT," +
                  "type TEXT, " +
                  "contents TEXT," +
                  "timestamp INTEGER, " +
                  "participant_id TEXT" +
                  ")");
          db.execSQL("CREATE INDEX message_conversation ON message(" +
                  "conversation_id, timestamp)");
        }
      }

    }

    public void removeEverything() {
      // An empty where clause with no arguments deletes every row.
      getWritableDatabase().delete(PARTICIPANT_TABLE, "", null);
      getWritableDatabase().delete(MESSAGE_TABLE, "", null);

    }

    /**
     * Participants are written before messages, and the event carries the received conversation
     * rather than one reloaded from the database.
     */
    protected void update(Conversation c) {
      for (Participant p : c.getParticipants()) {
        addParticipant(p);
      }

      for (Message m : c.getMessages()) {
        addMessage(m);
      }

      Log.v("GuideApp", "New messages in conversation " + c +
              ": " + c.getMessages().size());
      TheBus.postOnMainThread(new ConversationUpdatedEvent(c));
    }

  }

}
