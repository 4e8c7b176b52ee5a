package com.jalvavik.islamicclassroom;

import android.support.v7.app.AppCompatActivity;

// Opens its own screen, titled by its label in the manifest.
public class ClassActivity extends AppCompatActivity {
}
