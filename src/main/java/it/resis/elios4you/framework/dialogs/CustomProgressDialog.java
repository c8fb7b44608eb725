package it.resis.elios4you.framework.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * ProgressDialog whose content gets an extra padding: horizontalPadding on the left and right,
 * verticalPadding on top and bottom, both in dp (the Wi-Fi wizard uses 4 and 4).
 */
public class CustomProgressDialog extends ProgressDialog
{
	private int horizontalPadding;
	private int verticalPadding;

	public CustomProgressDialog(Context context, int horizontalPadding, int verticalPadding)
	{
		super(context);
		this.horizontalPadding = horizontalPadding;
		this.verticalPadding = verticalPadding;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View content = findViewById(android.R.id.content);
		if (content != null)
		{
			float density = getContext().getResources().getDisplayMetrics().density;
			int h = (int) (horizontalPadding * density);
			int v = (int) (verticalPadding * density);
			content.setPadding(h, v, h, v);
		}
	}
}
