/*
 * Shows a contact screen that writes a version label plus a fixed version number into a text view,
 * closes itself from the back handler, and opens an app chooser for sending mail to the address
 * held in string resources.
 */
package com.galdaro.information.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdaro.information.R;

public class ContactActivity extends AppCompatActivity {

    private TextView version_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        version_text = findViewById(R.id.contact_app_version);
        String versionLabel = getResources().getString(R.string.contact_app_version);
        // The resource label and the hard-coded number are joined with one space between them.
        String current_version = versionLabel + " 1.0.13.53";

        version_text.setText(current_version);
    }

    public void onClickBackButton(View view) {
        finish();
    }

    public void onClickSendMail(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI narrows the chooser to apps that handle mail addresses.
        intent.setData(Uri.parse("mailto:"+getResources().getString( R.string.contact_email_address)));
        startActivity(Intent.createChooser(intent,getResources().getString( R.string.contact_selector)));
    }
}
