/*
 * Looks up the views of one agent roster row once, when the holder is created, so each bind can
 * reuse them. Fixed fields cover the agent's own data and buttons, and the extras are kept as two
 * parallel lists of ten label and value views where one index addresses one label/value pair. Any
 * lookup yields null when the layout lacks that id, and the adapter checks most of these views for
 * null before using them.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class RosterAgentViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Index 0 to 9 holds extraLabel1 to extraLabel10, in the same order as valueViews.
	 */
	private List<TextView> labelViews = new ArrayList<>();
	private List<TextView> valueViews = new ArrayList<>();

	public TextView nameView;
	public WebImage photoView;
	public TextView locationView;
	public TextView officeView;
	public TextView licenseView;
	public View brandButton;
	public View myListingsView;
	public TextView letterView;

	public RosterAgentViewHolder(View itemView) {

		super(itemView);

		nameView = (TextView) itemView.findViewById(ViewIds.agentName);
		photoView = (WebImage) itemView.findViewById(ViewIds.agentPhoto);
		locationView = (TextView) itemView.findViewById(ViewIds.agentLocation);
		officeView = (TextView) itemView.findViewById(ViewIds.agentOffice);
		licenseView = (TextView) itemView.findViewById(ViewIds.agentLicense);
		brandButton = itemView.findViewById(ViewIds.brandAgentButton);
		myListingsView = itemView.findViewById(ViewIds.myListingsButton);
		letterView = (TextView) itemView.findViewById(ViewIds.agentLetter);

		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel1));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel2));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel3));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel4));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel5));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel6));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel7));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel8));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel9));
		labelViews.add((TextView) itemView.findViewById(ViewIds.extraLabel10));

		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue1));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue2));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue3));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue4));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue5));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue6));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue7));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue8));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue9));
		valueViews.add((TextView) itemView.findViewById(ViewIds.extraValue10));
	}

	/**
	 * Returns null for an index outside the list rather than throwing, so a caller looping past
	 * the slot count gets null.
	 */
	public TextView getLabelView(int idx) {

		if (idx >= 0 && idx < labelViews.size()) {
			return labelViews.get(idx);
		}

		return null;
	}

	/**
	 * Same bounds rule as getLabelView, applied to the value list.
	 */
	public TextView getValueView(int idx) {

		if (idx >= 0 && idx < valueViews.size()) {
			return valueViews.get(idx);
		}

		return null;
	}
}
