/*
 * Callback for a wizard page's OK; returning true stops WizardActivity's default advance.
 */
package it.resis.elios4you.wizard;

public interface OnWizardPageConfirmation
{
    boolean onWizardPageConfirmationOccurs();
}
