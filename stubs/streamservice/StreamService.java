/*
 * Stand-in for the stream service behind http://stream-service.example/, which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver that works out every feed the app reads
 * from the stations in stations.txt and its clock: each non-FM station plays its playlist in a
 * loop from the epoch, so the song now playing, the songs after it and the seconds already played
 * follow the time. The app's fixed URLs reach it through the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port). Run alone: java StreamService.java [port]
 */
package streamservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StreamService {

    public static final Path DATA_FILE = Path.of("stubs", "streamservice", "stations.txt");
    private static final String BASE = "http://stream-service.example/";
    private static final Pattern STATION_FEED = Pattern.compile(
            "/xml/(?:(main\\.(?:en|ru|ua))|(music/info/format|music/stack/format|music/running_time/format|fm)/(\\w+))\\.xml");
    private static final Pattern LOGO = Pattern.compile("/logo/(\\w+)\\.png");
    private static final int STACK_SIZE = 10;

    private static class Song {
        String fileId, group, track;
        int seconds;
    }

    private static class Station {
        String id, name, categories, color, description;
        boolean fm;
        List<Song> songs = new ArrayList<>();
    }

    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Clock clock;
    private HttpServer server;

    public StreamService(Path dataFile, Clock clock) throws IOException {
        this.clock = clock;
        Station station = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("station")) {
                station = new Station();
                station.id = f[1];
                station.name = f[2];
                station.fm = f[3].equals("1");
                station.categories = f[4];
                station.color = f[5];
                stations.put(station.id, station);
            } else if (f[0].equals("song")) {
                Song song = new Song();
                song.fileId = f[1];
                song.seconds = Integer.parseInt(f[2]);
                song.group = f[3];
                song.track = f[4];
                station.songs.add(song);
            } else if (f[0].equals("description")) {
                station.description = f[1];
            }
        }
    }

    /** Starts serving on the loopback port given (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher feed = STATION_FEED.matcher(path);
        Matcher logo = LOGO.matcher(path);
        byte[] body = null;
        String type = "text/xml; charset=UTF-8";
        if (feed.matches()) {
            String xml = feed.group(1) != null ? stationList() : answer(feed.group(2), stations.get(feed.group(3)));
            body = xml == null ? null : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        } else if (logo.matches() && stations.containsKey(logo.group(1))) {
            body = logo(stations.get(logo.group(1)));
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String stationList() {
        StringBuilder xml = new StringBuilder("<formats_list>\n");
        for (Station s : stations.values()) {
            xml.append("<format>").append(element("format_id", s.id)).append(element("name", s.name))
                    .append(element("logo", BASE + "logo/" + s.id + ".png"))
                    .append(element("stream_url", BASE + "stream/" + s.id))
                    .append(element("stream_url_news", BASE + "stream/" + s.id + "/news"))
                    .append(element("is_fm", s.fm ? "1" : "0")).append("<categories>");
            for (String category : s.categories.split(",")) {
                xml.append(element("category", category));
            }
            xml.append("</categories>");
            if (s.fm) {
                xml.append(element("description", BASE + "xml/fm/" + s.id + ".xml"));
            }
            xml.append("</format>\n");
        }
        return xml.append("</formats_list>").toString();
    }

    /** The feed of one station, or null (404) for an unknown station or a feed it has not. */
    private String answer(String feed, Station s) {
        if (s == null || s.fm != feed.equals("fm")) {
            return null;
        }
        if (s.fm) {
            return "<info>" + element("name", s.name) + element("description", s.description) + "</info>";
        }
        // The playlist loops from the epoch: find the song the clock is in and its seconds played.
        int cycle = 0;
        for (Song song : s.songs) {
            cycle += song.seconds;
        }
        long position = clock.instant().getEpochSecond() % cycle;
        int index = 0;
        while (position >= s.songs.get(index).seconds) {
            position -= s.songs.get(index++).seconds;
        }
        Song now = s.songs.get(index);
        switch (feed) {
            case "music/running_time/format":
                return element("running_time", String.valueOf(position));
            case "music/info/format":
                return "<info>" + song(now) + element("duration", now.seconds / 60 + ":" + String.format("%02d", now.seconds % 60))
                        + element("is_news", "0") + element("is_adv", "0") + "</info>";
            default:
                // The stack starts with the song now playing, which the app looks up in it.
                StringBuilder xml = new StringBuilder("<stack_songs>\n");
                for (int i = 0; i < STACK_SIZE; i++) {
                    xml.append("<song>").append(song(s.songs.get((index + i) % s.songs.size()))).append("</song>\n");
                }
                return xml.append("</stack_songs>").toString();
        }
    }

    private static String song(Song song) {
        return element("file_id", song.fileId) + element("group_name", song.group) + element("track_name", song.track)
                + element("duration_sec", String.valueOf(song.seconds));
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    /** A solid square in the station's colour. */
    private static byte[] logo(Station s) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(s.color, 16)).getRGB();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = new StreamService(DATA_FILE, Clock.systemUTC()).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stream-service replacement on 127.0.0.1:" + port);
    }
}
