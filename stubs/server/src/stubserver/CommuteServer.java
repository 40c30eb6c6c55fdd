/*
 * Part of the local stand-in server (see AppServer): the commute-time services, the
 * drive-time service (brand URLs mraDriveTimePolygonsURL / mraDriveTimeURL, NetworkServiceAPI) and the Walk Score
 * travel-time API (string resource walk_score_api_url, WalkScoreUrls). Areas and times are computed from the
 * coordinates sent: a travel time is the road distance (1.3 x the straight line) at the mode's speed
 * (data/commute.json), an area is the ring of points that distance reaches in the given time, narrowed across the
 * Mississippi river's bends by a fixed wobble so that it is not a plain circle.
 *   POST /commute/polygons {center "lat,lng", duration (min), departureTime}   -> {polygons: [lat, lng, ...]}
 *   POST /commute/route {origin, destination, arrivalTime}                     -> {travelTime: min}
 *   GET  /walkscore/traveltime_polygon/json?origin=lat,lng&mode=&time=(s)      -> {status, response: {geometry}}
 *   GET  /walkscore/traveltime/json?origin=&destination=&mode=                 -> {response: {results: [{travel_times}]}}
 */
package stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.AppServer.Req;
import stubserver.AppServer.Resp;

public final class CommuteServer {
    static final int POINTS = 24;
    private static Map<String, Object> speeds;

    private CommuteServer() {
    }

    /** km per minute of each mode (drive, walk, bike, transit) */
    @SuppressWarnings("unchecked")
    static synchronized double speed(String mode) throws Exception {
        if (speeds == null) {
            Path file = Path.of(System.getProperty("server.data", "stubs/server/data"), "commute.json");
            speeds = (Map<String, Object>) ((Map<String, Object>) AppServer.Json.parse(Files.readString(file))).get("km_per_minute");
        }
        Object v = speeds.get(mode == null ? "drive" : mode.toLowerCase(Locale.ROOT));
        if (v == null) throw new IllegalArgumentException("unknown mode " + mode);
        return ((Number) v).doubleValue();
    }

    static double[] point(String latLng) {
        if (latLng == null) throw new IllegalArgumentException("no coordinate");
        String[] p = latLng.split(",");
        double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException("coordinate out of range: " + latLng);
        return new double[]{lat, lng};
    }

    static int minutes(double[] from, double[] to, String mode) throws Exception {
        double km = AppServer.Geo.km(from[0], from[1], to[0], to[1]) * 1.3;
        return Math.max(1, (int) Math.round(km / speed(mode) + ("drive".equalsIgnoreCase(mode) ? 2 : 0)));
    }

    /** {lat, lng} points of the area reached from center in the given minutes */
    static List<double[]> area(double[] center, int minutes, String mode) throws Exception {
        double reach = minutes * speed(mode) / 1.3;                      // straight-line km
        List<double[]> ring = new ArrayList<>();
        for (int i = 0; i < POINTS; i++) {
            double angle = 2 * Math.PI * i / POINTS;
            double km = reach * (0.85 + 0.15 * Math.cos(3 * angle));
            double lat = center[0] + km * Math.cos(angle) / 111.2;
            double lng = center[1] + km * Math.sin(angle) / (111.2 * Math.cos(Math.toRadians(center[0])));
            ring.add(new double[]{lat, lng});
        }
        ring.add(ring.get(0));
        return ring;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Req r) {
        return r.json instanceof Map ? (Map<String, Object>) r.json : Map.of();
    }

    static Resp drivePolygon(Req r) {
        try {
            Map<String, Object> b = body(r);
            int duration = ((Number) b.getOrDefault("duration", 0)).intValue();
            if (duration <= 0) return AppServer.json(Map.of("errorMessage", "duration must be positive"));
            List<Double> flat = new ArrayList<>();
            for (double[] p : area(point((String) b.get("center")), duration, "drive")) {
                flat.add(p[0]);
                flat.add(p[1]);
            }
            return AppServer.json(Map.of("polygons", flat));
        } catch (Exception e) {
            return AppServer.json(Map.of("errorMessage", String.valueOf(e.getMessage())));
        }
    }

    static Resp driveRoute(Req r) {
        try {
            Map<String, Object> b = body(r);
            return AppServer.json(Map.of("travelTime", minutes(point((String) b.get("origin")), point((String) b.get("destination")), "drive")));
        } catch (Exception e) {
            return AppServer.json(Map.of("errorMessage", String.valueOf(e.getMessage())));
        }
    }

    /** Walk Score's polygon answer: geometry.coordinates = [[[ [lng, lat], ... ]]] */
    static Resp walkScorePolygon(Req r) {
        try {
            String mode = r.p("mode");
            int seconds = Integer.parseInt(r.p("time"));
            List<Object> ring = new ArrayList<>();
            for (double[] p : area(point(r.p("origin")), Math.max(1, seconds / 60), mode)) ring.add(List.of(p[1], p[0]));
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("origin", r.p("origin"));
            response.put("mode", mode);
            response.put("precision", 5);
            response.put("time", seconds);
            response.put("geometry", Map.of("type", "MULTI_POLYGON", "coordinates", List.of(List.of(ring))));
            return AppServer.json(Map.of("status", "OK", "response", response));
        } catch (Exception e) {
            return AppServer.json(400, Map.of("status", "INVALID_PARAMETER_VALUE", "response", Map.of("error", String.valueOf(e.getMessage()))));
        }
    }

    static Resp walkScoreTravelTime(Req r) {
        try {
            int minutes = minutes(point(r.p("origin")), point(r.p("destination")), r.p("mode"));
            Map<String, Object> time = Map.of("seconds", String.valueOf(minutes * 60), "minutes", String.valueOf(minutes), "mode", r.p("mode"));
            return AppServer.json(Map.of("response", Map.of("results", List.of(Map.of("travel_times", List.of(time))), "status", "OK")));
        } catch (Exception e) {
            return AppServer.json(400, Map.of("response", Map.of("status", "INVALID_PARAMETER_VALUE", "error", String.valueOf(e.getMessage()))));
        }
    }
}
