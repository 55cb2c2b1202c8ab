/*
 * Stand-in for OpenWeatherMap's current-weather call, GET /data/2.5/weather, run on this machine.
 * It answers from places.csv: the place nearest to lat/lon, with its condition and its
 * temperature (kept in °C) in the asked units (standard: K, metric: °C, imperial: °F). A call
 * without lat and lon is refused with 400, as the real service does.
 *
 * Run: java stubs/openweathermap/OpenWeatherMapStub.java [port] [places.csv]
 */
package openweathermap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherMapStub {

    public static HttpServer start(int port, Path placesFile) throws IOException {
        List<String[]> places = Files.readAllLines(placesFile).stream().skip(1).map(line -> line.split(",")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            int status = 200;
            String body;
            try {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                String[] place = places.stream().min(Comparator.comparingDouble(p -> distance(lat, lon, p))).orElseThrow();
                double celsius = Double.parseDouble(place[6]);
                String units = query.getOrDefault("units", "standard");
                double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
                body = String.format(Locale.ROOT, "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"main\":\"%s\","
                                + "\"description\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                        lon, lat, place[3], place[4], place[5], temp, place[0]);
            } catch (NullPointerException | NumberFormatException e) {
                status = 400;
                body = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * Squared distance on a flat map whose longitudes shrink with the cosine of the latitude.
     */
    private static double distance(double lat, double lon, String[] place) {
        double dLat = lat - Double.parseDouble(place[1]);
        double dLon = (lon - Double.parseDouble(place[2])) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path places = Path.of(args.length > 1 ? args[1] : "stubs/openweathermap/places.csv");
        HttpServer server = start(port, places);
        System.out.println("OpenWeatherMap stand-in at http://localhost:" + server.getAddress().getPort());
    }
}
