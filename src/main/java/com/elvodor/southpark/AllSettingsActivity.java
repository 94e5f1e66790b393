package com.elvodor.southpark;

import android.app.Activity;

/** SKELETON: to be filled (issue 5). */
public class AllSettingsActivity extends Activity {
}
