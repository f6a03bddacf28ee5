/*
 * Drives MainActivity through Robolectric against the stub. The tests cover the first start and
 * sign-in through LoginActivity, the key check on later starts, shared and picked files reaching
 * RegisterActivity, the two website buttons, logout, and the offline case. The helpers are built
 * on one another: start runs an activity through setup, next waits until that activity has
 * launched another, and signedIn authorizes a key before starting and waits for the main panel.
 */
package org.garratix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.garratix.StubTest;
import org.garratix.api.ApiHelper;
import org.garratix.app.activities.LoginActivity;
import org.garratix.app.activities.MainActivity;
import org.garratix.app.activities.RegisterActivity;
import org.garratix.stub.RegistryStub;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainActivityTest extends StubTest {
    private static final Uri FILE_A = Uri.parse("content://files/a.jpg");
    private static final Uri FILE_B = Uri.parse("content://files/b.pdf");

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // A screen may only be launched after an API result comes back, so this polls with peek,
        // which leaves the intent in place for getNextStartedActivity to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // The screen is compared by class name, taken from the intent's component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private MainActivity signedIn() throws Exception {
        authorize();
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        // Shows that startup has finished: the sign-in test finds the welcome text and the hidden
        // unsigned panel at this same point.
        waitFor(() -> main.findViewById(R.id.mainPanel).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void firstStartCreatesAKeyPairAndOpensTheLogin() throws Exception {
        // With no stored key, starting creates a key pair, stores it in the preferences named
        // after ApiHelper under "authkey", and opens the login.
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        assertOpens(LoginActivity.class, next(main));
        assertNotNull(ApiHelper.getAuthKey());
        assertEquals(ApiHelper.getAuthKey(), app.getSharedPreferences(
                ApiHelper.class.getCanonicalName(), Context.MODE_PRIVATE).getString("authkey", null));
    }

    @Test
    public void signInAuthorizesTheKeyAndShowsTheWelcome() throws Exception {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        Intent login = next(main);
        LoginActivity loginActivity =
                Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        WebView web = (WebView) ((ViewGroup) loginActivity.findViewById(android.R.id.content))
                .getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith(stub.login()));
        // The login page itself is not intercepted, so the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(web, page));

        // A plain fetch of the page gets the stub's 302, and that redirect target is the URL the
        // client must intercept to finish with RESULT_OK.
        HttpURLConnection browser = open(page);
        assertEquals(302, browser.getResponseCode());
        assertTrue(client.shouldOverrideUrlLoading(web, browser.getHeaderField("Location")));
        assertTrue(loginActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());

        // Robolectric does not pass results back by itself, so the login result is handed to the
        // main screen here.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> main.findViewById(R.id.mainPanel).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.welcome, RegistryStub.USERNAME),
                ((TextView) main.findViewById(R.id.label)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.unsignedPanel).getVisibility());
    }

    @Test
    public void laterStartAsksWhetherTheStoredKeyIsAuthorized() throws Exception {
        MainActivity main = signedIn();
        // A start with an authorized key opens no other screen.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // With a key the stub rejects, the next start opens the login again and stores a new key
        // in place of the rejected one.
        ApiHelper.saveAuthKey(app, "revoked", "key");
        assertOpens(LoginActivity.class, next(start(new Intent(Intent.ACTION_MAIN))));
        assertNotEquals("revoked", ApiHelper.getAuthKey());
    }

    @Test
    public void sharedFilesOpenTheRegisterScreenOnceAuthorized() throws Exception {
        // The key is authorized first so that the share goes straight to the register screen, with
        // the URIs passed on unchanged.
        authorize();
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(FILE_A, FILE_B));
        Intent register = next(start(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)));
        assertOpens(RegisterActivity.class, register);
        assertEquals(uris, register.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // ACTION_SEND with no EXTRA_STREAM shows the share error, and dismissing it finishes the
        // screen.
        MainActivity noStream = start(new Intent(Intent.ACTION_SEND));
        dismissAlert(R.string.share_error_message);
        assertTrue(noStream.isFinishing());
    }

    @Test
    public void pickedFilesOpenTheRegisterScreen() throws Exception {
        MainActivity main = signedIn();
        main.findViewById(R.id.selectFile).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A single picked file arrives as the result's data, while several arrive as ClipData.
        // Both cases end up as the EXTRA_STREAM list of the register intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FILE_A));
        Intent register = shadowOf(main).getNextStartedActivity();
        assertOpens(RegisterActivity.class, register);
        assertEquals(List.of(FILE_A), register.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        ClipData several = ClipData.newRawUri(null, FILE_A);
        several.addItem(new ClipData.Item(FILE_B));
        Intent result = new Intent();
        result.setClipData(several);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(List.of(FILE_A, FILE_B), shadowOf(main).getNextStartedActivity()
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void websiteButtonsOpenTheSignedAndThePlainSite() throws Exception {
        MainActivity main = signedIn();
        main.findViewById(R.id.goSafeSigned).performClick();
        // The signed button opens a URL that, fetched without following redirects, answers 302
        // straight to SAFE_URL.
        HttpURLConnection site = open(shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(302, site.getResponseCode());
        assertEquals(BuildConfig.SAFE_URL, site.getHeaderField("Location"));

        // With no answer from the API the unsigned panel stays.
        ShadowPausedAsyncTask.overrideExecutor(call -> { });
        // With no key and background tasks dropped, the screen stays unsigned, and the plain
        // button opens SAFE_URL as is.
        ApiHelper.saveAuthKey(app, null, null);
        MainActivity unsigned = start(new Intent(Intent.ACTION_MAIN));
        unsigned.findViewById(R.id.goSafe).performClick();
        assertEquals(BuildConfig.SAFE_URL,
                shadowOf(unsigned).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutReplacesTheKeyPairAndOpensTheLogin() throws Exception {
        MainActivity main = signedIn();
        String authkey = ApiHelper.getAuthKey();
        // Logout replaces the stored key, opens the login and shows the unsigned panel again.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertOpens(LoginActivity.class, next(main));
        assertNotEquals(authkey, ApiHelper.getAuthKey());
        assertEquals(View.VISIBLE, main.findViewById(R.id.unsignedPanel).getVisibility());
    }

    @Test
    public void noNetworkShowsTheNetworkError() throws Exception {
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        dismissAlert(R.string.network_error_message);
        // The main screen stays open after the network alert, while the register screen finishes
        // once its alert is dismissed.
        assertFalse(main.isFinishing());

        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        dismissAlert(R.string.network_error_message);
        assertTrue(register.isFinishing());
    }
}
