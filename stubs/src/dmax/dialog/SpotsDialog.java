// Stand-in for dmax.dialog.SpotsDialog: the registry serves the library only in versions without
// SpotsDialog.Builder, so this is a plain progress dialog that shows the builder's message.
package dmax.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class SpotsDialog extends ProgressDialog {

    private SpotsDialog(Context context, CharSequence message) {
        super(context);
        setMessage(message);
    }

    public static class Builder {
        private Context context;
        private CharSequence message;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Unlike the library's builder, this one has no theme or cancelable setters, so the dialog
         * keeps ProgressDialog's default theme and cancel behaviour.
         */
        public AlertDialog build() {
            return new SpotsDialog(context, message);
        }
    }
}
