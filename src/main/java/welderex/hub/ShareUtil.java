package welderex.hub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Plain-text sharing through the system share sheet.
 */
public class ShareUtil {

    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        // The share sheet is a system screen, so it needs no launch confirmation.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
