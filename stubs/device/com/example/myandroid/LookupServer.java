/*
 * Stand-in for the two lookup servers CellTracker asks, which can't be reached here: the cell
 * position service (POST /glm/mmap, in the layout of CellTracker.writeMmapRequest and
 * readMmapReply) and the external address service (GET /ip, the caller's address as text).
 * It listens on a free loopback port and finds cells in a CSV table, mcc,mnc,lac,cid,lat,lon in
 * degrees; for a CDMA cell the MNC, LAC and cell id columns hold its SID, NID and BID.
 */
package com.example.myandroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class LookupServer {

	private final Map<String, int[]> cells = new HashMap<String, int[]>();
	private final HttpServer server;
	private int answered = 0;

	public LookupServer(File table) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(table), "UTF-8"));
		try {
			reader.readLine();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] field = line.trim().split(",");
				if (field.length == 6) {
					cells.put(key(Integer.parseInt(field[0]), Integer.parseInt(field[1]), Integer.parseInt(field[2]),
							Integer.parseInt(field[3])), new int[] {(int) Math.round(Double.parseDouble(field[4]) * 1E6),
							(int) Math.round(Double.parseDouble(field[5]) * 1E6)});
				}
			}
		}
		finally {
			reader.close();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/glm/mmap", new MmapHandler());
		server.createContext("/ip", new IpHandler());
		server.start();
	}

	private static String key(int mcc, int mnc, int lac, int cellId) {
		return mcc + "," + mnc + "," + lac + "," + cellId;
	}

	public String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private class MmapHandler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				short major = in.readShort();
				in.readLong();
				in.readUTF(); // language
				in.readUTF(); // device
				in.readUTF(); // version
				in.readUTF(); // client
				byte minor = in.readByte();
				in.readInt();
				in.readInt();
				in.readInt(); // request type
				in.readUTF();
				int cellId = in.readInt();
				int lac = in.readInt();
				int mnc = in.readInt();
				int mcc = in.readInt();
				int[] position = cells.get(key(mcc, mnc, lac, cellId));
				int sequence;
				synchronized (LookupServer.this) {
					sequence = ++answered;
				}
				out.writeShort(major);
				out.writeByte(minor);
				if (position != null) {
					out.writeInt(0);
					out.writeInt(position[0]);
					out.writeInt(position[1]);
					out.writeInt(sequence);
					out.writeInt(0);
					out.writeUTF("");
				}
				else {
					out.writeInt(1);
				}
			}
			catch (IOException e) {
				reply(exchange, 400, new byte[0]);
				return;
			}
			reply(exchange, 200, bytes.toByteArray());
		}
	}

	private class IpHandler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			reply(exchange, 200, (address + "\n").getBytes("UTF-8"));
		}
	}
}
