/*
 * Finishes in onCreate without setting a layout, so starting it only brings about the effect of
 * the intent flags its caller uses.
 */
package com.fenvalix.ddc.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started with NEW_TASK and CLEAR_TOP right after a challenge starts, once the home screen has
 * finished. It shows nothing and finishes at once, so the app's task closes and the lock shows.
 */
public class ClearTopAndFinishActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
