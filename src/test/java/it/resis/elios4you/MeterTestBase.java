package it.resis.elios4you;

import org.junit.After;
import org.junit.Before;

import stubs.device.DeviceStandIn;

/** Shared start of the tests through the app's screens: the device stand-in and the phone on Wi-Fi, configured for it. */
public abstract class MeterTestBase
{
	protected DeviceStandIn device;
	protected AppDriver driver;
	private final boolean configured;

	protected MeterTestBase()
	{
		this(true);
	}

	/** configured false: no connection stored yet (the test stores its own, or none). */
	protected MeterTestBase(boolean configured)
	{
		this.configured = configured;
	}

	@Before
	public void setUp() throws Exception
	{
		device = new DeviceStandIn(0, 0);
		device.start();
		driver = new AppDriver().phoneOnWifi();
		if (configured)
			driver.configuredFor(device.getPort());
	}

	@After
	public void tearDown()
	{
		device.stop();
	}
}
