// Stand-in for the maker's web services that the program talks to (not reachable from here): the support service
// behind Help > Contact Support (SOAP FeedbackService), the usage log receiver (SOAP UploadLogReceiver), the error
// report (talkback) address, and the web folders holding the versions files, the plugin list and the files they name.
// It listens on this machine only, stores what it receives and serves the files it is given; it answers nothing it
// was not given. Written from the program's own client classes.
package com.nordedex.standin;

import com.nordedex.plugins.feedback.webservice.FeedbackAttachment;
import com.nordedex.plugins.feedback.webservice.FeedbackService;
import com.nordedex.plugins.usageTracking.webclient.UploadLogReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * One HTTP server on localhost for all of the maker's services the program calls:
 * <ul>
 * <li>{@value #FEEDBACK_PATH}: the SOAP {@link FeedbackService} (WSDL at {@code ?wsdl}); each message is stored in
 * {@code received/feedback/<time>/} as {@code message.xml} beside its attachments.</li>
 * <li>{@value #USAGE_PATH}: the SOAP {@link UploadLogReceiver}; each log is stored in {@code received/usage/}.</li>
 * <li>{@value #TALKBACK_PATH}: error reports posted as text, stored in {@code received/talkback/}.</li>
 * <li>every other path: the file of that path in {@code served/} (e.g. {@code /GeneiousVersions.txt}).</li>
 * </ul>
 * Start: {@code WebServicesStandIn FOLDER [PORT]}.
 */
public final class WebServicesStandIn {

    /** The port the README's settings name. */
    public static final int DEFAULT_PORT = 8642;
    public static final String FEEDBACK_PATH = "/SupportDispatcher/FeedbackService";
    public static final String USAGE_PATH = "/UploadLogReceiver/services/UploadLogReceiver";
    public static final String TALKBACK_PATH = "/talkback";

    private final HttpServer server;
    private final Path received;
    private final Path served;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Starts the server.
     *
     * @param folder holds {@code served/}, the files to serve, and {@code received/}, where what arrives is stored
     * @param port   the port on localhost, 0 for any free one
     */
    public WebServicesStandIn(File folder, int port) throws IOException {
        received = folder.toPath().resolve("received").toAbsolutePath();
        served = folder.toPath().resolve("served").toAbsolutePath();
        Files.createDirectories(served);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Endpoint.create(new Feedback()).publish(server.createContext(FEEDBACK_PATH));
        Endpoint.create(new UsageLogs()).publish(server.createContext(USAGE_PATH));
        server.createContext(TALKBACK_PATH, this::receiveTalkback);
        server.createContext("/", this::serveFile);
        server.start();
    }

    /**
     * @return the server's address, e.g. "http://localhost:8642"
     */
    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public Path getReceivedFolder() {
        return received;
    }

    public Path getServedFolder() {
        return served;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return a new folder under received/kind, named by the time, for one thing that arrived
     */
    private Path newFolder(String kind) throws IOException {
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        return Files.createDirectories(received.resolve(kind).resolve(time + "-" + count.incrementAndGet()));
    }

    private static Path store(Path folder, String name, InputStream in) throws IOException {
        Path file = folder.resolve(new File(name).getName());
        try (InputStream input = in) {
            Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Received " + file);
        return file;
    }

    @WebService(serviceName = "FeedbackServiceImplService", portName = "FeedbackServiceImplPort",
            targetNamespace = "http://webservice.support.nordedex.com/",
            endpointInterface = "com.nordedex.plugins.feedback.webservice.FeedbackService")
    public class Feedback implements FeedbackService {
        @Override
        public boolean sendFeedback(String message, List<FeedbackAttachment> attachments) {
            try {
                Path folder = newFolder("feedback");
                store(folder, "message.xml", new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
                for (FeedbackAttachment attachment : attachments) {
                    store(folder, attachment.getFileName(), attachment.getContent().getInputStream());
                }
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @WebService(serviceName = "UploadLogReceiverService", portName = "UploadLogReceiverPort",
            targetNamespace = "http://usagetracking.servlet.nordedex.com/",
            endpointInterface = "com.nordedex.plugins.usageTracking.webclient.UploadLogReceiver")
    public class UsageLogs implements UploadLogReceiver {
        @Override
        public String uploadLogFile(String fileName, DataHandler data) {
            try {
                return store(Files.createDirectories(received.resolve("usage")), fileName, data.getInputStream()).toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void receiveTalkback(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "POST a report");
            return;
        }
        store(newFolder("talkback"), "report.txt", exchange.getRequestBody());
        reply(exchange, 200, "Stored");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = served.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(served) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "Not in " + served + ": " + exchange.getRequestURI().getPath());
            return;
        }
        String type = Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: WebServicesStandIn FOLDER [PORT]");
            System.exit(1);
        }
        WebServicesStandIn standIn = new WebServicesStandIn(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        String address = standIn.getAddress();
        System.out.println("Serving the files in " + standIn.getServedFolder() + " at " + address + "/");
        System.out.println("Storing what arrives in " + standIn.getReceivedFolder());
        System.out.println("Feedback: " + address + FEEDBACK_PATH + "?wsdl");
        System.out.println("Usage logs: " + address + USAGE_PATH + "?wsdl");
        System.out.println("Error reports: " + address + TALKBACK_PATH);
    }
}
