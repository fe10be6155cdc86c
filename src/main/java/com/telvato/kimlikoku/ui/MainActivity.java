package com.telvato.kimlikoku.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telvato.kimlikoku.R;

/**
 * The launcher. Whatever reads the card's chip starts it with the card data as extras (name,
 * surname, personalNumber, gender, birthDate, expiryDate, serialNumber, photo), and it hands them
 * on to IdCardDisplayActivity. A kimlikoku://verify?ref_id=... link stores its ref_id in the
 * "KPSSettings" preferences, from which verifyWithKPS sends it.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        Intent intent = getIntent();
        Uri link = intent.getData();
        String refId = link != null ? link.getQueryParameter("ref_id") : null;
        if (refId != null) {
            getSharedPreferences("KPSSettings", MODE_PRIVATE).edit().putString("ref_id", refId).apply();
        }

        if (intent.hasExtra("personalNumber")) {
            startActivity(new Intent(this, IdCardDisplayActivity.class).putExtras(intent));
        }
    }
}
