/*
 * A grid adapter listing the videos of one folder as square thumbnails with file name and size.
 * Its constructor marks video level in ActivityVideoGallery.isBucketload, sets two columns and the
 * back image. Tapping a thumbnail rejects files above 1.5 GiB; otherwise it writes the path to
 * ActivityVideoGallery.videoUri and finishes the activity with RESULT_OK.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.videogallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenlelin.video.cutter.movie.maker.video.editor.AppFlags;
import com.fenlelin.video.cutter.movie.maker.video.editor.R;

import java.io.File;
import java.util.List;

public class AdapterVideoItem extends ArrayAdapter<CustomList_VideoItem> {
    LayoutInflater viewInflater;
    /**
     * Not read or changed by the code shown.
     */
    int numberofitem = 0;
    AdapterBucket bucketAdapter;
    /**
     * Set only when a row is inflated; recycled rows reuse the last value.
     */
    private int mWidth;
    private List<CustomList_VideoItem> mGalleryModelList;
    private ActivityVideoGallery main;

    public AdapterVideoItem(ActivityVideoGallery fg, int resourceId, List<CustomList_VideoItem> aGalleryModelList, AdapterBucket bucketAdapter) {
        super(fg, resourceId, aGalleryModelList);
        // Marks video level so Back reloads the folder list instead of finishing.
        ActivityVideoGallery.isBucketload = 2;
        mGalleryModelList = aGalleryModelList;
        main = fg;
        this.bucketAdapter = bucketAdapter;
        viewInflater = LayoutInflater.from(main);
        main.imagegrid.setNumColumns(2);

        main.btnBack.setBackgroundResource(R.drawable.bucketback);
    }

    class ViewHolder {
        ImageView imageView;
        TextView sizeTextView;
        TextView NameTextView;
    }

    @Override
    public int getCount() {
        return mGalleryModelList.size();
    }

    @Override
    public CustomList_VideoItem getItem(int position) {
        return mGalleryModelList.get(position);
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    /**
     * Inflates a row only when none is recycled; recycled rows supply their holder from the tag.
     */
    public View getView(final int position, View aConvertView, ViewGroup aParent) {
        ViewHolder holder;
        if (aConvertView == null) {
            mWidth = main.getResources().getDisplayMetrics().widthPixels;
            aConvertView = viewInflater.inflate(R.layout.video_gallery_item_adapter, aParent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) aConvertView.findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
            holder.sizeTextView = (TextView) aConvertView.findViewById(R.id.txtSize);
            holder.NameTextView = (TextView) aConvertView.findViewById(R.id.txtName);
            aConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) aConvertView.getTag();
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
        // Same square sizing as the folder tiles: half the screen width minus 15 dp.
        layoutParams.width = ((mWidth / 2) - convertToDp(15));
        layoutParams.height = ((mWidth / 2) - convertToDp(15));
        holder.imageView.setLayoutParams(layoutParams);
        try {
            // Size and name come from the file at the item's path; if reading them throws, the
            // size label falls back to "0 byte".
            File file = new File(mGalleryModelList.get(position).url);
            holder.sizeTextView.setText(new AppFlags().formatBytes(file.length()));
            holder.NameTextView.setText(file.getName());
        } catch (Exception e) {
            holder.sizeTextView.setText("0 byte");
        }
        Glide.with(main)
                .load(mGalleryModelList.get(position).url.toString())
                .placeholder(R.drawable.backgroundvideo)
                .error(R.drawable.backgroundvideo)
                .into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    File file = new File(mGalleryModelList.get(position).url);
                    // Bytes divided by 2^30 gives GiB: 2,000,000,000 bytes is about 1.86 and is
                    // refused, while 1,500,000,000 bytes is about 1.40 and is accepted.
                    float length = (float) (file.length() / 1073741824.0);
                    if (length > 1.5) {
                        Toast.makeText(main, "Video Size is too Large. Please select another Video.", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ex) {

                }
                // The path leaves through the static field, since the result sets no Intent data.
                ActivityVideoGallery.videoUri = mGalleryModelList.get(position).url;
                main.setResult(Activity.RESULT_OK);
                main.finish();
            }
        });
        return aConvertView;
    }

    public int convertToDp(int dp) {
        return (int) (dp * main.getResources().getDisplayMetrics().density + 0.5f);
    }
}
