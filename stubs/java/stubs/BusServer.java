// Stand-in for the bus data services that the app calls and that are gone (www.sbstransit.com.sg,
// www.mytransport.sg, m.mytransport.sg, www.transitlink.com.sg): one HTTP server on 127.0.0.1:80
// answering each request from the stops and services in stubs/busdata.txt, in the form that the
// app's parsers read. stubs/hosts points those names here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads stops and services from the pipe-separated data file once, then serves every request on
 * the loopback address, port 80, choosing a reply builder by the request path: nearby stops ranked
 * by a flat-earth distance in km, the services calling at a stop (numbers zero-padded to three
 * digits, as "7" becomes "007"), next and subsequent arrival minutes worked out from the clock,
 * headway and MINUTES_PER_STOP, a JSON service list, a route table, or a case-insensitive keyword
 * search. Any other path gets 404 with no body, and each exchange is closed after its reply.
 */
public class BusServer {
	static final String ROUTE_PAGE = "/content/mytransport/ajax_lib/map_ajaxlib.getBusRouteByServiceId.";
	/** Minutes a bus takes from one stop to the next. */
	static final int MINUTES_PER_STOP = 2;

	static class Stop {
		String code, name, road;
		double latitude, longitude;
	}

	static class Service {
		String number;
		int headway;
		List<List<String>> directions = new ArrayList<List<String>>();
	}

	final Map<String, Stop> stops = new LinkedHashMap<String, Stop>();
	final List<Service> services = new ArrayList<Service>();

	/** Starts the server on the data in stubs/busdata.txt; stop it with stop(0). */
	public static HttpServer start() throws IOException {
		final BusServer data = new BusServer();
		for (String line : Files.readAllLines(Paths.get("stubs/busdata.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("stop")) {
				Stop stop = new Stop();
				stop.code = f[1];
				stop.name = f[2];
				stop.road = f[3];
				stop.latitude = Double.parseDouble(f[4]);
				stop.longitude = Double.parseDouble(f[5]);
				data.stops.put(stop.code, stop);
			} else if (f[0].equals("service")) {
				Service service = new Service();
				service.number = f[1];
				service.headway = Integer.parseInt(f[2]);
				service.directions.add(Arrays.asList(f[3].split(",")));
				service.directions.add(Arrays.asList(f[4].split(",")));
				data.services.add(service);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			try {
				data.answer(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String body;
		if (path.equals("/iris_api/busstop_search.aspx")) {
			body = nearby(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
					Double.parseDouble(query.get("radius")));
		} else if (path.equals("/iris_api/busstop_svc_list.aspx")) {
			body = "<iris_svc_list>";
			for (Service service : servicesAt(query.get("stop"))) {
				body += "<service_no>" + ("000" + service.number).substring(service.number.length()) + "</service_no>";
			}
			body += "</iris_svc_list>";
		} else if (path.equals("/iris_api/busstop_svc_arrival.aspx")) {
			body = "<iris_svc_arrival>" + arrival(query.get("stop"), query.get("svc")) + "</iris_svc_arrival>";
		} else if (path.equals("/eservice/mobile/eguide_bus_stop_info.php")) {
			body = busServices(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else if (path.startsWith(ROUTE_PAGE) && path.endsWith(".html")) {
			body = route(path.substring(ROUTE_PAGE.length(), path.length() - ".html".length()));
		} else if (path.equals("/mtc/bus_services/list.html")) {
			body = search(query.get("keywords"));
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The stops within radius km of the point, nearest first. */
	String nearby(final double latitude, final double longitude, double radius) {
		final Map<Stop, Double> distance = new HashMap<Stop, Double>();
		for (Stop stop : stops.values()) {
			double dy = (stop.latitude - latitude) * 110.574;
			double dx = (stop.longitude - longitude) * 111.320 * Math.cos(Math.toRadians(latitude));
			double km = Math.hypot(dx, dy);
			if (km <= radius) {
				distance.put(stop, km);
			}
		}
		List<Stop> near = new ArrayList<Stop>(distance.keySet());
		near.sort(Comparator.comparing(distance::get));
		String body = "<iris_busstop_search>";
		for (Stop stop : near) {
			body += "<stop><stop_code>" + stop.code + "</stop_code><stop_desc>" + escape(stop.name)
					+ "</stop_desc><longitude>" + stop.longitude + "</longitude><latitude>" + stop.latitude
					+ "</latitude></stop>";
		}
		return body + "</iris_busstop_search>";
	}

	List<Service> servicesAt(String code) {
		List<Service> at = new ArrayList<Service>();
		for (Service service : services) {
			if (service.directions.get(0).contains(code) || service.directions.get(1).contains(code)) {
				at.add(service);
			}
		}
		return at;
	}

	/**
	 * Buses leave each direction's first stop every headway minutes from minute 0 and reach the
	 * n-th stop n * MINUTES_PER_STOP minutes later; the first direction that calls here counts.
	 */
	String arrival(String code, String number) {
		for (Service service : servicesAt(code)) {
			if (service.number.equals(number)) {
				int index = service.directions.get(0).indexOf(code);
				if (index < 0) {
					index = service.directions.get(1).indexOf(code);
				}
				long now = System.currentTimeMillis() / 60000;
				long next = Math.floorMod(index * MINUTES_PER_STOP - now - 1, (long) service.headway) + 1;
				return "<nextbus>" + next + "</nextbus><subsequentbus>" + (next + service.headway) + "</subsequentbus>";
			}
		}
		return "";
	}

	/** Answers {"code":"<stop>"} with the services calling there. */
	String busServices(String request) {
		Matcher code = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
		List<String> numbers = new ArrayList<String>();
		for (Service service : servicesAt(code.find() ? code.group(1) : "")) {
			numbers.add("{\"no\":\"" + service.number + "\"}");
		}
		return "{\"busServices\":[" + String.join(",", numbers) + "]}";
	}

	/** One row per stop index: a direction 1 cell, then a direction 2 cell, empty past a direction's end. */
	String route(String number) {
		String body = "<table>";
		for (Service service : services) {
			if (service.number.equals(number)) {
				int rows = Math.max(service.directions.get(0).size(), service.directions.get(1).size());
				for (int i = 0; i < rows; i++) {
					body += "<tr class='br_line'>";
					for (List<String> direction : service.directions) {
						Stop stop = i < direction.size() ? stops.get(direction.get(i)) : null;
						body += stop == null
								? "<td><div class='bus_stop_code'></div><div class='bus_stop_name'></div></td>"
								: "<td><div class='bus_stop_code'><a href='#' style='float:left'>" + stop.code
										+ "</a></div><div class='bus_stop_name'>" + stop.name + "</div></td>";
					}
					body += "</tr>";
				}
			}
		}
		return body + "</table>";
	}

	/** The stops whose name or road holds the keywords, in any case. */
	String search(String keywords) {
		String key = keywords == null ? "" : keywords.toLowerCase(Locale.ROOT);
		String body = "<table>";
		for (Stop stop : stops.values()) {
			if (stop.name.toLowerCase(Locale.ROOT).contains(key) || stop.road.toLowerCase(Locale.ROOT).contains(key)) {
				body += "<tr><td><a href='detail.html?busStopCode=" + stop.code + "&amp;type=bus_stop'>" + stop.code
						+ " " + escape(stop.name) + "<br>" + escape(stop.road) + "</a></td></tr>";
			}
		}
		return body + "</table>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return query;
	}
}
