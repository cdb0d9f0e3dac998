/*
 * A grid adapter that shows one tile per video folder and, on a tap, replaces itself in the
 * activity's grid with a list of that folder's videos. It reaches into ActivityVideoGallery
 * directly: it sets the column count, back button image and title text, and stores the query
 * cursor in the activity's field. Constructing it marks folder level in
 * ActivityVideoGallery.isBucketload. A tap runs initPhoneImages, which queries MediaStore for the
 * folder and hands the cursor to setAdapter to build an AdapterVideoItem.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.videogallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenlelin.video.cutter.movie.maker.video.editor.R;

import java.util.ArrayList;

public class AdapterBucket extends ArrayAdapter<CustomList_Bucket> {

    Context context;
    LayoutInflater viewInflater;
    /**
     * Id of the last folder tapped, updated after each folder query.
     */
    int BucketId = 0;
    private Context mContext;
    private ArrayList<CustomList_Bucket> mBucketEntryList;
    /**
     * Screen width in pixels, read only when a row is inflated; reused rows keep the last value.
     */
    private int mWidth;

    public AdapterBucket(Context c, int resourceId, ArrayList<CustomList_Bucket> aBucketEntryList) {
        super(c, resourceId, aBucketEntryList);
        // Marks that folder tiles are showing, so Back finishes the screen instead of reloading.
        ActivityVideoGallery.isBucketload = 1;
        mBucketEntryList = aBucketEntryList;
        mContext = c;
        viewInflater = LayoutInflater.from(mContext);
        context = c;

        // Two columns only when at least one folder exists and the context is the gallery
        // activity.
        if (mBucketEntryList.size() >= 1) {
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).imagegrid.setNumColumns(2);
            }
        }
        ((ActivityVideoGallery) mContext).btnBack.setBackgroundResource(R.drawable.cancel);
    }

    class ViewHolder {
        ImageView imageView;
        TextView nameTextView;
    }

    public int getCount() {
        return mBucketEntryList.size();
    }

    public CustomList_Bucket getItem(int position) {
        return mBucketEntryList.get(position);
    }

    public long getItemId(int aPosition) {
        return aPosition;
    }

    /**
     * A recycled view is reused only when it is a LinearLayout carrying a holder tag; otherwise a
     * new row is inflated and tagged, giving the same holder fields in both branches.
     */
    public View getView(final int aPosition, View aConvertView, ViewGroup aParent) {
        View viewToUse = aConvertView;
        LinearLayout all;
        ViewHolder holder = null;
        if (aConvertView != null && aConvertView instanceof LinearLayout) {
            if (aConvertView.getTag() != null) {
                holder = (ViewHolder) aConvertView.getTag();
                // The click target is the image's parent layout, so a tap anywhere on the tile
                // counts.
                all = (LinearLayout) holder.imageView.getParent();
            } else {
                mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                viewToUse = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, aParent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) viewToUse.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
                holder.nameTextView = (TextView) viewToUse.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                all = (LinearLayout) holder.imageView.getParent();
                viewToUse.setTag(holder);
            }
        } else {
            mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            viewToUse = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, aParent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) viewToUse.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
            holder.nameTextView = (TextView) viewToUse.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
            all = (LinearLayout) holder.imageView.getParent();
            viewToUse.setTag(holder);
        }
        // Any error sizing the tile or loading the thumbnail is ignored, leaving the row without a
        // loaded image.
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            // Square tiles of half the screen width minus 15 dp: at 1080 px width and density 3.0
            // that is 540 - 45 = 495 px per side.
            layoutParams.width = ((mWidth / 2) - convertToDp(15));
            layoutParams.height = ((mWidth / 2) - convertToDp(15));
            holder.imageView.setLayoutParams(layoutParams);
            // Glide loads the first-found video path for the folder, showing the fallback drawable
            // while loading or on failure.
            Glide.with(mContext)
                    .load(mBucketEntryList.get(aPosition).bucketUrl.toString())
                    .placeholder(R.drawable.backgroundvideo)
                    .error(R.drawable.backgroundvideo)
                    .into(holder.imageView);
        } catch (Exception e) {

        }
        all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The folder name is taken from the tapped tile's label, which holds bucketName
                // set below.
                TextView nameTextView = (TextView) view.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                // The adapter position is captured by the final parameter, so each tile queries
                // its own folder id.
                initPhoneImages(nameTextView.getText().toString(), mBucketEntryList.get(aPosition).bucketId);

                if (mContext instanceof ActivityVideoGallery) {
                    ((ActivityVideoGallery) mContext).currentPath.setText(nameTextView.getText().toString());
                }
                BucketId = mBucketEntryList.get(aPosition).bucketId;
            }
        });
        holder.nameTextView.setText(mBucketEntryList.get(aPosition).bucketName);
        return viewToUse;
    }

    /**
     * Selects videos whose folder name matches the bound argument and whose folder id matches,
     * newest first by date taken; any exception is printed and the grid stays on folders.
     */
    private void initPhoneImages(String bucketName, int bucketId) {
        try {
            // The id is an int, so concatenating it into the clause yields only digits.
            String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?" + " And " + MediaStore.Video.Media.BUCKET_ID + " = " + bucketId;
            String[] selectionArgs = {bucketName};
            String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).videoCursor = ((ActivityVideoGallery) mContext).getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                setAdapter(((ActivityVideoGallery) mContext).videoCursor, bucketName, bucketId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one video item per row from the file path column; with zero rows nothing changes and
     * folder tiles remain.
     */
    private void setAdapter(Cursor c, String bucketName, int bucketId) {
        if (c.getCount() > 0) {
            ArrayList<CustomList_VideoItem> galleryModelList = new ArrayList<CustomList_VideoItem>();
            for (int s = 0; s < c.getCount(); s++) {

                c.moveToPosition(s);
                int columnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                // Both flags start false for every item.
                galleryModelList.add(new CustomList_VideoItem(c.getString(columnIndex).toString(), false, false));
            }
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).mGridAdapterVideo = new AdapterVideoItem((ActivityVideoGallery) mContext, 0, galleryModelList, this);
                ((ActivityVideoGallery) mContext).imagegrid.setAdapter(((ActivityVideoGallery) mContext).mGridAdapterVideo);
            }


        }

    }

    /**
     * Rounds dp times density to the nearest pixel: 15 dp at density 2.0 gives 30.5, truncated to
     * 30.
     */
    public int convertToDp(int dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
