/*
 * Robolectric tests of the chat service, run with the App application against a GuideServer over a
 * temporary folder. The first test signs a user up and posts a message. It then syncs once when
 * nothing is new, has the server post a host reply over HTTP, syncs again and waits for that
 * reply. The second test sends from ConversationActivity to a closed port and checks that the
 * input is disabled during the send and enabled again afterwards with its text kept. Both tests
 * read and change the state of the ConnectService.get() instance.
 */
package com.valvovio.droidguide.world.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standins.server.GuideServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ConnectServiceTest {
  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  private GuideServer server;

  @Before
  public void startServer() throws Exception {
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void stopServer() {
    TestSupport.stopServer(server, true);
  }

  /** Waits, running the main looper, until the conversation holds the given number of messages. */
  private static List<Message> awaitMessages(final int count) throws Exception {
    // The wait also requires that no send is in progress, so the list is not read halfway through
    // a send; the count uses >=, so extra messages don't make the wait time out.
    TestSupport.idleUntil(5000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return ConnectService.get().getConversation().getMessages().size() >= count
            && !ConnectService.get().isSending();
      }
    });
    return ConnectService.get().getConversation().getMessages();
  }

  /**
   * Compares the exact contents with equals, so a trimmed or otherwise changed message does not
   * match.
   */
  private static boolean contains(List<Message> messages, String text) {
    for (Message message : messages) {
      if (text.equals(message.getContents())) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void aPostedMessageIsStoredAndTheHostsReplyArrives() throws Exception {
    Valvovio user = LoginService.signup("bo@example.com", "Bo");
    // The server later routes the host reply by this user's uid.
    Authenticator.get().setValvovioUser(user);

    ConnectService.get().postMessage("Where can I eat fish?",
        ConnectService.get().getConversation());
    // The conversation always opens with the built-in welcome message.
    assertTrue(contains(awaitMessages(2), "Where can I eat fish?"));

    // A sync that finds nothing new comes first, as when the chat opens before the host answers.
    // Message times are whole seconds and the app asks only for messages after its newest one, so
    // the host answers in a later second.
    ConnectService.get().sync();
    // The condition is never true, so this runs the main looper for the full 1000 ms before the
    // reply is posted.
    TestSupport.idleUntil(1000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return false;
      }
    });
    // Posts the host's reply straight to the server's /connect/host_message endpoint, outside the
    // app, as the form fields user_id and contents.
    Response reply = new OkHttpClient().newCall(new Request.Builder()
        .url(server.getUrl() + "/connect/host_message")
        .post(new FormBody.Builder().add("user_id", user.uid)
            .add("contents", "Try The Net Loft").build()).build()).execute();
    assertEquals(200, reply.code());
    // Closing the response frees its connection.
    reply.close();

    ConnectService.get().sync();
    // Three messages: the welcome, the user's question and the host's reply.
    List<Message> messages = awaitMessages(3);
    assertTrue(contains(messages, "Try The Net Loft"));
  }

  @Test
  public void aMessageThatFailsToSendStaysInTheInputToSendAgain() throws Exception {
    Authenticator.get().setValvovioUser(LoginService.signup("al@example.com", "Al"));
    ConversationActivity screen =
        Robolectric.buildActivity(ConversationActivity.class).setup().get();
    final EditText input = (EditText) screen.findViewById(R.id.message);
    input.setText("Is the ferry running?");
    // Binding port 0 and closing it leaves a free port where nothing listens, so the send fails to
    // connect.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    System.setProperty("droidguide.server", "http://127.0.0.1:" + closed.getLocalPort());
    screen.findViewById(R.id.send).performClick();
    // The input is disabled while the send is in flight.
    assertFalse(input.isEnabled());

    // When the input is enabled again, the failed send is over; the text left in the box can then
    // be sent again.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return input.isEnabled();
      }
    });
    assertEquals("Is the ferry running?", input.getText().toString());
  }
}
