/*
 * Shows identity-card data passed in by the launching intent, lets the user correct it and
 * photograph both sides of the card, then sends everything to a verification service through
 * KPSApiService. Intent extras fill the person fields, and onSaveInstanceState and onCreate carry
 * them, the pending photo path and the edit flag across recreation. Camera captures go through a
 * FileProvider file whose path is held in currentPhotoPath between dispatchTakePictureIntent and
 * onActivityResult. There each side is decoded, shown downscaled and kept as full-size JPEG
 * Base64. Editing runs enableEditMode, then saveAndVerify, proceedToKPS, disableEditMode and
 * finally verifyWithKPS, which reads the shared person fields, converts date and gender, and shows
 * the service's answer in a dialog.
 */
package com.telvato.kimlikoku.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.telvato.kimlikoku.R;
import com.telvato.kimlikoku.api.KPSApiService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IdCardDisplayActivity extends AppCompatActivity {
    private static final String TAG = "IdCardDisplayActivity";
    /**
     * Request code for the ON side. It picks the file-name prefix in createImageFile and the
     * ImageView and fields filled in onActivityResult, so it must stay distinct from
     * REQUEST_IMAGE_CAPTURE_ARKA.
     */
    private static final int REQUEST_IMAGE_CAPTURE_ON = 1001;
    private static final int REQUEST_IMAGE_CAPTURE_ARKA = 1002;
    /**
     * Absolute path of the file the camera writes to. It is set in createImageFile before the
     * camera starts and saved in the bundle so a recreated activity can still read the result. It
     * is reset to null once a capture is decoded.
     */
    private String currentPhotoPath;
    private ImageView ivKimlikOn;
    private ImageView ivKimlikArka;
    /**
     * Full-resolution decoded captures. The ImageViews may hold a smaller copy, while these keep
     * the original pixels.
     */
    private Bitmap kimlikOnBitmap;
    private Bitmap kimlikArkaBitmap;
    /**
     * Quality-100 JPEG Base64 of each full-size capture, passed as-is into the verification
     * request; null until that side is photographed.
     */
    private String kimlikOnBase64;
    private String kimlikArkaBase64;
    private String name;
    private String surname;
    private String personalNumber;
    private String gender;
    private String birthDate;
    private String expiryDate;
    private String serialNumber;
    /**
     * Parent names are never read from the intent. They stay null until restored from the bundle
     * or typed in edit mode and saved; after a save they may be empty strings.
     */
    private String motherName;
    private String fatherName;
    private EditText etName;
    private EditText etSurname;
    private EditText etTcNumber;
    private EditText etSerialNumber;
    private EditText etBirthDate;
    private EditText etGender;
    private EditText etExpiryDate;
    private EditText etMotherName;
    private EditText etFatherName;
    private Button btnEdit;
    private Button btnSave;
    private Button btnVerifyKPS;
    /**
     * Kept as a field so the service callback can dismiss the dialog shown before the call.
     */
    private ProgressDialog progressDialog;
    /**
     * Saved in the bundle so onCreate can reopen the editable state after recreation.
     */
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_display);

        // Hide the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Intent extras are read first and are overwritten below when a saved bundle exists. The
        // photo extra is not saved, so it always comes from the intent.
        Intent intent = getIntent();

        // Retrieve data from intent
        name = intent.getStringExtra("name");
        surname = intent.getStringExtra("surname");
        personalNumber = intent.getStringExtra("personalNumber");
        gender = intent.getStringExtra("gender");
        birthDate = intent.getStringExtra("birthDate");
        expiryDate = intent.getStringExtra("expiryDate");
        serialNumber = intent.getStringExtra("serialNumber");
        String photoBase64 = intent.getStringExtra("photo");

        // A recreated screen (rotation, or the process killed while the camera is in front) takes
        // back the pending capture and the saved data, not the intent's
        if (savedInstanceState != null) {
            // Without this path, the result of a capture started before recreation would fall into
            // the null-path branch of onActivityResult.
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            name = savedInstanceState.getString("name");
            surname = savedInstanceState.getString("surname");
            personalNumber = savedInstanceState.getString("personalNumber");
            gender = savedInstanceState.getString("gender");
            birthDate = savedInstanceState.getString("birthDate");
            expiryDate = savedInstanceState.getString("expiryDate");
            serialNumber = savedInstanceState.getString("serialNumber");
            motherName = savedInstanceState.getString("motherName");
            fatherName = savedInstanceState.getString("fatherName");
        }

        // Initialize EditText fields
        etName = findViewById(R.id.nameText);
        etSurname = findViewById(R.id.surnameText);
        etTcNumber = findViewById(R.id.tcNumberText);
        etSerialNumber = findViewById(R.id.serialNumberText);
        etBirthDate = findViewById(R.id.birthDateText);
        etGender = findViewById(R.id.genderText);
        etExpiryDate = findViewById(R.id.expiryDateText);
        etMotherName = findViewById(R.id.motherNameText);
        etFatherName = findViewById(R.id.fatherNameText);

        // Initialize buttons
        btnEdit = findViewById(R.id.btnEdit);
        btnSave = findViewById(R.id.btnSave);
        btnVerifyKPS = findViewById(R.id.btnVerifyKPS);

        // Initialize ImageViews for kimlik photos
        ivKimlikOn = findViewById(R.id.ivKimlikOn);
        ivKimlikArka = findViewById(R.id.ivKimlikArka);

        // Add click listeners to take photos of ID card
        ivKimlikOn.setOnClickListener(v -> dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_ON));
        ivKimlikArka.setOnClickListener(v -> dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_ARKA));

        // Display all retrieved data
        displayPersonDetails(name, surname, personalNumber, gender, birthDate, expiryDate, serialNumber);

        // An absent or empty photo extra leaves the photo view at its layout default.
        if (photoBase64 != null && !photoBase64.isEmpty()) {
            displayPhoto(photoBase64);
        }

        // Set up button click listeners
        btnEdit.setOnClickListener(v -> enableEditMode());
        btnSave.setOnClickListener(v -> saveAndVerify());
        btnVerifyKPS.setOnClickListener(v -> verifyWithKPS());

        // Set up scan again button
        Button scanAgainButton = findViewById(R.id.newScanButton);
        // CLEAR_TOP removes activities above an existing MainActivity in the task. finish then
        // drops this screen, and the fade animation replaces the default transition for that
        // switch.
        scanAgainButton.setOnClickListener(v -> {
            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        // Edit mode is restored last, after every view and listener is in place, because
        // enableEditMode touches the fields and buttons.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isEditMode")) {
            enableEditMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value restored in onCreate is written here under the same key, so a key added on
        // one side must be added on the other. Captured bitmaps and their Base64 are not stored in
        // the bundle.
        outState.putString("currentPhotoPath", currentPhotoPath);
        outState.putString("name", name);
        outState.putString("surname", surname);
        outState.putString("personalNumber", personalNumber);
        outState.putString("gender", gender);
        outState.putString("birthDate", birthDate);
        outState.putString("expiryDate", expiryDate);
        outState.putString("serialNumber", serialNumber);
        outState.putString("motherName", motherName);
        outState.putString("fatherName", fatherName);
        outState.putBoolean("isEditMode", isEditMode);
    }

    /**
     * Starts an intent to capture an image using the device's camera
     */
    private void dispatchTakePictureIntent(int requestCode) {
        // The camera writes to the file URI given as EXTRA_OUTPUT, so onActivityResult reads the
        // image from currentPhotoPath rather than from the returned intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also sets currentPhotoPath, so it must run before the camera is
                // started.
                photoFile = createImageFile(requestCode);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Error occurred while creating the File", ex);
                Snackbar.make(findViewById(android.R.id.content), "Fotoğraf dosyası oluşturulamadı", Snackbar.LENGTH_SHORT).show();
                return;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus .fileprovider. It has to match a
                // FileProvider declared for the app, or getUriForFile throws instead of returning
                // a URI.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // requestCode comes back unchanged in onActivityResult and tells which side the
                // capture belongs to.
                startActivityForResult(takePictureIntent, requestCode);
            }
        } else {
            // Reached when no installed app answers ACTION_IMAGE_CAPTURE.
            Snackbar.make(findViewById(android.R.id.content), "Kamera uygulaması bulunamadı", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates an image file for the captured photo
     */
    private File createImageFile(int requestCode) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The ON request gets KIMLIK_ON_ plus the yyyyMMdd_HHmmss stamp and an underscore. Any
        // other code gets the ARKA prefix.
        String imageFileName = requestCode == REQUEST_IMAGE_CAPTURE_ON ?
                "KIMLIK_ON_" + timeStamp + "_" :
                "KIMLIK_ARKA_" + timeStamp + "_";

        // App-specific external pictures directory; the FileProvider path configuration has to
        // include it for getUriForFile to accept files here.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a generated string between prefix and suffix, so two captures
        // within the same second still get different files. The file is created empty for the
        // camera to fill.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path for later use
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Handles the result from the camera activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled captures and other request codes fall through, leaving currentPhotoPath and
        // any temp file as they were.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_IMAGE_CAPTURE_ON || requestCode == REQUEST_IMAGE_CAPTURE_ARKA)) {
            // Get the photo file and convert to Base64
            if (currentPhotoPath != null) {
                File photoFile = new File(currentPhotoPath);
                // If the file does not exist, nothing is shown or logged.
                if (photoFile.exists()) {
                    // Bitmap'i en yüksek kalitede decode et
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 uses four bytes per pixel, so a 4000x3000 capture takes about
                    // 48,000,000 bytes in memory before any scaling.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888; // En yüksek kalite

                    Bitmap photoBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
                    if (photoBitmap != null) {
                        // Sadece gereken yerde ölçeklendir
                        // Görüntüleme için maksimum boyut
                        int maxDimension = 800;
                        Bitmap displayBitmap;

                        // Only the display copy is scaled. For 4000x3000, scale = min(800/4000,
                        // 800/3000) = 0.2, so the view gets 800x600; a 640x480 photo is shown
                        // unchanged.
                        if (photoBitmap.getWidth() > maxDimension || photoBitmap.getHeight() > maxDimension) {
                            // Aspect ratio koruyarak ölçeklendir
                            float scale = Math.min(
                                (float) maxDimension / photoBitmap.getWidth(),
                                (float) maxDimension / photoBitmap.getHeight()
                            );
                            int newWidth = Math.round(photoBitmap.getWidth() * scale);
                            int newHeight = Math.round(photoBitmap.getHeight() * scale);
                            // The last argument turns on filtering, which smooths the downscaled
                            // image.
                            displayBitmap = Bitmap.createScaledBitmap(photoBitmap, newWidth, newHeight, true);
                        } else {
                            displayBitmap = photoBitmap;
                        }

                        // Kimlik ön yüz veya arka yüz için farklı ImageView'lere yerleştir
                        if (requestCode == REQUEST_IMAGE_CAPTURE_ON) {
                            // The full-size bitmap is kept and encoded, so the request carries the
                            // camera's resolution rather than the 800-pixel view copy.
                            kimlikOnBitmap = photoBitmap; // Gerçek bitmap'i kaydet
                            ivKimlikOn.setImageBitmap(displayBitmap); // Görüntüleme için küçük versiyon
                            // 100% JPEG kalitesi
                            kimlikOnBase64 = bitmapToBase64(photoBitmap);
                            Log.d(TAG, "Kimlik ön yüz fotoğrafı çekildi - Çözünürlük: " + photoBitmap.getWidth() + "x" + photoBitmap.getHeight() + " (100% kalite)");
                        } else if (requestCode == REQUEST_IMAGE_CAPTURE_ARKA) {
                            kimlikArkaBitmap = photoBitmap; // Gerçek bitmap'i kaydet
                            ivKimlikArka.setImageBitmap(displayBitmap); // Görüntüleme için küçük versiyon
                            // 100% JPEG kalitesi
                            kimlikArkaBase64 = bitmapToBase64(photoBitmap);
                            Log.d(TAG, "Kimlik arka yüz fotoğrafı çekildi - Çözünürlük: " + photoBitmap.getWidth() + "x" + photoBitmap.getHeight() + " (100% kalite)");
                        }

                        // Clean up the temporary file
                        photoFile.delete();
                        currentPhotoPath = null;
                    } else {
                        // On decode failure the file and currentPhotoPath stay; the next capture
                        // replaces currentPhotoPath with a new file.
                        Log.e(TAG, "Bitmap decode edilemedi");
                        Snackbar.make(findViewById(android.R.id.content), "Fotoğraf okunamadı", Snackbar.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.e(TAG, "Photo path is null");
                Snackbar.make(findViewById(android.R.id.content), "Fotoğraf yolu bulunamadı", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Verifies the extracted ID card data with KPS service
     */
    private void verifyWithKPS() {
        // Runs from the verify button and from proceedToKPS. It uses the person fields as they are
        // at that moment, not the EditText contents.
        Log.d(TAG, "========== VERIFY WITH KPS STARTED ==========");

        // Get API credentials from settings
        String hostname = SettingsActivity.getHostname(this);
        String apiKey = SettingsActivity.getApiKey(this);

        // DEBUG: Log the values
        Log.d(TAG, "📋 Retrieved Settings:");
        Log.d(TAG, "  - Hostname: " + hostname);
        Log.d(TAG, "  - API Key Length: " + apiKey.length());
        Log.d(TAG, "  - API Key set: " + !apiKey.isEmpty());

        // If either value is empty, the method stops here and offers to open SettingsActivity; no
        // request is built.
        if (hostname.isEmpty() || apiKey.isEmpty()) {
            Log.w(TAG, "⚠️ Settings not configured!");
            new AlertDialog.Builder(this)
                    .setTitle("Ayarlar Gerekli")
                    .setMessage("KPS doğrulama için önce API ayarlarını yapılandırmanız gerekiyor.\n\n" +
                               "Ayarlar sayfasına gitmek ister misiniz?")
                    .setPositiveButton("Ayarlara Git", (dialog, which) -> {
                        Intent intent = new Intent(this, SettingsActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton("İptal", null)
                    .show();
            return;
        }

        // DEBUG: Log person data, masked
        Log.d(TAG, "📋 Person Data (from NFC):");
        Log.d(TAG, "  - Name: ***");
        Log.d(TAG, "  - Surname: ***");
        Log.d(TAG, "  - Personal Number (TC): ***");
        Log.d(TAG, "  - Birth Date (original): ***");
        Log.d(TAG, "  - Serial Number: ***");

        // Format birth date from "yyyy-MM-dd" or "dd.MM.yyyy" to "yyyy-MM-dd"
        String formattedBirthDate = convertDateToApiFormat(formatDate(birthDate));
        // A null result means the date did not parse as dd.MM.yyyy, and the request is not sent.
        if (formattedBirthDate == null) {
            Log.e(TAG, "❌ Birth date format conversion failed!");
            Snackbar.make(findViewById(android.R.id.content), "Doğum tarihi formatı hatalı",
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "  - Birth Date (formatted for API): ***");

        // Convert gender from M/F (or the shown Erkek/Kadın) to API format (E/K)
        String apiGender = null;
        // After a save the field holds what the gender EditText showed, usually Erkek or Kadın,
        // while untouched data keeps the intent's value such as M or F. Both forms map to E or K,
        // and any other value sends a null gender.
        if (gender != null) {
            if (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("MALE") || gender.equalsIgnoreCase("Erkek")) {
                apiGender = "E";
            } else if (gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("FEMALE") || gender.equalsIgnoreCase("Kadın")) {
                apiGender = "K";
            }
        }
        Log.d(TAG, "  - Gender (original): " + gender);
        Log.d(TAG, "  - Gender (for API): " + apiGender);

        // Get referenceId from SharedPreferences if available
        SharedPreferences prefs = getSharedPreferences("KPSSettings", MODE_PRIVATE);
        // ref_id is optional; when the preference is absent, null goes into the request.
        String referenceId = prefs.getString("ref_id", null);
        if (referenceId != null) {
            Log.d(TAG, "  - Reference ID (from deep link): " + referenceId);
        }

        // Prepare verification request
        KPSApiService.VerificationRequest request = new KPSApiService.VerificationRequest(
                personalNumber, // TC kimlik numarası
                name,
                surname,
                formattedBirthDate,
                serialNumber,
                apiGender, // gender in API format (E or K)
                motherName, // nullable - annenin adı
                fatherName, // nullable - babanın adı
                referenceId, // optional - from deep link, null if not from deep link
                kimlikOnBase64, // kimlik ön yüz fotoğrafı (Base64)
                kimlikArkaBase64 // kimlik arka yüz fotoğrafı (Base64)
        );

        Log.d(TAG, "✅ KPS Verification Request prepared, calling API...");

        // Show progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("KPS ile doğrulanıyor...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Call the API
        KPSApiService apiService = new KPSApiService(hostname, apiKey, request, result -> {
            Log.d(TAG, "========== KPS API CALLBACK RECEIVED ==========");
            Log.d(TAG, "  - Success: " + result.success);
            Log.d(TAG, "  - Verified: " + result.verified);
            Log.d(TAG, "  - Message: " + result.message);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            showVerificationResult(result);
        });
        apiService.execute();
    }

    /**
     * Shows a dialog with the KPS verification result
     */
    private void showVerificationResult(KPSApiService.VerificationResult result) {
        String message;
        String title;

        // success with verified false means the service answered but did not confirm the data.
        // Without success the error branch is taken, whatever verified holds.
        if (result.success && result.verified) {
            title = "✅ Kimlik Doğrulandı";
            message = "Bu kimlik KPS sisteminde geçerlidir.\n\n" + result.message;
        } else if (result.success && !result.verified) {
            title = "❌ Kimlik Doğrulanamadı";
            message = "Bu kimlik KPS sisteminde doğrulanamadı.\n\n" + result.message;
        } else {
            title = "⚠️ Hata";
            message = "Doğrulama sırasında bir hata oluştu:\n\n" + result.message;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Tamam", null)
                .show();
    }

    /**
     * Enables edit mode for all EditText fields
     */
    private void enableEditMode() {
        // Unlocking a field needs setEnabled, setFocusable and setFocusableInTouchMode together.
        // disableEditMode reverses each of them in the same way.
        isEditMode = true;
        Log.d(TAG, "✏️ Edit mode enabled");

        // Enable all EditText fields
        etName.setEnabled(true);
        etSurname.setEnabled(true);
        etTcNumber.setEnabled(true);
        etSerialNumber.setEnabled(true);
        etBirthDate.setEnabled(true);
        etGender.setEnabled(true);
        etExpiryDate.setEnabled(true);
        etMotherName.setEnabled(true);
        etFatherName.setEnabled(true);

        // Make them focusable
        etName.setFocusable(true);
        etSurname.setFocusable(true);
        etTcNumber.setFocusable(true);
        etSerialNumber.setFocusable(true);
        etBirthDate.setFocusable(true);
        etGender.setFocusable(true);
        etExpiryDate.setFocusable(true);
        etMotherName.setFocusable(true);
        etFatherName.setFocusable(true);

        etName.setFocusableInTouchMode(true);
        etSurname.setFocusableInTouchMode(true);
        etTcNumber.setFocusableInTouchMode(true);
        etSerialNumber.setFocusableInTouchMode(true);
        etBirthDate.setFocusableInTouchMode(true);
        etGender.setFocusableInTouchMode(true);
        etExpiryDate.setFocusableInTouchMode(true);
        etMotherName.setFocusableInTouchMode(true);
        etFatherName.setFocusableInTouchMode(true);

        // Change background to indicate editable state
        etName.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etSurname.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etTcNumber.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etSerialNumber.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etBirthDate.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etGender.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etExpiryDate.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etMotherName.setBackgroundResource(R.drawable.bg_edit_text_enabled);
        etFatherName.setBackgroundResource(R.drawable.bg_edit_text_enabled);

        // Update button visibility
        btnEdit.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        btnVerifyKPS.setVisibility(View.GONE);

        Snackbar.make(findViewById(android.R.id.content), R.string.edit_mode_hint, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Saves edited data and validates required fields before KPS verification
     */
    private void saveAndVerify() {
        Log.d(TAG, "💾 Save button clicked, reading values...");

        // Read and update all values from EditText fields
        name = etName.getText().toString().trim();
        surname = etSurname.getText().toString().trim();
        personalNumber = etTcNumber.getText().toString().trim();
        serialNumber = etSerialNumber.getText().toString().trim();
        birthDate = etBirthDate.getText().toString().trim();
        gender = etGender.getText().toString().trim();
        expiryDate = etExpiryDate.getText().toString().trim();
        motherName = etMotherName.getText().toString().trim();
        fatherName = etFatherName.getText().toString().trim();

        // Validate required fields
        if (name.isEmpty() || surname.isEmpty() || personalNumber.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.validation_required_fields,
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Warn if parent names are missing
        if (motherName.isEmpty() || fatherName.isEmpty()) {
            // Continue calls proceedToKPS; the negative button just closes the dialog and leaves
            // edit mode on.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.validation_parent_names_title)
                    .setMessage(R.string.validation_parent_names_message)
                    .setPositiveButton(R.string.continue_anyway, (dialog, which) -> {
                        // Proceed to KPS verification
                        proceedToKPS();
                    })
                    .setNegativeButton(R.string.let_me_enter, null)
                    .show();
        } else {
            // All fields filled, proceed to KPS
            proceedToKPS();
        }
    }

    /**
     * Saves changes and proceeds to KPS verification
     */
    private void proceedToKPS() {
        // Edit mode is closed before verifyWithKPS runs, so it stays closed even when verification
        // stops early for missing settings or a bad date.
        Log.d(TAG, "✓ Data saved, proceeding to KPS verification");

        // Disable edit mode
        disableEditMode();

        // Trigger KPS verification
        verifyWithKPS();
    }

    /**
     * Disables edit mode for all EditText fields
     */
    private void disableEditMode() {
        // Mirrors enableEditMode for every field, background and button.
        isEditMode = false;
        Log.d(TAG, "🔒 Edit mode disabled");

        // Disable all EditText fields
        etName.setEnabled(false);
        etSurname.setEnabled(false);
        etTcNumber.setEnabled(false);
        etSerialNumber.setEnabled(false);
        etBirthDate.setEnabled(false);
        etGender.setEnabled(false);
        etExpiryDate.setEnabled(false);
        etMotherName.setEnabled(false);
        etFatherName.setEnabled(false);

        // Make them non-focusable
        etName.setFocusable(false);
        etSurname.setFocusable(false);
        etTcNumber.setFocusable(false);
        etSerialNumber.setFocusable(false);
        etBirthDate.setFocusable(false);
        etGender.setFocusable(false);
        etExpiryDate.setFocusable(false);
        etMotherName.setFocusable(false);
        etFatherName.setFocusable(false);

        etName.setFocusableInTouchMode(false);
        etSurname.setFocusableInTouchMode(false);
        etTcNumber.setFocusableInTouchMode(false);
        etSerialNumber.setFocusableInTouchMode(false);
        etBirthDate.setFocusableInTouchMode(false);
        etGender.setFocusableInTouchMode(false);
        etExpiryDate.setFocusableInTouchMode(false);
        etMotherName.setFocusableInTouchMode(false);
        etFatherName.setFocusableInTouchMode(false);

        // Change background back to original
        etName.setBackgroundResource(R.drawable.bg_edit_text);
        etSurname.setBackgroundResource(R.drawable.bg_edit_text);
        etTcNumber.setBackgroundResource(R.drawable.bg_edit_text);
        etSerialNumber.setBackgroundResource(R.drawable.bg_edit_text);
        etBirthDate.setBackgroundResource(R.drawable.bg_edit_text);
        etGender.setBackgroundResource(R.drawable.bg_edit_text);
        etExpiryDate.setBackgroundResource(R.drawable.bg_edit_text);
        etMotherName.setBackgroundResource(R.drawable.bg_edit_text);
        etFatherName.setBackgroundResource(R.drawable.bg_edit_text);

        // Update button visibility
        btnEdit.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
        // Back in view mode, Verify sends the values last saved into the fields.
        btnVerifyKPS.setVisibility(View.VISIBLE);
    }

    /**
     * Converts date from "dd.MM.yyyy" to "yyyy-MM-dd" format for API
     */
    private String convertDateToApiFormat(String date) {
        try {
            // The parser keeps SimpleDateFormat's default lenient mode, so an out-of-range day
            // rolls over: 31.02.1990 becomes 1990-03-03. A ParseException becomes null for the
            // caller to handle.
            SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date parsedDate = inputFormat.parse(date);
            return parsedDate != null ? outputFormat.format(parsedDate) : null;
        } catch (ParseException e) {
            Log.e(TAG, "Date conversion error at offset " + e.getErrorOffset());
            return null;
        }
    }

    /**
     * Displays all personal details in their EditText fields
     */
    private void displayPersonDetails(String name, String surname, String personalNumber, String gender, String birthDate, String expiryDate, String serialNumber) {
        // TC Kimlik No
        if (personalNumber != null && !personalNumber.isEmpty()) {
            etTcNumber.setText(personalNumber);
        }

        // Name (Ad)
        if (name != null) {
            etName.setText(name);
        }

        // Surname (Soyad)
        if (surname != null) {
            etSurname.setText(surname);
        }

        // Birth Date (Doğum Tarihi)
        if (birthDate != null) {
            // Dates are shown as dd.MM.yyyy; a value that is not yyyy-MM-dd is shown as received.
            etBirthDate.setText(formatDate(birthDate));
        }

        // Gender (Cinsiyet)
        if (gender != null) {
            // Normalize gender display
            if (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("MALE")) {
                etGender.setText("Erkek");
            } else if (gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("FEMALE")) {
                etGender.setText("Kadın");
            } else {
                // Unknown gender codes are shown as received.
                etGender.setText(gender);
            }
        }

        // Serial Number (Seri No)
        if (serialNumber != null) {
            etSerialNumber.setText(serialNumber);
        }

        // Expiry Date (Geçerlilik Tarihi)
        if (expiryDate != null) {
            etExpiryDate.setText(formatDate(expiryDate));
        }
    }

    /**
     * Decodes and displays the Base64 photo
     */
    private void displayPhoto(String base64Photo) {
        try {
            // Base64.DEFAULT accepts line breaks in the input. Malformed Base64 throws
            // IllegalArgumentException, and the catch only prints it, so the screen keeps going
            // without a photo.
            byte[] photoData = Base64.decode(base64Photo, Base64.DEFAULT);
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            ImageView photoImageView = findViewById(R.id.photoImageView);
            photoImageView.setImageBitmap(photoBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats date from yyyy-MM-dd to dd.MM.yyyy
     */
    private String formatDate(String inputDate) {
        // Null or empty input is returned as is. A string that does not parse as yyyy-MM-dd is
        // returned unchanged too, e.g. 17.05.1990 stays 17.05.1990.
        if (inputDate == null || inputDate.isEmpty()) {
            return inputDate;
        }

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            Date date = inputFormat.parse(inputDate);
            return date != null ? outputFormat.format(date) : inputDate;
        } catch (ParseException e) {
            return inputDate;
        }
    }


    /**
     * Compresses the bitmap to reduce its size
     */
    private Bitmap compressBitmap(Bitmap original, int maxWidth, int quality) {
        // Returns a bitmap decoded from a JPEG round trip, so the compression loss ends up in its
        // pixels. Only the width is bounded by maxWidth.
        if (original == null) {
            return null;
        }

        int width = original.getWidth();
        int height = original.getHeight();

        // Calculate new dimensions
        if (width <= maxWidth) {
            // No need to resize
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            original.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            byte[] compressedData = stream.toByteArray();
            return BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length);
        }

        // Calculate new height maintaining aspect ratio
        float ratio = (float) maxWidth / width;
        int newHeight = Math.round(height * ratio);

        // Create scaled bitmap
        Bitmap scaled = Bitmap.createScaledBitmap(original, maxWidth, newHeight, true);

        // Compress to JPEG
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] compressedData = stream.toByteArray();

        return BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length);
    }

    /**
     * Converts a Bitmap to Base64 string
     */
    private String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 100% JPEG kalitesi
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // NO_WRAP yields a single line without line breaks. Any exception during compression
            // returns null, the same value as a side that was never captured.
            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Error converting bitmap to base64: " + e.getMessage());
            return null;
        }
    }
}
