/*
 * Checks how the JVM default locale maps to the panel language id and code used for LANG: Italian
 * 0, English 1, German 2 and French 3, in the order of the two arrays.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;

import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.util.Locale;

import org.junit.Test;

/** The meter panel's language (LANG, written by the tariff screens) follows the phone's language. */
public class PanelLanguageTest
{
	@Test
	public void phoneLanguageGivesThePanelLanguage()
	{
		Locale saved = Locale.getDefault();
		try
		{
			Locale[] locales = { Locale.ITALY, Locale.UK, Locale.GERMANY, Locale.FRANCE };
			String[] codes = { "it", "en", "de", "fr" };
			for (int id = 0; id < locales.length; id++)
			{
				Locale.setDefault(locales[id]);
				assertEquals(id, Elios4youConfiguration.getLanguageIdByAndroidLanguage());
				assertEquals(codes[id], Elios4youConfiguration.getLanguageByAndroidLanguage());
			}
			// Spanish is outside the four languages and falls back to id 1, the same as English.
			Locale.setDefault(new Locale("es", "ES"));
			assertEquals(1, Elios4youConfiguration.getLanguageIdByAndroidLanguage());
		}
		finally
		{
			// Restores the saved locale, because Locale.setDefault is global to the JVM and would
			// affect later tests.
			Locale.setDefault(saved);
		}
	}
}
