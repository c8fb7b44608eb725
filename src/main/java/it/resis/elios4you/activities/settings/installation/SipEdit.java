/*
 * Holds one static configuration that ActivitySIPUK reads in onCreate and fills when saving.
 */
package it.resis.elios4you.activities.settings.installation;

import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

public class SipEdit
{
	public static Elios4youConfiguration conf;
}
