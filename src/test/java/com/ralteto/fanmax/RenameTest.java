/*
 * Robolectric tests of RenameActivity. The page is opened with a name extra that fills the text
 * field. The tests check three things: a blank name raises an alert with the enter_name string and
 * keeps the page open, a padded name comes back trimmed as the customName result, and cancel
 * returns RESULT_CANCELED. One test reaches the page through ConnectionActivity, so a real fan
 * link exists, and checks that going back drops it. Another checks that a touch below the field
 * hides the soft keyboard while a touch on it does not.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rename page. */
public class RenameTest extends FanMaxTestBase {

    /**
     * Grants permissions before building the activity; is_connected is passed as false for every
     * test that uses this helper.
     */
    private RenameActivity openRename(String name) {
        grantPermissions();
        return open(RenameActivity.class, new Intent().putExtra("name", name).putExtra("is_connected", false));
    }

    @Test
    public void cleared_name_is_refused_with_an_error_and_a_typed_one_is_returned() {
        RenameActivity rename = openRename("FanMax-01");
        EditText field = rename.findViewById(R.id.rename_edittext);
        assertEquals("FanMax-01", field.getText().toString());

        rename.findViewById(R.id.delete_imageview).performClick();
        assertEquals("", field.getText().toString());
        // Three spaces after clearing show that a whitespace-only entry is refused just like an
        // empty one.
        field.setText("   ");
        rename.findViewById(R.id.done_textview).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.enter_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(rename.isFinishing());

        // The result is "Hall" without its spaces, so the page trims the text before returning it.
        field.setText(" Hall ");
        rename.findViewById(R.id.done_textview).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
        assertEquals("Hall", shadowOf(rename).getResultIntent().getStringExtra("customName"));
    }

    @Test
    public void cancel_returns_no_name() {
        RenameActivity rename = openRename("FanMax-01");
        rename.findViewById(R.id.cancel_textview).performClick();
        assertTrue(rename.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rename).getResultCode());
    }

    @Test
    public void back_while_connecting_drops_the_link() throws Exception {
        // Tapping row 0 of the connection page connects to a fan and leads to the rename page,
        // which then hides its cancel button.
        fansInRange();
        tapRow(open(ConnectionActivity.class, new Intent()), 0);
        RenameActivity rename = (RenameActivity) follow();
        assertEquals(View.GONE, rename.findViewById(R.id.cancel_textview).getVisibility());
        assertTrue(Variable.fanMaxComm.isConnected());

        // Back on a page that owns a live link must both disconnect and cancel.
        rename.onBackPressed();
        assertFalse(Variable.fanMaxComm.isConnected());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rename).getResultCode());
    }

    @Test
    public void a_touch_outside_the_field_hides_the_keyboard_and_one_inside_does_not() {
        RenameActivity rename = openRename("FanMax-01");
        EditText field = rename.findViewById(R.id.rename_edittext);
        field.requestFocus();
        shadowOf(rename).setCurrentFocus(field); // Robolectric's window does not report focus itself
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        idle(0);

        int[] at = new int[2];
        field.getLocationInWindow(at);
        // Coordinates come from getLocationInWindow, so the centre of the field is its window
        // position plus half its width and height.
        rename.dispatchTouchEvent(down(at[0] + field.getWidth() / 2f, at[1] + field.getHeight() / 2f));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // The y coordinate is four heights below the field's top. For example, with top 100 and
        // height 50, y is 300 while the field ends at 150, so the touch falls outside it.
        rename.dispatchTouchEvent(down(at[0] + field.getWidth() / 2f, at[1] + field.getHeight() * 4f));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * Builds a single ACTION_DOWN event with its down and event times both set to now and no meta
     * state; the test dispatches it straight to the activity.
     */
    private static MotionEvent down(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }
}
