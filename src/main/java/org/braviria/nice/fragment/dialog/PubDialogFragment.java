/*
 * Shows a full-screen, untitled dialog on a black background with a picture loaded from the object
 * returned by getFullScreenPub, plus a close button. onCreate reads that object from the data
 * singleton and dismisses when the data is not initialised or no object is returned. onCreateView
 * wires both views to onClick and starts the asynchronous image load. Both layout changes and load
 * completion call positionCloseButton, which moves the button onto the displayed picture's corner
 * once. Tapping the picture opens its external URL in another app, or dismisses when there is no
 * URL or no app can open it.
 */
package org.braviria.nice.fragment.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Pub;
import org.braviria.nice.util.ImageUtils;

public class PubDialogFragment extends DialogFragment implements View.OnClickListener {
            
    private static final String TAG = "PubDialogFragment";        

    private ImageView _picture;

    /**
     * Set after the first placement. The margins are increased with +=, so a second pass would
     * shift the button again.
     */
    private boolean _alreadyPlacedCloseBt;

    private ImageButton _closeButton;

    private Pub _pub;

    private ImageLoader _imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this._imageLoader = ImageLoader.getInstance();    
        
        DataManagerSingleton d = DataManagerSingleton.getInstance();
        Log.d(TAG , "CHECKState" + d.getInitState());
       
        // Returns before touching the DAO, so _pub stays null and onCreateView skips the image
        // load.
        if (d.getInitState() == DataManagerSingleton.NOT_INIT){
            dismiss();
            return;
       
           
        }
        else{
            this._pub = d.getPubsDAO().getFullScreenPub();
            // A null result also dismisses. The null check in onCreateView keeps the load from
            // starting in that case.
            if (this._pub == null) dismiss();          
        }
      
    }

    // When we are a dialog fragment, we also can set the content of the dialog.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Make an empty view that fills the entire window.
        RelativeLayout empty_bg = new RelativeLayout(getActivity());

        empty_bg.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //create dialog with preset in our super class.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // we don't want a "title"
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(empty_bg);

        // black background, dialog window fills the whole screen
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        // Applied after setContentView so the window spans the whole screen instead of wrapping
        // the empty layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root_view = inflater.inflate(R.layout.pub_dialog, container, false);

        _closeButton = (ImageButton) root_view.findViewById(R.id.close_button);
        _closeButton.setOnClickListener(this);

        _picture = (ImageView) root_view.findViewById(R.id.pub_picture);
        _picture.setOnClickListener(this);

        // workaround to keep close button aligned to pub picture:
        // track every change of size and recompute the transform to actual image bounds
        _picture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Called on every layout pass, but it returns early until a drawable is set and
                // after the button has been placed once.
                positionCloseButton();
            }
        });

        View loadingView = root_view.findViewById(R.id.loading_anim);

        if (this._pub != null)
        {
             this._imageLoader.displayImage(this._pub.getPictureURL(), this._picture,
                new ImageUtils.PlaceholderImageLoadingListener(loadingView) {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // Before the first layout the view's width and height are 0, so placement
                        // is left to the layout-change listener in that case.
                        if (ViewCompat.isLaidOut(_picture)) {
                            positionCloseButton();
                        }
                    }

                    // A cancelled load does nothing here and does not call the super
                    // implementation.
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }
        );
      }
        return root_view;
    }
    

    @Override
    public void onClick(View view) {

        if (view == _closeButton) {
            dismiss();
        } 
        
        else if (view == _picture) {
            
              // A null or empty link gives nothing to open, so a tap on the picture just closes
              // the dialog.
              if (this._pub.getExternalURL() == null || this._pub.getExternalURL().equals("")){
                  this.dismiss();  
              }
                  
              else{
                  Uri uri = Uri.parse(this._pub.getExternalURL());
                  Log.d(TAG , "URI : " + uri);
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    
                  try {                  
                          // Throws ActivityNotFoundException when no installed app handles the
                          // URI; the dialog then closes instead of crashing.
                          this.getActivity().startActivity(intent);
                  } catch (ActivityNotFoundException exception) {
                          this.dismiss();
                  }
             }


        }
    }

    /**
     * Shifts the close button so that it sits on the corner of the displayed picture
     * rather than on the corner of the ImageView. Done only once.
     */
    private void positionCloseButton() {

        if (_alreadyPlacedCloseBt)
            return;

        // Receives the 3x3 image matrix in row-major order; only the two scale entries are read.
        float[] matrixValues = new float[9];

        // get picture real bounds inside its parent
        _picture.getImageMatrix().getValues(matrixValues);
        Drawable drawable = _picture.getDrawable();

        // no picture loaded yet
        if (drawable == null)
            return;

        // I know, watch out for floating points here!
        int left = Math.round(drawable.getIntrinsicWidth() * matrixValues[Matrix.MSCALE_X]);
        // Despite their names, left and top hold the displayed width and height of the image
        // (intrinsic size times scale). For a 400x300 image at scale 2 in a 1080x1920 view, the
        // size is 800x600, so rightMargin grows by (1080-800)/2 = 140 and topMargin by
        // (1920-600)/2 = 660. That puts the button on the corner of a centred image.
        int top = Math.round(drawable.getIntrinsicHeight() * matrixValues[Matrix.MSCALE_Y]);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _closeButton.getLayoutParams();
        params.rightMargin += (_picture.getWidth() - left) / 2;
        params.topMargin += (_picture.getHeight() - top) / 2;
        // The margin change only takes effect after a new layout pass.
        _closeButton.requestLayout();

        _alreadyPlacedCloseBt = true;
    }
}
