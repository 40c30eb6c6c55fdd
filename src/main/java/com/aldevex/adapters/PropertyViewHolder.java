/*
 * Wires one property row's views to a PropertyClickListener, turning taps on the favorite, share
 * and more buttons, the photo pager or the row itself into callbacks that carry the row's current
 * adapter position. Each optional view is only wired when the layout has it.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

public class PropertyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, WebImagePager.OnImageClickListener {

	public interface PropertyClickListener {
		public void onItemClick(View v, int position);

		public void onMoreClick(View v, int position);

		public void onShareClick(View v, int position);

		public void onFavoriteClick(View v, int position);
	}

	public View rootView;
	public WebImagePager photoPager;
	public View favoriteButton;
	public View shareButton;
	public TextView priceText;
	public TextView addressText;
	public View moreButton;

	public PropertyClickListener listener;

	public PropertyViewHolder(View itemView, PropertyClickListener clickListener) {
		super(itemView);
		listener = clickListener;
		rootView = itemView;

		// A PropertyListSortView row is not made clickable as a whole, so taps outside its buttons
		// send no onItemClick.
		if (!(itemView instanceof PropertyListSortView)) itemView.setOnClickListener(this);

		photoPager = itemView.findViewById(ViewIds.property_photo_pager);
		// Pager taps arrive through onImageClick rather than a click listener.
		if (photoPager != null) photoPager.setOnImageClickListener(this);

		favoriteButton = itemView.findViewById(ViewIds.property_favorite);
		if (favoriteButton != null) favoriteButton.setOnClickListener(this);

		shareButton = itemView.findViewById(ViewIds.property_share);
		if (shareButton != null) shareButton.setOnClickListener(this);

		priceText = itemView.findViewById(ViewIds.property_price);
		addressText = itemView.findViewById(ViewIds.property_address);

		moreButton = itemView.findViewById(ViewIds.property_more);
		if (moreButton != null) moreButton.setOnClickListener(this);
	}

	@Override
	public void onImageClick(WebImagePager v, int position) {
		// Routed through onClick with the pager as the view; its id matches no button, so it
		// becomes onItemClick.
		onClick(v);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {

			// Ids are tested in order; any other view, including the row itself, falls through to
			// onItemClick.
			if (v.getId() == ViewIds.property_favorite)
				listener.onFavoriteClick(v, getAdapterPosition());
			else if (v.getId() == ViewIds.property_share)
				listener.onShareClick(v, getAdapterPosition());
			else if (v.getId() == ViewIds.property_more)
				listener.onMoreClick(v, getAdapterPosition());
			else
				listener.onItemClick(v, getAdapterPosition());
		}
	}
}
