/*
 * A small stand-in for the Android support library class AlertDialog, written from the app's
 * callers: a framework AlertDialog, made by its Builder. The Builder's methods keep the one-letter
 * names the callers use.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * setCancelable(true). The dialog is cancelable already, so its cancel listener is heard.
         */
        public Builder a() {
            return this;
        }

        /**
         * setView(View).
         */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /**
         * setPositiveButton(OK, listener).
         */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /**
         * setOnCancelListener(listener).
         */
        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * setMessage(message).
         */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * setNegativeButton(Cancel, listener).
         */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /**
         * create(): the dialog, not yet shown.
         */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
