/*
 * An activity whose only behavior is to show the activity_test layout when it is created.
 */
package com.ralteto.fanmax;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
