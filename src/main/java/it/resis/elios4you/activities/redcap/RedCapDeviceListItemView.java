/*
 * Shows one device as a list row with its numeric id, a label and delete and edit buttons, and
 * passes button taps to optional listeners as the row's id. setItem fills the id and label and
 * sets the edit button's visibility. The click handlers read the id back from the id text, so
 * setItem must run before a tap means anything. Rows come from the constructors, which inflate
 * their content into this layout, or from the static inflate, whose layout root must be this
 * class.
 */
package it.resis.elios4you.activities.redcap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.redcap.EnergyMeter;
import it.resis.elios4you.framework.devices.redcap.RedCapDevice;

public class RedCapDeviceListItemView extends RelativeLayout 
{
    private Button deleteButton;
    private Button editButton;

    private TextView nid;
    private TextView name;

    /**
     * Both listeners start null; a tap while no listener is set does nothing.
     */
    private OnDeleteClickListener onDeleteClickListener = null;
    private OnEditClickListener onEditClickListener = null;

    /**
     * Kept from the constructor and passed to the assigned check in setItem.
     */
    private Context context;

    public RedCapDeviceListItemView(Context context)
    {
        this(context, null);
    }

    public RedCapDeviceListItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RedCapDeviceListItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true places the inflated children inside this RelativeLayout, so this must
        // run before setupChildren looks them up.
        inflater.inflate(R.layout.redcap_device_list_item, this, true);

        setupChildren();
    }

    private void onDeleteClick(int nid)
    {
        if(null != onDeleteClickListener)
        {
            onDeleteClickListener.OnDeleteClick(nid);
        }
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener)
    {
        onDeleteClickListener = listener;
    }

    private void onEditClick(int nid)
    {
        if(null != onEditClickListener)
        {
            onEditClickListener.OnEditClick(nid);
        }
    }

    public void setOnEditClickListener(OnEditClickListener listener)
    {
        onEditClickListener = listener;
    }

    /**
     * Inflates a different layout with attachToRoot false and casts its root, so that layout's
     * root element must be this class; the parent only supplies layout parameters.
     */
    public static RedCapDeviceListItemView inflate(ViewGroup parent)
    {
        RedCapDeviceListItemView redCapDeviceListItemView = (RedCapDeviceListItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.redcap_device_list_item_view, parent, false);
        return redCapDeviceListItemView;
    }

    private void setupChildren()
    {
        nid = (TextView) findViewById(R.id.nid);
        name = (TextView) findViewById(R.id.name);
        deleteButton = (Button) findViewById(R.id.deleteButton);

        deleteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The id is parsed back from the text setItem wrote: id 12 is shown as "12" and
                // parsed to 12. Non-numeric text throws NumberFormatException here.
                int nid = Integer.valueOf((String) RedCapDeviceListItemView.this.nid.getText());
                onDeleteClick(nid);
            }
        });

        editButton = (Button) findViewById(R.id.editButton);

        editButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int nid = Integer.valueOf((String) RedCapDeviceListItemView.this.nid.getText());
                onEditClick(nid);
            }
        });
    }

    public void setItem(RedCapDevice redCapDevice)
    {
        try
        {
            nid.setText(String.valueOf(redCapDevice.getId()));
            name.setText(redCapDevice.getListItemText(getContext()));

            switch(redCapDevice.getKindId())
            {
                // energy meter: editable only while not assigned
                case 4:

                    // The cast relies on kind 4 devices being EnergyMeter instances; anything else
                    // falls to the catch below.
                    EnergyMeter energyMeter = (EnergyMeter) redCapDevice;

                    if( energyMeter.isAssigned(context) )
                    {
                        editButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        editButton.setVisibility(View.VISIBLE);
                    }
                    break;

                // Every other kind gets no edit button.
                default:
                    editButton.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            // A failure is only logged. Values already set, such as the id text, stay updated, and
            // the edit button keeps its previous visibility.
            e.printStackTrace();
        }
    }
}
