/*
 * Registers one or more files shared into the app as works. onCreate builds a title field for each
 * shared URI and fills the work-type and license spinners from two asynchronous API calls,
 * enabling the buttons once both have loaded. A register or draft tap validates the form, then
 * runs a chain for one file at a time: checkState checks authorization and quotas, uploadLookup
 * asks where to upload, upload sends the file for a ticket, and register records the work.
 * register then advances currentUpload and restarts the chain until every file has a work code.
 * currentUpload, noncekey and finalRegistration are shared across the chain; any failure stops it
 * and brings the form back through onError.
 */
package org.garratix.app.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.garratix.api.ApiCall;
import org.garratix.api.ApiHelper;
import org.garratix.api.UploadTask;
import org.garratix.api.results.AuthkeyState;
import org.garratix.api.results.License;
import org.garratix.api.results.ListPage;
import org.garratix.api.results.PublicInformationType;
import org.garratix.api.results.WorkRegistry;
import org.garratix.api.results.WorkType;
import org.garratix.api.results.WorkTypeGroup;
import org.garratix.api.results.WorkUploadLookup;
import org.garratix.app.R;
import org.garratix.app.util.EnumAdapter;
import org.garratix.app.util.MsgBox;
import org.garratix.app.util.NetworkCheck;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";

    /**
     * These names serve both as request parameter names and, for license, worktype,
     * publicinformationtype, tags, usealias and alias, as keys in the activity's preferences, so
     * renaming one changes what earlier saved choices are read back from.
     */
    private static final String LICENSE_PARAM = "license";
    private static final String FINAL_PARAM = "final";
    private static final String UPLOADTICKET_PARAM = "uploadticket";
    private static final String TITLE_PARAM = "title";
    private static final String WORKTYPE_PARAM = "worktype";
    private static final String PUBLICINFORMATIONTYPE_PARAM = "publicinformationtype";
    private static final String TAGS_PARAM = "tags";
    private static final String EXCERPT_PARAM = "excerpt";
    private static final String USEALIAS_PARAM = "usealias";
    private static final String ALIAS_PARAM = "alias";
    private static final String NONCEKEY_PARAM = "noncekey";

    /**
     * Key looked up in the services map of the authkey.state response; the request asks for it by
     * the same literal text in its service1 parameter.
     */
    private static final String PRIVATE_REGISTRATION_SERVICE = "PRIVATE_REGISTRATION";

    /**
     * Group and type codes from work.types.tree: the AV group is cut down to its video and format
     * types, and a remembered type from the Artistic group survives for image batches.
     */
    private static final String WORKTYPEGROUP_AV = "AV";
    private static final String WORKTYPEGROUP_VISUAL = "Artistic";
    private static final String WORKTYPE_FORMAT = "format";
    private static final String WORKTYPE_PHOTO = "photo";
    private static final String WORKTYPE_VIDEO = "video";

    private static final String COPYRIGHT_LICENSE = "copyright";

    /**
     * Only a batch type on this list, compared exactly, gets the WORK_ORIGINAL_METADATA choice.
     */
    private static final List<String> METADATABLE_MIMETYPES =
            Arrays.asList(
                    "image/jpeg",
                    "image/png",
                    "image/gif",
                    "image/tiff",
                    "image/jp2",
                    "image/jpx",
                    "application/pdf",
                    "image/vnd.adobe.photoshop");

    /**
     * Error ids for onError, which builds the string resource name "register_error_message_" plus
     * the id, so each id needs a matching string resource.
     */
    private static final String COPYRIGHT_ERROR = "copyright";
    private static final String DISK_QUOTA_ERROR = "diskQuota";
    private static final String MONTH_QUOTA_ERROR = "monthQuota";
    private static final String PRIVATE_REGISTRATION_ERROR = "privateRegistration";

    private View progressBarContainer;
    private TextView progressMessage;
    private View form;
    private LinearLayout formInner;
    private Spinner workType;
    private EditText tags;
    private EditText excerpt;
    private EditText alias;
    private Spinner license;
    private Spinner publicInformationType;
    private Switch useAlias;
    private View registrationDonePanel;
    private Button registerButton;
    private Button draftButton;

    /**
     * Set by the two loading callbacks; whichever finishes second enables both buttons, because
     * registering reads and casts the selected items of both spinners.
     */
    private boolean finishLoadWorkTypes = false;
    private boolean finishLoadLicenses = false;

    private ArrayList<Uri> uris;
    /**
     * Type for the whole batch: the first file's type, or application/octet-stream once any file
     * differs. Two image/jpeg files give image/jpeg; a jpeg plus a png give
     * application/octet-stream.
     */
    private String mimetype = "";
    /**
     * Taken from the latest authkey.state response and sent with the work.register call for the
     * same file.
     */
    private String noncekey;
    /**
     * doDraft clears this before registering, and the register button sets it again. The value is
     * sent as "final" for every file of the batch.
     */
    private boolean finalRegistration = true;
    /**
     * One entry per shared URI, in the intent's order; currentUpload indexes into it as the chain
     * moves on.
     */
    private List<UploadData> uploads = new ArrayList<>();
    private int currentUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // When NetworkCheck.checkNetwork returns false, none of the views are looked up and no
        // calls are made.
        if (NetworkCheck.checkNetwork(this)) {

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            progressMessage = findViewById(R.id.progress_message);
            progressBarContainer = findViewById(R.id.progress_container);

            form = findViewById(R.id.register_form);
            formInner = findViewById(R.id.register_form_inner);
            workType = findViewById(R.id.workType);
            tags = findViewById(R.id.tags);
            excerpt = findViewById(R.id.excerpt);
            alias = findViewById(R.id.alias);
            license = findViewById(R.id.license);
            publicInformationType =
                    findViewById(R.id.public_information_type);
            useAlias = findViewById(R.id.use_alias);
            registrationDonePanel = findViewById(R.id.registration_done_panel);
            registerButton = findViewById(R.id.register_form_button);
            draftButton = findViewById(R.id.draft_button);


            // Kept disabled until both spinners have adapters; see the loading flags.
            registerButton.setEnabled(false);
            draftButton.setEnabled(false);

            // The alias field is editable only while the switch is on, and doRegister demands
            // alias text only while the field is enabled.
            useAlias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alias.setEnabled(isChecked);
                    if (isChecked) {
                        alias.requestFocus();
                    }
                }
            });

            // Restores the tags, alias switch and alias from the last successful registration.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            tags.setText(prefs.getString(TAGS_PARAM, ""));
            useAlias.setChecked(prefs.getBoolean(USEALIAS_PARAM, false));
            alias.setText(prefs.getString(ALIAS_PARAM, ""));

            // Get the intent and its shared URIs
            Intent intent = getIntent();
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            ContentResolver cr = getContentResolver();
            // If the first file's type is null, the loop's comparison below fails for it, and the
            // batch type becomes application/octet-stream.
            mimetype = cr.getType(uris.get(0));

            for (Uri uri : uris) {
                String currentFileMimetype = cr.getType(uri);
                // A file whose type the content resolver doesn't report counts as
                // application/octet-stream.
                if (currentFileMimetype == null) {
                    currentFileMimetype = "application/octet-stream";
                }
                if (!currentFileMimetype.equals(mimetype)) {
                    mimetype = "application/octet-stream";
                }

                // The display name becomes the file name and default title; it stays empty when
                // the provider returns no cursor or no row.
                String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
                Cursor metaCursor =
                        getContentResolver().query(uri, projection, null, null, null);
                String fileName = "";
                if (metaCursor != null) {
                    try {
                        if (metaCursor.moveToFirst()) {
                            fileName = metaCursor.getString(0);
                        }
                    } finally {
                        metaCursor.close();
                    }
                }
                UploadData uploadData = new UploadData();
                uploadData.uri = uri;
                uploadData.fileName = fileName;
                uploadData.mimetype = currentFileMimetype;
                // Each title field is inserted at index 1 of the inner form, so later files appear
                // above earlier ones, right below the first child; the last file's field ends up
                // focused with its text selected.
                uploadData.titleView = new EditText(new ContextThemeWrapper(this,
                        R.style.AppTheme_TitleEditText));
                uploadData.titleView.setText(fileName);
                formInner.addView(uploadData.titleView, 1);
                uploadData.titleView.selectAll();
                uploadData.titleView.requestFocus();
                uploads.add(uploadData);
            }

            // Work types come from an unsigned call; the callback flattens the group tree into one
            // spinner list.
            ApiCall<List<WorkTypeGroup>> workTypesCall =
                    new ApiCall<List<WorkTypeGroup>>("work.types.tree", false,
                            ApiCall.SignatureType.NONE, "worktypegroups",
                            new TypeToken<ArrayList<WorkTypeGroup>>() {
                            }.getType()) {

                        @Override
                        protected void onPostExecute(List<WorkTypeGroup> workTypeGroups) {
                            List<WorkType> workTypes = new ArrayList<>();
                            String lastworktype =
                                    getPreferences(Context.MODE_PRIVATE)
                                            .getString("worktype", "");
                            int selectedPos = 0;
                            int photoPos = 0;
                            int i = 0;
                            boolean isSelectedVisual = false;
                            // i counts only the kept entries, so selectedPos and photoPos are
                            // positions in workTypes and match the adapter.
                            for (WorkTypeGroup workTypeGroup : workTypeGroups) {
                                for (WorkType wt : workTypeGroup.worktypes) {
                                    // In the AV group only the video and format types are offered.
                                    if (WORKTYPEGROUP_AV.equals(workTypeGroup.code) &&
                                        !WORKTYPE_VIDEO.equals(wt.code) &&
                                        !WORKTYPE_FORMAT.equals(wt.code)) {
                                        continue;
                                    }
                                    // Names are prefixed with the group name, for example a group
                                    // "Visual" and type "Photograph" show as "Visual -
                                    // Photograph".
                                    wt.name = workTypeGroup.name + " - " + wt.name;
                                    workTypes.add(wt);

                                    // Matches the work type saved by saveRegistrationPrefs; with
                                    // no match selectedPos stays 0, the first entry.
                                    if (wt.code.equals(lastworktype)) {
                                        selectedPos = i;
                                        isSelectedVisual =
                                                workTypeGroup.code.equals(
                                                        WORKTYPEGROUP_VISUAL);
                                    }
                                    if (wt.code.equals(WORKTYPE_PHOTO)) {
                                        photoPos = i;
                                    }
                                    i++;
                                }
                            }

                            // if it is an image and selected is not visual,
                            // select Photograph
                            if (mimetype.startsWith("image") && !isSelectedVisual) {
                                selectedPos = photoPos;
                            }

                            ArrayAdapter<WorkType> adapter =
                                    new ArrayAdapter<>(RegisterActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            workTypes);
                            adapter.setDropDownViewResource(
                                    android.R.layout.simple_spinner_dropdown_item);
                            workType.setAdapter(adapter);
                            workType.setSelection(selectedPos);

                            finishLoadWorkTypes = true;

                            registerButton.setEnabled(
                                    finishLoadLicenses && finishLoadWorkTypes);
                            draftButton.setEnabled(finishLoadLicenses && finishLoadWorkTypes);
                        }
                    };
            workTypesCall.addParam("locale", Locale.getDefault().getLanguage());
            workTypesCall.send();

            // Licenses come from a call signed with the auth key, filtered to the user's default
            // set.
            ApiCall<ListPage<License>> licensesCall = new ApiCall<ListPage<License>>("user.licenses",
                                                                                    true, ApiCall
                    .SignatureType.AUTHKEY, "listpage",
                                                                                    new
                                                                                            TypeToken<ListPage<License>>() {
                                                                                            }
                                                                                            .getType
                                                                                                    ()) {

                @Override
                protected void onPostExecute(ListPage<License> licensesResponse) {
                    ArrayAdapter<License> adapter =
                            new ArrayAdapter<>(RegisterActivity.this,
                                    android.R.layout.simple_spinner_item,
                                    licensesResponse.list);
                    adapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    license.setAdapter(adapter);
                    //Select last license used
                    String lastlicense =
                            getPreferences(Context.MODE_PRIVATE)
                                    .getString(LICENSE_PARAM, null);
                    // When the remembered license is absent from the list, the spinner keeps its
                    // default first item.
                    if (lastlicense != null) {
                        int pos = 0;
                        for (License licence : licensesResponse.list) {
                            if (lastlicense.equals(licence.code)) {
                                license.setSelection(pos);
                                break;
                            }
                            pos++;
                        }
                    }

                    finishLoadLicenses = true;

                    registerButton.setEnabled(finishLoadLicenses && finishLoadWorkTypes);
                    draftButton.setEnabled(finishLoadLicenses && finishLoadWorkTypes);
                }
            };
            licensesCall.addParam("locale", Locale.getDefault().getLanguage());
            licensesCall.addParam("filter", "default");
            licensesCall.send();

            // The offered choices depend on the batch type, so a mixed batch gets the shorter list
            // of the octet-stream type.
            List<PublicInformationType> infoTypes = getPublicInformationTypes(mimetype);
            publicInformationType.setAdapter(new EnumAdapter(this, infoTypes));

            String lastinfotype = prefs.getString(PUBLICINFORMATIONTYPE_PARAM, null);
            if (lastinfotype != null) {
                // The saved enum name is turned back into a constant, and its position is looked
                // up in this batch's list; if the list lacks it, such as WORK_PREVIEW for a PDF
                // batch, the default selection stays.
                PublicInformationType lastType = PublicInformationType.valueOf(lastinfotype);
                int pos = 0;
                for (PublicInformationType infoType : infoTypes) {
                    if (lastType == infoType) {
                        publicInformationType.setSelection(pos);
                        break;
                    }
                    pos++;
                }
            } else {
                publicInformationType.setSelection(
                        PublicInformationType.ONLY_INFORMATION.ordinal());
            }
        }

    }

    /**
     * Builds the visibility choices in a fixed order: NONE, ONLY_INFORMATION and WORK_ORIGINAL
     * always, with WORK_PREVIEW and WORK_ORIGINAL_METADATA added by type. image/jpeg gives all
     * five; application/octet-stream gives three.
     */
    private List<PublicInformationType> getPublicInformationTypes(String mimeType) {
        List<PublicInformationType> types = new ArrayList<>();
        types.add(PublicInformationType.NONE);
        types.add(PublicInformationType.ONLY_INFORMATION);
        if (isPreviewable(mimeType)) {
            types.add(PublicInformationType.WORK_PREVIEW);
        }
        types.add(PublicInformationType.WORK_ORIGINAL);
        if (isMetadatable(mimeType)) {
            types.add(PublicInformationType.WORK_ORIGINAL_METADATA);
        }
        return types;
    }

    /**
     * Previewable means one of three MPEG audio types or any type starting with "image".
     */
    private boolean isPreviewable(String mimeType) {
        return mimeType.equals("audio/mpeg")
               || mimeType.equals("audio/x-mpeg")
               || mimeType.equals("audio/x-mpeg-3")
               || mimeType.startsWith("image");
    }

    private boolean isMetadatable(String mimetype) {
        return METADATABLE_MIMETYPES.contains(mimetype);
    }

    /**
     * Clears the flag before delegating; doRegister sets it back only when the view isn't the
     * draft button, so a draft stays non-final.
     */
    public void doDraft(View view) {
        finalRegistration = false;
        doRegister(view);
    }

    /**
     * The register button's handler; checks the network again, validates, then starts the chain.
     */
    public void doRegister(View view) {
        if (view != draftButton) {
            finalRegistration = true;
        }
        if (NetworkCheck.checkNetwork(this)) {
            boolean hasErrors = false;

            // Every empty title gets its own error mark, so all missing fields show at once
            // instead of stopping at the first.
            for (UploadData uploadData : uploads) {
                if (TextUtils.isEmpty(uploadData.titleView.getText())) {
                    uploadData.titleView.setError(getString(R.string.error_field_required));
                    hasErrors = true;
                }
            }

            if (alias.isEnabled() && TextUtils.isEmpty(alias.getText())) {
                alias.setError(getString(R.string.error_field_required));
                hasErrors = true;
            }

            // The form is hidden only when validation passes; otherwise it stays visible with the
            // error marks.
            if (!hasErrors) {
                form.setVisibility(View.GONE);
                progressBarContainer.setVisibility(View.VISIBLE);

                // Each attempt starts the chain at the first file not registered yet, so files
                // that an earlier, stopped attempt registered are not sent again.
                currentUpload = 0;
                while (uploads.get(currentUpload).workcode != null) {
                    currentUpload++;
                }

                // Starts the per-file chain for the file at currentUpload.
                checkState();
            }
        }
    }

    /**
     * First step for each file: shows the uploading message with the file name, then asks the
     * server for the auth key state with the user's quotas and the private registration service.
     */
    private void checkState() {

        progressMessage.setText(getString(R.string.uploading, uploads.get(currentUpload).fileName));

        ApiCall<AuthkeyState> stateCall = new ApiCall<AuthkeyState>("authkey.state", true,
                                                                    ApiCall.SignatureType.SHAREDKEY,
                                                                    "authkeystate", AuthkeyState
                .class) {

            @Override
            protected void onPostExecute(AuthkeyState state) {
                if (!state.authorized) {
                    onError(null);
                } else {
                    // Reaching a quota already blocks: disk usage 100 against a quota of 100 gives
                    // the disk quota error.
                    if (state.userquota.diskUsage >= state.userquota.diskQuota) {
                        onError(DISK_QUOTA_ERROR);
                    } else if (state.userquota.monthlyRegistrations
                               >= state.userquota.monthlyRegistrationsQuota) {
                        onError(MONTH_QUOTA_ERROR);
                    } else if (state.userquota.copyrightRegistrations
                               >= state.userquota.copyrightRegistrationsQuota
                               && COPYRIGHT_LICENSE.equals(
                            ((License) license.getSelectedItem()).code)) {
                        onError(COPYRIGHT_ERROR);
                    } else if (!state.services.get(PRIVATE_REGISTRATION_SERVICE)
                               && publicInformationType.getSelectedItem()
                                  == PublicInformationType.NONE) {
                        onError(PRIVATE_REGISTRATION_ERROR);
                    } else {
                        // The nonce from this state call goes out with this file's registration.
                        noncekey = state.noncekey;
                        uploadLookup();
                    }
                }

            }
        };
        stateCall.addParam("authkey", ApiHelper.getAuthKey());
        stateCall.addParam("userquota", true);
        stateCall.addParam("service1", "PRIVATE_REGISTRATION");
        stateCall.send();

    }

    /**
     * Second step: asks the server for upload details for the current file by name, using the POST
     * upload mode.
     */
    private void uploadLookup() {

        ApiCall<WorkUploadLookup> lookupCall = new ApiCall<WorkUploadLookup>(
                "work.upload.lookup", true, ApiCall.SignatureType.AUTHKEY,
                "workuploadlookup", WorkUploadLookup.class) {

            @Override
            protected void onPostExecute(WorkUploadLookup workUploadLookup) {
                // Any exception recorded by the call is shown as an unexpected error.
                if (getException() != null) {
                    onError(null);
                } else {
                    upload(workUploadLookup);
                }
            }
        };
        lookupCall.addParam("filename", uploads.get(currentUpload).fileName);
        lookupCall.addParam("bypost", true);
        lookupCall.send();
    }

    /**
     * Stops the chain by showing the form again. A null or empty id shows a generic alert whose
     * dismissal closes the activity; any other id shows a dialog offering an upgrade.
     */
    private void onError(final String errorId) {
        progressBarContainer.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(errorId)) {
            MsgBox.alert(RegisterActivity.this,
                    R.string.unexpected_error_title, R.string.unexpected_error_message,
                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        } else {
            int upgradeButtonText;
            // The disk quota error gets the storage upgrade text; every other id gets the general
            // upgrade text.
            if (DISK_QUOTA_ERROR.equals(errorId)) {
                upgradeButtonText = R.string.upgrade_storage;
            } else {
                upgradeButtonText = R.string.upgrade;
            }
            new AlertDialog.Builder(RegisterActivity.this)
                    .setTitle(R.string.register_error_title)
                    .setMessage(getResources().getIdentifier("register_error_message_" +
                                                             errorId, "string",
                            getPackageName()))
                    .setPositiveButton(upgradeButtonText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String url;
                                    // Disk quota opens the storage page and other ids open the
                                    // professional purchase page, each passed through
                                    // ApiHelper.getAuthenticatedUrl before being opened with
                                    // ACTION_VIEW.
                                    if (DISK_QUOTA_ERROR.equals(errorId)) {
                                        url = "https://account.works-registry" +
                                              ".example/storage";
                                    } else {
                                        url =
                                                "https://www.works-registry" +
                                                ".example/purchase/PROFESSIONAL";
                                    }
                                    url = ApiHelper.getAuthenticatedUrl(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).create().show();
        }
    }

    /**
     * Third step: uploads the current file's URI in the background using the lookup result.
     */
    private void upload(WorkUploadLookup lookupRes) {

        // The upload gets the file's own type stored in UploadData, not the combined batch type.
        new UploadTask(RegisterActivity.this, lookupRes, uploads.get(currentUpload).fileName,
                uploads.get(currentUpload).mimetype) {

            @Override
            protected void onPostExecute(String ticket) {
                // UploadTask gives null when the file can't be read or sent.
                if (ticket == null) {
                    onError(null);
                } else {
                    // The ticket is stored on the file's entry so register can send it.
                    uploads.get(currentUpload).uploadticket = ticket;
                    register();
                }
            }
        }.execute(uploads.get(currentUpload).uri);
    }

    /**
     * Last step for each file: sends its ticket and title along with the shared form choices, the
     * nonce and the final flag.
     */
    private void register() {
        progressMessage.setText(getString(R.string.registering));

        ApiCall<WorkRegistry> registerCall = new ApiCall<WorkRegistry>("work.register", true,
                                                                       ApiCall.SignatureType
                                                                               .AUTHKEY,
                                                                       "workregistry",
                                                                       WorkRegistry.class) {
            @Override
            protected void onPostExecute(WorkRegistry workRegistry) {
                Log.i(TAG, "Registered work with code " + workRegistry.code);
                // Recording the work code lets a later attempt in doRegister skip this file
                // instead of uploading it again.
                uploads.get(currentUpload).workcode = workRegistry.code;
                currentUpload++;
                // Moves on to the next file's state check, or after the last file saves the
                // choices and shows the done panel.
                if (currentUpload < uploads.size()) {
                    checkState();
                } else {
                    // Preferences are saved only after every file has registered, so a stopped
                    // batch doesn't change the remembered choices.
                    saveRegistrationPrefs();
                    progressBarContainer.setVisibility(View.GONE);
                    registrationDonePanel.setVisibility(View.VISIBLE);
                }

            }
        };
        registerCall.addParam(UPLOADTICKET_PARAM, uploads.get(currentUpload).uploadticket);
        registerCall.addParam(TITLE_PARAM, uploads.get(currentUpload).titleView.getText());
        registerCall.addParam(LICENSE_PARAM, ((License) license.getSelectedItem()).code);
        registerCall.addParam(WORKTYPE_PARAM, ((WorkType) workType.getSelectedItem()).code);
        registerCall.addParam(PUBLICINFORMATIONTYPE_PARAM,
                publicInformationType.getSelectedItem());
        registerCall.addParam(TAGS_PARAM, tags.getText());
        registerCall.addParam(EXCERPT_PARAM, excerpt.getText());
        registerCall.addParam(USEALIAS_PARAM, useAlias.isChecked());
        // The alias goes out only while the switch is on, though its text is saved either way.
        if (useAlias.isChecked()) {
            registerCall.addParam(ALIAS_PARAM, alias.getText());
        }
        registerCall.addParam(NONCEKEY_PARAM, noncekey);
        registerCall.addParam(FINAL_PARAM, finalRegistration);

        registerCall.send();
    }

    /**
     * Saves the form choices that onCreate and the loading callbacks read back; commit writes them
     * before returning.
     */
    private void saveRegistrationPrefs() {
        SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LICENSE_PARAM, ((License) license.getSelectedItem()).code);
        editor.putString(WORKTYPE_PARAM, ((WorkType) workType.getSelectedItem()).code);
        // Stored by enum name so onCreate can turn it back with valueOf.
        editor.putString(PUBLICINFORMATIONTYPE_PARAM,
                ((PublicInformationType) publicInformationType.getSelectedItem()).name());
        editor.putString(TAGS_PARAM, tags.getText().toString());
        editor.putBoolean(USEALIAS_PARAM, useAlias.isChecked());
        editor.putString(ALIAS_PARAM, alias.getText().toString());
        editor.commit();
    }

    /**
     * With exactly one file, opens that work's edit page using its work code; for a batch, opens
     * the list of the user's works.
     */
    public void viewRegistration(View view) {
        String url = "https://m.works-registry.example/myworks/";
        if (uploads.size() == 1) {
            url = "https://m.works-registry.example/work-edit/" + uploads.get(0).workcode;
        }
        url = ApiHelper.getAuthenticatedUrl(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the activity.
     */
    public void doClose(View view) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Per-file state: the uri, name, type and title field are set in onCreate; uploadticket and
     * workcode stay null until upload and register fill them.
     */
    private static class UploadData {
        public Uri uri;
        public EditText titleView;
        public String uploadticket;
        public String fileName;
        public String mimetype;
        public String workcode;
    }
}
