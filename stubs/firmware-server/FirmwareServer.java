package firmwareserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the band maker's firmware server, which can't be had here. It serves a folder laid
 * out as <project code>/<version>.zip:
 * POST /firmware/<project code> (form method=bracelet.firmwareupgrade) answers
 * {"updateInfo":{"versionCode":..,"fwUrl":..,"updateTips":{"default":..}}} for the newest version,
 * or {} for an unknown project code; GET /files/<project code>/<version>.zip returns the file.
 * Start: java stubs/firmware-server/FirmwareServer.java <firmware folder> [port, default 8089]
 */
public class FirmwareServer {
    public static final int DEFAULT_PORT = 8089;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(new File(args[0]), port);
        System.out.println("firmware server on http://localhost:" + port + "/");
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/firmware/", exchange -> firmwareInfo(exchange, folder));
        server.createContext("/files/", exchange -> file(exchange, folder));
        server.start();
        return server;
    }

    private static void firmwareInfo(HttpExchange exchange, File folder) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !body.contains("method=bracelet.firmwareupgrade")) {
            send(exchange, 400, new byte[0]);
            return;
        }
        String projectCode = exchange.getRequestURI().getPath().substring("/firmware/".length());
        String newest = null;
        File[] files = projectCode.matches("[A-Za-z0-9_]+") ? new File(folder, projectCode).listFiles() : null;
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.endsWith(".zip") && (newest == null || name.compareTo(newest + ".zip") > 0)) {
                newest = name.substring(0, name.length() - ".zip".length());
            }
        }
        String json = "{}";
        if (newest != null) {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + projectCode + "/" + newest + ".zip";
            json = "{\"updateInfo\":{\"versionCode\":\"" + newest + "\",\"fwUrl\":\"" + url
                    + "\",\"updateTips\":{\"default\":\"Firmware " + newest + "\"}}}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, path);
        boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
