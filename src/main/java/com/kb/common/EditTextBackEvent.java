package com.kb.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The text field behind the soft keyboard; reports the back key that closes the keyboard, which a
 * plain EditText consumes without telling anyone.
 */
public class EditTextBackEvent extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(EditTextBackEvent ctrl, String text);
    }

    private EditTextImeBackListener mOnImeBack;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is reported, so one back press calls the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
            mOnImeBack.onImeBack(this, getText().toString());
        // The event is still passed on, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
