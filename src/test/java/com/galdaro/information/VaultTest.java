/*
 * Robolectric tests with native graphics for MainActivity's vault tab. They cover creating and
 * entering the passcode, biometrics and reset, then the welcome screen, the document types, adding
 * a document from the camera, the gallery or a PDF, the preview, the viewer pager, sharing,
 * renaming and deleting. The passcode is stored under the key "" in the shared preferences named
 * "", next to the FirstLaunchVault flag. Documents are rows in the Room database from
 * TestSupport.db(), with files in the app's directories. start() runs before each test: it
 * registers the Picker provider, clears FileProvider's cached roots and builds a fresh
 * MainActivity. After each UI action the helpers let the main looper run for a second, so posted
 * work completes before the asserts.
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.db;
import static com.galdaro.information.TestSupport.select;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.VaultActivity;
import com.galdaro.information.DB.Document;
import com.galdaro.information.widgets.CustomViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/** The document vault, from the bottom bar through the passcode screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {

    /**
     * The authority the Picker provider is registered under. pickerUri builds every picked URI
     * under it, so the app's resolver queries reach Picker.
     */
    private static final String PICKER = "com.galdaro.information.test.picker";
    /**
     * The activity and application are rebuilt by start() before each test, so no state is shared
     * between tests except static state.
     */
    private MainActivity a;
    private Application app;

    @Before
    public void start() {
        // Sets DataManager's server property before MainActivity is built, as the other test
        // classes do.
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Without this, content URIs from pickerUri would resolve to no provider.
        Robolectric.setupContentProvider(Picker.class, PICKER);
        // FileProvider caches its roots statically, and each test has new app directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Built after the provider and the cache are set up, so the activity sees both.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // ---- passcode ----

    @Test
    public void createPasscodeTypedTwiceAfterAMismatch() {
        // With no passcode stored, the tab opens on the info screen, and the 4-digit button leads
        // to the screen that sets the code.
        openTab();
        assertShown(R.id.password_info_screen);
        click(R.id.password_button_4_digits);
        assertShown(R.id.password_set_screen);

        // Four digits complete the entry: the pin view clears and the description asks for the
        // code again.
        type(R.id.password_set_screen_pinView, "1234");
        assertEquals(a.getString(R.string.password_set_reenter_pass), text(a, R.id.password_set_screen_description));
        assertEquals("", text(a, R.id.password_set_screen_pinView));

        // A mismatch shows the error and clears the field. Nothing is saved, and no VaultActivity
        // fragment is added.
        type(R.id.password_set_screen_pinView, "1243");
        assertShown(R.id.password_set_screen_error);
        assertEquals("", text(a, R.id.password_set_screen_pinView));
        assertEquals("", prefs().getString("", ""));
        assertNull(vault());

        // Matching the first entry once more is accepted. The first entry survives the mismatch,
        // "1234" is saved under the key "", and the vault opens.
        type(R.id.password_set_screen_pinView, "1234");
        assertEquals("1234", prefs().getString("", ""));
        assertNotNull(vault());
    }

    @Test
    public void unlockWithThePasscodeAfterAWrongOne() {
        // Storing a passcode directly makes the tab open on the login screen.
        prefs().edit().putString("", "2580").apply();
        openTab();
        assertShown(R.id.password_login_screen);

        // A wrong code shows the error and clears the field for another try.
        type(R.id.password_login_screen_pinView, "0000");
        assertShown(R.id.password_login_screen_error);
        assertEquals("", text(a, R.id.password_login_screen_pinView));
        assertNull(vault());

        type(R.id.password_login_screen_pinView, "2580");
        assertNotNull(vault());
    }

    @Test
    public void biometricsUnlockAfterAFailedAttempt() {
        prefs().edit().putString("", "2580").apply();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        openTab();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // A failed scan leaves the prompt open and shows a toast; the vault stays closed until a
        // scan succeeds.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        assertNull(vault());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertNotNull(vault());
    }

    @Test
    public void biometricCancelButtonFallsBackToThePasscode() {
        prefs().edit().putString("", "2580").apply();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        openTab();
        // The prompt's negative button ends in ERROR_NEGATIVE_BUTTON, and the login screen takes
        // over.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, a.getString(R.string.password_biometric_cancel));
        idle();
        assertNull(vault());
        assertShown(R.id.password_login_screen);
        type(R.id.password_login_screen_pinView, "2580");
        assertNotNull(vault());
    }

    @Test
    public void biometricsWaitForASavedPasscode() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        openTab();
        // With no passcode stored, no prompt is shown and the user must first create a code.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertShown(R.id.password_info_screen);
    }

    @Test
    public void afterAResetANewPasscodeIsTypedTwiceAgain() {
        openTab();
        click(R.id.password_button_4_digits);
        type(R.id.password_set_screen_pinView, "1234");
        type(R.id.password_set_screen_pinView, "1234");
        // Switching to another tab and back reopens the tab, now on the login screen.
        select(a, R.id.menu_item_favorite);
        openTab();
        click(R.id.password_login_reset);
        // Reset asks for confirmation in a list dialog; the vault_confirm item carries it out.
        chooseItem(a.getString(R.string.vault_confirm));
        select(a, R.id.menu_item_favorite);
        openTab();

        // After the reset, the set screen wants two matching entries again, as on first use.
        click(R.id.password_button_4_digits);
        type(R.id.password_set_screen_pinView, "5678");
        assertEquals(a.getString(R.string.password_set_reenter_pass), text(a, R.id.password_set_screen_description));
        type(R.id.password_set_screen_pinView, "5678");
        assertEquals("5678", prefs().getString("", ""));
    }

    @Test
    public void aSetUpLeftHalfwayStartsAgainFromTheFirstEntry() {
        openTab();
        click(R.id.password_button_4_digits);
        type(R.id.password_set_screen_pinView, "1357");
        // Leaving after only the first entry discards it. If "1357" were kept, the two "2468"
        // entries would count as a mismatch.
        select(a, R.id.menu_item_favorite);
        openTab();

        click(R.id.password_button_4_digits);
        type(R.id.password_set_screen_pinView, "2468");
        type(R.id.password_set_screen_pinView, "2468");
        assertEquals("2468", prefs().getString("", ""));
    }

    @Test
    public void resetForgottenPasscodeWipesTheVault() throws IOException {
        Document doc = seed("Passeport", "Mon passeport");
        prefs().edit().putString("", "2580").apply();
        openTab();
        click(R.id.password_login_reset);
        chooseItem(a.getString(R.string.vault_confirm));

        // The default "x" is not returned, so the key still exists but holds "". The database rows
        // are gone and the seeded image file is deleted.
        assertEquals("", prefs().getString("", "x"));
        assertTrue(db().getDocumentDao().getAllDocuments().isEmpty());
        assertFalse(new File(doc.getFilePath()).exists());
        assertEquals(a.getString(R.string.vault_data_reseted), ShadowToast.getTextOfLatestToast());
    }

    // ---- vault ----

    @Test
    public void firstLaunchShowsTheWelcomeOnce() {
        // FirstLaunchVault is not set here, so the vault opens on its welcome screen once the code
        // is accepted.
        prefs().edit().putString("", "2580").apply();
        openTab();
        type(R.id.password_login_screen_pinView, "2580");
        assertShown(R.id.vault_welcome_screen);
        click(R.id.vault_welcome_start_button);
        assertShown(R.id.vault_main_screen);
        // The start button stores false, so the welcome screen is skipped on later openings.
        assertFalse(prefs().getBoolean("FirstLaunchVault", true));
    }

    @Test
    public void browseTheDocumentTypes() throws IOException {
        seed("Carte d'identité", "Ma carte");
        seed("Carte d'identité", "Carte de Paul");
        unlock();
        RecyclerView rv = a.findViewById(R.id.vault_main_rv_document_types);
        // Three types are listed. Position 1 holds the identity cards, with a plural label and a
        // count of the two seeded rows.
        assertEquals(3, rv.getAdapter().getItemCount());
        View cards = typeItem(1);
        assertEquals("Cartes d'identité", text(cards, R.id.vault_type_label));
        assertEquals("2 documents", text(cards, R.id.vault_type_count));

        // Nothing is seeded for position 0, and tapping it leaves the main screen in place.
        typeItem(0).performClick();
        idle();
        assertShown(R.id.vault_main_screen);

        cards.performClick();
        idle();
        assertShown(R.id.vault_list_type_screen);
        // The list screen's title is the singular type name, and its grid shows the two documents.
        assertEquals("Carte d'identité", text(a, R.id.top_bar_title));
        assertEquals(2, ((GridView) a.findViewById(R.id.vault_gridview_document)).getAdapter().getCount());
        assertShown(R.id.vault_list_add);

        click(R.id.back_button_toolbar);
        assertShown(R.id.vault_main_screen);
    }

    @Test
    public void addAPhotoFromTheCameraAndNameIt() throws IOException {
        // Mounts Gallery at the media authority, so queries to the images URI read its one stored
        // row.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        unlock();
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the capture intent resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // The camera is opened once its permission is granted.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, add(0, R.string.vault_get_pic_take).getAction());
        // add() returned a permission request for the camera. The test grants the permission, then
        // calls the callback itself with PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera is handed a FileProvider URI for a temporary file in the app's Pictures
        // directory. The test writes a blue PNG there, as a camera would.
        File temp = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), a.getString(R.string.vault_temp_file_name));
        assertEquals(shared(temp), shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] photo = write(temp, png(Color.BLUE));
        // Null data, as from a camera that wrote to EXTRA_OUTPUT: the vault reads the temporary
        // file.
        answer(shot, null);
        // the photo the user already had in the gallery stays there
        try (Cursor gallery = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, gallery.getCount());
        }

        // A camera shot added from position 0 is stored with the type "Passeport". Its file is
        // IMG_ plus 8 digits, an underscore and 6 digits, ending in .png, with the photo's exact
        // bytes.
        Document doc = save("Mon passeport");
        assertEquals("Mon passeport", doc.getDocumentName());
        assertEquals("Passeport", doc.getDocumentType());
        assertTrue(doc.getFilePath().matches(".*/Pictures/IMG_\\d{8}_\\d{6}\\.png"));
        assertArrayEquals(photo, Files.readAllBytes(new File(doc.getFilePath()).toPath()));
    }

    @Test
    public void addAPictureFromTheGalleryWithTheDefaultName() throws IOException {
        // The picked file sits in the app's DCIM directory, and Picker reports that path as _data.
        File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "holiday.png");
        byte[] picture = write(picked, png(Color.GREEN));
        unlock();
        Intent pick = add(2, R.string.vault_get_pic_select);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        answer(pick, pickerUri(picked, true));

        // An empty name falls back to "Autre document_" plus today's date, formatted d/M/y: day
        // and month without zero padding, then the year.
        Document doc = save("");
        assertEquals("Autre document_" + new SimpleDateFormat("d/M/y").format(new Date()), doc.getDocumentName());
        assertArrayEquals(picture, Files.readAllBytes(new File(doc.getFilePath()).toPath()));
    }

    @Test
    public void addAPdfWhoseFirstPageBecomesThePreviewAndShareIt() throws IOException {
        // The PDF comes without a _data path, as from a document provider, so the vault must open
        // it through the URI.
        File pdf = new File(app.getCacheDir(), "picked/bail.pdf");
        byte[] original = write(pdf, pdf(null));
        unlock();
        Intent open = add(2, R.string.vault_select_pdf);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("application/pdf", open.getType());
        answer(open, pickerUri(pdf, false));

        Document doc = save("Bail");
        // A PDF is stored as a .jpg image of its first page, used as the preview, with the
        // original PDF saved at the same path with the .pdf ending.
        assertTrue(doc.getFilePath().matches(".*/Documents/PDF_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(original, Files.readAllBytes(new File(doc.getFilePath().replace(".jpg", ".pdf")).toPath()));

        tapThumbnail(0);
        click(R.id.vault_viewer_button_share);
        // Sharing a PDF document sends the .pdf file, not its preview image.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals(shared(new File(doc.getFilePath().replace(".jpg", ".pdf"))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPasswordProtectedPdfIsRefused() throws IOException {
        File pdf = new File(app.getCacheDir(), "picked/locked.pdf");
        write(pdf, pdf("secret"));
        unlock();
        Intent open = add(2, R.string.vault_select_pdf);
        // Uses receiveResult directly, not answer(), because no preview should appear.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(pickerUri(pdf, false)));
        idle();

        // The error dialog is a platform AlertDialog; its OK button returns to the main screen
        // with nothing stored.
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.pdf_password_error), shadowOf(error).getMessage().toString());
        error.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertShown(R.id.vault_main_screen);
        assertTrue(db().getDocumentDao().getAllDocuments().isEmpty());
    }

    @Test
    public void aPdfThatCannotBeReadLeavesTheScreenAsItWas() throws IOException {
        File damaged = new File(app.getCacheDir(), "picked/scan.pdf");
        // PNG bytes saved under a .pdf name cannot be read as a PDF, so the pick leaves the main
        // screen as it was.
        write(damaged, png(Color.RED));
        File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "scan.png");
        write(picked, png(Color.RED));
        unlock();
        shadowOf(a).receiveResult(add(2, R.string.vault_select_pdf), Activity.RESULT_OK, new Intent().setData(pickerUri(damaged, false)));
        idle();
        assertShown(R.id.vault_main_screen);

        // a document its provider gives no name cannot be copied, so it has no path to open
        answer(add(2, R.string.vault_get_pic_select), pickerUri(picked, true));
        // Take-again offers the PDF option. The URI for "/" gives an empty display name, so the
        // picture already in the preview stays.
        click(R.id.vault_viewer_button_take_again);
        chooseItem(a.getString(R.string.vault_select_pdf));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pickerUri(new File("/"), false)));
        idle();
        // The document saved is the earlier gallery picture, stored as an IMG_ PNG.
        assertTrue(save("Scan").getFilePath().matches(".*/Pictures/IMG_\\d{8}_\\d{6}\\.png"));
    }

    @Test
    public void previewCanBeTakenAgainOrCancelled() throws IOException {
        File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "scan.png");
        write(picked, png(Color.RED));
        unlock();
        answer(add(0, R.string.vault_get_pic_select), pickerUri(picked, true));

        click(R.id.vault_viewer_button_take_again);
        chooseItem(a.getString(R.string.vault_get_pic_select));
        // Take-again started a new gallery pick, with its result not yet delivered.
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        click(R.id.vault_cancel);
        assertShown(R.id.vault_main_screen);
        // Cancel returns to the main screen and hides its own button; nothing was stored.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.vault_cancel).getVisibility());
        assertTrue(db().getDocumentDao().getAllDocuments().isEmpty());
    }

    @Test
    public void aPictureAfterACancelledOrRetakenPdfIsSavedAsAnImage() throws IOException {
        File pdf = new File(app.getCacheDir(), "picked/bail.pdf");
        write(pdf, pdf(null));
        File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "scan.png");
        write(picked, png(Color.RED));
        unlock();
        answer(add(2, R.string.vault_select_pdf), pickerUri(pdf, false));
        // Cancelling a PDF preview must not leave the next picture marked as a PDF.
        click(R.id.vault_cancel);
        answer(add(2, R.string.vault_get_pic_select), pickerUri(picked, true));
        save("Scan");

        click(R.id.back_button_toolbar);
        answer(add(2, R.string.vault_select_pdf), pickerUri(pdf, false));
        // A PDF preview replaced by a gallery picture is saved as an image too.
        click(R.id.vault_viewer_button_take_again);
        chooseItem(a.getString(R.string.vault_get_pic_select));
        answer(shadowOf(a).getNextStartedActivityForResult().intent, pickerUri(picked, true));
        save("Scan 2");
        // Both rows point to IMG_ PNG files. A PDF_ .jpg path would mean the earlier PDF choice
        // was still in effect.
        List<Document> all = db().getDocumentDao().getAllDocuments();
        assertEquals(2, all.size());
        for (Document doc : all) {
            assertTrue(doc.getFilePath().matches(".*/Pictures/IMG_\\d{8}_\\d{6}\\.png"));
        }
    }

    @Test
    public void viewTheDocumentsInThePagerAndShareOne() throws IOException {
        seed("Passeport", "Passeport de Marie");
        Document second = seed("Passeport", "Passeport de Luc");
        unlock();
        typeItem(0).performClick();
        idle();
        // Thumbnail 1 opens the pager at index 1, and the toolbar shows that document's name.
        tapThumbnail(1);
        assertShown(R.id.vault_viewpager);
        CustomViewPager pager = a.findViewById(R.id.vault_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Passeport de Luc", text(a, R.id.top_bar_title));

        click(R.id.vault_viewer_button_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The read-permission flag lets the receiving app open the FileProvider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(shared(new File(second.getFilePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back from the pager returns to the type's list, not to the main screen.
        click(R.id.back_button_toolbar);
        assertShown(R.id.vault_list_type_screen);
    }

    @Test
    public void renameADocument() throws IOException {
        Document doc = seed("Passeport", "Passeport");
        edit(R.id.edit_name);
        Dialog name = ShadowDialog.getLatestDialog();
        // The success line is hidden here, unlike in the dialog after a new save.
        assertEquals(View.GONE, name.findViewById(R.id.picture_added_successfully).getVisibility());
        ((EditText) name.findViewById(R.id.picture_name_popup)).setText("Passeport expiré");
        name.findViewById(R.id.change_picture_name).performClick();
        idle();
        assertEquals("Passeport expiré", db().getDocumentDao().getAllDocuments().get(0).getDocumentName());
        // The row keeps its id, so renaming updates the stored document in place.
        assertEquals(doc.getId(), db().getDocumentDao().getAllDocuments().get(0).getId());
    }

    @Test
    public void cancellingARenameKeepsTheName() throws IOException {
        seed("Passeport", "Passeport de Marie");
        seed("Passeport", "Passeport de Luc");
        edit(R.id.edit_name);
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_name_cancel).performClick();
        idle();

        CustomViewPager pager = a.findViewById(R.id.vault_viewpager);
        // Moving away and back makes the pager refresh the title from the stored name, which is
        // unchanged after the cancel.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        idle();
        assertEquals("Passeport de Marie", text(a, R.id.top_bar_title));
    }

    @Test
    public void deleteADocument() throws IOException {
        Document doc = seed("Passeport", "Ancien passeport");
        edit(R.id.delete_picture);
        // The delete option asks for confirmation through the same list dialog as reset.
        chooseItem(a.getString(R.string.vault_confirm));

        assertTrue(db().getDocumentDao().getAllDocuments().isEmpty());
        assertFalse(new File(doc.getFilePath()).exists());
        assertEquals(a.getString(R.string.vault_document_deleted), ShadowToast.getTextOfLatestToast());
        assertShown(R.id.vault_main_screen);
    }

    // ---- helpers ----

    private void idle() {
        // Unlike TestSupport.idle(), idleFor moves the clock forward a second, so delayed posts
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void openTab() {
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.menu_item_vault);
        idle();
    }

    /** Opens the vault past the passcode and the welcome screen. */
    private void unlock() {
        // Stores the code, and marks the welcome screen as seen, so typing the code lands on the
        // main screen.
        prefs().edit().putString("", "2580").putBoolean("FirstLaunchVault", false).apply();
        openTab();
        type(R.id.password_login_screen_pinView, "2580");
        assertShown(R.id.vault_main_screen);
    }

    private Uri shared(File file) {
        // Built with the same FileProvider authority as the app's URIs, so the equality checks
        // compare like with like.
        return FileProvider.getUriForFile(app, "com.galdaro.information.fileprovider", file);
    }

    private VaultActivity vault() {
        // The presence of a VaultActivity fragment is how these tests tell whether the vault is
        // unlocked; null means it is still locked.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof VaultActivity) {
                return (VaultActivity) f;
            }
        }
        return null;
    }

    private android.content.SharedPreferences prefs() {
        // The shared preferences named "", where the passcode is stored under the key "" and
        // FirstLaunchVault sits alongside it.
        return app.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String code) {
        ((EditText) a.findViewById(id)).setText(code);
        idle();
    }

    private void assertShown(int id) {
        // isShown is false when any ancestor is hidden, so only the screen that is actually
        // visible passes.
        assertTrue(a.findViewById(id).isShown());
    }

    /** With storage granted, taps a type's add button and a dialog option; returns what was started for a result. */
    private Intent add(int type, int option) {
        // Storage is granted up front, so the dialog's choice starts the picker or the camera's
        // permission request directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        typeItem(type).findViewById(R.id.vault_type_add).performClick();
        idle();
        chooseItem(a.getString(option));
        // The intent passed to startActivityForResult: a picker, or the permission request when
        // the camera is chosen.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Plays the picker or camera answering RESULT_OK; the vault shows its preview. */
    private void answer(Intent started, Uri picked) {
        // A null Uri means no result data at all, as for the camera. The preview must then show
        // save, take again and cancel, with share hidden.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        idle();
        assertShown(R.id.vault_viewer_imageview);
        assertShown(R.id.vault_viewer_button_save);
        assertShown(R.id.vault_viewer_button_take_again);
        assertShown(R.id.vault_cancel);
        assertFalse(a.findViewById(R.id.vault_viewer_button_share).isShown());
    }

    /** Saves the previewed document under the name typed; returns the stored row. */
    private Document save(String name) {
        click(R.id.vault_viewer_button_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new save shows the success line above the name field.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.picture_added_successfully).getVisibility());
        ((EditText) dialog.findViewById(R.id.picture_name_popup)).setText(name);
        dialog.findViewById(R.id.change_picture_name).performClick();
        idle();
        assertShown(R.id.vault_list_type_screen);
        // Returns the first row that getAllDocuments lists; the callers that use the result have
        // just one stored document.
        return db().getDocumentDao().getAllDocuments().get(0);
    }

    private void chooseItem(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the list dialog's item by its label and clicks it, failing when no item has that
        // text.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                dialog.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private View typeItem(int position) {
        RecyclerView rv = a.findViewById(R.id.vault_main_rv_document_types);
        // findViewHolderForAdapterPosition finds only rows that are bound, so the main screen must
        // already be laid out.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the first type's first document in the viewer, taps edit, then that option. */
    private void edit(int option) {
        // Used with one seeded document: position 0 is the type holding "Passeport" rows.
        unlock();
        typeItem(0).performClick();
        idle();
        tapThumbnail(0);
        click(R.id.vault_edit);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        idle();
    }

    private void tapThumbnail(int position) {
        GridView grid = a.findViewById(R.id.vault_gridview_document);
        // getChildAt counts visible children, which equal adapter positions only while the grid
        // starts at its first item.
        grid.getChildAt(position).findViewById(R.id.item_list_document_img).performClick();
        idle();
    }

    private Document seed(String type, String name) throws IOException {
        // The file is named from name.hashCode(), which can be negative, giving IMG_-123.png for
        // example. Two names give two files.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + name.hashCode() + ".png");
        write(file, png(Color.GRAY));
        Document doc = new Document();
        doc.setDocumentType(type);
        doc.setDocumentName(name);
        doc.setFilePath(file.getAbsolutePath());
        db().getDocumentDao().insertAll(doc);
        List<Document> all = db().getDocumentDao().getAllDocuments();
        // The last row listed is taken as the one just inserted, which is how its generated id is
        // obtained.
        return all.get(all.size() - 1);
    }

    private static byte[] write(File file, byte[] bytes) throws IOException {
        // Creates missing parent directories such as picked/ under the cache dir; the bytes are
        // returned so callers can compare them later.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return bytes;
    }

    private static byte[] png(int color) throws IOException {
        // A 40 by 30 image filled with one color. TYPE_INT_RGB ignores alpha, and the result is
        // encoded as a PNG.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                image.setRGB(x, y, color);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF, locked with the password if given. */
    private static byte[] pdf(String password) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (password != null) {
                // The owner password is "owner" and the user password is the one given, so the
                // file cannot be opened without it. The default AccessPermission grants every
                // permission.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A picked file as a picker app hands it over: with its path in _data (a gallery) or without (a document provider). */
    private static Uri pickerUri(File file, boolean withPath) {
        // The path is the file's absolute path, which Picker reads back. The data parameter,
        // "true" or "false", decides whether Picker reports _data.
        return new Uri.Builder().scheme("content").authority(PICKER).path(file.getAbsolutePath())
                .appendQueryParameter("data", String.valueOf(withPath)).build();
    }

    /** The system gallery, holding one photo the user took before. */
    public static class Gallery extends Picker {
        /**
         * An in-memory database, as create(null) opens no file.
         */
        private final SQLiteDatabase rows = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            rows.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _size INTEGER, _display_name TEXT, _data TEXT)");
            // The single photo present before the test; the camera test checks that the row count
            // stays at 1.
            rows.execSQL("INSERT INTO images VALUES (1, 2048, 'holiday.jpg', '/storage/emulated/0/DCIM/holiday.jpg')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI and serves the images table, so any images query reads this row.
            return rows.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes rows for real, so a delete by the app would show in the count.
            return rows.delete("images", selection, args);
        }
    }

    /** The gallery or document picker's content provider. */
    public static class Picker extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = new File(uri.getPath());
            // With no projection, only the display name is returned.
            if (projection == null) {
                projection = new String[] {OpenableColumns.DISPLAY_NAME};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _data is filled only when data=true; any other column stays null. For
                // holiday.png with data=true, the projection {_data, _display_name} gives its
                // absolute path and "holiday.png".
                if (projection[i].equals(MediaStore.MediaColumns.DATA) && "true".equals(uri.getQueryParameter("data"))) {
                    row[i] = file.getAbsolutePath();
                } else if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) {
                    // new File("/").getName() is "", so the root URI yields an empty display name.
                    row[i] = file.getName();
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file at the URI's path read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Gives no MIME type, so the app learns nothing about the file's kind from the
            // provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Picker stores nothing; inserts return null and updates change 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes through Picker remove nothing, unlike deletes through Gallery.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
