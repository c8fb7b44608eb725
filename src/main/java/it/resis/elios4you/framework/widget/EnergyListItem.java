/*
 * A list row that shows an SVG icon with a title, a value, a state text, an optional timer icon, a
 * signal-strength icon and a progress bar. The constructor inflates the row layout and reads the
 * icon and title attributes. The child views are looked up only in onFinishInflate, so every
 * setter depends on that having run first. Most setters compare against the current value and skip
 * redundant redraws. setUpdating dims the icon while the progress bar is shown.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

public class EnergyListItem extends RelativeLayout {

    public static final String TAG = "EnergyListItem";

    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvValue;
    private TextView tvState;
    private ImageView ivTimer;
    private ImageView ivSignal;
    private ProgressBar progressBar;
    /**
     * -1 means no icon has been set, and updateIcon then leaves the ImageView untouched.
     */
    private int svgIconResource = -1;
    /**
     * Passed to SvgCache with each icon load; a change triggers a reload of the icon.
     */
    private int iconTint = -1;
    private String title = "";
    private String state = "";
    /**
     * Cached so that setUpdating returns early when called repeatedly with the same value.
     */
    private boolean updating = false;

    public EnergyListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout's children attach directly to this RelativeLayout, so findViewById on this
        // view finds them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_energy_list_item, this, true);

        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.EnergyListItem));
    }

    private void parseAttributes(TypedArray attrs) {
        // styleable indices: 0 = icon, 1 = title
        svgIconResource = attrs.getResourceId(0, -1);
        title = attrs.getString(1);
        // A TypedArray must be recycled after use, so this method has to read every attribute
        // before the recycle call.
        attrs.recycle();
    }

    @Override
    public void onFinishInflate() {
        ivIcon = (ImageView) findViewById(R.id.icon);
        SystemUtilities.setImageViewLayerType(ivIcon);
        tvTitle = (TextView) findViewById(R.id.title);
        tvValue = (TextView) findViewById(R.id.value);
        tvState = (TextView) findViewById(R.id.state);
        ivTimer = (ImageView) findViewById(R.id.timer);
        ivSignal = (ImageView) findViewById(R.id.signal);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Resets the row to a blank state with no timer, no state text and no value. It then
        // applies the icon and title that the constructor read from the XML attributes.
        setTimerVisible(false);
        setState("");
        updateIcon();
        setValue("");
        // The timer drawable is loaded once here. setTimerVisible only toggles its visibility
        // later on.
        ivTimer.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.rc_timer));
        setTitle(title);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) {
            return;
        }
    }

    private void updateIcon() {
        if (svgIconResource != -1)
            ivIcon.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), svgIconResource, -1, iconTint));

    }

    public void setIconTint(int color) {
        if (iconTint != color) {
            iconTint = color;
            updateIcon();
        }
    }

    public void setIcon(int id) {
        svgIconResource = id;
        updateIcon();
    }

    public void setTitle(String text) {
        // Compares against the text already on screen, not the cached title field, so the field
        // changes only when the view changes.
        if (!tvTitle.getText().equals(text)) {
            title = text;
            tvTitle.setText(text);
        }
    }

    public void setValue(String value) {
        if (!tvValue.getText().equals(value)) {
            tvValue.setText(value);
        }
    }

    public void setState(String text) {
        if (!tvState.getText().equals(text)) {
            state = text;
            tvState.setText(text);
        }
    }

    public String getState() {
        return state;
    }

    /**
     * OFF uses INVISIBLE, which keeps the icon's layout space so the other views don't shift. Each
     * other quality shows the icon and loads its own SVG.
     */
    public void setSignal(RedCap.SignalQuality signalQuality) {
        switch (signalQuality) {
            case OFF:
                ivSignal.setVisibility(View.INVISIBLE);
                break;
            case NOT_CONNECTED:
                ivSignal.setVisibility(View.VISIBLE);
                ivSignal.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.signal_not_connected));
                break;
            case LOW:
                ivSignal.setVisibility(View.VISIBLE);
                ivSignal.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.signal_low));
                break;
            case MEDIUM:
                ivSignal.setVisibility(View.VISIBLE);
                ivSignal.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.signal_medium));
                break;
            case HIGH:
                ivSignal.setVisibility(View.VISIBLE);
                ivSignal.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.signal_high));
                break;
        }
    }

    public void setTimerVisible(boolean visible) {
        // GONE removes the timer from layout, unlike the signal icon, which only becomes
        // invisible.
        ivTimer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setUpdating(boolean updating) {
        if (this.updating == updating) return;
        this.updating = updating;

        // The progress bar uses INVISIBLE when hidden, so it still takes up space.
        progressBar.setVisibility(updating ? View.VISIBLE : View.INVISIBLE);
        // View.setAlpha(float) exists only from API level 11. On older devices the icon stays
        // fully opaque while the row is updating.
        if (Build.VERSION.SDK_INT >= 11) {
            ivIcon.setAlpha(updating ? 0.15f : 1f);
        }

    }
}
