/*
 * Part of the local stand-in server (see AppServer): the partner banner ads.
 * The partners' ads and the areas they are bought for are in data/ads.json:
 *   /ad/getad/{customer}/{w}x{h}/android/{lat}/{lng}/{lat2}/{lng2}
 *        MraApiService.fetchPartnerAd (PartnerAdTask of MoPub's HomeSpotterBannerCustomEvent, PartnerAdParser):
 *        the ad of the customer's partners whose area holds the map center (lat, lng), else the user's location
 *        (lat2, lng2), the highest "pri" first: {"id","link","banner","pri"}; {} when no partner bought the area
 *   /ad/banner/{id}-{w}x{h}.png   the banner image the answer names, drawn at the size asked
 */
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import stubserver.AppServer.Req;
import stubserver.AppServer.Resp;

public final class HomeSpotterAdsServer {
    private static List<Map<String, Object>> ads;

    private HomeSpotterAdsServer() {
    }

    @SuppressWarnings("unchecked")
    static synchronized List<Map<String, Object>> ads() throws Exception {
        if (ads == null) {
            Path file = Path.of(System.getProperty("server.data", "stubs/server/data"), "ads.json");
            ads = (List<Map<String, Object>>) AppServer.Json.parse(Files.readString(file));
        }
        return ads;
    }

    static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    @SuppressWarnings("unchecked")
    static boolean covers(Map<String, Object> ad, double lat, double lng) {
        for (Map<String, Object> a : (List<Map<String, Object>>) ad.get("areas")) {
            if (lat >= num(a, "min_lat") && lat <= num(a, "max_lat") && lng >= num(a, "min_lng") && lng <= num(a, "max_lng")) return true;
        }
        return false;
    }

    static Optional<Map<String, Object>> best(String customer, double lat, double lng) throws Exception {
        return ads().stream().filter(ad -> customer.equals(ad.get("customer")) && covers(ad, lat, lng))
                .max(Comparator.comparingDouble(ad -> num(ad, "pri")));
    }

    static Resp getAd(AppServer s, Req r, String customer, int w, int h, double lat, double lng, double lat2, double lng2) throws Exception {
        if (!s.isCustomer(customer)) return AppServer.error(404, "Unknown customer", customer);
        Optional<Map<String, Object>> ad = best(customer, lat, lng);
        if (ad.isEmpty()) ad = best(customer, lat2, lng2);
        if (ad.isEmpty()) return AppServer.json(Map.of());
        Map<String, Object> a = ad.get();
        return AppServer.json(Map.of("id", a.get("id"), "link", a.get("link"), "pri", a.get("pri"),
                "banner", r.base + "/ad/banner/" + a.get("id") + "-" + w + "x" + h + ".png"));
    }

    static Resp banner(String id, int w, int h) throws Exception {
        Map<String, Object> ad = ads().stream().filter(a -> id.equals(a.get("id"))).findFirst().orElse(null);
        if (ad == null || w < 1 || h < 1 || w > 2048 || h > 2048) return AppServer.error(404, "No such banner", id);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, h / 3)));
        g.drawString(String.valueOf(ad.get("partner")), h / 4, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray());
    }
}
