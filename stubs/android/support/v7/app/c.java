/*
 * Stand-in for the support library's AlertDialog (class c), with its builder c.a under the
 * names that the app calls: the builder sets up a framework AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** setCancelable(true): back closes the dialog, through its cancel listener. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** setView */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setPositiveButton, labelled OK */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton, labelled Cancel */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** create */
        public c b() {
            return dialog;
        }
    }
}
