package standins.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.EmailAlreadyRegisteredException;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's own request code reaches the stand-in server through the droidguide.server setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GuideServerTest {
  private static final String SYNC_URL = "https://api.travelguide.example/c/-/sync";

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

  @Test
  public void theSettingReplacesOnlySchemeAndHost() {
    assertEquals(server.getUrl() + "/bundle.json?loc_id=1",
        Network.serverUrl("https://api.travelguide.example/bundle.json?loc_id=1"));
    assertEquals("file:///android_asset/a.html", Network.serverUrl("file:///android_asset/a.html"));
    System.clearProperty("droidguide.server");
    assertEquals(SYNC_URL, Network.serverUrl(SYNC_URL));
  }

  @Test
  public void signUpLogInSyncAndABadTokenIsRefused() throws Exception {
    Valvovio signedUp = LoginService.signup("ann@example.com", "Ann");
    assertNotNull(signedUp.uid);
    try {
      LoginService.signup("ann@example.com", "Ann");
      fail("second sign-up with the same email");
    } catch (EmailAlreadyRegisteredException expected) {
      // password_not_set: the account has no password yet.
    }
    assertNull(LoginService.login("ann@example.com", "secret1"));

    Response reset = Network.makeRequest("http://www.guideapp.example/user/resetpassword/",
        new FormBody.Builder().add("email", "ann@example.com").add("password", "secret1").build(),
        false);
    assertEquals(200, reset.code());
    reset.close();
    JSONObject login = LoginService.login("ann@example.com", "secret1");
    assertEquals(signedUp.uid, login.getString("id"));

    Authenticator.get().setValvovioUser(new Valvovio("ann@example.com", "Ann", "secret1",
        login.getString("id"), login.getString("access_token")));
    String sync = "{\"bookmarks\":[{\"id\":\"b1\",\"type\":\"poi\",\"name\":\"Tower\","
        + "\"updated_at_timestamp\":100,\"is_deleted\":false}],"
        + "\"previous_sync_time_timestamp\":0,\"current_time_timestamp\":100}";
    Response response = Network.makeAuthenticatedRequest(SYNC_URL, sync);
    assertEquals(200, response.code());
    JSONObject answer = new JSONObject(Network.getResponseAndClose(response));
    assertTrue(answer.getLong("current_time_timestamp") > 0);
    JSONArray bookmarks = answer.getJSONArray("bookmarks");
    assertEquals("b1", bookmarks.getJSONObject(0).getString("id"));
    assertEquals("Ann", answer.getJSONArray("users").getJSONObject(0).getString("name"));

    // Nothing changed since the last answer's time, but the bookmark stays on the server.
    response = Network.makeAuthenticatedRequest(SYNC_URL,
        "{\"previous_sync_time_timestamp\":" + (answer.getLong("current_time_timestamp") + 1) + "}");
    assertTrue(new JSONObject(Network.getResponseAndClose(response)).isNull("bookmarks"));
    response = Network.makeAuthenticatedRequest(SYNC_URL, "{\"previous_sync_time_timestamp\":0}");
    assertEquals(1, new JSONObject(Network.getResponseAndClose(response))
        .getJSONArray("bookmarks").length());

    Authenticator.get().setValvovioUser(new Valvovio("ann@example.com", "Ann", "secret1",
        login.getString("id"), "not-the-token"));
    response = Network.makeAuthenticatedRequest(SYNC_URL, sync);
    assertEquals(403, response.code());
    response.close();
  }

  @Test
  public void filesComeFromTheDataFolderWithRanges() throws Exception {
    File zip = new File(data.newFolder("ios", "urchin_5", "offline"), "g1.zip");
    java.io.FileOutputStream out = new java.io.FileOutputStream(zip);
    out.write("0123456789".getBytes("UTF-8"));
    out.close();
    String url = "http://data.guides.example/ios/urchin_5/offline/g1.zip";
    assertEquals("0123456789", Network.download(url));
    // As the guide downloader resumes: the rest from byte 4.
    java.net.URLConnection resumed = new java.net.URL(Network.serverUrl(url)).openConnection();
    resumed.setRequestProperty("Range", "bytes=4-");
    assertEquals(6, resumed.getContentLength());
    assertEquals("456789", new java.util.Scanner(resumed.getInputStream(), "UTF-8").next());
    Response missing = Network.makeRequest(url.replace("g1", "g2"), null, false);
    assertEquals(404, missing.code());
    missing.close();
  }
}
