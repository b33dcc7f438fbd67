/*
 * Lists every external-storage image in a three-column grid, newest first, and sends the tapped
 * one to the watch. A background task queries MediaStore and publishes one LoadedImage per row;
 * each arrives on the UI thread and is appended to ImageAdapter, which decodes a square bitmap
 * whenever it binds a cell. A tap resolves the item's content URI to a file path, and pushPicture
 * attaches that file as an asset to an urgent data item. Stopping the screen detaches drawable
 * callbacks and finishes the activity.
 */
package com.torsazo.companion;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.wear.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import speech.sdk.BaseActivity;
import speech.sdk.WearableApi;

public class AddPictureActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private GridView sdcardImages;

    private ImageAdapter imageAdapter;

    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_picture);
        setupViews();
        loadImages();
    }

    /**
     * Clears the callback of each visible cell's drawable so the drawables no longer point at
     * their views, then finishes, so leaving the screen ends the activity; only children the grid
     * has created are visited.
     */
    public void onStop() {
        super.onStop();

        GridView gridView = sdcardImages;
        int count = gridView.getChildCount();
        ImageView v = null;
        for (int i = 0; i < count; i++) {
            v = (ImageView) gridView.getChildAt(i);
            v.getDrawable().setCallback(null);
        }
        finish();
    }

    private void setupViews() {
        sdcardImages = (GridView) findViewById(R.id.sdcard);
        // Three columns matches the width split in LoadedImage.loadBitmap.
        sdcardImages.setNumColumns(3);
        sdcardImages.setClipToPadding(false);
        sdcardImages.setOnItemClickListener(this);
        imageAdapter = new ImageAdapter(getApplicationContext());
        sdcardImages.setAdapter(imageAdapter);

    }

    private void loadImages() {
        new LoadImagesFromSDCard().execute();
    }

    /**
     * Notifies after each image so the grid grows while loading is still running.
     */
    private void addImage(LoadedImage... value) {
        for (LoadedImage image : value) {
            imageAdapter.addPhoto(image);
            imageAdapter.notifyDataSetChanged();
        }
    }


    /**
     * doInBackground runs off the UI thread and only hands images out through publishProgress; the
     * adapter is changed in onProgressUpdate, which runs on the UI thread.
     */
    class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            Uri uri;

            Cursor cursor = null;
            try {
                String sortOrder;
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";

                // Query all external images, newest first.
                final ContentResolver cr = getContentResolver();
                cursor = cr.query(uri,
                                  null,        // Which columns to return
                                  null,       // Which rows to return (all rows)
                                  null,       // Selection arguments (none)
                                  sortOrder);
                // Throws IllegalArgumentException if the _ID column is absent; the finally block
                // still closes the cursor.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                final int imagesCount = cursor.getCount();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idColumn);

                    // Builds the item's content URI from its id, e.g. id 42 becomes the external
                    // images URI with "/42" appended.
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    if (uri != null) {
                        publishProgress(new LoadedImage(AddPictureActivity.this, uri));
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shown here is hidden in onPostExecute once every row has been published.
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onProgressUpdate(LoadedImage... value) {
            addImage(value);
        }

        @Override
        protected void onPostExecute(Object result) {
            setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Holds only the URI and a context; getBitmap resolves the path and decodes again on each
     * call, so nothing is cached.
     */
    static class LoadedImage {
        Uri mUri;
        Context mContext;

        LoadedImage(Context context, Uri uri) {
            mUri = uri;
            mContext = context;
        }

        public Bitmap getBitmap() {
            String path = getRealPathFromURI(mContext, mUri);
            Bitmap b = loadBitmap(path);
            return b;
        }

        public Uri getUri(){
            return mUri;
        }

        private Bitmap loadBitmap(String imagePath) {
            Bitmap result = null;
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // Cell side in pixels: screen width minus three 8-pixel paddings, split three ways; a
            // 1080-pixel screen gives (1080 - 24) / 3 = 352, and h equals w for square cells.
            int w = (displayMetrics.widthPixels - 8 * 3) / 3;
            int h = w;
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(imagePath, w, h);
            // When decoding yields null, the method returns null and the cell shows no image.
            if (bitmap != null) {
                result = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap.recycle();
            }
            return result;
        }
    }

    /**
     * Looks up the DATA column for the URI and returns the first row's value, or null when the
     * query has no rows; the cursor is closed in finally even after the early return.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                return cursor.getString(column_index);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Keeps images in arrival order, and item ids are simply positions.
     */
    class ImageAdapter extends BaseAdapter {
        private ArrayList<LoadedImage> photos;

        private Context mContext;

        public ImageAdapter(Context context) {
            photos = new ArrayList<LoadedImage>();
            mContext = context;
        }

        public void addPhoto(LoadedImage photo) {
            photos.add(photo);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when given one; the bitmap is decoded synchronously here
            // every time a cell is bound.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(mContext);
            }
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final int padding = 8;
            image.setPadding(padding, padding, padding, padding);
            LoadedImage loadedImage = photos.get(position);
            image.setImageBitmap(loadedImage.getBitmap());
            return image;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Reads the adapter's list directly; an image whose path cannot be resolved is ignored.
        String path = getRealPathFromURI(this, imageAdapter.photos.get(position).getUri());
        if (path == null) {
            return;
        }
        File file=new File(path);
        pushPicture(file);

    }

    /**
     * Sends the file under data path "/picture" with asset key "picture", marked urgent; if the
     * file cannot be opened the method returns without the toast.
     */
    public void pushPicture(File file) {
        PutDataRequest putRequest = PutDataRequest.create("/picture");
        putRequest.setUrgent();
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            putRequest.putAsset("picture", Asset.createFromFd(pfd));
        } catch (FileNotFoundException e) {
            return;
        }

        WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), putRequest);
        Toast.makeText(this, R.string.picture_sending, Toast.LENGTH_LONG).show();

    }
}
