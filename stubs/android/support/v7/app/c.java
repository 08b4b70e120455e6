/*
 * Stand-in for the support library's AlertDialog (class c), with its builder c.a under the
 * names that the app calls: the builder makes a framework AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable(true): back closes the dialog, through its cancel listener. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** setView */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton, labelled OK */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton, labelled Cancel */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
