/*
 * Exercises verification from end to end against a JDK HttpServer on a loopback port that plays
 * the KPS endpoint /api/tc_dogrulama/verify. The server records each request body and
 * Authorization header and answers with whatever status and body the volatile fields hold at that
 * moment. Each test saves the server address through the real settings screen, taps Verify, waits
 * for the progress dialog to give way to a result AlertDialog, then checks the text shown and the
 * JSON that was sent. @Before gives every test a fresh server, and @After stops it.
 */
package com.telvato.kimlikoku.ui;

import static com.telvato.kimlikoku.ui.IdCardDisplayActivityTest.launch;
import static com.telvato.kimlikoku.ui.IdCardDisplayActivityTest.photographFront;
import static com.telvato.kimlikoku.ui.IdCardDisplayActivityTest.shows;
import static com.telvato.kimlikoku.ui.IdCardDisplayActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.telvato.kimlikoku.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Verify, end to end: the settings screen, IdCardDisplayActivity, KPSApiService and a loopback KPS. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    /**
     * The handler runs on the server's threads while the assertions run on the test thread, hence
     * the copy-on-write lists and the volatile status and answer, which tests change between
     * requests.
     */
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String answer = "{\"success\": true, \"verified\": true, \"message\": \"Kayıt eşleşti\"}";

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free ephemeral port; hostname() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/tc_dogrulama/verify", exchange -> {
            // The body is read in full before the response is sent; the lists keep one entry per
            // request, in arrival order.
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the byte length of the UTF-8 body, which differs from
            // its character count for Turkish letters.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Types the address and key into the settings screen and saves them, as a user would. */
    private static void saveSettings(String hostname, String apiKey) {
        // The hostname is padded with spaces to check that Save trims it; isFinishing confirms
        // that Save also closed the screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etHostname)).setText(" " + hostname + " ");
        ((EditText) settings.findViewById(R.id.etApiKey)).setText(apiKey);
        settings.findViewById(R.id.btnSaveSettings).performClick();
        assertTrue(settings.isFinishing());
    }

    private String hostname() {
        // There is no trailing slash, yet the tests expect requests to arrive at
        // /api/tc_dogrulama/verify.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String title(AlertDialog dialog) {
        // Dialogs built with AppCompat put their title in appcompat's alertTitle view, not in the
        // platform title id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Waits for the result dialog that follows the progress dialog and returns its title and message. */
    private static String resultOf(Dialog progress) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about ten seconds, idling the main looper each time so
        // that a result posted from the network thread can show its dialog.
        for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // By the time the result shows, the progress dialog must have been dismissed.
        assertFalse(progress.isShowing());
        return title(result) + "\n"
                + ((TextView) result.findViewById(android.R.id.message)).getText();
    }

    /**
     * The progress dialog must already be showing right after the click, before any answer
     * arrives.
     */
    private static String verify(IdCardDisplayActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btnVerifyKPS).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return resultOf(progress);
    }

    @Test
    public void withoutSettingsOffersTheSettingsScreen() {
        IdCardDisplayActivity activity = launch("M");

        activity.findViewById(R.id.btnVerifyKPS).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ayarlar Gerekli", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void freshCardIsSentWithSettingsDeepLinkAndPhoto() throws Exception {
        saveSettings(hostname(), "anahtar-1");
        // The deep link goes through MainActivity, which stores ref_id R-123; the later request
        // carries it as ref_id.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("kimlikoku://verify?ref_id=R-123"))).setup();
        IdCardDisplayActivity activity = launch("M");
        // Only the front is photographed, so kimlik_on is sent and kimlik_arka is absent; the
        // parents' names were never entered, so anne_adi is absent too.
        photographFront(activity, 400, 300);

        String shown = verify(activity);

        assertTrue(shown, shown.startsWith("✅ Kimlik Doğrulandı\n"));
        assertTrue(shown, shown.endsWith("Kayıt eşleşti"));
        // The saved API key travels as a Bearer token.
        assertEquals("Bearer anahtar-1", authorizations.get(0));
        JSONObject sent = new JSONObject(requests.get(0));
        assertEquals("10000000146", sent.getString("tcno"));
        assertEquals("Ayşe", sent.getString("ad"));
        assertEquals("Yılmaz", sent.getString("soyad"));
        assertEquals("A12B34567", sent.getString("seri_no"));
        assertEquals("1990-03-05", sent.getString("dogum_tarihi"));
        // Gender "M" is sent as "E"; showsEachKindOfAnswer checks that "F" becomes "K".
        assertEquals("E", sent.getString("cinsiyet"));
        assertEquals("R-123", sent.getString("ref_id"));
        assertFalse(sent.getString("kimlik_on").isEmpty());
        assertFalse(sent.has("kimlik_arka"));
        assertFalse(sent.has("anne_adi"));
        // No log line may contain the ID number, the surname or the birth year.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("10000000146") || log.msg.contains("Yılmaz") || log.msg.contains("1990"));
        }
    }

    @Test
    public void showsEachKindOfAnswer() throws Exception {
        saveSettings(hostname(), "anahtar-1");

        // A successful call with verified false gets the ❌ title.
        answer = "{\"success\": true, \"verified\": false, \"message\": \"Kayıt bulunamadı\"}";
        assertTrue(verify(launch("F")).startsWith("❌ Kimlik Doğrulanamadı\n"));
        assertEquals("K", new JSONObject(requests.get(0)).getString("cinsiyet"));

        // A 422 answer with success false shows the ⚠️ title, then the message and the errors
        // object on the next line.
        status = 422;
        answer = "{\"success\": false, \"message\": \"Geçersiz veri\", \"errors\": {\"tcno\": \"11 hane olmalı\"}}";
        String shown = verify(launch("M"));
        assertTrue(shown, shown.startsWith("⚠️ Hata\n"));
        assertTrue(shown, shown.contains("Geçersiz veri\n{\"tcno\":\"11 hane olmalı\"}"));

        status = 200;
        // A 200 answer whose body is not JSON is reported as a connection error.
        answer = "<html>bakımda</html>";
        assertTrue(verify(launch("M")).contains("Bağlantı hatası"));

        // With the server stopped the connection fails, and the same error title and text appear.
        server.stop(0);
        shown = verify(launch("M"));
        assertTrue(shown, shown.startsWith("⚠️ Hata\n"));
        assertTrue(shown, shown.contains("Bağlantı hatası"));
    }

    @Test
    public void saveChecksTheFieldsThenSendsThemAsEdited() throws Exception {
        saveSettings(hostname(), "anahtar-1");
        ActivityController<IdCardDisplayActivity> controller = start("M");
        // Edit mode is entered and the screen is then recreated, so the edit state has to survive
        // recreation.
        controller.get().findViewById(R.id.btnEdit).performClick();
        // Recreated (rotated) while editing, the screen stays in edit mode
        controller.recreate();
        IdCardDisplayActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.nameText).isEnabled());

        ((EditText) activity.findViewById(R.id.nameText)).setText("  ");
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(shows(activity, activity.getString(R.string.validation_required_fields)));
        assertTrue(requests.isEmpty());

        ((EditText) activity.findViewById(R.id.nameText)).setText("Fatma");
        ((EditText) activity.findViewById(R.id.motherNameText)).setText("Zeynep");
        activity.findViewById(R.id.btnSave).performClick();
        AlertDialog parents = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.validation_parent_names_title), title(parents));
        parents.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(resultOf(progress).startsWith("✅ Kimlik Doğrulandı"));

        // The edited name and the mother's name are sent, while the birth date keeps its ISO form
        // and gender still maps to "E".
        JSONObject sent = new JSONObject(requests.get(0));
        assertEquals("Fatma", sent.getString("ad"));
        assertEquals("Zeynep", sent.getString("anne_adi"));
        assertFalse(sent.has("baba_adi"));
        assertEquals("1990-03-05", sent.getString("dogum_tarihi"));
        assertEquals("E", sent.getString("cinsiyet"));
        // After Save the fields are read-only again.
        assertFalse(activity.findViewById(R.id.nameText).isEnabled());

        // Recreated after Save, it sends what was saved again
        controller.recreate();
        // This second request is entry 1 and must still carry the saved edits.
        verify(controller.get());
        sent = new JSONObject(requests.get(1));
        assertEquals("Fatma", sent.getString("ad"));
        assertEquals("Zeynep", sent.getString("anne_adi"));
    }
}
