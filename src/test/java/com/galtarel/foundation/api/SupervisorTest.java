/*
 * Tests the client library end to end over real HTTP. Each test starts a StandInSupervisor on a
 * free loopback port, gets a Supervisor from HTTPCommunication at its URL, and checks the
 * library's replies against the values the server reads from stubs/supervisor.properties. Debug
 * users, LDA cache entries and subsystem records live only in server memory, so the new server
 * made before each test keeps tests from seeing each other's changes. Several tests check
 * getLastError and getLastReturnCode after a call, because a request the server refuses is
 * reported through them rather than by an exception.
 */
package com.galtarel.foundation.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtarel.foundation.api.entity.Subsystem;
import com.galtarel.foundation.api.entity.Supervisor;
import com.galtarel.foundation.api.entity.types.MovexContext;
import com.galtarel.foundation.api.entity.types.PropertyValue;
import com.galtarel.foundation.api.entity.types.SubsKey;
import com.galtarel.foundation.api.http.HTTPCommunication;
import com.galtarel.foundation.api.http.HTTPException;
import com.galtarel.foundation.stub.StandInSupervisor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the library through HTTPCommunication, against the stand-in supervisor in stubs/.
 */
public class SupervisorTest {
	private StandInSupervisor standIn;
	private Supervisor supervisor;

	/**
	 * Port 0 lets the system pick a free port, so the client must use getUrl rather than a fixed
	 * address.
	 */
	@Before
	public void start() throws IOException {
		standIn = new StandInSupervisor(0, "stubs/supervisor.properties");
		supervisor = new HTTPCommunication(standIn.getUrl()).getSupervisor();
	}

	/**
	 * Each test's server is stopped so that its port is released.
	 */
	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * listDebugEnabledUsers and listSubsystems return iterators, and draining one into a list lets
	 * the test compare or count its contents.
	 */
	private static <T> List<T> list(Iterator<T> it) {
		List<T> list = new ArrayList<T>();
		it.forEachRemaining(list::add);
		return list;
	}

	@Test
	public void getsTheSupervisorAtItsUrl() {
		// GET_SUPERVISOR answers with the server's host name and port, the same two values getUrl
		// is built from, so the rebuilt URL matches exactly.
		assertEquals(standIn.getUrl(), "http://" + supervisor.getAddress() + ":" + supervisor.getPort() + "/supervisor");
	}

	@Test
	public void readsConfigurations() throws IOException {
		assertEquals("{PROD=Production, TEST=Test}", supervisor.listConfigurationNames().toString());
		assertEquals("database=prod\nsubsystems=IB", supervisor.getConfiguration("PROD"));
		assertEquals("/views/test", supervisor.getViewPath("TEST"));
		assertEquals("PRODDTA,PRODCFG", supervisor.getSchemaList("PROD"));
	}

	@Test
	public void listsUsersAndCompanies() throws IOException {
		// Users are the keys after the user. prefix, sorted, so the order is alphabetical whatever
		// the order in the file.
		assertEquals(Arrays.asList("ALICE", "BOB", "CAROL"), supervisor.listAllUsers());
		List<MovexContext> contexts = supervisor.listAllConoDivis();
		assertEquals("[MovexContext(cono=100,divi='AAA'), MovexContext(cono=100,divi='BBB'), MovexContext(cono=200,divi='CCC')]", contexts.toString());
	}

	@Test
	public void enablesListsAndDisablesDebugUsers() throws IOException {
		assertTrue(supervisor.enableDebugUser("BOB"));
		assertEquals(Arrays.asList("BOB"), list(supervisor.listDebugEnabledUsers()));
		assertTrue(supervisor.disableDebugUser("BOB"));
		assertTrue(list(supervisor.listDebugEnabledUsers()).isEmpty());
	}

	@Test
	public void setsAndGetsLDACacheValues() throws IOException {
		MovexContext context = new MovexContext(100, "AAA");
		assertTrue(supervisor.setLDACacheValue("ALICE", context, "LANG", "GB"));
		Map<String, String> values = new HashMap<String, String>();
		values.put("LANG", "SE");
		values.put("CURRENCY", "SEK");
		// The second call adds to the same user@context map: LANG is overwritten from GB to SE and
		// CURRENCY is added, so the map read back holds exactly the two entries of values.
		assertTrue(supervisor.setLDACacheValues("ALICE", context, values));
		assertEquals(values, supervisor.getLDACacheValues("ALICE", context));
		assertEquals("SE", supervisor.getLDACacheValue("ALICE", context, "LANG"));
		// The cache key includes the division, so ALICE at 100/BBB has no entries and an empty map
		// comes back, not null.
		assertTrue(supervisor.getLDACacheValues("ALICE", new MovexContext(100, "BBB")).isEmpty());
	}

	@Test
	public void getsDefaultContextAndSubsKey() throws IOException {
		MovexContext context = supervisor.getDefaultContextForUser("CAROL");
		assertEquals(200, context.getCono());
		assertEquals("CCC", context.getDivi());
		assertEquals("TEST", supervisor.getSubsKeyForContext(context).getSysConf());
	}

	@Test
	public void getsFindsAndListsSubsystems() throws IOException {
		// No subsystem exists yet, so the server makes one; with the debug bit set, it takes the
		// next two port numbers, one for the subsystem and one for debugging.
		Subsystem inter = supervisor.getSubsystem(Subsystem.TYPE_INTER | Subsystem.TYPE_DEBUG, new MovexContext(100, "BBB"));
		assertEquals("ID", inter.getTypeString());
		assertEquals("PROD", inter.getSubsKey().getSysConf());
		assertTrue(inter.getDebugPort() != 0);
		Subsystem batch = supervisor.getSubsystem(Subsystem.TYPE_BATCH, new SubsKey("TEST"));
		assertEquals(0, batch.getDebugPort());
		assertEquals(inter.toString(), supervisor.findSubsystem(inter.getType(), new SubsKey("PROD")).toString());
		// Flags 0 and a null SubsKey match every record, which here means the two subsystems made
		// above.
		assertEquals(2, list(supervisor.listSubsystems(0, null)).size());
		assertEquals("[" + batch + "]", list(supervisor.listSubsystems(Subsystem.TYPE_BATCH, null)).toString());
		assertEquals("[" + inter + "]", list(supervisor.listSubsystems(0, new SubsKey("PROD"))).toString());
	}

	@Test
	public void getsTheDebugSubsystemOfTheUsersDefaultContext() throws IOException {
		Subsystem debug = supervisor.getSubsystem(Subsystem.TYPE_INTER | Subsystem.TYPE_DEBUG, new SubsKey("PROD"));
		// ALICE is not yet enabled for debug, so the server refuses and null comes back.
		assertNull(supervisor.getDebugSubsystem("ALICE"));
		assertTrue(supervisor.enableDebugUser("ALICE"));
		// Once ALICE is enabled, her default context leads to PROD and to the debug subsystem made
		// at the start of this test.
		assertEquals(debug.getPort(), supervisor.getDebugSubsystem("ALICE").getPort());
	}

	@Test
	public void readsVMInfoAndProperties() throws IOException {
		// StandInSupervisor runs inside the test's own JVM and reports that runtime, so the pid,
		// VM name and start time equal the test process's own values.
		assertEquals(ProcessHandle.current().pid(), supervisor.getPid());
		assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), supervisor.getVMName());
		assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), supervisor.getStartTime());
		assertEquals(System.getProperty("user.dir"), supervisor.getProperty("JVM", "user.dir").getStringValue());
		assertEquals("15.1", supervisor.getProperty("APP", "release").getStringValue());
		PropertyValue languages = supervisor.getProperty("APP", "languages");
		// A property value that holds commas is sent as a list, split at each comma.
		assertArrayEquals(new String[] {"GB", "SE", "DE"}, languages.getListValue());
		assertEquals(languages, supervisor.getProperties().get("APP:languages"));
		assertNull(supervisor.getProperty("JVM", "no.such.property"));
		// The null expected here shows that the JVM miss just before it is not reported as a
		// failed request, unlike the APP miss checked in
		// aFailedRequestSetsTheLastErrorUntilTheNextRequest.
		assertNull(supervisor.getLastError());
	}

	@Test
	public void shutsDownASubsystem() throws IOException {
		Subsystem batch = supervisor.getSubsystem(Subsystem.TYPE_BATCH, new SubsKey("TEST"));
		assertTrue(batch.shutdown(0));
		assertNull(supervisor.findSubsystem(Subsystem.TYPE_BATCH, new SubsKey("TEST")));
		// The first shutdown removed the record, so the port is now unknown and the second call
		// fails.
		assertFalse(batch.shutdown(0));
		assertNull(batch.getProperty("APP", "release"));
		// A GET_PROPERTY refusal would begin with "No property", so this "Unknown VM" text shows
		// that the failure came from the VM info request.
		assertEquals("Unknown VM " + batch.getAddress() + ":" + batch.getPort(), batch.getLastError());
	}

	@Test
	public void runsAProgramAndAnswersItsCode() throws IOException {
		assertEquals(Supervisor.RUNPROGRAM_RC_OK, supervisor.runProgram("PGM001", 100, "AAA", "GB", "ALICE", null, null, null, false));
		// The server answers RUNPROGRAM_RC_ERROR only for an empty program name, and only after
		// its user check has passed.
		assertEquals(Supervisor.RUNPROGRAM_RC_ERROR, supervisor.runProgram(null, 100, "AAA", "GB", "ALICE", null, null, null, true));
		// The user is checked before the program name, so an unknown user gives the user code.
		assertEquals(Supervisor.RUNPROGRAM_RC_ERROR_USER_NOT_EXIST, supervisor.runProgram("PGM001", 100, "AAA", "GB", "NOBODY", null, null, null, false));
		// Run-program codes arrive without a message, so they leave no last error.
		assertNull(supervisor.getLastError());
	}

	@Test
	public void getsTheAppletUrl() throws IOException {
		assertEquals("http://localhost:8080/applet/", supervisor.getAppletUrl());
	}

	@Test
	public void aFailedRequestSetsTheLastErrorUntilTheNextRequest() throws IOException {
		assertNull(supervisor.getConfiguration("NONE"));
		assertEquals(1, supervisor.getLastReturnCode());
		assertEquals("Unknown configuration NONE", supervisor.getLastError());
		// A successful request resets the code to 0 and clears the message.
		assertEquals(3, supervisor.listAllUsers().size());
		assertEquals(0, supervisor.getLastReturnCode());
		assertNull(supervisor.getLastError());
		assertFalse(supervisor.enableDebugUser("NOBODY"));
		assertEquals("Unknown user NOBODY", supervisor.getLastError());
		assertNull(supervisor.getProperty("APP", "none"));
		assertEquals(1, supervisor.getLastReturnCode());
	}

	@Test
	public void aChainedRequestStopsAtTheStepThatFailed() throws IOException {
		// The context 999/XXX has no system configuration, so the chain ends at that first lookup
		// and its message stays as the last error.
		assertNull(supervisor.findSubsystem(Subsystem.TYPE_INTER, new MovexContext(999, "XXX")));
		assertEquals("No system configuration for context 999/XXX", supervisor.getLastError());
		// NOBODY has no default context, so the failure is the user lookup's "Unknown user"
		// message and not the later check on debug enabling.
		assertNull(supervisor.getDebugSubsystem("NOBODY"));
		assertEquals("Unknown user NOBODY", supervisor.getLastError());
	}

	@Test
	public void aPathTheServerDoesNotServeGivesAnHTTPException() throws IOException {
		try {
			// The server serves only /supervisor, so it answers 404 and the connection's flush
			// throws HTTPException before any reply is read.
			new HTTPCommunication(standIn.getUrl().replace("/supervisor", "/other")).getSupervisor();
			fail("no HTTPException");
		} catch (HTTPException e) {
			assertEquals(404, e.getResponseCode());
			assertEquals("Not Found (404)", e.getMessage());
		}
	}
}
