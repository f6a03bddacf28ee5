/*
 * Drives the start screen: it collects any files shared into the activity, makes sure a
 * server-authorized auth key exists, and then passes those files on for registration. onCreate
 * calls createAuth when no stored key loads and checkAuth when one does. createAuth obtains a new
 * key and opens the login screen. A successful login comes back through onActivityResult to
 * checkAuth, and only an authorized key reaches finishLoad, which swaps the panels and hands the
 * pending uris field to RegisterActivity. Files picked later through selectFile skip that field
 * and go straight to RegisterActivity.
 */
package org.garratix.app.activities;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.garratix.api.ApiCall;
import org.garratix.api.ApiHelper;
import org.garratix.api.results.AuthkeyCreate;
import org.garratix.api.results.AuthkeyState;
import org.garratix.app.BuildConfig;
import org.garratix.app.R;
import org.garratix.app.util.MsgBox;
import org.garratix.app.util.NetworkCheck;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request codes that let onActivityResult tell the login result apart from the file-picker
     * result.
     */
    private static final int LOGIN_REQ = 1;
    private static final int SELECT_FILE_REQ = 2;

    private String username;

    private View loginPanel;
    private View mainPanel;
    private TextView label;
    /**
     * Files received through a share intent, held until authorization finishes; null when nothing
     * was shared or after finishLoad has forwarded them.
     */
    private ArrayList<Uri> uris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        label = findViewById(R.id.label);
        loginPanel = findViewById(R.id.unsignedPanel);
        mainPanel = findViewById(R.id.mainPanel);

        // Start on the sign-in panel; the main panel only appears once finishLoad runs after a
        // confirmed key.
        loginPanel.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.GONE);

        // Verify we've got a valid network connection
        if (NetworkCheck.checkNetwork(this, false)) {
            // Trigger a ztime load
            ApiHelper.loadServerZTime();

            // Check to see if a file is being shared
            Intent intent = getIntent();
            String action = intent.getAction();

            // A single shared file is wrapped in a one-element list, so finishLoad treats both
            // share actions the same way.
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    // Without a stream there is nothing to register, so dismissing the alert
                    // closes the activity.
                    MsgBox.alert(this, R.string.share_error_title, R.string.share_error_message,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                } else {
                    uris = new ArrayList<Uri>();
                    uris.add(uri);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // An empty list is treated the same as a missing one.
                if (uris == null || uris.isEmpty()) {
                    MsgBox.alert(this, R.string.share_error_title, R.string.share_error_message,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                }
            }

            // Load and verify auth
            ApiHelper.loadAuthKey(this);
            // With no stored key, a new one must be created and authorized first; a stored key is
            // still checked with the server, since it may no longer be authorized.
            if (ApiHelper.getAuthKey() == null) {
                Log.d(TAG, "No authkey present, creating one");
                createAuth();
            } else {
                Log.d(TAG, "Loaded authkey");
                checkAuth();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN_REQ:
                if (resultCode == RESULT_OK) {
                    // Login succeeded, so the newly created key is checked with the server again
                    // rather than assumed to be authorized.
                    checkAuth();
                }
                break;
            case SELECT_FILE_REQ:
                if (resultCode == RESULT_OK) {
                    // A single pick comes back as the data URI. With EXTRA_ALLOW_MULTIPLE, several
                    // picks come back in the clip data with no data URI instead. Clip data is only
                    // read from Jelly Bean on, so older versions register nothing in that case.
                    Uri uri = data.getData();
                    if (uri != null) {
                        registerUri(uri);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ClipData clipData = data.getClipData();
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                uris.add(item.getUri());
                            }
                            registerUri(uris);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps one URI in a list so that both pick paths reach RegisterActivity through the same list
     * extra.
     */
    private void registerUri(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<Uri>(1);
        uris.add(uri);
        registerUri(uris);
    }

    private void registerUri(ArrayList<Uri> uris) {
        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    /**
     * Does nothing without a network connection. Otherwise each call shows the login panel,
     * requests a fresh key pair signed with the shared key, stores it, and sends the user to
     * LoginActivity to authorize it; the result returns as LOGIN_REQ.
     */
    private void createAuth() {
        if (NetworkCheck.checkNetwork(this)) {
            Log.d(TAG, String.format("Creating authorization"));
            loginPanel.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
            ApiCall<AuthkeyCreate> call = new ApiCall<AuthkeyCreate>("authkey.create", true, ApiCall.SignatureType.SHAREDKEY, "authkeycreate", AuthkeyCreate.class) {
                @Override
                protected void onPostExecute(AuthkeyCreate result) {
                    Log.d(TAG, "Authkey created");
                    ApiHelper.saveAuthKey(MainActivity.this, result.authkey, result.privatekey);

                    Log.d(TAG, String.format("Opening login to authorize"));
                    openLogin();
                }
            };
            call.send();
        }
    }

    /**
     * Asks the server whether the stored key is authorized. An unauthorized key leads back to
     * createAuth, which replaces it; an authorized one supplies the user name shown by finishLoad.
     */
    private void checkAuth() {
        Log.d(TAG, String.format("Checking authorization"));
        ApiCall<AuthkeyState> call = new ApiCall<AuthkeyState>("authkey.state", true, ApiCall.SignatureType.SHAREDKEY, "authkeystate", AuthkeyState.class) {
            @Override
            protected void onPostExecute(AuthkeyState result) {
                    if (!result.authorized) {
                        Log.d(TAG, "Authkey not authorized, creating new");
                        createAuth();
                    } else {
                        Log.d(TAG, "Authkey authorized!");
                        username = result.username;
                        finishLoad();
                    }
            }
        };
        call.addParam("authkey", ApiHelper.getAuthKey());
        call.send();
    }

    /**
     * Reached only after a successful authorization check, so shared files are handed to
     * registration only for a signed-in user.
     */
    private void finishLoad() {
        label.setText(getString(R.string.welcome, username));
        loginPanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);

        if (uris != null && !uris.isEmpty()) {
            registerUri(uris);
            // Forwarded once: a later sign-in on this screen doesn't open them again.
            uris = null;
        }
    }

    private void openLogin() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_REQ);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean res = true;

        // Logging out clears the stored key pair and immediately starts creating a new one, which
        // shows the login panel again.
        if (id == R.id.action_logout) {
            ApiHelper.saveAuthKey(this, null, null);
            createAuth();
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    public void selectFile(View view) {
        // Opens a picker for any file type and allows several files to be chosen; the choice comes
        // back as SELECT_FILE_REQ.
        if (NetworkCheck.checkNetwork(this, false)) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(i, SELECT_FILE_REQ);
        }
    }

    public void goToGarraTix(View view) {
        if (NetworkCheck.checkNetwork(this, false)) {
            String url;
            // Only the signed button gets the authenticated form of the URL; any other view opens
            // the plain address.
            if (view.getId() == R.id.goSafeSigned)
                url = ApiHelper.getAuthenticatedUrl(BuildConfig.SAFE_URL);
            else
                url = BuildConfig.SAFE_URL;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Starts a new key and login even when a key is already stored.
     */
    public void signIn(View view) {
        createAuth();
    }
}
