/*
 * Tests drive one NativePing instance against loopback and unresolvable names, checking return
 * codes, the packetLoss and responseTime properties, log file text, observer notifications and
 * elapsed time. Tests that change a static field or the packet and sleep settings put the old
 * values back in finally blocks.
 */
package com.adventnet.util;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;

/**
 * Pings loopback only, through a raw ICMP socket: run as root.
 */
public class NativePingTest
{
	private final NativePing ping = new NativePing();

	/**
	 * Registers an observer that adds each reported address to a concurrent set, which the
	 * broadcast test polls while replies come in, then recreates the socket before returning the
	 * set.
	 */
	private Set<Object> observe() throws Exception
	{
		Set<Object> seen = ConcurrentHashMap.newKeySet();
		ping.addObserver((o, address) -> seen.add(address));
		ping.recreateSocket();
		return seen;
	}

	@Test
	public void pingsLoopbackBeforeAndAfterRecreateSocket() throws Exception
	{
		Properties result = new Properties();
		assertEquals(0, ping.pingHost("127.0.0.1", 3, 1000, result));
		assertEquals("0", result.getProperty("packetLoss"));
		assertNotNull(result.getProperty("responseTime"));

		ping.recreateSocket();
		assertEquals(0, ping.pingHost("127.0.0.1", 1, 1000, null));
	}

	@Test
	public void unresolvableHostIsFullLoss() throws Exception
	{
		Properties result = new Properties();
		assertNotEquals(0, ping.pingHost("no.such.host.invalid", 2, 100, result));
		assertEquals("100", result.getProperty("packetLoss"));
	}

	@Test
	public void logHoldsFailuresAtLevelOneAndEachPacketAtLevelTwo() throws Exception
	{
		File log = File.createTempFile("nativeping", ".log");
		log.deleteOnExit();
		ping.setLogFileName(log.getPath());
		ping.pingHost("no.such.host.invalid", 1, 100, null);
		ping.pingHost("127.0.0.1", 1, 1000, null);
		String text = Files.readString(log.toPath());
		// At the default level, only the failed lookup is written to the log, and the successful
		// loopback ping adds nothing.
		assertTrue(text, text.contains("no.such.host.invalid") && !text.contains("127.0.0.1"));

		ping.setdebuggerlevel(2);
		try
		{
			assertEquals(0, ping.pingHost("127.0.0.1", 1, 1000, null));
		}
		finally
		{
			ping.setdebuggerlevel(1);
		}
		text = Files.readString(log.toPath());
		// Level two adds a numbered request line and reply line for each packet.
		assertTrue(text, text.matches("(?s).*request \\d+ to 127\\.0\\.0\\.1.*reply \\d+ received from 127\\.0\\.0\\.1.*"));
	}

	@Test
	public void idleSocketIsClosedAndTheNextPingReopensIt() throws Exception
	{
		Field idle = NativePing.class.getDeclaredField("socketCanBeIdleTime");
		idle.setAccessible(true);
		int before = idle.getInt(null);
		// Setting the idle limit to 300 makes the 1000 ms sleep outlast it, so a bare
		// sendechotohost fails while pingHost still succeeds afterwards.
		idle.setInt(null, 300);
		try
		{
			ping.recreateSocket();
			Thread.sleep(1000);
			assertNotEquals(0, ping.sendechotohost(50, "127.0.0.1"));
			assertEquals(0, ping.pingHost("127.0.0.1", 1, 1000, null));
		}
		finally
		{
			idle.setInt(null, before);
		}
	}

	@Test
	public void networkPingReportsEachHostAndRefusesABadNetmask() throws Exception
	{
		Set<Object> seen = observe();
		assertEquals(0, ping.sendechotonet("127.0.0.1", "255.255.255.248", 1000));
		// Mask .248 spans 8 addresses; leaving out .0 and .7 gives exactly .1 to .6.
		assertEquals(Set.of("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6"), seen);
		// An octet of 999 and a non-contiguous mask must both be refused.
		assertNotEquals(0, ping.sendechotonet("127.0.0.1", "255.255.255.999", 0));
		assertNotEquals(0, ping.sendechotonet("127.0.0.1", "255.0.255.0", 0));
	}

	@Test
	public void broadcastReportsTheReply() throws Exception
	{
		Set<Object> seen = observe();
		assertEquals(0, ping.sendechobroadcast("255.0.0.0", "127.0.0.1"));
		// Waits at most 40 × 25 = 1000 ms for the reply.
		for(int i = 0; i < 40 && seen.isEmpty(); i++)
			Thread.sleep(25);
		assertEquals(Set.of("127.0.0.1"), seen);
	}

	@Test
	public void networkPingSleepsAfterEachGroupOfRequests() throws Exception
	{
		ping.recreateSocket();
		ping.setmaxpacketbeforesleep(1);
		ping.setsleeptimeduringpingnet(20);
		long start = System.currentTimeMillis();
		try
		{
			assertEquals(0, ping.sendechotonet("127.0.0.1", "255.255.255.240", 0));
		}
		finally
		{
			ping.setmaxpacketbeforesleep(10);
			ping.setsleeptimeduringpingnet(1);
		}
		// Mask .240 leaves hosts .1 to .14, and with one packet per group at least 13 sleeps of 20
		// ms, 260 ms, must pass.
		assertTrue(System.currentTimeMillis() - start >= 13 * 20);
	}
}
