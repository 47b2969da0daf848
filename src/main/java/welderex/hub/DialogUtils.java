/*
 * Builds and shows modal alert dialogs. createBuilder adds only the buttons whose text and
 * listener are both present. showDialog then sets the title and message on that builder, blocks
 * dismissal by outside touch and by the back key, and shows the dialog, logging any failure
 * instead of throwing.
 */
package welderex.hub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.welderex.log.api.WelderexLogApi;

public class DialogUtils {

    public static AlertDialog.Builder createBuilder(
            final Context context,
            final String title,
            final String negativeButtonText,
            final DialogInterface.OnClickListener negativeListener,
            final String positiveButtonText,
            final DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A button with empty text or a null listener is left off entirely, so passing null for
        // both negative arguments yields a dialog with only a positive button.
        if (!TextUtils.isEmpty(positiveButtonText) && null != positiveListener) {
            builder.setPositiveButton(positiveButtonText, positiveListener);
        }

        if (!TextUtils.isEmpty(negativeButtonText) && null != negativeListener) {
            builder.setNegativeButton(negativeButtonText, negativeListener);
        }
        return builder;
    }

    public static Dialog showDialog(final Context context,
                                    final String title, final String message,
                                    final String negativeButtonText,
                                    final DialogInterface.OnClickListener negativeListener,
                                    final String positiveButtonText,
                                    final DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = createBuilder(context, title, negativeButtonText, negativeListener, positiveButtonText, positiveListener);

        builder.setTitle(title);
        builder.setMessage(message);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Swallow the back key so the dialog can only be closed through its buttons
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning true consumes both the down and up back events; every other key
                // returns false and keeps its default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Any throwable from show is caught and logged, so the caller still gets the dialog
        // object, which may not be on screen.
        try {
            dialog.show();
        } catch (Throwable e) {
            WelderexLogApi.INSTANCE.exception("mspl", e, "showDialog ");
        }

        return dialog;
    }
}
