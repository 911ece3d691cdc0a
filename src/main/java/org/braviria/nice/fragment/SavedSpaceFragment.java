/*
 * Shows the parking space stored in the "ParkingPrefsFile" shared preferences (parking name,
 * comment, save date and an optional photo file) and lets the user delete it. If the
 * IS_SPACE_SAVED flag is false when the fragment is created, or once the space has been deleted,
 * the fragment replaces itself with AddSpaceFragment inside parking_space_content_frame. The photo
 * is not decoded in onCreateView: a global layout listener waits until the ImageView has been laid
 * out and then loads a scaled bitmap from _pictureFile. onCreateView sets _pictureFile after
 * registering that listener but before any layout pass runs, so the listener sees the final value.
 */
package org.braviria.nice.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.util.ImageUtils;

public class SavedSpaceFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SavedSpaceFragment";
    private final static String URI = "/Detail_place";

    private ImageView _pictureView;
    private Button _delButton;

    /**
     * Opened in onCreate and used by onCreateView and onClick; the keys are IS_SPACE_SAVED,
     * SPACE_PARK_NAME, SPACE_PIC, SPACE_COM and SPACE_DATE.
     */
    private SharedPreferences _sharedPref;
    /**
     * Set only when SPACE_PIC names a file that exists; while it is null, nothing is decoded and
     * deletion skips the file.
     */
    private File _pictureFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        //Loading shared preferences
        _sharedPref = getActivity().getSharedPreferences("ParkingPrefsFile", Context.MODE_PRIVATE);

        //Check if data have been erased
        if (!_sharedPref.getBoolean("IS_SPACE_SAVED", false))
            replaceByAddFrag();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.parking_space, container, false);

        _delButton = (Button) v.findViewById(R.id.delete_space);
        _delButton.setOnClickListener(this);

        TextView parkName = (TextView) v.findViewById(R.id.parking_name);
        _pictureView = (ImageView) v.findViewById(R.id.space_picture);
        _pictureView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout can run many times; until a picture file is known this does
                        // nothing and stays registered, and after the first decode it unregisters
                        // itself so the bitmap is built only once.
                        if (_pictureFile != null) {
                            Log.d(TAG, "IV WIDTH : " + _pictureView.getWidth());
                            // At layout time the ImageView has its real size, which
                            // getScaledPicture receives together with the file.
                            Bitmap bitmap = ImageUtils.getScaledPicture(_pictureFile, _pictureView);
                            _pictureView.setImageBitmap(bitmap);
                            _pictureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        TextView comment = (TextView) v.findViewById(R.id.comment);
        TextView date = (TextView) v.findViewById(R.id.date);

        Resources res = getResources();

        //Load the saved space infos
        String parkingName = _sharedPref.getString("SPACE_PARK_NAME", res.getString(R.string.no_parking));
        // There is no default here: null means no photo was saved.
        String picPath = _sharedPref.getString("SPACE_PIC", null);
        String com = _sharedPref.getString("SPACE_COM", res.getString(R.string.no_comment));
        // The value is read as milliseconds since the epoch for DateUtils; a missing key gives 0,
        // which formats as the epoch date.
        Long savedDate = _sharedPref.getLong("SPACE_DATE", 0);

        parkName.setText(parkingName);
        comment.setText(com);
        date.setText(res.getString(R.string.space_date_label) + " " + DateUtils.formatDateTime(getActivity(), savedDate, DateUtils.FORMAT_NUMERIC_DATE));
        if (picPath != null) {
            File f = new File(picPath);
            // A saved path whose file no longer exists leaves _pictureFile null, so the ImageView
            // gets no bitmap.
            if (f.exists())
                _pictureFile = f;
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
    }

    @Override
    public void onClick(View v) {

        if (v == _delButton) {

            //Delete stored space
            if (_pictureFile != null)
                _pictureFile.delete();

            // The photo file is deleted first and its result is ignored; then the flag is cleared
            // and every space key is removed in a single synchronous commit, so the stored state
            // is empty before the fragment is swapped.
            SharedPreferences.Editor editor = _sharedPref.edit();
            editor.putBoolean("IS_SPACE_SAVED", false);
            editor.remove("SPACE_PARK_NAME");
            editor.remove("SPACE_PIC");
            editor.remove("SPACE_COM");
            editor.remove("SPACE_DATE");
            editor.commit();

            replaceByAddFrag();

        }
    }

    /**
     * Uses parking_space_content_frame and does not add to the back stack, so Back cannot return
     * to a space that has been deleted or was never saved.
     */
    private void replaceByAddFrag() {

        Fragment fragment = new AddSpaceFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.parking_space_content_frame, fragment);
        transaction.commit();

    }

    /**
     * Returns the full screen path that onResume reports.
     */
    public String getURI() {
        return "Parking/Retrouver_votre_place/Detail_place";
    }
}
