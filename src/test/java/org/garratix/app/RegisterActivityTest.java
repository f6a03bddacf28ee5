/*
 * Tests RegisterActivity against the stub, with FilesProvider serving the shared files through
 * content URIs. Before each test the provider is registered and a key is authorized. The helpers
 * open the screen on named files, wait for the form to load, press a button and wait for the
 * progress to hide, and read spinners and the per-file title fields. Results are checked in
 * stub.works, which records each uploaded work's parameters and bytes. The stub's quota fields are
 * set to force refusals.
 */
package org.garratix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garratix.StubTest;
import org.garratix.api.ApiHelper;
import org.garratix.api.results.License;
import org.garratix.api.results.PublicInformationType;
import org.garratix.api.results.WorkType;
import org.garratix.app.activities.RegisterActivity;
import org.garratix.stub.RegistryStub;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class RegisterActivityTest extends StubTest {
    private static final String FILES = "org.garratix.test.files";

    /** Stands in for the app that shares the files: their type, display name and bytes. */
    public static class FilesProvider extends ContentProvider {
        /**
         * Types are looked up by the last path segment, so any other name, such as "notes", gets a
         * null type.
         */
        static final Map<String, String> TYPES =
                Map.of("photo.jpg", "image/jpeg", "paper.pdf", "application/pdf");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return TYPES.get(uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String order) {
            // The row holds a single value, the file name, so it only fits a projection of one
            // column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // This name fails to open, which lets the form load and then makes the upload fail
            // when the file is read.
            if (uri.getLastPathSegment().equals("deleted.jpg")) {
                throw new FileNotFoundException("deleted since it was shared");
            }
            // The file is written fresh on each open, so its bytes always equal content(name).
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            try {
                Files.write(file.toPath(), content(uri.getLastPathSegment()));
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so a write failure is passed on
                // as one.
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Bytes that a text-only upload would spoil: CR LF, a NUL and a byte above 127. */
    private static byte[] content(String name) {
        return (name + "\r\n\0\u00ff").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Before
    public void signIn() throws Exception {
        // The provider has to be registered before any screen opens, so that the content URIs
        // resolve.
        Robolectric.setupContentProvider(FilesProvider.class, FILES);
        authorize();
    }

    private static RegisterActivity open(String... names) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) {
            // The last path segment is the name that the provider uses for type, display name and
            // bytes.
            uris.add(Uri.parse("content://" + FILES + "/" + name));
        }
        Intent intent = new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static RegisterActivity loaded(String... names) throws InterruptedException {
        RegisterActivity register = open(names);
        // The register button is enabled only once both background loads are done, as the form
        // test shows step by step.
        waitFor(() -> register.findViewById(R.id.register_form_button).isEnabled());
        return register;
    }

    private static void press(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        // Waits until the progress container is gone again, which the tests here expect after both
        // a success and a refusal.
        waitFor(() -> activity.findViewById(R.id.progress_container).getVisibility() == View.GONE);
    }

    private static List<String> items(Activity activity, int spinner) {
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(spinner)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf shows each item's toString: labels such as "CC BY" for licenses and
            // work types, constant names for the enum.
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private static Object selected(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem();
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Title fields start at index 1. Opened with photo.jpg then paper.pdf, index 1 holds paper.pdf
     * and index 2 holds photo.jpg.
     */
    private static EditText title(Activity activity, int index) {
        return (EditText) ((LinearLayout) activity.findViewById(R.id.register_form_inner))
                .getChildAt(index);
    }

    private String viewedPage(Activity activity) {
        // Pages are opened through the authenticated login URL, whose u parameter holds the page
        // to show.
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(url.startsWith(stub.login()));
        return Uri.parse(url).getQueryParameter("u");
    }

    @Test
    public void formOffersTitlesTypesLicensesAndInformationChoices() throws Exception {
        List<Runnable> calls = new ArrayList<>();
        // Background tasks are captured instead of run, so the two loads can be run one at a time
        // and the buttons checked in between.
        ShadowPausedAsyncTask.overrideExecutor(calls::add);
        RegisterActivity register = open("photo.jpg", "paper.pdf");
        assertEquals("paper.pdf", title(register, 1).getText().toString());
        assertEquals("photo.jpg", title(register, 2).getText().toString());

        // After the first load the work types are there, but both buttons stay disabled until the
        // second load runs.
        calls.get(0).run();
        waitFor(() -> ((Spinner) register.findViewById(R.id.workType)).getAdapter() != null);
        assertFalse(register.findViewById(R.id.register_form_button).isEnabled());
        assertFalse(register.findViewById(R.id.draft_button).isEnabled());
        calls.get(1).run();
        waitFor(() -> register.findViewById(R.id.register_form_button).isEnabled());
        assertTrue(register.findViewById(R.id.draft_button).isEnabled());

        assertEquals(List.of("Audiovisual - Video", "Audiovisual - Format", "Artistic - Photograph",
                "Artistic - Drawing", "Literary - Book", "Literary - Article"),
                items(register, R.id.workType));
        assertEquals(List.of("Copyright", "CC BY", "CC BY-SA", "CC BY-NC"),
                items(register, R.id.license));
        assertEquals(List.of("NONE", "ONLY_INFORMATION", "WORK_ORIGINAL"),
                items(register, R.id.public_information_type));
        assertEquals(PublicInformationType.ONLY_INFORMATION,
                selected(register, R.id.public_information_type));
        Spinner information = register.findViewById(R.id.public_information_type);
        // The adapter's items are enum constants, but the row view shows their string resource.
        assertEquals(register.getString(R.string.publicinformationtype_only_information),
                ((TextView) information.getAdapter().getView(1, null, information)).getText());
    }

    @Test
    public void registerSendsEveryFileWithTheFormAndRemembersIt() throws Exception {
        RegisterActivity register = loaded("photo.jpg", "paper.pdf");
        title(register, 1).setText("Paper");
        // Going by the lists above, position 2 is CC BY-SA and work type 3 is Drawing, which are
        // sent as cc-by-sa and drawing.
        select(register, R.id.license, 2);
        select(register, R.id.workType, 3);
        select(register, R.id.public_information_type, 2);
        field(register, R.id.tags).setText("live, stage");
        field(register, R.id.excerpt).setText("An excerpt");
        ((Switch) register.findViewById(R.id.use_alias)).setChecked(true);
        field(register, R.id.alias).setText("Alias");
        press(register, R.id.register_form_button);
        assertEquals(View.VISIBLE,
                register.findViewById(R.id.registration_done_panel).getVisibility());

        // Works are sent in the shared order, photo then paper, even though paper's field comes
        // first; photo keeps its file name as its title.
        assertEquals(2, stub.works.size());
        assertEquals("photo.jpg", stub.works.get(0).params.get("title"));
        assertArrayEquals(content("photo.jpg"), stub.works.get(0).content);
        assertEquals("Paper", stub.works.get(1).params.get("title"));
        assertArrayEquals(content("paper.pdf"), stub.works.get(1).content);
        Map<String, String> form = Map.of("license", "cc-by-sa", "worktype", "drawing",
                "publicinformationtype", "WORK_ORIGINAL", "tags", "live, stage",
                "excerpt", "An excerpt", "usealias", "true", "alias", "Alias", "final", "true");
        for (RegistryStub.Work work : stub.works) {
            Map<String, String> sent = new HashMap<>(work.params);
            // Only the form keys are kept, so the title and any other parameters are left out of
            // the comparison.
            sent.keySet().retainAll(form.keySet());
            assertEquals(form, sent);
        }

        // A new screen preselects the values used last, so they are stored beyond the activity.
        RegisterActivity again = loaded("photo.jpg");
        assertEquals("cc-by-sa", ((License) selected(again, R.id.license)).code);
        assertEquals("drawing", ((WorkType) selected(again, R.id.workType)).code);
        assertEquals(PublicInformationType.WORK_ORIGINAL,
                selected(again, R.id.public_information_type));
        assertEquals("live, stage", field(again, R.id.tags).getText().toString());
        assertEquals("Alias", field(again, R.id.alias).getText().toString());
        assertTrue(((Switch) again.findViewById(R.id.use_alias)).isChecked());
    }

    @Test
    public void emptyTitleOrEnabledAliasIsRequiredAndNothingIsSent() throws Exception {
        RegisterActivity register = loaded("photo.jpg");
        String required = register.getString(R.string.error_field_required);
        // An empty title puts the required error on its field and sends nothing.
        title(register, 1).setText("");
        register.findViewById(R.id.register_form_button).performClick();
        assertEquals(required, title(register, 1).getError());

        title(register, 1).setText("Photo");
        ((Switch) register.findViewById(R.id.use_alias)).setChecked(true);
        register.findViewById(R.id.register_form_button).performClick();
        assertEquals(required, field(register, R.id.alias).getError());
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_form).getVisibility());
        assertTrue(stub.works.isEmpty());
    }

    @Test
    public void draftRegistersWithFinalFalseAndRegisterAfterARefusedDraftIsFinal()
            throws Exception {
        stub.copyrightRegistrationsQuota = 2;
        press(loaded("paper.pdf"), R.id.draft_button);
        assertEquals(1, stub.works.size());
        assertEquals("false", stub.works.get(0).params.get("final"));

        // With one work already stored, a monthly quota of one refuses the draft. Raising the
        // quota and pressing register then sends a final work.
        stub.monthlyRegistrationsQuota = 1;
        RegisterActivity register = loaded("paper.pdf");
        press(register, R.id.draft_button);
        stub.monthlyRegistrationsQuota = 10;
        press(register, R.id.register_form_button);
        assertEquals(2, stub.works.size());
        assertEquals("true", stub.works.get(1).params.get("final"));
    }

    @Test
    public void batchStoppedByAQuotaGoesOnFromItsFirstUnregisteredFile() throws Exception {
        stub.monthlyRegistrationsQuota = 1;
        RegisterActivity register = loaded("photo.jpg", "paper.pdf");
        select(register, R.id.license, 1);
        press(register, R.id.register_form_button);
        assertEquals(1, stub.works.size());
        stub.monthlyRegistrationsQuota = 10;
        press(register, R.id.register_form_button);
        assertEquals(2, stub.works.size());
        assertEquals("paper.pdf", stub.works.get(1).params.get("title"));
        assertEquals(View.VISIBLE,
                register.findViewById(R.id.registration_done_panel).getVisibility());
    }

    @Test
    public void fileOfAnUnknownTypeIsOfferedAndRegisteredAsBinary() throws Exception {
        // A file with no type still gets the same three choices, and its bytes arrive unchanged.
        RegisterActivity register = loaded("notes");
        assertEquals(List.of("NONE", "ONLY_INFORMATION", "WORK_ORIGINAL"),
                items(register, R.id.public_information_type));
        press(register, R.id.register_form_button);
        assertArrayEquals(content("notes"), stub.works.get(0).content);
    }

    private void assertRefused(RegisterActivity register, int message, String page)
            throws InterruptedException {
        int registered = stub.works.size();
        press(register, R.id.register_form_button);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(register.getString(message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, viewedPage(register));
        assertEquals(registered, stub.works.size());
    }

    @Test
    public void quotaRefusalsShowTheirOwnMessageAndUpgradePage() throws Exception {
        String purchase = "https://www.works-registry.example/purchase/PROFESSIONAL";
        // The first license is copyright, and the unpaid plan has one copyright registration.
        press(loaded("photo.jpg"), R.id.register_form_button);
        assertRefused(loaded("photo.jpg"), R.string.register_error_message_copyright, purchase);

        // The disk quota equals the size of the photo registered at the start of the test, and
        // another photo is expected to be refused for disk space.
        stub.diskQuota = content("photo.jpg").length;
        assertRefused(loaded("photo.jpg"), R.string.register_error_message_diskQuota,
                "https://account.works-registry.example/storage");
        stub.diskQuota = 1 << 20;
        // One work is already stored, so a monthly quota of one refuses the next.
        stub.monthlyRegistrationsQuota = 1;
        assertRefused(loaded("photo.jpg"), R.string.register_error_message_monthQuota, purchase);
        stub.monthlyRegistrationsQuota = 10;
        RegisterActivity hidden = loaded("photo.jpg");
        select(hidden, R.id.license, 1);
        select(hidden, R.id.public_information_type, 0);
        assertRefused(hidden, R.string.register_error_message_privateRegistration, purchase);
    }

    @Test
    public void unreadableFileOrKeyNoLongerAuthorizedGivesTheUnexpectedErrorAndCloses()
            throws Exception {
        // The form loads, but reading the file fails on send, which shows the unexpected error,
        // closes the screen and sends nothing.
        RegisterActivity unreadable = loaded("deleted.jpg");
        press(unreadable, R.id.register_form_button);
        dismissAlert(R.string.unexpected_error_message);
        assertTrue(unreadable.isFinishing());
        assertTrue(stub.works.isEmpty());

        RegisterActivity register = loaded("photo.jpg");
        // The key is replaced after the form has loaded, so it is the register call that the stub
        // rejects.
        ApiHelper.saveAuthKey(app, "revoked", "key");
        press(register, R.id.register_form_button);
        dismissAlert(R.string.unexpected_error_message);
        assertTrue(register.isFinishing());
    }

    @Test
    public void afterRegisteringViewOpensTheWorkOrTheListAndCloseReturnsOk() throws Exception {
        stub.copyrightRegistrationsQuota = 2;
        RegisterActivity one = loaded("photo.jpg");
        press(one, R.id.register_form_button);
        one.findViewById(R.id.view_registration).performClick();
        // After one work is registered, view opens that work's edit page by its code; after
        // several, it opens the works list.
        assertEquals("https://m.works-registry.example/work-edit/" + stub.works.get(0).code,
                viewedPage(one));

        RegisterActivity two = loaded("photo.jpg", "paper.pdf");
        press(two, R.id.register_form_button);
        two.findViewById(R.id.view_registration).performClick();
        assertEquals("https://m.works-registry.example/myworks/", viewedPage(two));
        // Close finishes the screen with RESULT_OK.
        two.findViewById(R.id.close).performClick();
        assertTrue(two.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(two).getResultCode());
    }
}
