/*
 * Outcomes of an update attempt returned by the application update service.
 */
package it.resis.elios4you.framework.webservices.updateservice;

public enum UpdateServiceResult {
		OK,
		UPDATE_NOT_NEED,
		FAIL,
		USE_GOOGLE_PLAY,
		EXCPETION;
	}
