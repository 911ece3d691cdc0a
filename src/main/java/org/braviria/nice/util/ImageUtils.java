/*
 * Reads a JPEG's EXIF orientation, decodes an image file scaled to an ImageView's width and turned
 * upright, draws a View into an ARGB bitmap, and writes bitmaps to app-private storage.
 * getScaledPicture reads the orientation before decoding, because the sideways cases change which
 * stored dimension is compared with the view width. saveBitmapFromView chains bitmapFromView and
 * saveBitmap, then builds the file path under getFilesDir. The nested listener shows an optional
 * loading view while an image load is running. The only state the helpers share is the log tag.
 */
package org.braviria.nice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private final static String TAG = "ImageUtils";

    //region DRAW STUFF
    public static int getExifOrientation(String path)
    {
        // When the file cannot be opened or parsed, exif stays null and the angle stays 0, so an
        // unreadable file is treated as upright.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int rotationAngle = 0;
        if (exif != null) {

            // The default -1 means the tag is missing. Any value other than the three pure
            // rotations, such as normal or the flip and transpose values, falls through the switch
            // and gives 0. For example, ORIENTATION_ROTATE_270 gives 270.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1)
            {
                // We only recognize a subset of orientation tag values
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        rotationAngle = 90;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        rotationAngle = 270;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        rotationAngle = 180;
                        break;
                    }
                }
            }
        }

        // Convert from Orientation enum constant to a rotation angle [0..360]:
        return rotationAngle;
    }

    /**
     * Decodes the file at a reduced size so its upright width is close to the view's current
     * width, then turns it upright. Returns null for a null file or one that does not decode.
     * Call this only after the view has a non-zero width, because that width is the divisor of
     * the scale factor.
     */
    public static Bitmap getScaledPicture(File file, ImageView imageView){
        if(file == null)
            return null;

        int targetW = imageView.getWidth();
        int rotationAngle = getExifOrientation(file.getAbsolutePath());
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and does not
        // allocate pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

        int fetchWidth;
        // A picture stored sideways has its stored height as its upright width. A 4000x3000 file
        // tagged 90 gives fetchWidth 3000.
        if (rotationAngle == 90 || rotationAngle == 270)
            fetchWidth = bmOptions.outHeight;
        else
            fetchWidth = bmOptions.outWidth;

        android.util.Log.d(TAG, "IMAGE Height :" + bmOptions.outHeight);
        android.util.Log.d(TAG, "IMAGE Width :" + bmOptions.outWidth);
        android.util.Log.d(TAG, "IMAGE fetchWidth :" + fetchWidth);
        android.util.Log.d(TAG, "IMAGE Orientation :" + rotationAngle);
        // Determine how much to scale down the image
        int scaleFactor = fetchWidth/targetW;
        android.util.Log.d(TAG, "IMAGE Scalefactor :" + scaleFactor);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // The division is an integer division, and the decoder rounds inSampleSize down to a power
        // of two. For 3000/720 the factor is 4, so the file decodes at 1000x750 and turns to
        // 750x1000. A factor of 0, for an image narrower than the view, decodes at full size.
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
        if(bitmap == null)
            return null;
        android.util.Log.d(TAG, "IMAGE width :" + bitmap.getWidth());
        android.util.Log.d(TAG, "IMAGE height :" + bitmap.getHeight());
        if (rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // The rotated copy replaces the sampled bitmap. Passing true for filter smooths the
            // pixels during the rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Passing -1 for both width and height skips measuring and keeps the view's current
     * measurement. A value of 0 lets the view choose its own size (UNSPECIFIED), and a positive
     * value is an exact pixel size. Because MATCH_PARENT equals -1, a -1 in only one dimension is
     * replaced by that dimension of the view's layout params.
     */
    public static Bitmap bitmapFromView(View view, int width, int height) {

        if (width != -1 || height != -1) {

            int widthMeasureSpec;
            if (width == 0)
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            else {
                if (width == ViewGroup.LayoutParams.MATCH_PARENT)
                    width = view.getLayoutParams().width;
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            }

            int heightMeasureSpec;
            if (height == 0)
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            else {
                if (height == ViewGroup.LayoutParams.MATCH_PARENT)
                    height = view.getLayoutParams().height;
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            }

            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Laying the view out at its measured size sets getWidth and getHeight before the bitmap
        // is created. A size of zero in either dimension makes createBitmap throw.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }
    /**
     * Renders the view as a lossless PNG, where the quality value of 100 does not matter. Returns
     * the absolute path of the saved file, or null when saving fails.
     */
    public static String saveBitmapFromView(Context context, View v, int width, int height, String filename) {
        Bitmap imageBitmap = bitmapFromView(v, width, height);
        if(imageBitmap == null)
            return null;

        if (saveBitmap(context, imageBitmap, filename, Bitmap.CompressFormat.PNG, 100))
            return context.getFilesDir().getPath() + "/" + filename;

        return null;
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any existing file of that name in the app's files
     * directory. The result is false when compress reports failure or when any exception occurs.
     * The stream is closed in every case, and a failure to close is only logged.
     */
    public static boolean saveBitmap(Context context, Bitmap imageBitmap, String filename, Bitmap.CompressFormat format, int quality) {
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            if (!imageBitmap.compress(format, quality, outputStream))
                return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (outputStream != null)try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
//endregion

    public static class PlaceholderImageLoadingListener extends SimpleImageLoadingListener {
        /**
         * Optional view that is shown when a load starts and hidden again when the load fails,
         * completes or is cancelled. It may be null.
         */
        View _loadingView;

        public PlaceholderImageLoadingListener(View loadingView) {
            super();
            _loadingView = loadingView;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);

            if(_loadingView != null)
                _loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);

            if(_loadingView != null)
                _loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);

            if(_loadingView != null)
                _loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            super.onLoadingCancelled(imageUri, view);
            if(_loadingView != null)
                _loadingView.setVisibility(View.GONE);
        }
    }

}
