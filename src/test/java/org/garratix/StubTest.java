/*
 * Base for Robolectric tests that reach a RegistryStub over real HTTP. A new stub is started
 * before each test and stopped after it, and the api.endpoint and api.login system properties are
 * set to that stub's URLs. Subclasses call waitFor to pump the main looper until asynchronous API
 * results arrive. They call open for raw requests that expose redirects, authorize to get a key
 * the stub accepts, and dismissAlert to check and close dialogs.
 */
package org.garratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.garratix.api.ApiCall;
import org.garratix.api.ApiHelper;
import org.garratix.api.results.AuthkeyCreate;
import org.garratix.app.BuildConfig;
import org.garratix.stub.RegistryStub;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh stub API on 127.0.0.1, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    protected RegistryStub stub;
    protected Application app;

    @Before
    public void startStub() throws IOException {
        stub = new RegistryStub(0);
        // The properties are set again for each test because each stub is new and its URLs come
        // from the stub itself.
        System.setProperty("api.endpoint", stub.endpoint());
        System.setProperty("api.login", stub.login());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Lets the API calls' results reach the main thread until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows ten seconds; the assertion fails the test instead of letting it hang.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The looper is paused, so callbacks that API calls post to the main thread only run
            // when it is idled; the short sleep leaves time for work on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so callers can assert the 302 themselves and read Location.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /** Stores a new key pair from authkey.create, authorized on the stub's sign-in page. */
    protected void authorize() throws Exception {
        // The shared-key signature lets this call run before any authkey is stored; get() waits
        // for the parsed result.
        AuthkeyCreate key = new ApiCall<AuthkeyCreate>("authkey.create", true,
                ApiCall.SignatureType.SHAREDKEY, "authkeycreate", AuthkeyCreate.class).send().get();
        ApiHelper.saveAuthKey(app, key.authkey, key.privatekey);
        // Fetching the authenticated login URL directly has the same effect as signing in on the
        // page, and the stub's 302 confirms the key, so later AUTHKEY calls succeed.
        HttpURLConnection login = open(ApiHelper.getAuthenticatedUrl(BuildConfig.SAFE_URL));
        assertEquals(302, login.getResponseCode());
    }

    /** Checks the message of the alert on top and dismisses it. */
    protected void dismissAlert(int messageRes) {
        // Only the most recent dialog is checked, so this must run right after the expected alert
        // appears.
        Dialog alert = ShadowDialog.getLatestDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(app.getString(messageRes), message.getText().toString());
        alert.dismiss();
        // Idling runs the dismiss listeners, such as ones that finish the activity, before the
        // caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
