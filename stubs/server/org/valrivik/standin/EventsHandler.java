/*
 * Part of the stand-in server: the events plugin. A seed of one pool with categories, tags and
 * items, answered a page at a time; reminders are kept per device. Viewing the registration desk
 * gives the ticket that shows the members' evening.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.valrivik.plugin.events.thrift.AdminSendRegEmailReply;
import org.valrivik.plugin.events.thrift.AdminSendRegEmailRequest;
import org.valrivik.plugin.events.thrift.EventCategory2;
import org.valrivik.plugin.events.thrift.EventChild2;
import org.valrivik.plugin.events.thrift.EventChildConfig2;
import org.valrivik.plugin.events.thrift.EventItem2;
import org.valrivik.plugin.events.thrift.EventItemReminderSettingsReply2;
import org.valrivik.plugin.events.thrift.EventItemReminderSettingsRequest2;
import org.valrivik.plugin.events.thrift.EventItemReply;
import org.valrivik.plugin.events.thrift.EventItemReply2;
import org.valrivik.plugin.events.thrift.EventItemRequest;
import org.valrivik.plugin.events.thrift.EventItemRequest2;
import org.valrivik.plugin.events.thrift.EventPool2;
import org.valrivik.plugin.events.thrift.EventPoolReply;
import org.valrivik.plugin.events.thrift.EventPoolReply2;
import org.valrivik.plugin.events.thrift.EventPoolRequest;
import org.valrivik.plugin.events.thrift.EventPoolRequest2;
import org.valrivik.plugin.events.thrift.EventTag2;
import org.valrivik.plugin.events.thrift.EventThumbnailStyle;
import org.valrivik.plugin.events.thrift.EventsStatusCode;
import org.valrivik.plugin.events.thrift.ExchangeReply;
import org.valrivik.plugin.events.thrift.ExchangeRequest;
import org.valrivik.plugin.events.thrift.SendEmailReply;
import org.valrivik.plugin.events.thrift.SendEmailRequest;

public class EventsHandler implements StandInServer.Handler {

    public static final int PAGE_SIZE = 4;
    static final String MEMBERS_TICKET = "MEMBERS-2026";

    /** Seed: id, category, title, subtitle, tags (comma-separated), ticket needed (or ""). */
    private static final String[][] ITEMS = {
            {"e1", "week", "Jazz night", "Monday 20:00, Aula", "music", ""},
            {"e2", "week", "Robotics talk", "Tuesday 12:15, Room C1", "talks", ""},
            {"e3", "week", "Choir rehearsal", "Tuesday 18:00, Aula", "music", ""},
            {"e4", "week", "Career fair", "Wednesday 10:00, Hall", "talks", ""},
            {"e5", "week", "Film club", "Thursday 19:00, Room A2", "", ""},
            {"e6", "week", "Registration desk", "Every day, Hall", "", ""},
            {"e7", "week", "Members' evening", "Friday 19:00, Club", "music", MEMBERS_TICKET},
            {"s1", "sport", "Football match", "Saturday 15:00, Stadium", "", ""},
            {"s2", "sport", "Climbing course", "Sunday 10:00, Gym", "", ""},
    };

    private static final List<EventCategory2> CATEGORIES = Arrays.asList(
            new EventCategory2.Builder().id("week").title("This week").build(),
            new EventCategory2.Builder().id("sport").title("Sport").build(),
            new EventCategory2.Builder().id("favorites").title("Favourites").build());

    private static final List<EventTag2> TAGS = Collections.singletonList(new EventTag2.Builder().id("topics").value("Topics")
            .children(Arrays.asList(
                    new EventTag2.Builder().id("music").value("Music").build(),
                    new EventTag2.Builder().id("talks").value("Talks").moreInfoUrl("https://events.valrivik.example/talks").build()))
            .build());

    /** Reminders, by device and item. */
    private final Set<String> reminders = ConcurrentHashMap.newKeySet();

    private static EventChild2 child(String[] item) {
        return new EventChild2.Builder().id(item[0]).title(item[2]).subtitle(item[3]).searchable(item[4])
                .overrideLink(item[0].equals("s2") ? "https://sport.valrivik.example/climbing" : null).build();
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getEventPool2":
                return new StandInServer.Reply(EventPoolReply2.ADAPTER, pool(StandInServer.readRequest(args, EventPoolRequest2.ADAPTER)));
            case "getEventItem2": {
                EventItemRequest2 request = StandInServer.readRequest(args, EventItemRequest2.ADAPTER);
                String[] item = Arrays.stream(ITEMS).filter(i -> i[0].equals(request.eventItemId)).findFirst().orElse(null);
                if (item == null) {
                    return new StandInServer.Reply(EventItemReply2.ADAPTER, new EventItemReply2.Builder().status(EventsStatusCode.OK).build());
                }
                if (item[2].equals("Registration desk")) {
                    exchange.setResponseHeader("X-PC-ADD-EVENTS-TICKET", MEMBERS_TICKET);
                }
                return new StandInServer.Reply(EventItemReply2.ADAPTER, new EventItemReply2.Builder().status(EventsStatusCode.OK)
                        .eventItem(new EventItem2.Builder().id(item[0]).title(item[2]).subtitle(item[3])
                                .details("All are welcome.").reminderSet(reminders.contains(reminderKey(exchange, item[0]))).build())
                        .build());
            }
            case "setEventItemReminderSettings2": {
                EventItemReminderSettingsRequest2 request = StandInServer.readRequest(args, EventItemReminderSettingsRequest2.ADAPTER);
                EventsStatusCode status = EventsStatusCode.OK;
                if (exchange.headers.get("x-pc-pushnotif-token") == null) {
                    status = EventsStatusCode.INVALID_PUSH_TOKEN;
                } else if (request.remind) {
                    reminders.add(reminderKey(exchange, request.eventItemId));
                } else {
                    reminders.remove(reminderKey(exchange, request.eventItemId));
                }
                return new StandInServer.Reply(EventItemReminderSettingsReply2.ADAPTER,
                        new EventItemReminderSettingsReply2.Builder().status(status).build());
            }
            case "getEventItem":
                StandInServer.readRequest(args, EventItemRequest.ADAPTER);
                return legacy(EventItemReply.ADAPTER, new EventItemReply.Builder().status(200).build());
            case "getEventPool":
                StandInServer.readRequest(args, EventPoolRequest.ADAPTER);
                return legacy(EventPoolReply.ADAPTER, new EventPoolReply.Builder().status(200).build());
            case "exchangeContacts":
                StandInServer.readRequest(args, ExchangeRequest.ADAPTER);
                return legacy(ExchangeReply.ADAPTER, new ExchangeReply.Builder().status(200).build());
            case "sendStarredItemsByEmail":
                StandInServer.readRequest(args, SendEmailRequest.ADAPTER);
                return legacy(SendEmailReply.ADAPTER, new SendEmailReply.Builder().status(200).build());
            case "adminSendRegistrationEmail":
                StandInServer.readRequest(args, AdminSendRegEmailRequest.ADAPTER);
                return legacy(AdminSendRegEmailReply.ADAPTER, new AdminSendRegEmailReply.Builder().status(200).build());
            default:
                return null;
        }
    }

    private static <T> StandInServer.Reply legacy(Adapter<T, ?> adapter, T reply) {
        return new StandInServer.Reply(adapter, reply);
    }

    private static String reminderKey(StandInServer.Exchange exchange, String itemId) {
        return exchange.headers.get("x-pc-device-id") + "/" + itemId;
    }

    private EventPoolReply2 pool(EventPoolRequest2 request) {
        if (!"1".equals(request.id)) {
            return new EventPoolReply2.Builder().status(EventsStatusCode.OK).build();
        }
        String category = request.categoryId == null ? CATEGORIES.get(0).id : request.categoryId;
        Set<String> tickets = request.userTickets == null ? Collections.emptySet() : request.userTickets;
        Set<String> favorites = request.favoriteEventItemIds == null ? Collections.emptySet() : request.favoriteEventItemIds;
        List<EventChild2> matches = Arrays.stream(ITEMS)
                .filter(i -> category.equals("favorites") ? favorites.contains(i[0]) : i[1].equals(category))
                .filter(i -> i[5].isEmpty() || tickets.contains(i[5]))
                .filter(i -> request.tagIds == null || request.tagIds.isEmpty()
                        || Arrays.stream(i[4].split(",")).anyMatch(request.tagIds::contains))
                .map(EventsHandler::child).collect(Collectors.toList());
        int from = Math.min(matches.size(), request.skipFirstN == null ? 0 : request.skipFirstN);
        EventChildConfig2 config = new EventChildConfig2.Builder()
                .thumbnailStyle(category.equals("sport") ? EventThumbnailStyle.FILL_VIEW : EventThumbnailStyle.CIRCLE_LEFT)
                .maxLinesTitle(2).maxLinesSubtitle(1).build();
        return new EventPoolReply2.Builder().status(EventsStatusCode.OK).categories(CATEGORIES).tags(TAGS)
                .tagsButtonText("Filter")
                .eventPool(new EventPool2.Builder().id("1").title("Campus events").childrenConfig(config)
                        .childrenItems(new ArrayList<>(matches.subList(from, Math.min(matches.size(), from + PAGE_SIZE))))
                        .noResultText("No events").categoryId(category).tagIds(request.tagIds).build())
                .build();
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        if ("get_event_item_thumbnail".equals(action) || "get_event_tag_thumbnail".equals(action)) {
            return Images.disc(exchange.query.getOrDefault("id", ""), 64);
        }
        return null;
    }
}
