/*
 * Part of the stand-in server: the directory plugin. It searches a small seed of people and
 * places, a page at a time; a page's cookie is known to the server until it forgets its pages.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.valrivik.plugin.directory.thrift.DirectoryButton;
import org.valrivik.plugin.directory.thrift.DirectoryConfig;
import org.valrivik.plugin.directory.thrift.DirectoryConfigRequest;
import org.valrivik.plugin.directory.thrift.DirectoryConfigResponse;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;
import org.valrivik.plugin.directory.thrift.DirectorySearchRequest2;
import org.valrivik.plugin.directory.thrift.DirectorySearchResponse2;
import org.valrivik.plugin.directory.thrift.DirectoryStatusCode;
import org.valrivik.plugin.directory.thrift.DirectoryThumbnailStyle;

public class DirectoryHandler implements StandInServer.Handler {

    public static final int PAGE_SIZE = 5;

    /** Seed: directory id, entry id, title, subtitle. */
    private static final String[][] ENTRIES = {
            {"people", "p1", "Alice Martin", "Computer science"}, {"people", "p2", "Bruno Keller", "Physics"},
            {"people", "p3", "Chloé Dubois", "Chemistry"}, {"people", "p4", "David Rossi", "Mathematics"},
            {"people", "p5", "Emma Weber", "Computer science"}, {"people", "p6", "Felix Bauer", "Biology"},
            {"people", "p7", "Gina Moretti", "Computer science"}, {"people", "p8", "Hugo Lambert", "Architecture"},
            {"places", "l1", "Library", "Building A, floor 1"}, {"places", "l2", "Cafeteria", "Building B"},
            {"places", "l3", "Lecture hall 1", "Building C"},
    };

    /** Pages still to come, by cookie: the request and the offset of the page. */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();

    /** Forgets every page cookie, as after a restart; the cookies held by the app become stale. */
    public void forgetPages() {
        pages.clear();
    }

    /** The seed entry with this id, or null. */
    static DirectoryEntry find(String id) {
        return Arrays.stream(ENTRIES).filter(e -> e[1].equals(id)).map(DirectoryHandler::entry).findFirst().orElse(null);
    }

    private static DirectoryEntry entry(String[] e) {
        return new DirectoryEntry.Builder().id(e[1]).title(e[2]).subtitle(e[3]).thumbnailId(e[1])
                .url("https://" + e[0] + ".valrivik.example/" + e[1]).build();
    }

    private static DirectoryConfig config(String directoryId) {
        if ("people".equals(directoryId)) {
            return new DirectoryConfig.Builder().title("People").placeholder("Search people")
                    .buttons(Collections.singletonList(new DirectoryButton.Builder().title("Help")
                            .url("https://www.valrivik.example/help").build()))
                    .enableRecents(true).thumbnailStyle(DirectoryThumbnailStyle.CIRCLE).build();
        } else if ("places".equals(directoryId)) {
            return new DirectoryConfig.Builder().title("Places").placeholder("Search places")
                    .buttons(Collections.emptyList()).pinnedSectionTitle("Popular")
                    .pinnedItems(Arrays.asList(entry(ENTRIES[8]), entry(ENTRIES[9])))
                    .enableRecents(true).thumbnailStyle(DirectoryThumbnailStyle.SQUARE).maxLinesTitle(1).build();
        }
        return null;
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getDirectoryConfig":
                DirectoryConfigRequest configRequest = StandInServer.readRequest(args, DirectoryConfigRequest.ADAPTER);
                return new StandInServer.Reply(DirectoryConfigResponse.ADAPTER,
                        new DirectoryConfigResponse.Builder().config(config(configRequest.directoryId)).build());
            case "searchGenericDirectory":
                DirectorySearchRequest2 request = StandInServer.readRequest(args, DirectorySearchRequest2.ADAPTER);
                return new StandInServer.Reply(DirectorySearchResponse2.ADAPTER, search(request));
            default:
                return null;
        }
    }

    private DirectorySearchResponse2 search(DirectorySearchRequest2 request) {
        int offset = 0;
        if (request.paginationCookie != null) {
            Object[] page = pages.remove(request.paginationCookie);
            if (page == null || !page[0].equals(request.directoryId + "\n" + request.query)) {
                return new DirectorySearchResponse2.Builder().status(DirectoryStatusCode.STALE_PAGINATION_COOKIE)
                        .results(new ArrayList<>()).build();
            }
            offset = (Integer) page[1];
        }
        String query = request.query.toLowerCase(Locale.ROOT);
        List<DirectoryEntry> matches = Arrays.stream(ENTRIES)
                .filter(e -> e[0].equals(request.directoryId))
                .filter(e -> (e[2] + " " + e[3]).toLowerCase(Locale.ROOT).contains(query))
                .map(DirectoryHandler::entry).collect(Collectors.toList());
        int end = Math.min(matches.size(), offset + PAGE_SIZE);
        String cookie = null;
        if (end < matches.size()) {
            cookie = UUID.randomUUID().toString();
            pages.put(cookie, new Object[]{request.directoryId + "\n" + request.query, end});
        }
        return new DirectorySearchResponse2.Builder().status(DirectoryStatusCode.OK)
                .results(new ArrayList<>(matches.subList(offset, end))).paginationCookie(cookie).build();
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        return "get_thumbnail".equals(action) ? Images.disc(exchange.query.getOrDefault("id", ""), 64) : null;
    }
}
