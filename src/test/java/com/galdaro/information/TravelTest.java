/*
 * Robolectric tests that drive TravelDeclarationActivity from start to finish: the banner that
 * opens it, the order in which fields are checked, the birth-date mask, the single-choice reasons,
 * the departure pickers, and generating, showing, replacing and saving the PDF. Most tests call
 * start(), which sets DataManager's server property to the server TestSupport runs. The two error
 * tests instead point that property at a local HttpServer that answers a fixed status, and they
 * reset it in finally so later tests reach the shared server again. Generating is asynchronous, so
 * generate() and the replace test poll until the loading indicator is hidden. The saved PDF's path
 * is read from the shared preferences named "" under the key saved_pdf.
 */
package com.galdaro.information;

import static com.galdaro.information.TestSupport.answering;
import static com.galdaro.information.TestSupport.disconnected;
import static com.galdaro.information.TestSupport.idle;
import static com.galdaro.information.TestSupport.setNetwork;
import static com.galdaro.information.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.TravelDeclarationActivity;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.Network.DataManager;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The travel certificate, from the themes banner to the saved PDF. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    /**
     * The nine reason checkboxes. onlyOneReasonAmongTheNine clicks them in this order, and
     * newCertificateResetsTheDepartureAndReason checks that each one is cleared.
     */
    private static final int[] REASONS = {R.id.travail_checkbox, R.id.achats_checkbox, R.id.sante_checkbox,
            R.id.famille_checkbox, R.id.handicap_checkbox, R.id.sport_checkbox, R.id.convocation_checkbox,
            R.id.missions_checkbox, R.id.enfants_checkbox};

    @Test
    @Config(shadows = SimulatorsTest.RecordingAnalytics.class)
    public void bannerOnTheThemesScreenLogsAndOpensTheForm() {
        // Sets the server property before MainActivity is built, as every test that builds an
        // activity here does.
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup so that events logged while MainActivity launches are not counted;
        // the click must then add exactly one event.
        SimulatorsTest.RecordingAnalytics.events.clear();
        main.findViewById(R.id.travel_banner_main_menu_activity).performClick();
        assertEquals(1, SimulatorsTest.RecordingAnalytics.events.size());
        assertEquals(Analytics.CERTIFICATE_BANNER_CLICKED, SimulatorsTest.RecordingAnalytics.events.get(0)[0]);

        // The test builds the form from the same intent the banner started, so whatever the banner
        // puts in it reaches the activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TravelDeclarationActivity.class.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(TravelDeclarationActivity.class, next).setup().get();
        // With nothing saved yet, only the empty form is visible; the summary, the PDF area and
        // the spinner all start hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.form_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.prefilled_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.show_pdf_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
    }

    @Test
    public void eachFieldIsCheckedInTheCodesOrder() {
        Activity a = start();
        int[] fields = {R.id.user_prenom, R.id.user_name, R.id.birth_date, R.id.place_of_birth, R.id.user_addr,
                R.id.user_city, R.id.user_pc};
        int[] messages = {R.string.prenom_error_msn, R.string.nom_error_msn, R.string.birth_date_error_msn,
                R.string.place_birth_error_msn, R.string.addr_error_msn, R.string.city_error_msn, R.string.pc_error_msn};
        String[] values = {"Jean", "Dupont", "31011990", "Lyon", "1 rue de la Paix", "Paris", "75002"};
        // On each pass generate is pressed with only the fields before i filled, so it must report
        // field i's message. At i = 0 nothing is typed and the first-name message is expected; at
        // i = 2 only the first and last names are set, so the birth-date message is expected.
        // Reordering the checks in the activity would break this test.
        for (int i = 0; i < fields.length; i++) {
            assertRefused(a, messages[i]);
            type(a, fields[i], values[i]);
        }
        // Once the identity is complete, the departure date, then the departure time, then a
        // reason are required, in that order.
        assertRefused(a, R.string.out_date_error_msn);
        // Months are zero-based in DatePickerDialog, so 2 means March.
        pickDate(a, 2099, 2, 5);
        assertRefused(a, R.string.out_time_error_msn);
        pickTime(a, 9, 5);
        assertRefused(a, R.string.reason_error_msn);
    }

    @Test
    public void birthDateMaskRefusesInvalidAndFutureDates() {
        Activity a = start();
        type(a, R.id.user_prenom, "Jean");
        type(a, R.id.user_name, "Dupont");
        // Four digits fill the mask from the left, and the year keeps its placeholder: "0312"
        // shows as 03/12/AAAA.
        type(a, R.id.birth_date, "0312");
        assertEquals("03/12/AAAA", text(a, R.id.birth_date));
        // a period among the digits is dropped like the slashes
        type(a, R.id.birth_date, "12.03.1990");
        assertEquals("12/03/1990", text(a, R.id.birth_date));

        String invalid = "Format de la date invalide.";
        // Each case is refused and the field falls back to the JJ/MM/AAAA placeholder. Month 13
        // and the year 1889 get the invalid-format message, and the year 2999 gets the future-date
        // message.
        String[][] cases = {{"01131990", invalid}, {"01011889", invalid},
                {"01012999", "La date d’anniversaire est dans le futur. Veuillez sélectionner une date valide."}};
        for (String[] c : cases) {
            type(a, R.id.birth_date, c[0]);
            assertEquals(c[1], message());
            assertEquals("JJ/MM/AAAA", text(a, R.id.birth_date));
        }

        // the day is checked against the month and year typed, whatever today's month
        int shown = ShadowDialog.getShownDialogs().size();
        // 31/01/1990 is accepted. The count of shown dialogs stays the same, so no error popup
        // appeared.
        type(a, R.id.birth_date, "31011990");
        assertEquals("31/01/1990", text(a, R.id.birth_date));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // February has no 30th day in 1990, so the mask refuses the date and clears the field.
        type(a, R.id.birth_date, "30021990");
        assertEquals(invalid, message());
        assertEquals("JJ/MM/AAAA", text(a, R.id.birth_date));
        // a refused date keeps the form from being sent
        assertRefused(a, R.string.birth_date_error_msn);
    }

    @Test
    public void onlyOneReasonAmongTheNine() {
        Activity a = start();
        fill(a);
        // After click i only box i is ticked, so ticking one box clears whichever box was ticked
        // before.
        for (int i = 0; i < REASONS.length; i++) {
            a.findViewById(REASONS[i]).performClick();
            for (int j = 0; j < REASONS.length; j++) {
                assertEquals(i == j, ((CheckBox) a.findViewById(REASONS[j])).isChecked());
            }
        }
        // enfants is the last box ticked by the loop. Clicking it again unticks it and leaves no
        // reason, which generate refuses.
        a.findViewById(R.id.enfants_checkbox).performClick();
        assertFalse(((CheckBox) a.findViewById(R.id.enfants_checkbox)).isChecked());
        assertRefused(a, R.string.reason_error_msn);
    }

    @Test
    public void departureDateAndTimePickers() {
        Activity a = start();
        long now = System.currentTimeMillis();
        a.findViewById(R.id.user_departure_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum date is within a minute of the test's clock, so past departure days
        // cannot be chosen.
        assertTrue(Math.abs(date.getDatePicker().getMinDate() - now) < 60_000);
        pick(date, () -> date.updateDate(2099, 2, 5));
        // updateDate(2099, 2, 5) is shown as 05/03/2099: the month is shifted from zero-based and
        // both day and month are zero-padded.
        assertEquals("05/03/2099", text(a, R.id.user_departure_date));
        // Once a date is chosen, the calendar icon takes the primary color.
        assertEquals(a.getColor(R.color.colorPrimary),
                ((ImageView) a.findViewById(R.id.departure_date_icon)).getImageTintList().getDefaultColor());

        a.findViewById(R.id.user_departure_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker is in 24-hour mode and its value is zero-padded, so 9:05 shows as 09:05.
        assertTrue(shadowOf(time).getIs24HourView());
        pick(time, () -> time.updateTime(9, 5));
        assertEquals("09:05", text(a, R.id.user_departure_time));
    }

    @Test
    public void generateSavesThePdfFromTheServerAndShowsItsFirstPage() throws IOException {
        Activity a = start();
        generate(a);

        File pdf = new File(a.getFilesDir(), "attestation.pdf");
        // The path of the written file is stored in preferences, and that is what lets a later
        // start show it again.
        assertEquals(pdf.getPath(), a.getSharedPreferences("", Context.MODE_PRIVATE).getString("saved_pdf", ""));
        String text = pdfText(pdf);
        // The PDF carries ISO dates (1990-01-31, 2099-03-05), while the screen shows dd/MM/yyyy.
        // The address is built as street, postcode and city. The ticked reason is the one for
        // sport_checkbox, the only box fill() ticks.
        for (String s : new String[]{"Jean Dupont", "1990-01-31", "Lyon", "1 rue de la Paix, 75002 Paris",
                "[X] Déplacements brefs", "2099-03-05", "09:05"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        assertPdfShown(a, "Sortie: 05/03/2099 à 09:05");
        // While the PDF is shown, the form, the reasons, the button and both departure rows are
        // hidden.
        for (int id : new int[]{R.id.form_layout, R.id.checkboxes_layout, R.id.generate_attestation_btn,
                R.id.outDateLayout, R.id.outTimeLayout}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void nextStartShowsTheLastCertificate() {
        generate(start());
        // A new instance built with no intent finds saved_pdf and opens directly on the PDF view.
        Activity again = Robolectric.buildActivity(TravelDeclarationActivity.class).setup().get();
        assertPdfShown(again, "Sortie: 05/03/2099 à 09:05");
        assertEquals(View.GONE, again.findViewById(R.id.form_layout).getVisibility());
    }

    @Test
    public void replaceAsksBeforeANewCertificate() throws IOException {
        Activity a = start();
        generate(a);
        File pdf = new File(a.getFilesDir(), "attestation.pdf");
        byte[] first = Files.readAllBytes(pdf.toPath());
        // The new-certificate button brings the form back with the identity kept, so only the
        // departure and a reason need to be set again.
        a.findViewById(R.id.generate_new_attestation).performClick();
        pickDate(a, 2099, 2, 6);
        pickTime(a, 10, 30);
        a.findViewById(R.id.famille_checkbox).performClick();

        // A PDF already exists, so generating first asks whether to replace it, with the message
        // in replace_attestation.
        a.findViewById(R.id.generate_attestation_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.replace_attestation), message());
        assertEquals("Annuler", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancelling sends nothing: the spinner stays hidden and the file on disk is byte-for-byte
        // the first one.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
        assertArrayEquals(first, Files.readAllBytes(pdf.toPath()));

        a.findViewById(R.id.generate_attestation_btn).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nouvelle attestation", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming sends the request; the test waits for the spinner to hide, then checks that
        // the file now holds the famille reason and the new departure.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        assertTrue(pdfText(pdf).contains("[X] Motif familial"));
        assertPdfShown(a, "Sortie: 06/03/2099 à 10:30");
    }

    @Test
    public void saveCopiesThePdfWhereTheUserPicks() throws IOException {
        Activity a = start();
        generate(a);
        a.findViewById(R.id.save_btn).performClick();

        // Saving asks the system for a new openable PDF document, suggesting the name
        // Attestation.pdf.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("application/pdf", asked.intent.getType());
        assertEquals("Attestation.pdf", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(asked.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        // the document the picker created, as its provider would receive it
        Uri picked = Uri.parse("content://com.example.documents/document/attestation");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The resolver's stream for this URI is the ByteArrayOutputStream, so whatever the
        // activity writes after the result can be compared with the stored file.
        shadowOf(a.getContentResolver()).registerOutputStream(picked, written);
        // Delivers the picker's answer with the chosen URI; the activity copies attestation.pdf
        // there and shows a toast.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(Files.readAllBytes(new File(a.getFilesDir(), "attestation.pdf").toPath()),
                written.toByteArray());
        assertEquals("Attestation enregistrée", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCertificateResetsTheDepartureAndReason() {
        Activity a = start();
        generate(a);
        a.findViewById(R.id.generate_new_attestation).performClick();

        // The identity is summed up as first name and last name in user_name_data, not shown as
        // editable fields.
        assertEquals("Jean Dupont", text(a, R.id.user_name_data));
        for (int id : new int[]{R.id.prefilled_layout, R.id.checkboxes_layout, R.id.generate_attestation_btn,
                R.id.outDateLayout, R.id.outTimeLayout}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.form_layout, R.id.show_pdf_layout, R.id.pdf_info_layout, R.id.pdf_preview}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        // The departure date and time are blank and every reason is unticked, while the identity
        // is kept.
        assertEquals("", text(a, R.id.user_departure_date));
        assertEquals("", text(a, R.id.user_departure_time));
        for (int id : REASONS) {
            assertFalse(((CheckBox) a.findViewById(id)).isChecked());
        }
        // Validation now passes the identity and stops at the departure date first, then at the
        // reason.
        assertRefused(a, R.string.out_date_error_msn);
        pickDate(a, 2099, 2, 6);
        pickTime(a, 8, 0);
        assertRefused(a, R.string.reason_error_msn);
    }

    @Test
    public void rememberedIdentityIsShownToEdit() {
        generate(start());
        // The identity is reloaded in a fresh activity instance, not kept from the one that
        // generated the PDF.
        Activity a = Robolectric.buildActivity(TravelDeclarationActivity.class).setup().get();
        a.findViewById(R.id.generate_new_attestation).performClick();
        assertEquals("Jean Dupont", text(a, R.id.user_name_data));
        // Tapping the summary swaps it for the full form, filled with the stored identity.
        a.findViewById(R.id.show_fields_layout).performClick();

        assertEquals(View.GONE, a.findViewById(R.id.prefilled_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.form_layout).getVisibility());
        int[] fields = {R.id.user_prenom, R.id.user_name, R.id.birth_date, R.id.place_of_birth, R.id.user_addr,
                R.id.user_city, R.id.user_pc};
        // The birth date comes back formatted with slashes, though fill() typed digits only.
        String[] values = {"Jean", "Dupont", "31/01/1990", "Lyon", "1 rue de la Paix", "Paris", "75002"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], text(a, fields[i]));
        }
        // Prefilled fields show their icons in the primary color, as a chosen departure date does.
        assertEquals(a.getColor(R.color.colorPrimary),
                ((ImageView) a.findViewById(R.id.prenom_icon)).getImageTintList().getDefaultColor());
    }

    @Test
    public void noNetworkShowsTheMessageAndSendsNothing() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Answers 200 to every request and counts the hits, so the test can prove that nothing was
        // sent.
        HttpServer counting = answering(200, hits);
        try {
            Activity a = start(counting);
            fill(a);
            // The network is cut after filling the form, so the only thing that blocks generate is
            // the connectivity check.
            setNetwork(disconnected());

            assertRefused(a, R.string.network_error_type2);
            assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
            // Gives any request that slipped out time to reach the server before the count is
            // read.
            Thread.sleep(300);
            idle();
            assertEquals(0, hits.get());
        } finally {
            counting.stop(0);
            // Stopping the server leaves the property pointing at a dead port; server() points it
            // back at the shared server.
            TestSupport.server();
        }
    }

    @Test
    public void refusedRequestShowsTheErrorAndKeepsTheForm() throws IOException {
        AtomicInteger hits = new AtomicInteger();
        // Answers 400 to every request, so the request goes out and fails.
        HttpServer refusing = answering(400, hits);
        try {
            Activity a = start(refusing);
            fill(a);
            a.findViewById(R.id.generate_attestation_btn).performClick();
            TestSupport.waitFor(() -> a.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);

            // Exactly one request is made. The error dialog appears, nothing is saved, and the
            // form stays open.
            assertEquals(1, hits.get());
            assertEquals(a.getString(R.string.droits_screen_some_error), message());
            assertEquals("", a.getSharedPreferences("", Context.MODE_PRIVATE).getString("saved_pdf", ""));
            assertEquals(View.VISIBLE, a.findViewById(R.id.form_layout).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.show_pdf_layout).getVisibility());
        } finally {
            refusing.stop(0);
            TestSupport.server();
        }
    }

    // --- helpers ---

    private static Activity start() {
        // Sets DataManager's property to the shared server before the activity is built.
        TestSupport.server();
        return Robolectric.buildActivity(TravelDeclarationActivity.class).setup().get();
    }

    private static Activity start(HttpServer server) {
        // Skips TestSupport and points the app at this server's own port.
        System.setProperty(DataManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return Robolectric.buildActivity(TravelDeclarationActivity.class).setup().get();
    }

    /**
     * A complete, valid form. Most tests build on it. The birth date is typed as bare digits and
     * the mask adds the slashes.
     */
    private static void fill(Activity a) {
        type(a, R.id.user_prenom, "Jean");
        type(a, R.id.user_name, "Dupont");
        type(a, R.id.birth_date, "31011990");
        type(a, R.id.place_of_birth, "Lyon");
        type(a, R.id.user_addr, "1 rue de la Paix");
        type(a, R.id.user_city, "Paris");
        type(a, R.id.user_pc, "75002");
        // Month 2 is March, so the departure shows as 05/03/2099 at 09:05.
        pickDate(a, 2099, 2, 5);
        pickTime(a, 9, 5);
        a.findViewById(R.id.sport_checkbox).performClick();
    }

    private static void generate(Activity a) {
        fill(a);
        a.findViewById(R.id.generate_attestation_btn).performClick();
        // The spinner is visible right after the click, which shows the request is asynchronous.
        // waitFor then runs the main looper until the callback hides the spinner.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_indicator).getVisibility());
        TestSupport.waitFor(() -> a.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
    }

    /**
     * Checks that the PDF block, its info and its preview are visible, and that the departure line
     * reads as given.
     */
    private static void assertPdfShown(Activity a, String label) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.show_pdf_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pdf_info_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pdf_preview).getVisibility());
        assertEquals(label, text(a, R.id.out_date));
    }

    private static String pdfText(File pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The certificate must fit on one page; PDFTextStripper then extracts its text for the
            // contains checks.
            assertEquals(1, doc.getNumberOfPages());
            return new PDFTextStripper().getText(doc);
        }
    }

    private static void pickDate(Activity a, int year, int month, int day) {
        a.findViewById(R.id.user_departure_date).performClick();
        // The click opens the picker as the newest dialog, and that dialog is the one the helper
        // grabs.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        pick(d, () -> d.updateDate(year, month, day));
    }

    private static void pickTime(Activity a, int hour, int minute) {
        a.findViewById(R.id.user_departure_time).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        pick(d, () -> d.updateTime(hour, minute));
    }

    /**
     * Sets the value on the dialog, confirms it with the positive button, and runs the main looper
     * so the field is updated.
     */
    private static void pick(AlertDialog d, Runnable set) {
        set.run();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Presses generate and checks the newest alert dialog's message and its title "Oups".
     */
    private static void assertRefused(Activity a, int messageId) {
        a.findViewById(R.id.generate_attestation_btn).performClick();
        assertEquals(a.getString(messageId), message());
        assertEquals("Oups", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * setText fires the field's text watchers as typing would, so the birth-date mask runs.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
