/*
 * Part of the local stand-in server (see AppServer): what the main screen's search box and saved searches
 * need beyond AppServer's suggestions and saved-search lists.
 *   - a suggestion to go to the typed street address ("1234 Some St ..."): a CENTER_AT item without coordinates,
 *     which the app geocodes itself (GeocodeTask, Google's geocoding API at brand mraGoogleGeocodeUrl);
 *   - boundary URLs of saved searches stored as paths (data/agents.json) are answered as full URLs on this server,
 *     as BoundaryTask fetches them unchanged.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class MainScreenServer {
    static final Pattern STREET_ADDRESS = Pattern.compile("\\d+\\s+\\p{L}.*");

    private MainScreenServer() {
    }

    /** Puts first in [results] the item "Go to <text>" when the typed text reads as a street address. */
    static void addAddressItem(String text, List<Object> results) {
        if (text == null || !STREET_ADDRESS.matcher(text.trim()).matches()) return;
        Map<String, Object> it = AppServer.item("CENTER_AT", "Go to \u201c" + text.trim() + "\u201d", null, null, 0, 0, 0);
        results.add(0, it);
    }

    /** The saved search as listed, its search item's URL made absolute on [base]. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> withFullUrls(Map<String, Object> search, String base) {
        Object criteria = search.get("criteria");
        Object item = criteria instanceof Map ? ((Map<String, Object>) criteria).get("search_item") : null;
        if (item instanceof Map && String.valueOf(((Map<String, Object>) item).get("url")).startsWith("/")) {
            Map<String, Object> fullItem = new LinkedHashMap<>((Map<String, Object>) item);
            fullItem.put("url", base + fullItem.get("url"));
            Map<String, Object> fullCriteria = new LinkedHashMap<>((Map<String, Object>) criteria);
            fullCriteria.put("search_item", fullItem);
            Map<String, Object> full = new LinkedHashMap<>(search);
            full.put("criteria", fullCriteria);
            return full;
        }
        return search;
    }
}
