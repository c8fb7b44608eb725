/*
 * Callback with no arguments, returning a boolean, on service binding.
 */
package it.resis.elios4you.activities;

public interface OnBackgroundServiceBound
{
    public boolean onBackgroundServiceBinded();
}
