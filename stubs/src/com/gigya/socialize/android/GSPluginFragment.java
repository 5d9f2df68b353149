// Stand-in for the Gigya screen-set dialog (Gigya is not served by any registry): a plain form
// with an e-mail and a name; signing in opens a session for that account.
package com.gigya.socialize.android;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;

/**
 * A native form with an e-mail field and a name field is shown in place of the hosted screen set,
 * so no password is asked for; only load, error, submit and hide events are reported, and hide
 * comes only with the dismiss call after a sign-in.
 */
public class GSPluginFragment extends DialogFragment {
    GSPluginListener pluginListener;
    GSDialogListener dismissListener;
    GSObject params;
    EditText email;
    EditText name;
    private boolean dismissReported;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        email = new EditText(requireContext());
        email.setId(android.R.id.text1);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        name = new EditText(requireContext());
        name.setId(android.R.id.text2);
        name.setHint("Nome");
        GSObject account = GSAPI.getInstance().account();
        if (account != null) {
            email.setText(account.getObject("profile", new GSObject()).getString("email", ""));
            name.setText(account.getObject("profile", new GSObject()).getString("firstName", ""));
        }
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(email);
        form.addView(name);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle(params.getString("screenSet", "accounts.screenSet"))
            .setView(form)
            .setPositiveButton("Accedi", null)
            .setNegativeButton("Annulla", (d, which) -> reportDismiss(true, null))
            .create();
        dialog.setOnShowListener(d -> {
            pluginListener.onLoad(this, event("load"));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        });
        return dialog;
    }

    /** Signs the form's account in; an empty e-mail is refused with an error event. */
    void submit() {
        String mail = email.getText().toString().trim();
        if (!mail.contains("@")) {
            email.setError("E-mail?");
            pluginListener.onError(this, event("error"));
            return;
        }
        GSAPI.getInstance().signIn(mail, name.getText().toString().trim());
        pluginListener.onEvent(this, event("submit"));
        dismissAllowingStateLoss();
        reportDismiss(false, event("hide"));
    }

    private GSObject event(String name) {
        GSObject event = new GSObject();
        event.put("eventName", name);
        event.put("screen", params.getString("startScreen", null));
        return event;
    }

    private void reportDismiss(boolean cancelled, GSObject event) {
        if (dismissReported) return;
        dismissReported = true;
        dismissListener.onDismiss(cancelled, event);
    }

    @Override
    public void onCancel(android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        reportDismiss(true, null);
    }

    public GSDialogListener getOnDismissListener() { return dismissReported ? null : dismissListener; }
}
