/*
 * Alert shown when no data could be loaded, offering to retry or to close the activity.
 */
package org.braviria.nice.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;

public class NoNetworkDialogFragment extends DialogFragment
{

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        // The retry button's listener is the host activity itself, so this dialog only works
        // inside a NiceAirportActivity; the close button finishes that activity rather than just
        // dismissing the dialog.
        builder
                .setMessage( R.string.no_data )
                .setPositiveButton( R.string.retry_bt, (NiceAirportActivity) getActivity() )
                .setNegativeButton( R.string.close_bt,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                getActivity().finish();
                            }
                        } );

        return builder.create();
    }

}
