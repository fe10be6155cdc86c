/*
 * Keeps the verification server address and API key in the private "KPSSettings" preferences and
 * lets the user edit them. The two static getters read that store for other screens and default to
 * "", so a caller can test for emptiness without a null check. The screen fills its two fields
 * from those same getters, and Save writes the trimmed text back and closes.
 */
package com.telvato.kimlikoku.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telvato.kimlikoku.R;

/**
 * The KPS server address (such as https://host/) and API key that verification reads, stored in
 * the "KPSSettings" preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    /** Never null: "" when unset. */
    public static String getHostname(Context context) {
        return prefs(context).getString("hostname", "");
    }

    /** Never null: "" when unset. */
    public static String getApiKey(Context context) {
        return prefs(context).getString("api_key", "");
    }

    private static SharedPreferences prefs(Context context) {
        // "KPSSettings" is the same preferences name MainActivity writes a deep link's ref_id
        // into, so the address, the key and the reference share one store.
        return context.getSharedPreferences("KPSSettings", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        EditText etHostname = findViewById(R.id.etHostname);
        EditText etApiKey = findViewById(R.id.etApiKey);
        etHostname.setText(getHostname(this));
        etApiKey.setText(getApiKey(this));

        findViewById(R.id.btnSaveSettings).setOnClickListener(v -> {
            prefs(this).edit()
                    .putString("hostname", etHostname.getText().toString().trim())
                    .putString("api_key", etApiKey.getText().toString().trim())
                    .apply();
            finish();
        });
    }
}
