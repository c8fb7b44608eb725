/*
 * Base for wizard pages: each page rebuilds a WizardConfiguration from its start intent, and OK or
 * Cancel clicks advance, complete or abort the wizard. clickOk and clickCancel first offer the
 * click to an optional page listener, and goNext or abortWizard runs only when that listener
 * returns false. Moving on clones the configuration into the next page's extras and finishes the
 * current page, so pages do not pile up on the back stack. onCreate sets abort to start the
 * activity chosen by the startup check, reached after an optional yes/no dialog. The button
 * helpers expect views with ids buttonOk and buttonCancel in the layout.
 */
package it.resis.elios4you.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;

public abstract class WizardActivity extends BaseActivity
{
    /**
     * Null until onCreate reads it from the intent extras; every navigation method depends on it.
     */
    protected WizardConfiguration wizardConfiguration = null;
    /**
     * When true, abortWizard exits at once without showing the confirmation dialog.
     */
    protected boolean disableConfirmationOnExit = false;

    private OnWizardPageConfirmation onWizardPageConfirmation = null;
    /**
     * Returns true only when a listener is set and reports that it handled the click; with no
     * listener the default action runs.
     */
    private boolean OnWizardPageConfirmation()
    {
        if (onWizardPageConfirmation != null) {
            return onWizardPageConfirmation.onWizardPageConfirmationOccurs();
        } else {
            return false;
        }
    }
    public void setOnWizardPageConfirmation(OnWizardPageConfirmation onWizardPageConfirmation)
    {
        this.onWizardPageConfirmation = onWizardPageConfirmation;
    }

    private OnWizardPageCancel onWizardPageCancel = null;
    /**
     * Same contract as the confirmation helper above, applied to Cancel.
     */
    private boolean OnWizardPageCancel()
    {
        if (onWizardPageCancel != null) {
            return onWizardPageCancel.onWizardPageCancelOccours();
        } else {
            return false;
        }
    }
    public void setOnWizardPageCancel(OnWizardPageCancel onWizardPageCancel)
    {
        this.onWizardPageCancel = onWizardPageCancel;
    }

    public boolean isDiableConfirmationOnExit() {
        return disableConfirmationOnExit;
    }

    public void setDisableConfirmationOnExit(boolean disableConfirmationOnExit) {
        this.disableConfirmationOnExit = disableConfirmationOnExit;
    }

    /**
     * Packs the configuration into the intent extras with addToBundle, so the target page's
     * onCreate can rebuild it with getFromBundle.
     */
    public static void startWizard(Context context, Class<?> activityClass, WizardConfiguration configuration)
    {
        Intent intent = new Intent(context, activityClass);
        Bundle bundle = new Bundle();
        configuration.addToBundle(bundle);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The clone is what travels in the extras; finishing here keeps this page off the back stack.
     */
    protected void goToWizardActivity(Class<?> activityClass)
    {
        WizardConfiguration configuration = wizardConfiguration.clone();
        startWizard(this, activityClass, configuration);
        finish();
    }

    /**
     * A null next class marks this page as the last, so the wizard completes instead of advancing.
     */
    protected void goNext()
    {
        // addToBundle does not write nextActivityClass, so a page must set it itself after
        // onCreate for goNext to advance.
        if (wizardConfiguration.getNextActivityClass() != null) {
            goToWizardActivity(wizardConfiguration.getNextActivityClass());
            finish();
        } else {
            completeWizard();
        }
    }

    /**
     * Only START_ACTIVITY opens another screen; DO_NOTHING and CLOSE_WIZARD both just finish this
     * page.
     */
    protected void completeWizard()
    {
        switch (wizardConfiguration.getCompleteAction()) {
            case START_ACTIVITY:
                startActivity(new Intent(getApplicationContext(), wizardConfiguration.getCompleteActivityClass()));
                break;
        }
        finish();
    }

    /**
     * The dialog cannot be dismissed with Back; Yes runs doAbortExit, and No only closes the
     * dialog and leaves the user on the page.
     */
    protected void abortWizard()
    {
        if (!disableConfirmationOnExit) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.wizard_start_exit_message));
            builder.setCancelable(false);

            builder.setPositiveButton(this.getResources().getString(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    doAbortExit();
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(this.getResources().getString(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        } else {
            doAbortExit();
        }
    }

    /**
     * Every branch ends in finish; START_ACTIVITY first opens the abort class, which onCreate
     * fills from the startup check.
     */
    private void doAbortExit()
    {
        switch (wizardConfiguration.getAbortAction()) {
            case START_ACTIVITY:
                startActivity(new Intent(getApplicationContext(), wizardConfiguration.getAbortActivityClass()));
                finish();
                break;
            case CLOSE_WIZARD:
                finish();
                break;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Expects extras written by addToBundle; a missing action key reads as 0, which is
        // DO_NOTHING.
        wizardConfiguration = WizardConfiguration.getFromBundle(getIntent().getExtras());

        // Set the abort activity class
        Class<?> classToGo = ActivityStartupCheck.getCorrectActivityClass(getBaseContext());
        // Replaces any abort settings that came in the extras, so Cancel leads to the activity the
        // startup check picks.
        wizardConfiguration.setAbortActivityClass(classToGo);
        wizardConfiguration.setAbortAction(ExitAction.START_ACTIVITY);
    }

    /**
     * The listener gets first say; a true return keeps the page open and skips goNext.
     */
    public void clickOk(View v)
    {
        if (!OnWizardPageConfirmation()) {
            goNext();
        }
    }
    /**
     * Same pattern for Cancel: a true return from the listener skips abortWizard.
     */
    public void clickCancel(View v)
    {
        if (!OnWizardPageCancel()) {
            abortWizard();
        }
    }

    /**
     * A missing or non-text buttonOk ends up in the catch, so the call then does nothing.
     */
    public void setConfirmButtonText(CharSequence s)
    {
        try {
            TextView textView = (TextView) findViewById(R.id.buttonOk);
            textView.setText(s);
        } catch (Exception ex) {
            // Ignored
        }
    }
    /**
     * The cast selects the CharSequence overload; without it this method would call itself.
     */
    public void setConfirmButtonText(String s)
    {
        setConfirmButtonText((CharSequence)s);
    }
    /**
     * There is no catch here, so the layout must contain buttonOk.
     */
    public void setConfirmButtonEnabled(boolean enable)
    {
        findViewById(R.id.buttonOk).setEnabled(enable);
    }
    /**
     * GONE rather than INVISIBLE, so the hidden button also gives up its layout space.
     */
    public void setConfirmButtonVisible(boolean visible) {
        if (visible) {
            this.findViewById(R.id.buttonOk).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.buttonOk).setVisibility(View.GONE);
        }
    }

    public void setCancelButtonText(CharSequence s)
    {
        try {
            TextView textView = (TextView) findViewById(R.id.buttonCancel);
            textView.setText(s);
        } catch (Exception ex) {
            // Ignored
        }
    }
    public void setCancelButtonText(String s)
    {
        setCancelButtonText((CharSequence)s);
    }
    public void setCancelButtonEnabled(boolean enable)
    {
        findViewById(R.id.buttonCancel).setEnabled(enable);
    }
    public void setCancelButtonVisible(boolean visible) {
        if (visible) {
            this.findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.buttonCancel).setVisibility(View.GONE);
        }
    }

    /**
     * Casting null is allowed, so this returns null when the layout has no buttonOk.
     */
    public TextView getConfirmButton()
    {
        return ((TextView)findViewById(R.id.buttonOk));
    }
    public TextView getCancelButton()
    {
        return ((TextView)findViewById(R.id.buttonCancel));
    }

}
