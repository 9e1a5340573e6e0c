/*
 * Stand-in for the VPN provider's API server, for runs and tests on this machine. Start it with
 *   java stubs/api/ApiServer.java [port] [data folder]
 * (defaults 8086 and stubs/api/data). Every call is a POST of JSON:
 *   /account          creates an account for the device and answers its credentials;
 *   /account/refresh  checks uid and token, answers the remaining bytes and VIP seconds;
 *   /account/vip      checks uid and token, adds the VIP seconds of ?seconds=N and answers as refresh;
 *   /servers          checks uid and token, answers servers.json of the data folder;
 *   /config           answers config.json of the data folder (the remote config);
 *   /report           checks uid and token, appends the report to reports.txt;
 *   /speedtest        answers 4 MiB to download (the app's speed test; GET too);
 *   /abc/test_record/ appends the app's speed-test record to test_records.txt.
 * New accounts get the allowance of account.json; accounts are kept in accounts.txt.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private final Path data;
    /** One account a line: uid token remain_bytes remain_time. */
    private final List<String[]> accounts = new ArrayList<>();

    private ApiServer(Path data) throws IOException {
        this.data = data;
        Path file = data.resolve("accounts.txt");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                accounts.add(line.split(" "));
            }
        }
    }

    public static HttpServer start(int port, Path data) throws IOException {
        ApiServer api = new ApiServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/api/data");
        start(port, data);
        System.out.println("API server on http://127.0.0.1:" + port + " with " + data);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String[] account = findAccount(body);
            if (path.equals("/account")) {
                answer = createAccount();
            } else if (path.equals("/speedtest")) {
                answer = "0".repeat(4 << 20);
            } else if (path.equals("/config")) {
                answer = Files.readString(data.resolve("config.json"));
            } else if (path.equals("/abc/test_record/")) {
                Files.writeString(data.resolve("test_records.txt"), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer = "{}";
            } else if (account == null) {
                status = 403;
                answer = "{\"error\":\"unknown account\"}";
            } else if (path.equals("/account/refresh") || path.equals("/account/vip")) {
                if (path.equals("/account/vip")) {
                    account[3] = String.valueOf(Long.parseLong(account[3]) + Long.parseLong(exchange.getRequestURI().getQuery().replace("seconds=", "")));
                    saveAccounts();
                }
                answer = "{\"remain_bytes\":" + account[2] + ",\"remain_time\":" + account[3] + "}";
            } else if (path.equals("/report")) {
                Files.writeString(data.resolve("reports.txt"), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer = "{}";
            } else if (path.equals("/servers")) {
                answer = Files.readString(data.resolve("servers.json"));
            } else {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String createAccount() throws IOException {
        String allowance = Files.readString(data.resolve("account.json"));
        String[] account = {String.valueOf(accounts.size() + 1), UUID.randomUUID().toString(),
                field(allowance, "remain_bytes"), field(allowance, "remain_time")};
        accounts.add(account);
        Files.writeString(data.resolve("accounts.txt"), String.join(" ", account) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"uid\":" + account[0] + ",\"user_id\":" + account[0] + ",\"token\":\"" + account[1]
                + "\",\"activated_at\":\"" + Instant.now() + "\",\"user_name\":\"user" + account[0]
                + "\",\"user_passwd\":\"" + UUID.randomUUID().toString().substring(0, 12) + "\"}";
    }

    private void saveAccounts() throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String[] account : accounts) {
            lines.append(String.join(" ", account)).append('\n');
        }
        Files.writeString(data.resolve("accounts.txt"), lines);
    }

    private String[] findAccount(String request) {
        for (String[] account : accounts) {
            if (account[0].equals(field(request, "uid")) && account[1].equals(field(request, "token"))) {
                return account;
            }
        }
        return null;
    }

    /** The value of a top-level number or string field of a JSON text, without quotes. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
