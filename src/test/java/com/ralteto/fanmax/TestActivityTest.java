/*
 * Checks that TestActivity inflates a layout whose test_textview shows the test string.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/** TestActivity shows its layout. */
public class TestActivityTest extends FanMaxTestBase {

    @Test
    public void shows_its_layout() {
        TestActivity test = open(TestActivity.class, new Intent());
        assertEquals(app.getString(R.string.test), ((TextView) test.findViewById(R.id.test_textview)).getText().toString());
    }
}
