/*
 * Lists candidate addresses in a RecyclerView as single-text rows and reports the one tapped to an
 * OnAddressSelectedListener. Each row's holder keeps the Address it was last bound to, so a click
 * hands that exact object back. The adapter holds the list it was given and shows changes only
 * after the caller notifies it.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses a geocoded commute location may be, to pick one from.
 */
public class AddressChoiceAdapter extends RecyclerView.Adapter<AddressChoiceAdapter.AddressViewHolder> {

    public interface OnAddressSelectedListener {
        void onAddressSelected(Address address);
    }

    private final List<Address> addresses;
    private final OnAddressSelectedListener listener;
    private final LayoutInflater inflater;

    public AddressChoiceAdapter(List<Address> addresses, OnAddressSelectedListener listener, Context context) {
        // A null list becomes an empty one, so getItemCount and binding need no null checks.
        this.addresses = addresses != null ? addresses : new ArrayList<Address>();
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the list passed in, not a copy, so edits to it change what the adapter shows after a
     * notify call.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddressViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        holder.bind(addresses.get(position));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView text;
        private Address address;

        AddressViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        void bind(Address address) {
            this.address = address;
            StringBuilder lines = new StringBuilder();
            // Joins every address line with commas: lines "1 Main St" and "Springfield" give "1
            // Main St, Springfield". With no lines the index is -1, the loop is skipped and the
            // row is blank.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (lines.length() > 0) {
                    lines.append(", ");
                }
                lines.append(address.getAddressLine(i));
            }
            text.setText(lines.toString());
        }

        @Override
        public void onClick(View v) {
            // Taps on a holder that was never bound, or when no listener was given, do nothing.
            if (listener != null && address != null) {
                listener.onAddressSelected(address);
            }
        }
    }
}
