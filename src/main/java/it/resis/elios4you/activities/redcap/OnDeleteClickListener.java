/*
 * Callback that receives the list position whose delete action was chosen.
 */
package it.resis.elios4you.activities.redcap;

public interface OnDeleteClickListener {
    void OnDeleteClick(int position);
}
