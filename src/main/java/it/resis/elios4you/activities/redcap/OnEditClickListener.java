/*
 * Callback that receives the list position whose edit action was chosen.
 */
package it.resis.elios4you.activities.redcap;

public interface OnEditClickListener {
    public void OnEditClick(int position);
}
