/*
 * Full-screen splash dialog that cannot be cancelled, showing the app version and a circular
 * progress indicator that the host advances as loading steps finish. onCreateDialog builds a black
 * window with no title that fills the screen. onCreateView inflates the layout and starts the
 * progress at 10, and onResume reports the screen to analytics.
 */
package org.braviria.nice.fragment.dialog;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;

public class LoadingDialogFragment extends DialogFragment {

    private static final  String URI = "Accueil/Chargement";
    private DonutProgress mProgressBar;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Back and outside taps cannot close it, so the host must dismiss it when loading ends.
        setCancelable( false );
    }

    @Override
    public void onResume() {
        super.onResume();

        NiceAirportApplication app = (NiceAirportApplication) getActivity().getApplication();
        app.gaSendScreen( URI );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.loading, container, false );


        //Display version of the app
        // get package manager object
        PackageManager packageManager = getActivity().getPackageManager();
        TextView tv = (TextView) view.findViewById( R.id.version_number );
        try {
            //get package info
            //0 as flag means we want to get basic package info.
            //getPackageName method returns name defined in the project's manifest file.
            PackageInfo packageInfo =
                    packageManager.getPackageInfo( getActivity().getPackageName(), 0 );

            // Shown as versionName, a colon, then versionCode; if the package lookup fails, the
            // text view keeps its layout value.
            String version = packageInfo.versionName + ":" + packageInfo.versionCode;
            tv.setText( version );
            // set version on the textview created.
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        //update progress
        mProgressBar = (DonutProgress) view.findViewById( R.id.loading_progress );
        // The progress bar is new here, so this sets the starting value of 10; each later
        // updateProgress call adds to it.
        updateProgress( 10 );
        return view;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        LinearLayout root = new LinearLayout( getActivity() );
        root.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

        Dialog dialog = super.onCreateDialog( savedInstanceState );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( root );
        // The opaque black background and match-parent window size make the dialog cover the whole
        // screen; the title feature had to be removed before setting the content, as Android
        // requires.
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( 0xFF000000 ) );
        dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        return dialog;
    }

    /**
     * Augmente la progression du chargement d'une certaine proportion
     * @param progress Pourcentage à ajouter à la progression
     */
    public void updateProgress( int progress ) {

        // Progress adds up: after the first 10, calls with 10 and then 25 give 45. Calls made
        // before the view exists are dropped.
        if (mProgressBar != null) mProgressBar.setProgress( mProgressBar.getProgress() + progress );
    }
}
