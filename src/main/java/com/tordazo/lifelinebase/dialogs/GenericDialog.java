/*
 * Builds a two-button alert from the params map given to newInstance: text is the message, button0
 * labels the negative and button1 the positive button, and a click hands 0 or 1 to the optional
 * callback.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;

/**
 * A message with two answers: button0 answers 0 and button1 answers 1.
 */
public class GenericDialog extends DialogFragment
{
    public interface Callback
    {
        void callback(int result);
    }

    private HashMap<String, Object> params;

    /**
     * Reads "text", "button0", "button1", "no_cancel" and "callback" from params.
     */
    public static GenericDialog newInstance(HashMap<String, Object> params)
    {
        GenericDialog dialog = new GenericDialog();
        dialog.params = params;
        // Only a Boolean TRUE under no_cancel stops back presses and outside taps from closing it;
        // a missing key or any other value leaves it cancelable.
        dialog.setCancelable(!Boolean.TRUE.equals(params.get("no_cancel")));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setMessage((String) params.get("text"))
                .setNegativeButton((String) params.get("button0"), answer(0))
                .setPositiveButton((String) params.get("button1"), answer(1))
                .create();
    }

    private DialogInterface.OnClickListener answer(final int result)
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Read at click time, so with no callback a click just closes the dialog.
                Callback callback = (Callback) params.get("callback");
                if (callback != null)
                    callback.callback(result);
            }
        };
    }
}
