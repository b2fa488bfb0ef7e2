/*
 * Stand-in for OpenWeather's current-weather call (GET /data/2.5/weather?lat=&lon=&units=&appid=),
 * which can't be reached from here. It answers from a small file of places (places.csv beside
 * the openweather folder) with the place nearest the asked coordinates, in the asked units
 * (imperial °F, metric °C, otherwise Kelvin), and with OpenWeather's 400 error answer when a
 * coordinate is missing. Any appid is taken.
 *
 * Run: java stubs/weather/openweather/OpenWeatherStub.java [port] [places file]
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path places = Path.of(args.length > 1 ? args[1] : "stubs/weather/places.csv");
        HttpServer server = start(port, places);
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather");
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path placesFile) throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places));
        server.start();
        return server;
    }

    /**
     * Any appid is accepted here, even a missing one, unlike OpenWeather, which answers 401 when
     * the key is missing or invalid.
     */
    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (query.getOrDefault("lat", "").isEmpty() || query.getOrDefault("lon", "").isEmpty()) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
            return;
        }
        // Coordinates are not range-checked, so a latitude outside -90..90 still gets the nearest
        // place, whereas OpenWeather answers 400 for it.
        double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double distance = Math.pow(Double.parseDouble(place[1]) - lat, 2) + Math.pow(Double.parseDouble(place[2]) - lon, 2);
            if (distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        double celsius = Double.parseDouble(nearest[5]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        // The body holds only coord, one weather entry with id and description, main.temp, name
        // and cod, while OpenWeather's answer also carries fields such as main.humidity, wind and
        // sys.
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                nearest[2], nearest[1], nearest[3], nearest[4], temp, nearest[0]));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
