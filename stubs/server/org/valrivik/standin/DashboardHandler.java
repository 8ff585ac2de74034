/*
 * Part of the stand-in server: the dashboard plugin. The home screen's plugins and banners come
 * from the seed below; a variant's home screen needs a signed-in user.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.valrivik.plugin.dashboard.thrift.DashboardBanner;
import org.valrivik.plugin.dashboard.thrift.DashboardBannerPurpose;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardStatus;

class DashboardHandler implements StandInServer.Handler {

    /** Seed: plugin id, name, URI ("/go/…" is the server's own redirect), and whether it intercepts. */
    private static final String[][] PLUGINS = {
            {"config", "Configure app", "valrivik://platform.valrivik.org/config", "false"},
            {"guide", "Campus guide", "/go/guide", "true"},
            {"directory", "People", "valrivik://directory.plugin.valrivik.org/search?dirId=people", "false"},
            {"places", "Places", "valrivik://directory.plugin.valrivik.org/search?dirId=places", "false"},
            {"events", "Events", "valrivik://events.plugin.valrivik.org/pool?eventPoolId=1", "false"},
            {"survey", "Survey", "valrivik://survey.plugin.valrivik.org/form?id=campus", "false"},
            {"moodle", "Grades", "valrivik://moodle.plugin.valrivik.org/grades?ARG_COURSE_ID_KEY=c1", "false"},
    };

    private static final List<DashboardBanner> BANNERS = Arrays.asList(
            new DashboardBanner.Builder().id("whats-new").title("What's new").text("Dark theme is in the settings.")
                    .purpose(DashboardBannerPurpose.WHATS_NEW).build(),
            new DashboardBanner.Builder().id("exams").text("Exam timetable is out.")
                    .url("https://www.valrivik.example/exams").purpose(DashboardBannerPurpose.DISMISSABLE).build());

    /** Where the server's redirect for a plugin leads. */
    static String redirectTarget(String pluginId) {
        return "https://" + pluginId + ".valrivik.example/start";
    }

    /** The plugin's URI, with the server's own redirect made a full URL. */
    private static String uri(String[] plugin, StandInServer.Exchange exchange) {
        return plugin[2].startsWith("/") ? exchange.baseUrl() + plugin[2] : plugin[2];
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getConfig":
                StandInServer.readArgs(args, java.util.Collections.emptyMap());
                if (exchange.variant != null) {
                    exchange.requireUser();
                }
                List<DashboardPluginData> plugins = new ArrayList<>();
                for (String[] p : PLUGINS) {
                    plugins.add(new DashboardPluginData.Builder().pluginId(p[0]).localizedName(p[1])
                            .uri(uri(p, exchange))
                            .interceptUriRedirect(Boolean.valueOf(p[3])).build());
                }
                return new StandInServer.Reply(DashboardConfigResponse.ADAPTER, new DashboardConfigResponse.Builder()
                        .plugins(plugins).banners(BANNERS).showSettingsButton(true)
                        .emergencyUrl("https://emergency.valrivik.example").institutionLogoId("valrivik").build());
            case "getPluginUrl":
                DashboardPluginUrlRequest request = StandInServer.readRequest(args, DashboardPluginUrlRequest.ADAPTER);
                String url = request.redirectUrl;
                if (!request.pluginId.equals("AppLink")) {
                    String[] plugin = Arrays.stream(PLUGINS).filter(p -> p[0].equals(request.pluginId)).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("No plugin " + request.pluginId));
                    // A one-time token lets the plugin's page know the app
                    String target = url != null ? url : uri(plugin, exchange);
                    url = target + (target.contains("?") ? "&" : "?") + "token=" + UUID.randomUUID();
                }
                return new StandInServer.Reply(DashboardPluginUrlResponse.ADAPTER, new DashboardPluginUrlResponse.Builder()
                        .status(DashboardStatus.OK).pluginUrl(url).build());
            default:
                return null;
        }
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        if ("get_plugin_icon".equals(action)) {
            return Images.disc(exchange.query.getOrDefault("plugin_id", ""), 96);
        } else if ("get_institution_logo".equals(action)) {
            boolean dark = Boolean.parseBoolean(exchange.query.get("isDark"));
            return Images.rectangle(320, 80, dark ? new Color(0xEEEEEE) : new Color(0x8B0000));
        }
        return null;
    }
}
