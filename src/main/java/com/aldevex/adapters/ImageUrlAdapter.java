/*
 * Binds a list of image URLs to a RecyclerView grid, one WebImage per row, and reports taps with
 * the tapped image and its position. The list is kept by reference, so the caller's changes to it
 * show up once the adapter is notified.
 */
package com.aldevex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutIds;
import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

import java.util.List;

public class ImageUrlAdapter extends RecyclerView.Adapter<ImageUrlAdapter.ImageViewHolder> {

    List<String> urls;
    ImageClickListener clickListener;

    public ImageUrlAdapter(List<String> newUrls, ImageClickListener listener) {
        super();
        urls = newUrls;
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        // The URL is set first and the no-argument download is started afterwards.
        holder.image.setImageUrl(urls.get(position));
        holder.image.downloadImage();
        // A new listener is attached on every bind; it reads the position at tap time through
        // getAdapterPosition rather than using the bound position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Passes the holder's WebImage, not the clicked view argument.
                    clickListener.onImageClick(holder.image, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.image_grid_item, parent, false);
        return new ImageViewHolder(itemView);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder  {
        public WebImage image;

        /**
         * Scale factor, aspect ratio and crop are set once per holder, not on every bind.
         */
        public ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(ViewIds.grid_image);
            image.setImageScaleFactor(1.15f);
            image.setImageAspectRatio(1.333);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public interface ImageClickListener {
        void onImageClick(WebImage image, int position);
    }
}
