/*
 * Shows MraPhoto items with thumbnail, title and description, with an edit mode in which rows can
 * be deleted or dragged into a new order. applyOptions decides which fields show, their
 * placeholder text and whether delete and rearrange are allowed; setEditMode switches these on or
 * off and rebinds every row. Drag moves and swipe dismissals arrive through the ItemTouchAdapter
 * callbacks and change photos in place. backupPhotos snapshots the list, and getRearrangedOrder
 * compares against that snapshot. Taps, long taps and delete taps reach the PhotoClickListener
 * through each view holder.
 */
package com.aldevex.adapters;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ColorRes;
import com.aldevex.LayoutIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.touch.helper.ItemTouchAdapter;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> implements ItemTouchAdapter {

    /**
     * Working list; photosBackup stays null until backupPhotos is called.
     */
    List<MraPhoto> photos = new ArrayList<MraPhoto>();
    List<MraPhoto> photosBackup;

    PhotoViewHolder.PhotoClickListener listener;
    ItemTouchHelper itemTouchHelper;

    /**
     * All false until applyOptions and setEditMode run, so rows then show neither title nor
     * description and allow no delete or drag.
     */
    boolean editMode;
    boolean canDelete;
    boolean canRearrange;

    String noTitleText;
    String noDescriptionText;

    boolean hasTitleField;
    boolean hasDescField;

    public PhotoAdapter(PhotoViewHolder.PhotoClickListener clickListener) {
        super();
        listener = clickListener;
    }

    public void setEditMode(boolean val) {
        editMode = val;
        // Rebinds all rows so the delete button and the long-press behaviour follow the new mode.
        notifyDataSetChanged();
    }

    public void setItemTouchHelper(ItemTouchHelper touchHelper) {
        itemTouchHelper = touchHelper;
    }

    public void applyOptions(PhotoOptions options) {
        canDelete = options.canDelete();
        canRearrange = options.canRearrange();

        hasTitleField = options.getTitleField() != null;
        hasDescField = options.getDescField() != null;

        // Example: a title field named "Caption" gives the placeholder "No caption"; a missing
        // field or empty name gives "No title".
        if (options.getTitleField() == null || TextUtils.isEmpty(options.getTitleField().getName())) {
            noTitleText = "No title";
        } else {
            noTitleText = "No " + options.getTitleField().getName().toLowerCase();
        }
        if (options.getDescField() == null || TextUtils.isEmpty(options.getDescField().getName())) {
            noDescriptionText = "No description";
        } else {
            noDescriptionText = "No " + options.getDescField().getName().toLowerCase();
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onItemDismissed(int position) {
        // Each list is bounds-checked on its own, since addPhotos can make photos longer than the
        // backup.
        if (position < photos.size() && position >= 0) photos.remove(position);
        // The same index is removed from the backup, so a deletion on its own does not make the
        // two lists differ.
        if (position < photosBackup.size() && position >= 0) photosBackup.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Remove then insert at the target: moving 0 to 2 in [a, b, c] gives [b, c, a].
        MraPhoto photo = photos.remove(fromPosition);
        photos.add(toPosition, photo);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void addPhotos(List<MraPhoto> newPhotos) {
        // Sends no notification; the caller must notify the adapter after adding.
        photos.addAll(newPhotos);
    }

    public MraPhoto getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, int position) {
        MraPhoto photo = photos.get(position);
        if (holder.image != null) {
            holder.image.downloadImage(photo.getThumbnailUrl());
        }
        if (holder.titleText != null) {
            // Null or empty titles fall back to the placeholder, and the text is wrapped in a bold
            // tag and parsed as HTML.
            String title = TextUtils.isEmpty(photo.getTitle()) ? noTitleText : photo.getTitle();
            holder.titleText.setText(Html.fromHtml("<b>" + title + "</b>"));
            holder.titleText.setVisibility(hasTitleField ? View.VISIBLE : View.GONE);
            // The placeholder colour is picked by comparing the shown text with the placeholder
            // string.
            int colorId = title.equals(noTitleText) ? ColorRes.text_placeholder : ColorRes.text_primary;
            holder.titleText.setTextColor(ContextCompat.getColor(holder.titleText.getContext(), colorId));
        }
        if (holder.descriptionText != null) {
            String desc = TextUtils.isEmpty(photo.getDescription()) ? noDescriptionText : photo.getDescription();
            holder.descriptionText.setText(desc);
            holder.descriptionText.setVisibility(hasDescField ? View.VISIBLE : View.GONE);
            int colorId = desc.equals(noDescriptionText) ? ColorRes.text_placeholder : ColorRes.text_primary;
            holder.descriptionText.setTextColor(ContextCompat.getColor(holder.descriptionText.getContext(), colorId));
        }

        // A long press starts a drag only with a touch helper, edit mode and rearrange allowed;
        // otherwise the holder's own long-click handler is set again, because holders are reused
        // across modes.
        if (itemTouchHelper != null && editMode && canRearrange) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                               @Override
                               public boolean onLongClick(View v) {
                                   itemTouchHelper.startDrag(holder);
                                   // Returning false leaves the long press unconsumed after the
                                   // drag starts.
                                   return false;
                               }
                           });
        } else {
            holder.itemView.setOnLongClickListener(holder);
        }

        if (holder.deleteButton != null) {
            // The delete button shows only in edit mode with deletion allowed.
            holder.deleteButton.setVisibility(editMode && canDelete ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.photo_list_item, parent, false);
        return new PhotoViewHolder(itemView, listener);
    }

    public void clearPhotos() {
        photos.clear();
        // The backup may be null if backupPhotos was never called.
        if (photosBackup != null) photosBackup.clear();
        notifyDataSetChanged();
    }

    public void backupPhotos() {
        // A shallow copy: later moves in photos do not reorder it, but it shares the same MraPhoto
        // objects.
        photosBackup = new ArrayList<MraPhoto>(photos);
    }

    /** The photo ids in their order when the photos were moved since the backup, else null. */
    public String getRearrangedOrder() {
        if (photosBackup == null || photos.equals(photosBackup)) return null;
        StringBuilder order = new StringBuilder();
        // Example: ids 4, 7, 2 give "4,7,2"; a comma is added before every id but the first.
        for (MraPhoto photo : photos) order.append(order.length() > 0 ? "," : "").append(photo.getId());
        return order.toString();
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public interface PhotoClickListener {
            public void onItemClick(View v, int position);
            public void onItemLongClick(View v, int position);
            public void onDeleteClick(View v, int position);
        }

        WebImage image;
        TextView titleText;
        TextView descriptionText;
        View deleteButton;

        PhotoClickListener listener;

        /**
         * Row and delete button clicks both reach onClick, which tells them apart by view id.
         */
        public PhotoViewHolder(View itemView, PhotoClickListener clickListener) {
            super(itemView);

            image = itemView.findViewById(ViewIds.photo_image);
            titleText = itemView.findViewById(ViewIds.photo_title);
            descriptionText = itemView.findViewById(ViewIds.photo_description);
            deleteButton = itemView.findViewById(ViewIds.photo_delete);

            listener = clickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (v.getId() == ViewIds.photo_delete) {
                    listener.onDeleteClick(v, getAdapterPosition());
                } else {
                    listener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true so the long press counts as handled whatever the listener does.
            if (listener != null) listener.onItemLongClick(v, getAdapterPosition());
            return true;
        }
    }
}
