/*
 * Records where the user parked: a parking picked from a spinner, a camera photo and a comment,
 * stored in the ParkingPrefsFile shared preferences before SavedSpaceFragment replaces this form.
 * Parkings come from the shared ParkingDAO; when it has none, onCreate starts a fetch, and the
 * spinner is filled in onWSCallCompleted instead of onCreateView. Taking a picture asks for the
 * camera permission on API 23 and later and retries after a grant. It then reserves a temporary
 * JPEG in the app's external pictures folder and passes its FileProvider URI to the capture
 * intent. _picture follows that file from reservation through capture to save, and the file is
 * deleted when a capture is cancelled or a new one replaces it.
 */
package org.braviria.nice.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.braviria.nice.data.adapter.HintArrayAdapter;
import org.braviria.nice.data.dao.ParkingDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.ImageUtils;

public class AddSpaceFragment extends Fragment implements
        View.OnClickListener,
        WSCallTaskListener {

    private static final String TAG = "AddSpaceFragment";
    /**
     * Suffix appended to the parking screen path reported in onResume.
     */
    private static final String URI = "/Memoriser";

    /**
     * Matched in onActivityResult; the permission code is matched in onRequestPermissionsResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 2;
    static final int REQUEST_CAMERA_PERMISSION = 1;

    private Spinner _parkingSpin;
    private ImageView _imageView;
    private EditText _commentEdit;
    private Button _snapButton;
    private Button _saveButton;

    /**
     * Reserved capture file. It is set before the camera starts, so a save is allowed as soon as a
     * file exists, and it becomes null after a cancelled capture.
     */
    private File _picture;
    private List<Parking> _parkings;
    /**
     * True from the fetch start until a true result; while it is set, onCreateView leaves the
     * spinner without an adapter.
     */
    private boolean _waitingforParkings;

    private SharedPreferences _sharedPref;

    public AddSpaceFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences that saveSpace writes the space keys into.
        _sharedPref = getActivity().getSharedPreferences("ParkingPrefsFile", Context.MODE_PRIVATE);
        setHasOptionsMenu(false);

        ParkingDAO parkingDAO = DataManagerSingleton.getInstance().getParkingDAO();
        _parkings = parkingDAO.getParkings();

        // A null list means the DAO has no parkings loaded yet, so a fetch starts with this
        // fragment as listener.
        if(_parkings == null) {
            parkingDAO.initParkings(this);
            _waitingforParkings = true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_space, container, false);

        _parkingSpin = (Spinner)view.findViewById(R.id.choose_parking);
        _imageView = (ImageView)view.findViewById(R.id.space_picture);
        _commentEdit = (EditText) view.findViewById(R.id.comment);

        _snapButton = (Button) view.findViewById(R.id.snap_space);
        _snapButton.setOnClickListener(this);

        _saveButton = (Button) view.findViewById(R.id.save_space);
        _saveButton.setOnClickListener(this);

        if(!_waitingforParkings)
            fillSpinner();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen("Parking/Retrouver_votre_place" + URI);
    }

    @Override
    public void onClick(View view) {

        // Open the camera app to take a picture.
        if(view == _snapButton)
            takePicture();

        // Save the parking space data.
        if(view == _saveButton){
            // We must have at least a picture.
            if(_picture !=null)
                saveSpace();
            else
                Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.img_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the captured file is scaled into the preview. On cancel the file reserved for the
     * capture is deleted, since the camera wrote nothing into it, and there is no picture to save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picture captured.
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Set the scaled bitmap in the image view.
            _imageView.setImageBitmap(ImageUtils.getScaledPicture(_picture, _imageView));
            // The new label signals that another tap replaces the current picture, whose file
            // takePicture deletes first.
            _snapButton.setText(R.string.take_other_picture);
        }
        // Capture cancelled.
        else if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_CANCELED){
            Log.d(TAG,"HERE ");
            _picture.delete();
            _picture = null;
        }

    }

    /**
     * Appends the hint after all parking labels and selects position getCount(); for example, with
     * 3 parkings the hint is at index 3. saveSpace compares the selection with the same getCount()
     * value to tell the hint from a real choice.
     */
    private void fillSpinner(){
        List<String> parkingNames = new ArrayList<>();
        for (Parking parking : _parkings)
            parkingNames.add(parking.getLabel());

        parkingNames.add(getResources().getString(R.string.select_parking));

        HintArrayAdapter<String> parkingsAdapter = new HintArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, parkingNames);

        parkingsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _parkingSpin.setAdapter(parkingsAdapter);
        // Set the selection to the hint.
        _parkingSpin.setSelection(parkingsAdapter.getCount());
    }

    /**
     * IS_SPACE_SAVED and SPACE_DATE are always written, SPACE_PARK_NAME only for a real choice,
     * SPACE_PIC whenever a file is held, and SPACE_COM only for a non-empty comment. Keys not
     * written keep any value the file already had, and apply stores asynchronously.
     */
    private void saveSpace(){

        SharedPreferences.Editor editor = _sharedPref.edit();
        editor.putBoolean("IS_SPACE_SAVED", true);

        // If no item is selected, we don't save the name, the hint will be use for further references.
        if(_parkingSpin.getAdapter() != null && _parkingSpin.getSelectedItemPosition() != _parkingSpin.getAdapter().getCount())
            editor.putString("SPACE_PARK_NAME",_parkingSpin.getSelectedItem().toString());

            // This runs whether or not a parking was chosen; only the name line above depends on
            // the spinner.
            if(_picture !=null)
                editor.putString("SPACE_PIC",_picture.getAbsolutePath());

        // We don't save the comment if it's an empty string.
        if(!_commentEdit.getText().toString().equalsIgnoreCase(""))
            editor.putString("SPACE_COM",_commentEdit.getText().toString());

        // A comment of only spaces counts as non-empty and is saved above.
        editor.putLong("SPACE_DATE", System.currentTimeMillis());
        editor.apply();

        // Replace the current fragment by the SavedSpaceFragment.
        Fragment fragment = new SavedSpaceFragment();
        // The transaction is not added to the back stack, so Back does not return to this form.
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.parking_space_content_frame, fragment);
        ft.commit();
    }

    private void takePicture() {
        // Check camera permissions on devices that are running Android 6.0 (API level 23)
        // or higher.
        if (Build.VERSION.SDK_INT >= 23) {
            int cameraPermission = getActivity()
                    .checkSelfPermission(android.Manifest.permission.CAMERA);

            // Permission not granted yet: request it.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // No capture starts now; onRequestPermissionsResult calls takePicture again once
                // the permission is granted.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
                return;
            }
        }

        // The previous file is deleted before a new one is reserved, so retaking leaves one file
        // on disk.
        if(_picture!=null)
            _picture.delete();

        try {
            _picture = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (_picture == null)
            return;

        // The authority must match the app's declared FileProvider, and the file must lie in a
        // path that provider exposes.
        Uri imgUri = FileProvider.getUriForFile(getActivity(), "org.braviria.nice.fileprovider", _picture);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        // Capture starts only when some app handles the intent; otherwise the reserved file stays
        // empty.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from an interrupted request, or a denial does not retry.
        switch (requestCode) {
            // CAMERA PERMISSION
            case REQUEST_CAMERA_PERMISSION: {
                // If the permission is granted, call the method to takePicture.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    takePicture();
                break;
            }
        }
    }

    /**
     * The name is JPEG_, a yyyyMMdd_HHmmss timestamp and _PARKING. createTempFile adds extra
     * characters after the prefix plus .jpg, so two captures in the same second still get distinct
     * files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_" + "PARKING";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        Log.d(TAG,"FILE : "+image);
        return image;
    }

    @Override
    public void onWSCallCompleted(Object result, String operation) {
        // On a false result the spinner stays unfilled and the waiting flag stays set. Without a
        // view (the screen was left) there is no spinner to fill.
        if(operation.equals("initParkings") && (Boolean)result){
            _parkings = DataManagerSingleton.getInstance().getParkingDAO().getParkings();
            _waitingforParkings = false;
            if(getView() != null)
                fillSpinner();
        }
    }
}
