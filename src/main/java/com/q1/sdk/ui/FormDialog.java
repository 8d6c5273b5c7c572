/*
 * The base for the SDK's form dialogs. The constructor resolves title, layout and views by
 * resource name through ResourceIds and wires the submit button to the subclass's submit.
 * Subclasses read fields with text and show a refusal with showReason, and SubmitCallback ties a
 * request to this dialog.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.net.JsonCallback;

import org.json.JSONObject;

/**
 * The SDK's form dialogs: fields, a line for the server's reason and a submit button, looked up
 * by name in the given layout.
 */
abstract class FormDialog extends Dialog {
    private final TextView message;

    FormDialog(Activity activity, String title, String layout) {
        super(activity);
        setTitle(ResourceIds.getStringRes(title));
        setContentView(ResourceIds.getLayoutRes(layout));
        // The layout must contain views named q1_message and q1_submit, since both are looked up
        // and used right away.
        message = findViewById(ResourceIds.getIdRes("q1_message"));
        findViewById(ResourceIds.getIdRes("q1_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    protected abstract void submit();

    String text(String field) {
        // Trimmed, so "  name " is sent as "name" and a field holding only spaces becomes an empty
        // string.
        return ((TextView) findViewById(ResourceIds.getIdRes(field))).getText().toString().trim();
    }

    void showReason(String reason) {
        message.setText(reason);
    }

    /**
     * Closes the dialog when the server accepts the form; a refusal keeps it open with the reason.
     */
    class SubmitCallback extends JsonCallback {
        @Override
        public void onResponse(JSONObject object) {
            super.onResponse(object);
            // An inner class, so dismiss closes the dialog that created this callback.
            dismiss();
        }

        @Override
        public void onError(int code, int subCode) {
            super.onError(code, subCode);
            showReason(getMessage());
        }
    }
}
