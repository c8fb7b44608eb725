/*
 * Wizard exit actions whose codes equal their declaration order, so values()[code] restores the
 * constant.
 */
package it.resis.elios4you.wizard;

public enum ExitAction
{
    DO_NOTHING(0),
    START_ACTIVITY(1),
    CLOSE_WIZARD(2);

    private int code;

    ExitAction(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
