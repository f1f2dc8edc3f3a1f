/*
 * A plain stand-in for the grid supervisor server, which cannot be had here. It is not the real
 * server: it starts, lists and shuts down no VMs. It serves the library's protocol to POSTs on
 * /supervisor, bound to localhost, and answers from a properties file (supervisor.properties
 * beside this folder) and from what earlier requests set; subsystems are records held in memory,
 * and RUN_PROGRAM runs nothing.
 *
 * Start: java stubs/com/galtarel/foundation/stub/StandInSupervisor.java PORT stubs/supervisor.properties
 */
package com.galtarel.foundation.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class StandInSupervisor implements HttpHandler {
	private static final int TYPE_DEBUG = 0x0040;

	/** A subsystem record: address and port are the stand-in's host and a number of its own. */
	private static class Sub {
		int port;
		int type;
		String sysconf;
		int debugPort;
	}

	private final Properties data = new Properties();
	private final HttpServer server;
	private final String host;
	private final int port;
	private int nextPort;
	private int stopAfter = -1;
	private final TreeSet<String> debugUsers = new TreeSet<String>();
	private final Map<String, Map<String, String>> ldaCache = new HashMap<String, Map<String, String>>();
	private final List<Sub> subsystems = new ArrayList<Sub>();

	/** Starts serving on localhost at port (0: any free port), with the data of dataFile. */
	public StandInSupervisor(int port, String dataFile) throws IOException {
		try (InputStream file = new FileInputStream(dataFile)) {
			data.load(file);
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		server.createContext("/supervisor", this);
		server.start();
		host = loopback.getHostName();
		this.port = server.getAddress().getPort();
		nextPort = this.port + 1;
	}

	public String getUrl() {
		return "http://" + host + ":" + port + "/supervisor";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Stand-in supervisor at " + new StandInSupervisor(Integer.parseInt(args[0]), args[1]).getUrl());
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		answer(new DataInputStream(exchange.getRequestBody()), new DataOutputStream(reply));
		exchange.sendResponseHeaders(200, reply.size());
		reply.writeTo(exchange.getResponseBody());
		exchange.close();
		if (stopAfter >= 0) {
			CompletableFuture.delayedExecutor(stopAfter, TimeUnit.SECONDS).execute(this::stop);
		}
	}

	/** Reads one request in the order the library writes it and writes the reply. */
	private void answer(DataInputStream in, DataOutputStream out) throws IOException {
		int command = in.readInt();
		switch (command) {
		case 1: { // DEBUG_ENABLE_USER
			String user = in.readUTF();
			if (!data.containsKey("user." + user)) {
				error(out, "Unknown user " + user);
			} else {
				debugUsers.add(user);
				out.writeInt(0);
			}
			break;
		}
		case 2: // DEBUG_DISABLE_USER
			debugUsers.remove(in.readUTF());
			out.writeInt(0);
			break;
		case 3: // DEBUG_LIST_ENABLED_USERS
			out.writeInt(0);
			writeList(out, debugUsers);
			break;
		case 4: { // GET_SUBSKEY_FOR_CONTEXT
			String context = readContext(in);
			String sysconf = data.getProperty("sysconf." + context);
			if (sysconf == null) {
				error(out, "No system configuration for context " + context);
			} else {
				out.writeInt(0);
				out.writeUTF(sysconf);
			}
			break;
		}
		case 5: { // GET_DEFAULT_CONTEXT_FOR_USER
			String user = in.readUTF();
			String context = data.getProperty("user." + user);
			if (context == null) {
				error(out, "Unknown user " + user);
			} else {
				out.writeInt(0);
				writeContext(out, context);
			}
			break;
		}
		case 6: { // GET_DEBUG_SUBSYSTEM
			String user = in.readUTF();
			String sysconf = in.readUTF();
			Sub sub = first(s -> (s.type & TYPE_DEBUG) != 0 && s.sysconf.equals(sysconf));
			if (!debugUsers.contains(user)) {
				error(out, "User " + user + " is not enabled for debug");
			} else if (sub == null) {
				error(out, "No debug subsystem for " + sysconf);
			} else {
				out.writeInt(0);
				writeSub(out, sub);
			}
			break;
		}
		case 7: // GET_SUPERVISOR
			out.writeInt(0);
			out.writeUTF(host);
			out.writeInt(port);
			break;
		case 8: { // SHUTDOWN_VM
			String address = in.readUTF();
			int vmPort = in.readInt();
			int grace = in.readInt();
			Sub sub = findSub(address, vmPort);
			if (sub != null) {
				subsystems.remove(sub);
				out.writeInt(0);
			} else if (address.equals(host) && vmPort == port) {
				stopAfter = grace;
				out.writeInt(0);
			} else {
				error(out, "Unknown VM " + address + ":" + vmPort);
			}
			break;
		}
		case 9: { // GET_SUBSYSTEM
			int type = in.readInt();
			boolean create = in.readBoolean();
			String sysconf = in.readUTF();
			Sub sub = first(s -> s.type == type && s.sysconf.equals(sysconf));
			if (sub == null && create) {
				sub = new Sub();
				sub.port = nextPort++;
				sub.type = type;
				sub.sysconf = sysconf;
				sub.debugPort = (type & TYPE_DEBUG) != 0 ? nextPort++ : 0;
				subsystems.add(sub);
			}
			if (sub == null) {
				error(out, "No subsystem of type " + type + " for " + sysconf);
			} else {
				out.writeInt(0);
				writeSub(out, sub);
			}
			break;
		}
		case 10: { // GET_STATIC_VM_INFO
			String address = in.readUTF();
			int vmPort = in.readInt();
			if (!isKnown(address, vmPort)) {
				error(out, "Unknown VM " + address + ":" + vmPort);
				break;
			}
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			TreeMap<String, String> properties = new TreeMap<String, String>();
			for (String name : System.getProperties().stringPropertyNames()) {
				properties.put("JVM:" + name, System.getProperty(name));
			}
			for (Map.Entry<String, String> env : System.getenv().entrySet()) {
				properties.put("ENV:" + env.getKey(), env.getValue());
			}
			out.writeInt(0);
			out.writeInt((int) ProcessHandle.current().pid());
			out.writeUTF(runtime.getVmName());
			out.writeLong(runtime.getStartTime());
			out.writeInt(properties.size());
			for (Map.Entry<String, String> property : properties.entrySet()) {
				out.writeInt(0); // PropertyValue.TYPE_STRING
				out.writeUTF(property.getKey());
				out.writeUTF(property.getValue());
			}
			break;
		}
		case 11: { // GET_PROPERTY
			String address = in.readUTF();
			int vmPort = in.readInt();
			String qualifiedName = in.readUTF() + ":" + in.readUTF();
			String value = data.getProperty("property." + qualifiedName.replaceFirst(":", "."));
			if (!isKnown(address, vmPort) || value == null) {
				error(out, "No property " + qualifiedName + " at " + address + ":" + vmPort);
			} else if (value.contains(",")) {
				out.writeInt(0);
				out.writeInt(2); // PropertyValue.TYPE_LIST
				out.writeUTF(qualifiedName);
				writeList(out, List.of(value.split(",")));
			} else {
				out.writeInt(0);
				out.writeInt(0); // PropertyValue.TYPE_STRING
				out.writeUTF(qualifiedName);
				out.writeUTF(value);
			}
			break;
		}
		case 12: { // SET_LDACACHE_VALUES
			Map<String, String> values = ldaCache.computeIfAbsent(in.readUTF() + "@" + readContext(in), k -> new TreeMap<String, String>());
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				values.put(in.readUTF(), in.readUTF());
			}
			out.writeInt(0);
			break;
		}
		case 13: { // GET_LDACACHE_VALUES
			Map<String, String> values = ldaCache.getOrDefault(in.readUTF() + "@" + readContext(in), Map.of());
			out.writeInt(0);
			writeMap(out, values);
			break;
		}
		case 14: { // LIST_CONFIGURATION_NAMES
			SortedMap<String, String> descriptions = new TreeMap<String, String>();
			for (Map.Entry<String, String> entry : section("config.").entrySet()) {
				if (entry.getKey().endsWith(".description")) {
					descriptions.put(entry.getKey().substring(0, entry.getKey().length() - ".description".length()), entry.getValue());
				}
			}
			out.writeInt(0);
			writeMap(out, descriptions);
			break;
		}
		case 15: // GET_CONFIGURATION
			writeConfig(in, out, "text");
			break;
		case 16: // GET_VIEWPATH
			writeConfig(in, out, "viewPath");
			break;
		case 20: // GET_SCHEMA_LIST
			writeConfig(in, out, "schemaList");
			break;
		case 17: { // LIST_SUBSYSTEMS
			int flags = in.readInt();
			String sysconf = in.readUTF();
			List<Sub> found = matching(s -> (flags == 0 || (s.type & flags) != 0) && (sysconf.equals("<null>") || s.sysconf.equals(sysconf)));
			out.writeInt(0);
			out.writeInt(found.size());
			for (Sub s : found) {
				writeSub(out, s);
			}
			break;
		}
		case 18: // LIST_ALL_USERS
			out.writeInt(0);
			writeList(out, section("user.").keySet());
			break;
		case 19: { // LIST_ALL_CONODIVIS
			List<String> conodivis = new ArrayList<String>();
			for (Map.Entry<String, String> company : section("company.").entrySet()) {
				for (String divi : company.getValue().split(",")) {
					conodivis.add(company.getKey() + "/" + divi);
				}
			}
			out.writeInt(0);
			out.writeInt(conodivis.size());
			for (String conodivi : conodivis) {
				writeContext(out, conodivi);
			}
			break;
		}
		case 23: { // RUN_PROGRAM: only the code is answered
			String pgm = in.readUTF();
			String context = readContext(in);
			String lanc = in.readUTF();
			String usid = in.readUTF();
			in.readUTF(); // bjno
			in.readUTF(); // jna
			in.readUTF(); // mrpLib
			in.readBoolean(); // blocking
			if (!data.containsKey("user." + usid)) {
				out.writeInt(2); // RUNPROGRAM_RC_ERROR_USER_NOT_EXIST
			} else if (pgm.isEmpty()) {
				out.writeInt(1); // RUNPROGRAM_RC_ERROR
			} else {
				System.out.println("Stand-in supervisor: run program " + pgm + " for user " + usid + " in context " + context + " (" + lanc + ")");
				out.writeInt(0);
			}
			break;
		}
		case 24: { // GET_APPLET_URL: a string follows the code either way
			String url = data.getProperty("appletUrl");
			if (url == null) {
				error(out, "No applet URL set");
			} else {
				out.writeInt(0);
				out.writeUTF(url);
			}
			break;
		}
		default:
			error(out, "Unknown command " + command);
		}
	}

	private static void error(DataOutputStream out, String text) throws IOException {
		out.writeInt(1);
		out.writeUTF(text);
	}

	private static void writeList(DataOutputStream out, Collection<String> list) throws IOException {
		out.writeInt(list.size());
		for (String s : list) {
			out.writeUTF(s);
		}
	}

	/** A count, then each name and value. */
	private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
		out.writeInt(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue());
		}
	}

	/** A context goes as company number then division; here it is "cono/divi". */
	private static String readContext(DataInputStream in) throws IOException {
		return in.readInt() + "/" + in.readUTF();
	}

	private static void writeContext(DataOutputStream out, String context) throws IOException {
		int slash = context.indexOf('/');
		out.writeInt(Integer.parseInt(context.substring(0, slash)));
		out.writeUTF(context.substring(slash + 1));
	}

	private void writeConfig(DataInputStream in, DataOutputStream out, String field) throws IOException {
		String name = in.readUTF();
		String value = data.getProperty("config." + name + "." + field);
		if (value == null) {
			error(out, "Unknown configuration " + name);
		} else {
			out.writeInt(0);
			out.writeUTF(value);
		}
	}

	/** Address, port, type, SubsKey and debug port, the order Subsystem reads them in. */
	private void writeSub(DataOutputStream out, Sub sub) throws IOException {
		out.writeUTF(host);
		out.writeInt(sub.port);
		out.writeInt(sub.type);
		out.writeUTF(sub.sysconf);
		out.writeInt(sub.debugPort);
	}

	/** The subsystems held that match, in the order they were made. */
	private List<Sub> matching(Predicate<Sub> match) {
		List<Sub> found = new ArrayList<Sub>();
		for (Sub s : subsystems) {
			if (match.test(s)) found.add(s);
		}
		return found;
	}

	private Sub first(Predicate<Sub> match) {
		List<Sub> found = matching(match);
		return found.isEmpty() ? null : found.get(0);
	}

	private Sub findSub(String address, int vmPort) {
		return address.equals(host) ? first(s -> s.port == vmPort) : null;
	}

	private boolean isKnown(String address, int vmPort) {
		return (address.equals(host) && vmPort == port) || findSub(address, vmPort) != null;
	}

	/** The entries whose key starts with prefix, sorted, with the prefix cut off. */
	private SortedMap<String, String> section(String prefix) {
		SortedMap<String, String> section = new TreeMap<String, String>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith(prefix)) section.put(key.substring(prefix.length()), data.getProperty(key));
		}
		return section;
	}
}
