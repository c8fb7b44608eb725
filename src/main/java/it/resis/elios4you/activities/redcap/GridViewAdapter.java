package it.resis.elios4you.activities.redcap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.utilities.SystemUtilities;

import java.util.ArrayList;

/**
 * Adapter of the icon grids (plug and power reducer/relay icon screens). Each item is a
 * PictureDrawableItem shown through the given cell layout, which holds an ImageView
 * R.id.imageViewIcon for the picture and a TextView R.id.textViewTitle for the caption.
 */
public class GridViewAdapter extends ArrayAdapter<Object>
{
	private int layoutResourceId;

	public GridViewAdapter(Context context, int layoutResourceId, ArrayList<Object> data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imageViewIcon);
			holder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
			// The pictures are SVG: they need software rendering
			SystemUtilities.setImageViewLayerType(holder.image);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		PictureDrawableItem item = (PictureDrawableItem) getItem(position);
		holder.image.setImageDrawable(item.getImage());
		holder.title.setText(item.getTitle());

		return convertView;
	}

	private static class ViewHolder
	{
		ImageView image;
		TextView title;
	}
}
