/*
 * Shows a full-width, untitled dialog with a text field and a done button. Tapping done parses the
 * field as an int, passes it to the registered CustomTimeListener if one is set, and closes the
 * dialog.
 */
package com.britenia.zanplayer.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.zms.android.R;

public class CustomTimerDialog extends Dialog implements View.OnClickListener {

    private EditText timeInput;
    private View doneButton;
    private CustomTimeListener listener;

    public CustomTimerDialog(@NonNull Context context) {
        super(context);
        setupViews();
    }

    /**
     * The no-title feature is requested before setContentView because Android rejects window
     * feature requests once content has been added. The width is then widened to match the parent.
     */
    private void setupViews() {
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_timer_custom);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        doneButton = findViewById(R.id.btn_done);
        timeInput = (EditText) findViewById(R.id.custom_time_et);
        doneButton.setOnClickListener(this);
    }

    public void setListener(CustomTimeListener dialogListener) {
        listener = dialogListener;
    }


    /**
     * An empty field reports 0. Text that is not a plain int, or is above Integer.MAX_VALUE, makes
     * parseInt throw before the listener runs or the dialog is dismissed.
     */
    @Override
    public void onClick(View v) {
        String text = timeInput.getText().toString();
        int time = 0;
        if (!TextUtils.isEmpty(text)) {
            time = Integer.parseInt(text);
        }
        if (listener != null) {
            listener.onTimeSet(time);
        }
        dismiss();
    }

    public interface CustomTimeListener {
        public void onTimeSet(int time);
    }
}
