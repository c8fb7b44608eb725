package it.resis.elios4you.activities.redcap;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;

/**
 * Implementa un gestore dei colori associati allo stato di un relè.
 */
public class PlugSchedulerColorHelper {

    /**
     * Verifica il colore di background associato allo stato di un relè.
     * @param context riferimento al context da utilizzare per accedere alle proprietà.
     * @param relayScheduleAction stato del relè.
     * @return identificativo del colore per lo stato del relè richiesto; se lo stato è sconosciuto ritorna un colore di default (relè spento).
     */
    public static int getColor(Context context, RelayScheduleAction relayScheduleAction) {
        // Unknown values fall back to the off colour, unlike getRelayActionText, which returns
        // null for them.
        switch (relayScheduleAction.getValue()) {
            case 0:
                return context.getResources().getColor(R.color.relay_state_off);
            case 1:
                return context.getResources().getColor(R.color.relay_state_on);
            case 2:
                return context.getResources().getColor(R.color.relay_state_auto);
            default:
                return context.getResources().getColor(R.color.relay_state_off);
        }
    }

    /**
     * Verifica il colore di foreground associato allo stato di un relè.
     * @param context riferimento al context da utilizzare per accedere alle proprietà.
     * @param relayScheduleAction stato del relè.
     * @return identificativo del colore per lo stato del relè richiesto; se lo stato è sconosciuto ritorna un colore di default (relè spento).
     */
    public static int getInverseColor(Context context, RelayScheduleAction relayScheduleAction)  {
        // Uses the same value mapping as getColor, so each background has a matching foreground.
        switch (relayScheduleAction.getValue()) {
            case 0:
                return context.getResources().getColor(R.color.relay_state_inverse_off);
            case 1:
                return context.getResources().getColor(R.color.relay_state_inverse_on);
            case 2:
                return context.getResources().getColor(R.color.relay_state_inverse_auto);
            default:
                return context.getResources().getColor(R.color.relay_state_inverse_off);
        }
    }

    /**
     * Restituisce gli identificativi dei colori associati a tutti gli stati di un relè.
     * @param context riferimento al context da utilizzare per accedere alle proprietà.
     * @return riferimento al vettore con gli identificativi dei colori.
     */
    public static int[] getColors(Context context) {
        // The index equals the action value (0 off, 1 on, 2 auto) and must stay in the same order
        // as in getColor.
        return new int[] {
                context.getResources().getColor(R.color.relay_state_off),
                context.getResources().getColor(R.color.relay_state_on),
                context.getResources().getColor(R.color.relay_state_auto)
        };
    }

    /**
     * Restituisce gli identificativi dei colori da utilizzare per visualizzare un elemento con un determinato colore di background.
     * @param context riferimento al context da utilizzare per accedere alle proprietà.
     * @return riferimento al vettore con gli identificativi dei colori di un componente UI.
     */
    public static int[] getContrastColors(Context context) {
        // Same index order as getColors, so background and contrast colours pair up by index.
        return new int[] {
                context.getResources().getColor(R.color.relay_state_inverse_off),
                context.getResources().getColor(R.color.relay_state_inverse_on),
                context.getResources().getColor(R.color.relay_state_inverse_auto)
        };
    }
}
