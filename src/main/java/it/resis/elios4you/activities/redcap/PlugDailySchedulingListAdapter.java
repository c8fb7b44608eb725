package it.resis.elios4you.activities.redcap;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.scheduling.Time;
import it.resis.elios4you.framework.scheduling.TimeSlot;

import java.util.HashMap;
import java.util.List;

/**
 * Implementa un adapter per la visualizzazione della configurazione di una fascia giornaliera di scheduling.
 */
public class PlugDailySchedulingListAdapter extends SimpleAdapter {

    /**
     * Riferimento alla lista delle configurazioni di una fascia giornaliera.
     */
    private List<HashMap<String, Object>> listMap;

    /**
     * Riferimento alla risorsa da utilizzare per visualizzare una configurazione di una fascia giornaliera.
     */
    private int resource;

    /**
     * Numero di voci nella configurazione di una fascia giornaliera.
     */
    protected int size = 0;

    /**
     * Riferimento al context dell'interfaccia grafica.
     */
    private Context context;

    /**
     * Riferimento alla lista di campi della configurazione di una fascia giornaliera da utilizzare per visualizzare la lista.
     */
    protected static String[] fromList;

    /**
     * Riferimento alla lista di campi grafici su cui visualizzare i campi specificati nella lista dei campi di una configurazione di una fascia giornaliera.
     */
    protected static int[] resourceList;

    /**
     * Crea una nuova istanza della classe.
     *
     * @param context riferimento al context dell'interfaccia grafica.
     * @param listMap riferimento alla lista delle configurazioni di una fascia giornaliera.
     * @param resource riferimento alla risorsa da utilizzare per visualizzare una voce della lista configurazioni di una fascia giornaliera.
     * @param from riferimento alla lista di campi della configurazione di una fascia giornaliera da utilizzare per visualizzare la lista.
     * @param to riferimento alla lista di campi grafici su cui visualizzare i campi specificati nella lista dei campi di una configurazione di una fascia giornaliera.
     */
    public PlugDailySchedulingListAdapter(Context context, List<HashMap<String, Object>> listMap, int resource, String[] from, int[] to) {
        super(context, listMap, resource, from, to);
        // The from and to arrays are static, so the most recently built adapter's arrays
        // are shared by every instance.
        this.listMap = listMap;
        this.context = context;
        this.resource = resource;
        this.resourceList = to;
        this.fromList = from;
    }

    /**
     * Sovrascritto per personalizzare la riga da visualizzare nella lista.
     * @param position posizione del campo da visualizzare.
     * @param convertView vista da riutilizzare, se disponibile.
     * @param parent riferimento al container della vista.
     * @return riferimento alla vista da visualizzare.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = convertView;
        ViewHolder viewHolder;
        // Only for a newly inflated row: the TextViews are cached in a holder stored as the view's
        // tag. Each list entry needs the keys "from", "to", "state" and "timeSlot".
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = inflater.inflate(this.resource, parent, false);
            viewHolder = new ViewHolder();

            Time from = (Time) listMap.get(position).get("from");
            Time to = (Time) listMap.get(position).get("to");


            viewHolder.textViewFromTo = (TextView) currentView.findViewById(R.id.textViewFromTo);
            // The loop below replaces this text with the timeSlot HTML on every call.
            viewHolder.textViewFromTo.setText(from.toString(context) + "-" + to.toString(context));

            viewHolder.textViewState = (TextView) currentView.findViewById(R.id.textViewState);
            RelayScheduleAction action = (RelayScheduleAction) listMap.get(position).get("state");
            viewHolder.textViewState.setText(getRelayActionText(action));
            viewHolder.textViewState.setBackgroundColor(PlugSchedulerColorHelper.getColor(this.context, action));
            viewHolder.textViewState.setTextColor(PlugSchedulerColorHelper.getInverseColor(this.context, action));

            currentView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) currentView.getTag();
        }

        // The body does not use i. With an empty from array, a recycled row keeps the text of the
        // position it last showed.
        for (int i = 0; i < fromList.length; i++) {

            viewHolder.textViewFromTo = (TextView) currentView.findViewById(R.id.textViewFromTo);
            viewHolder.textViewFromTo.setText(getFromToHtmlText((TimeSlot) listMap.get(position).get("timeSlot")));

            RelayScheduleAction action = (RelayScheduleAction) listMap.get(position).get("state");
            viewHolder.textViewState.setText(getRelayActionText(action));
            viewHolder.textViewState.setBackgroundColor(PlugSchedulerColorHelper.getColor(this.context, action));
            viewHolder.textViewState.setTextColor(PlugSchedulerColorHelper.getInverseColor(this.context, action));
        }

        return currentView;
    }

    /**
     * Restituisce il testo associato allo stato di un relè.
     * @param action stato del relè.
     * @return riferimento al testo associato allo stato del relè.
     */
    public String getRelayActionText(RelayScheduleAction action) {
        // Values 0, 1 and 2 map to off, on and auto; any other value returns null.
        switch (action.getValue()) {
            case 0:
                return context.getString(R.string.state_off);
            case 1:
                return context.getString(R.string.state_on);
            case 2:
                return context.getString(R.string.mode_auto);
        }

        return null;
    }

    /**
     * Restituisce un oggetto di tipo testo formattato in Html per visualizzare i campi from e to di una singola voce del giorno dello scheduling.
     * @param timeSlot riferimento ad una configurazioni di un giorno dello scheduling.
     * @return riferimento ad un oggetto di tipo testo formattato fornito di html.
     */
    private Spanned getFromToHtmlText(TimeSlot timeSlot) {
        // Drops the alpha byte from the ARGB hex, e.g. 0xFF1E88E5 gives "ff1e88e5" and then
        // "#1e88e5". This assumes an alpha of at least 0x10; a shorter hex string would lose
        // colour digits.
        final String color = "#" + Integer.toHexString(context.getResources().getColor(R.color.theme_color_blue)).substring(2);

        // Both times are shown bold in the theme blue, joined by " - ".
        return Html.fromHtml(
                "<b><font color=\"" + color + "\">" + timeSlot.getFrom().toString(this.context) + "</font></b>" +
                " - " +
                "<b><font color=\"" + color + "\">" + timeSlot.getTo().toString(this.context) + "</font></b>"
        );
    }

    /**
     * Implementa un holder per gli elementi della lista.
     */
    private static class ViewHolder {
        /**
         * Row TextViews cached in the view's tag, so recycled rows skip the lookups.
         */
        TextView textViewFromTo;
        TextView textViewState;
    }
}
