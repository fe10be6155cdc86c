/*
 * Robolectric tests of the card screen and of the launcher that hands card data to it. Helpers
 * build the launcher's extras, with a Base64 60 x 80 JPEG as the photo, start
 * IdCardDisplayActivity with them, read its TextViews, search the whole window for a text once
 * queued work has run, and play a camera app that writes a JPEG to the capture intent's
 * EXTRA_OUTPUT URI. The tests cover field display with date and gender formatting, edit mode,
 * photo capture with a reduced preview that survives recreation, the missing-camera message, New
 * Scan, and MainActivity's forwarding. VerificationTest imports launch, start, photographFront and
 * shows, so these helpers stay static and package-visible.
 */
package com.telvato.kimlikoku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telvato.kimlikoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IdCardDisplayActivityTest {

    /**
     * Compresses a blank ARGB bitmap at quality 90; only the width and height of the result matter
     * to the tests.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The extras the chip reader hands to MainActivity, and MainActivity on to this screen. */
    static Intent cardIntent(Class<? extends Activity> target, String gender) {
        // Only gender varies between tests: "M" is shown as Erkek and "F" as Kadın. Dates go in as
        // yyyy-MM-dd, and NO_WRAP keeps the Base64 photo on one line.
        return new Intent(RuntimeEnvironment.getApplication(), target)
                .putExtra("name", "Ayşe")
                .putExtra("surname", "Yılmaz")
                .putExtra("personalNumber", "10000000146")
                .putExtra("gender", gender)
                .putExtra("birthDate", "1990-03-05")
                .putExtra("expiryDate", "2030-01-31")
                .putExtra("serialNumber", "A12B34567")
                .putExtra("photo", Base64.encodeToString(jpeg(60, 80), Base64.NO_WRAP));
    }

    /**
     * setup drives the activity through create, start and resume so its views exist and their
     * listeners are set; returning the controller lets tests recreate the screen.
     */
    static ActivityController<IdCardDisplayActivity> start(String gender) {
        return Robolectric.buildActivity(IdCardDisplayActivity.class, cardIntent(IdCardDisplayActivity.class, gender)).setup();
    }

    static IdCardDisplayActivity launch(String gender) {
        return start(gender).get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the screen (a Snackbar included) shows this text, once queued work has run. */
    static boolean shows(Activity activity, String text) {
        // Idling the main looper first runs posted work such as showing a Snackbar, which would
        // otherwise not yet be in the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        return contains(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree; a TextView matches only when its whole text equals the
     * given text, and contentEquals also compares styled CharSequences.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers a resolvable handler for ACTION_IMAGE_CAPTURE; without this call nothing resolves
     * the intent, which is the case withoutACameraAppSaysSo relies on.
     */
    static void registerCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Taps the front side, lets a "camera" write a width x height JPEG to EXTRA_OUTPUT and return OK. */
    static Intent photographFront(IdCardDisplayActivity activity, int width, int height) throws Exception {
        // The empty result Intent is enough, because the picture is read from the output URI
        // written in capture rather than from the returned data.
        Intent capture = capture(activity, R.id.ivKimlikOn, width, height);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        return capture;
    }

    /** Taps a side and lets a "camera" write a width x height JPEG to EXTRA_OUTPUT. */
    static Intent capture(IdCardDisplayActivity activity, int side, int width, int height) throws Exception {
        registerCamera();
        // FileProvider caches its roots statically, and each Robolectric test has another files dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Clicking a side makes the screen start the camera for a result; the started intent
        // carries the URI the camera has to write to.
        activity.findViewById(side).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes through the content resolver to the FileProvider URI, as a real camera app would,
        // before any result is delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(width, height));
        }
        return capture;
    }

    @Test
    public void showsTheCardData() {
        IdCardDisplayActivity activity = launch("M");
        assertEquals("Ayşe", text(activity, R.id.nameText));
        assertEquals("Yılmaz", text(activity, R.id.surnameText));
        assertEquals("10000000146", text(activity, R.id.tcNumberText));
        assertEquals("A12B34567", text(activity, R.id.serialNumberText));
        // The ISO birth date 1990-03-05 is shown reordered with dots as 05.03.1990, and likewise
        // 2030-01-31 becomes 31.01.2030.
        assertEquals("05.03.1990", text(activity, R.id.birthDateText));
        assertEquals("31.01.2030", text(activity, R.id.expiryDateText));
        assertEquals("Erkek", text(activity, R.id.genderText));
        assertEquals("Kadın", text(launch("F"), R.id.genderText));
        // Fields open read-only and become editable only through the Edit button.
        assertFalse(activity.findViewById(R.id.nameText).isEnabled());

        BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.photoImageView)).getDrawable();
        // The 60 x 80 chip photo is shown at its own size, unlike the camera pictures below.
        assertEquals(60, photo.getBitmap().getWidth());
        assertEquals(80, photo.getBitmap().getHeight());
    }

    @Test
    public void editEnablesTheFieldsAndShowsSave() {
        IdCardDisplayActivity activity = launch("M");
        assertEquals(View.GONE, activity.findViewById(R.id.btnSave).getVisibility());

        activity.findViewById(R.id.btnEdit).performClick();

        EditText name = activity.findViewById(R.id.nameText);
        assertTrue(name.isEnabled());
        assertTrue(name.isFocusableInTouchMode());
        assertTrue(activity.findViewById(R.id.fatherNameText).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSave).getVisibility());
        // In edit mode only Save stays visible, so Verify cannot send half-edited data.
        assertEquals(View.GONE, activity.findViewById(R.id.btnVerifyKPS).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void photographsTheFrontAndShowsAReducedPreview() throws Exception {
        ActivityController<IdCardDisplayActivity> controller = start("M");
        IdCardDisplayActivity activity = controller.get();

        // A 1600 x 1200 picture gives an 800 x 600 preview, half the size on each side.
        Intent capture = photographFront(activity, 1600, 1200);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.telvato.kimlikoku.fileprovider", output.getAuthority());
        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivKimlikOn)).getDrawable()).getBitmap();
        assertEquals(800, preview.getWidth());
        assertEquals(600, preview.getHeight());

        // The screen is recreated (rotated) while the camera takes the back side
        Intent back = capture(activity, R.id.ivKimlikArka, 400, 300);
        // The result goes to the new instance, so the pending side and its output URI have to
        // outlive recreation for the back image to appear.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(back, Activity.RESULT_OK, new Intent());
        assertTrue(((ImageView) controller.get().findViewById(R.id.ivKimlikArka)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void withoutACameraAppSaysSo() {
        IdCardDisplayActivity activity = launch("M");

        activity.findViewById(R.id.ivKimlikArka).performClick();

        // No activity is started when nothing handles the capture intent; the message is shown
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shows(activity, "Kamera uygulaması bulunamadı"));
    }

    @Test
    public void newScanReturnsToTheLauncher() {
        IdCardDisplayActivity activity = launch("M");

        activity.findViewById(R.id.newScanButton).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP and NEW_TASK, with no other bits set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherHandsTheCardDataOn() {
        // The card extras go to MainActivity, which has to pass them on unchanged to the display
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, cardIntent(MainActivity.class, "M")).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IdCardDisplayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10000000146", next.getStringExtra("personalNumber"));
        assertEquals("1990-03-05", next.getStringExtra("birthDate"));
        assertNotNull(next.getStringExtra("photo"));
    }

    @Test
    public void launcherWithoutCardDataOffersTheSettings() {
        // Without a personalNumber extra the launcher starts nothing and stays on its own screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.btnSettings).performClick();

        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
