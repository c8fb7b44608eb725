/*
 * Feeds RedCapDevice items to a list as RedCapDeviceListItemView rows. It forwards each row's
 * delete and edit clicks, carrying the slot id the row reports, to one adapter-level listener of
 * each kind set by the owner. update replaces all items with a new list.
 */
package it.resis.elios4you.activities.redcap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.resis.elios4you.framework.devices.redcap.RedCapDevice;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<RedCapDevice>
{
	private OnDeleteClickListener onDeleteClickListener= null;
	private OnEditClickListener onEditClickListener= null;

	public DeviceListAdapter(Context context, ArrayList<RedCapDevice> devices)
	{
		// Resource id 0 is passed because getView inflates its own rows and never uses an
		// ArrayAdapter layout.
		super(context, 0, devices);
	}

	private void onDeleteClick(int slotId)
	{
		// Clicks are dropped while no listener has been set.
		if(onDeleteClickListener != null) onDeleteClickListener.OnDeleteClick(slotId);
	}

	public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener)
	{
		this.onDeleteClickListener = onDeleteClickListener;
	}

	private void onEditClick(int slotId)
	{
		if(onEditClickListener != null) onEditClickListener.OnEditClick(slotId);
	}

	public void setOnEditClickListener(OnEditClickListener onEditClickListener)
	{
		this.onEditClickListener = onEditClickListener;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		// Listeners are attached only when a row is inflated. A recycled row keeps them, and they
		// call whatever listener the adapter holds at click time.
		if (convertView == null)
		{
			RedCapDevice item = getItem(position);
			RedCapDeviceListItemView itemView = RedCapDeviceListItemView.inflate(parent);
			itemView.setItem(item);
			itemView.setOnDeleteClickListener(new OnDeleteClickListener()
			{
				@Override public void OnDeleteClick(int slotId)
				{
					onDeleteClick(slotId);
				}
			});
			itemView.setOnEditClickListener(new OnEditClickListener()
			{
				@Override public void OnEditClick(int slotId)
				{
					onEditClick(slotId);
				}
			});
			return itemView;
		}
		// A recycled row shows the item now at this position
		((RedCapDeviceListItemView) convertView).setItem(getItem(position));
		return convertView;
	}

	public void update(ArrayList<RedCapDevice> deviceList)
	{
		// Clearing first keeps only the new list, so a removed device disappears from the rows.
		clear();
		addAll(deviceList);
	}
}
