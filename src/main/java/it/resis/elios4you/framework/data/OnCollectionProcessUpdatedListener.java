/*
 * Callback receiving a single float, tillNow, when a collection process updates.
 */
package it.resis.elios4you.framework.data;

public interface OnCollectionProcessUpdatedListener
{
    void onCollectionProcessUpdated(float tillNow);
}
