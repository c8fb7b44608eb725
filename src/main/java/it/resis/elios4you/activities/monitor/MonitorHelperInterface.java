/*
 * Contract a monitor screen helper fulfils: set up, refresh, report and move pages.
 */
package it.resis.elios4you.activities.monitor;

public interface MonitorHelperInterface {

	void initialize(ActivityEnergyMonitor activity);

	void update();

	int getScrollIndex();

	void scrollToPage(int index);
	
}
