/*
 * Shows a static legal-notices layout whose back button handler just finishes the activity.
 */
package com.galdaro.information.Activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galdaro.information.R;

public class MentionsLegalsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mentions_legals);
    }

    /**
     * The view argument is not read.
     */
    public void onClickBackButton(View view) {
        finish();
    }
}
