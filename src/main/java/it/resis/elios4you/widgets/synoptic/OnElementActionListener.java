/*
 * A callback that receives the tapped element and its ACTION_DECREMENT or ACTION_INCREMENT code.
 */
package it.resis.elios4you.widgets.synoptic;

public interface OnElementActionListener {

	void onSynopticItemAction(final SynopticElement item, final int action );

}
