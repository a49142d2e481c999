/*
 * Drives the text field behind NativeManager's keyboard calls. showKeyboard fills the field with
 * the core's text cut to a maximum length, places the cursor, sets the input type and shows the
 * soft keyboard. Typing, Done, Enter and Back are passed back to the core as calls. A third test
 * lays the window out taller than its frame and checks the keyboard height that results.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.kb.mobfree.GameTestCase;
import com.kb.mobfree.R;

import org.junit.Test;

import java.util.List;

public class KeyboardTest extends GameTestCase {

    @Test
    public void theKeyboardTakesTheCoresTextAndReportsTypingEnterAndBack() throws Exception {
        startCore();
        EditTextBackEvent edit = activity.findViewById(R.id.edittextInput);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);

        // A maximum length of 5 cuts "hello world" to "hello", and the cursor sits 2 from its end,
        // at 5 - 2 = 3.
        NativeManager.Instance.showKeyboard(5, "hello world", 2, InputType.TYPE_CLASS_NUMBER);

        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("hello", edit.getText().toString());
        assertEquals(3, edit.getSelectionStart());
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertEquals(5, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());

        edit.setText("42");
        drainCoreCalls();
        List<ShadowNative.Call> typed = ShadowNative.calls("TextEntered");
        // The last TextEntered call carries the whole new text.
        assertArrayEquals(new Object[] {"42"}, typed.get(typed.size() - 1).args);

        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Both the Done action and the Enter key count, so KeyboardEntered is expected twice.
        await("KeyboardEntered", 2);

        // Back, delivered before the input method sees it, reports KeyboardClosed.
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await("KeyboardClosed", 1);

        NativeManager.Instance.cleanKeyboard();
        assertEquals("", edit.getText().toString());
        NativeManager.Instance.showKeyboard(5, "", 0, InputType.TYPE_CLASS_TEXT);
        NativeManager.Instance.hideKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void shorterTextKeepsTheCursorOffsetFromItsEnd() {
        EditTextBackEvent edit = activity.findViewById(R.id.edittextInput);

        NativeManager.Instance.showKeyboard(10, "abcd", 1, InputType.TYPE_CLASS_TEXT);

        assertEquals("abcd", edit.getText().toString());
        // An offset of 1 from the end of four characters puts the cursor at 4 - 1 = 3.
        assertEquals(3, edit.getSelectionStart());
    }

    @Test
    public void anOpenKeyboardIsMeasuredAndReported() throws Exception {
        startCore();
        View root = activity.getWindow().getDecorView();

        // The window grows past the visible frame by the keyboard's height, as when it opens.
        root.layout(0, 0, root.getWidth(), root.getHeight() + 300);
        // Dispatching global layout by hand triggers the measurement: the extra 300 pixels are
        // reported as KeyboardShown and kept as the keyboard height.
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        await("KeyboardShown", 1);
        assertEquals(300, NativeManager.Instance.getKeyboardHeight());
    }
}
