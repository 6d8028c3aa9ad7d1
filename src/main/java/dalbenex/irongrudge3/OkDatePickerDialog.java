/*
 * Builds a date picker dialog whose positive button is relabelled with the fixed text "OK" and
 * whose negative button gets an empty label, with the dialog itself as the click listener for
 * both.
 */
package dalbenex.irongrudge3;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

public class OkDatePickerDialog extends DatePickerDialog {

    public OkDatePickerDialog(final Context context, final int theme, final OnDateSetListener callBack, final int year,
            final int monthOfYear, final int dayOfMonth) {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
        this.setButton(DialogInterface.BUTTON_POSITIVE, "OK", this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, "", this);
    }
}
