/*
 * Holds a wizard's navigation choices: what to do and which activity to open on abort and on
 * completion, plus the next page's class. addToBundle and getFromBundle carry it between pages as
 * int action codes and fully qualified class names, and a null class is simply left out.
 * nextActivityClass is neither bundled nor cloned, so it lives only in the page that sets it.
 */
package it.resis.elios4you.wizard;

import android.os.Bundle;

public class WizardConfiguration
{
    /**
     * With these defaults a fresh configuration opens nothing when the wizard ends.
     */
    private ExitAction abortAction = ExitAction.DO_NOTHING;
    private Class<?> abortActivityClass = null;

    private ExitAction completeAction = ExitAction.DO_NOTHING;
    private Class<?> completeActivityClass = null;

    private Class<?> nextActivityClass = null;

    public WizardConfiguration()
    {
    }

    public WizardConfiguration(ExitAction abortAction, ExitAction completeAction)
    {
        setAbortAction(abortAction);
        setCompleteAction(completeAction);
    }

    public Class<?> getNextActivityClass() {
        return nextActivityClass;
    }

    public void setNextActivityClass(Class<?> nextActivityClass) {
        this.nextActivityClass = nextActivityClass;
    }

    public ExitAction getAbortAction() {
        return abortAction;
    }

    public void setAbortAction(ExitAction abortAction) {
        this.abortAction = abortAction;
    }

    public Class<?> getAbortActivityClass() {
        return abortActivityClass;
    }

    public void setAbortActivityClass(Class<?> abortActivityClass) {
        this.abortActivityClass = abortActivityClass;
    }

    public ExitAction getCompleteAction() {
        return completeAction;
    }

    public void setCompleteAction(ExitAction completeAction) {
        this.completeAction = completeAction;
    }

    public Class<?> getCompleteActivityClass() {
        return completeActivityClass;
    }

    public void setCompleteActivityClass(Class<?> completeActivityClass) {
        this.completeActivityClass = completeActivityClass;
    }

    /**
     * Returns a separate object, so changes the next page makes to its copy do not reach this
     * page's configuration.
     */
    @Override
    public WizardConfiguration clone()
    {
       WizardConfiguration configuration = new WizardConfiguration();
        configuration.setAbortAction(abortAction);
        configuration.setAbortActivityClass(abortActivityClass);
        configuration.setCompleteAction(completeAction);
        configuration.setCompleteActivityClass(completeActivityClass);
        return configuration;
    }

    /**
     * The bundle must not be null. Example: a stored abortAction of 1 gives values()[1],
     * START_ACTIVITY. A class name that cannot be loaded throws ClassNotFoundException, which
     * stops the reading, so any field read after it keeps its default.
     */
    public static WizardConfiguration getFromBundle(Bundle bundle)
    {
        WizardConfiguration configuration = new WizardConfiguration();

        try {
            configuration.setAbortAction(ExitAction.values()[bundle.getInt("abortAction")]);
            configuration.setCompleteAction(ExitAction.values()[bundle.getInt("completeAction")]);

            String className = null;
            className = bundle.getString("abortActivityClass");
            if (className != null) {
                // Loads and initializes the named class with the same class loader as
                // WizardConfiguration.
                configuration.setAbortActivityClass(Class.forName(className, true, WizardConfiguration.class.getClassLoader()));
            }

            className = bundle.getString("completeActivityClass");
            if (className != null) {
                configuration.setCompleteActivityClass(Class.forName(className, true, WizardConfiguration.class.getClassLoader()));
            }

        } catch (ClassNotFoundException e) {
            // DO NOTHING
        }

        return configuration;
    }

    /**
     * Writes exactly the keys getFromBundle reads; a null class writes no key, and getString then
     * reads it back as null.
     */
    public void addToBundle(Bundle bundle)
    {
        bundle.putInt("abortAction", this.abortAction.getCode());
        if (this.abortActivityClass != null) {
            bundle.putString("abortActivityClass", this.abortActivityClass.getName());
        }

        bundle.putInt("completeAction", this.completeAction.getCode());
        if (this.completeActivityClass != null) {
            bundle.putString("completeActivityClass", this.completeActivityClass.getName());
        }
    }
}
