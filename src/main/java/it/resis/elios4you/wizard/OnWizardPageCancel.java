/*
 * Callback for a wizard page's Cancel; returning true stops WizardActivity's default abort.
 */
package it.resis.elios4you.wizard;

public interface OnWizardPageCancel
{
    boolean onWizardPageCancelOccours();
}
