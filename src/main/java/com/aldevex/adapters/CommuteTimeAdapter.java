/*
 * Shows the commute times held by the CommuteTimeManager singleton as RecyclerView rows, followed
 * by an extra add row while fewer than three exist. The adapter is also the holders' action
 * listener: header taps expand or collapse a row, and the type radios, slider, step buttons and
 * toggle edit the CommuteTime in place. Type, arrival-time and duration edits clear the item's
 * polygons and rebind only the affected views. Collapsing an expanded row hands the item back to
 * the manager through replaceTime. When the premium flag is set, every row binds its detail
 * controls and header taps do nothing.
 */
package com.aldevex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.CommuteTimeFormatter;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;

import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.CoroutineScope;

public class CommuteTimeAdapter extends RecyclerView.Adapter<CommuteViewHolder> implements
		CommuteViewHolder.CommuteActionListener {

	/**
	 * Index of the expanded row, or -1 when no row is expanded; only used when premium is false.
	 */
	int selectedPosition = -1;
	LayoutInflater inflater;
	boolean premium;
	boolean readOnly;
	CommuteTimeManager commuteManager;
	List<CommuteTime> commuteTimes;
	CommuteTimeCallbacks listener;
	CoroutineScope scope;

	public CommuteTimeAdapter(Context context, boolean readOnly, CommuteTimeCallbacks listener, CoroutineScope scope) {
		this.inflater = LayoutInflater.from(context);
		this.premium = BaseApplication.isLargeScreenEnabled();
		this.readOnly = readOnly;
		commuteManager = CommuteTimeManager.getInstance();
		// Read once here; every count, position and removal check below reads this list.
		commuteTimes = commuteManager.getTimes();
		this.listener = listener;
		this.scope = scope;
	}

	private void updateVisibility(CommuteViewHolder holder, boolean selected) {

		if (holder != null) {

			// tri state toggle is invisible when selected or read only
			if (holder.triStateToggle != null) {
				holder.triStateToggle.setVisibility(!readOnly && !selected ? View.VISIBLE : View.INVISIBLE);
			}
			setVisible(holder.addButton, readOnly || selected);
			setVisible(holder.dividerView, !readOnly && selected);
			setVisible(holder.commuteLabel, !readOnly && selected);
			setVisible(holder.durationContainer, !readOnly && selected);
			setVisible(holder.bottomBar, !readOnly && selected);
			setVisible(holder.bottomDivider, !readOnly && selected);
		}
	}

	private void setVisible(View v, boolean visible) {

		if (v != null) {

			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void bindTimeControls(CommuteViewHolder holder, CommuteTime item) {

		// Drive mode shows the slider; the other modes show the minus button and the toggle
		// instead.
		boolean hideSlider = item.getCommuteType() != CommuteType.DRIVE;
		// set time slider
		if (holder.timeSlider != null) {
			holder.timeSlider.setProgress(item.getArrivalTime());
		}
		if (holder.timeSliderToggle != null) {
			holder.timeSliderToggle.setChecked(item.isRushHour());
		}
		setVisible(holder.timeSlider, !hideSlider);
		setVisible(holder.sliderMinusButton, hideSlider);
		setVisible(holder.timeSliderToggle, hideSlider);
	}

	private void bindIcon(CommuteViewHolder holder, CommuteTime item) {

		if (holder.iconImage != null) {
			// iconFor returns -1 for a null type, and the current image is then left in place.
			int iconRes = iconFor(item.getCommuteType());
			if (iconRes != -1) {
				holder.iconImage.setImageResource(iconRes);
			}
		}
	}

	private void bindTypeRadio(CommuteViewHolder holder, CommuteType commuteType) {

		if (holder != null) {
			RadioButton rb = null;
			switch (commuteType) {
				case DRIVE:
					rb = holder.driveRadio;
					break;
				case TRANSIT:
					rb = holder.transitRadio;
					break;
				case BIKE:
					rb = holder.bikeRadio;
					break;
				case WALK:
					rb = holder.walkRadio;
					break;
			}
			if (rb != null) {
				rb.setChecked(true);
			}
		}
	}

	private void bindArrivalText(CommuteViewHolder holder, CommuteTime item) {

		if (holder.detailText != null) {
			String arrivalTime = CommuteTimeFormatter.formatTimeOfDay(item.getArrivalTime());
			int minutes = item.getDuration();
			// The default locale formats the minute count, for example a duration of 30 gives "in
			// 30 minutes" after the formatted arrival time.
			holder.detailText.setText(String.format(Locale.getDefault(),"Arrive at %s in %d minutes", arrivalTime, minutes));
		}
	}

	private void bindDurationText(CommuteViewHolder holder, CommuteTime item) {

		if (holder.summaryText != null && item != null) {
			holder.summaryText.setText(CommuteTimeFormatter.formatMinutes(item.getDuration()));
		}
	}

	private boolean canAddTime() {
		// Caps the list at three entries; when full, getItemCount and getItemViewType leave out
		// the add row.
		return commuteTimes.size() < 3;
	}

	private int iconFor(CommuteType commuteType) {

		if (commuteType != null) {

			switch (commuteType) {

				case DRIVE:
					return DrawableIds2.driveIcon;

				case TRANSIT:
					return DrawableIds2.transitIcon;

				case BIKE:
					return DrawableIds2.bikeIcon;

				case WALK:
					return DrawableIds2.walkIcon;

			}
		}
		return -1;
	}

	private boolean isAddPosition(int position) {
		// The add row sits just past the last item, so with two items it is position 2.
		return position == commuteTimes.size();
	}

	@Override
	public CommuteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = null;

		// getItemViewType only returns 0 for an item row and 1 for the add row.
		switch (viewType) {

			case 0:
				view = inflater.inflate(LayoutIds2.commuteTimeItem, parent, false);
				break;

			case 1:
				view = inflater.inflate(LayoutIds2.commuteTimeAddItem, parent, false);
				break;
		}
		return new CommuteViewHolder(view, this);
	}

	void removeAt(int position) {

		if (!isAddPosition(position)) {
			// This must be read before removeTime, because the list is no longer full afterwards.
			boolean wasFull = !canAddTime();
			commuteManager.removeTime(commuteTimes.get(position));
			if (commuteTimes.size() > 0) {
				notifyItemRemoved(position);
				// Example: with three items, removing index 1 notifies removal at 1 and then
				// insertion at 2, where the add row reappears.
				if (wasFull) {
					notifyItemInserted(commuteTimes.size()); // the add row comes back
				}
			}
			clearSelection();
		}
	}

	void toggleSelection(int position) {

		// Tapping the expanded row again collapses it and hands its edited item to the manager
		// through replaceTime.
		if (position == selectedPosition) {

			commuteManager.replaceTime(commuteTimes.get(selectedPosition));
			clearSelection();
			notifyItemChanged(position);
		}
		else if (!isAddPosition(position)) {

			// The old row is rebound so it collapses, and the new one so it expands.
			notifyItemChanged(selectedPosition);
			selectedPosition = position;
			notifyItemChanged(position);
		}
	}

	@Override
	public void onBindViewHolder(CommuteViewHolder holder, int position) {

		// The add row has no CommuteTime behind it, so nothing is bound.
		if (isAddPosition(position)) {
			return;
		}
		CommuteTime item = commuteTimes.get(position);

		if (item != null) {

			holder.headerView.setClickable(!readOnly);
			if (holder.titleText != null) {
				holder.titleText.setText(item.getName());
			}
			if (holder.subtitleText != null) {
				holder.subtitleText.setText(item.getAddress());
			}
			if (holder.triStateToggle != null) {
				// The toggle is told its row position before it receives the item's active state.
				holder.triStateToggle.setStateIndex(position);
				holder.triStateToggle.setChecked(item.isActive());
			}
			bindArrivalText(holder, item);
			bindIcon(holder, item);

			boolean isSelected = selectedPosition == position;

			if (!premium) {
				updateVisibility(holder, isSelected);
			}

			// Premium rows always bind the detail controls; other rows bind them only while
			// expanded.
			if (isSelected || premium) {
				if (holder.summaryText != null) {
					holder.summaryText.setText(CommuteTimeFormatter.formatMinutes(item.getDuration()));
				}
				if (holder.durationContainer != null) {
					bindTimeControls(holder, item);
				}
				if (holder.bottomDivider != null) {
					bindTypeRadio(holder, item.getCommuteType());
				}
			}
		}
	}

	@Override
	public void onCommuteTypeSelected(CommuteViewHolder holder, int position, CommuteType commuteType) {

		CommuteTime item = commuteTimes.get(position);
		if (item != null) {

			item.setCommuteType(commuteType);
			item.setPolygons(null);

			// Every mode except drive turns rush hour on; drive turns it off.
			item.setRushHour(commuteType != CommuteType.DRIVE);

			bindIcon(holder, item);
			bindTimeControls(holder, item);

			// The switch has no DRIVE case, so drive keeps this default label.
			String commuteTypeName = "drive";

			switch (commuteType) {

				case TRANSIT:
					commuteTypeName = "transit";
					break;
				case BIKE:
					commuteTypeName = "bike";
					break;
				case WALK:
					commuteTypeName = "walk";
					break;
			}

			HsAnalytics.trackEvent("commute time", "edit commute location", commuteTypeName);
		}
	}

	@Override
	public void onHeaderClick(View v, int position) {

		// Selection only changes when the premium flag and readOnly are both false.
		if (!premium && !readOnly) {
			toggleSelection(position);
		}
	}

	@Override
	public void onSliderToggled(CommuteViewHolder holder, int position, int value) {

		CommuteTime item = commuteTimes.get(position);

		if (item != null) {

			// special slider values switch rush hour on or off
			if (value == -9998) {
				item.setRushHour(true);
			}
			else if (value == -9999) {
				item.setRushHour(false);
			}
			else {
				item.setArrivalTime(value);
				item.setRushHour(false);
			}

			item.setPolygons(null);
			bindArrivalText(holder, item);
		}
	}

	@Override
	public void onRemoveClick(View v, int position) {

		if (listener != null) {
			listener.onItemDetailsRequested(position);
		}
	}

	@Override
	public void onTriStateClick(View v, int position) {


		CommuteTime item = commuteTimes.get(position);

		if (item != null) {

			item.setActive(!item.isActive());

			// The pending flag is updated before the changed item is passed to updateTime on the
			// given scope.
			commuteManager.updatePendingFlag();

			commuteManager.updateTime(item, scope);
		}
	}

	@Override
	public void onAddClick(View v, int position) {

		// On Yes, the row is removed and the listener learns whether the list is now empty.
		Context context = v != null ? v.getContext() : null;
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Delete?").setMessage("Are you sure you want to delete this commute?");
			builder.setNegativeButton("No", null);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					removeAt(position);
					if (listener != null) {
						listener.onItemRemoved(position, commuteTimes.size() == 0);
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public int getItemCount() {

		int count = commuteTimes.size();

		// An empty list shows no rows at all, not even the add row.
		if (count == 0) {
			return 0;
		}

		// Example: two items give three rows, while three items give exactly three rows.
		return count + (canAddTime() ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {

		if (canAddTime() && isAddPosition(position)) {
			return 1;
		}
		return 0;
	}

	@Override
	public void onTimeSliderStep(CommuteViewHolder holder, int position, boolean increase) {

		CommuteTime item = commuteTimes.get(position);

		if (item != null) {

			// Duration moves in 5-minute steps within 5 to 90.
			int duration = item.getDuration();

			if (increase) {
				duration += 5;
			}
			else {
				duration -= 5;
			}
			// A step that would leave the range returns early, for example 90 plus 5, leaving the
			// item unchanged.
			if (duration > 90 || duration < 5) {
				return;
			}
			item.setDuration(duration);
			item.setPolygons(null);
			bindDurationText(holder, item);
			bindArrivalText(holder, item);
		}
	}

	public void addTime(CommuteTime time) {

		if (canAddTime()) {
			int size = commuteTimes.size();
			// The new item's position is its index at the end of the list.
			time.setPosition(size);
			commuteManager.addTime(time);
			// The new row starts expanded; a full refresh is used because the add row may vanish
			// at three items.
			selectedPosition = size;
			notifyDataSetChanged();
		}
	}

	void clearSelection() {
		selectedPosition = -1;
	}

	/**
	 * Implemented by the host so it can react to detail requests and removals; the empty flag is
	 * true when the last item was removed.
	 */
	public interface CommuteTimeCallbacks {
		void onItemDetailsRequested(int position);

		void onItemRemoved(int position, boolean empty);
	}
}
