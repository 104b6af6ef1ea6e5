// Stand-in for the connector framework's ConnectorRunner (com.vivisimo.connector), an outside program
// that no repository serves. Started by the crawler as `ConnectorRunner <port> <token>`, it connects to
// 127.0.0.1:<port>, sends the token, reads the crawl-extender configuration and then answers every
// crawl-url it is sent, crawling file: URLs: a directory enqueues its entries, a file comes back as
// crawl-data with its text, anything unreadable as an error. <stop-working/> or a closed socket ends it.
// Messages both ways: the ASCII decimal byte length, '\n', then the UTF-8 XML.
package com.vivisimo.connector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class ConnectorRunner {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            send(out, "<connector-runner token=\"" + escape(args[1]) + "\"/>");
            String message;
            while ((message = read(in)) != null) {
                Element root = parse(message);
                if ("stop-working".equals(root.getTagName())) {
                    return;
                } else if ("crawl-url".equals(root.getTagName())) {
                    answer(out, root.getAttribute("url"));
                }
                // the crawl-extender configuration and anything else needs no answer
            }
        } catch (IOException closedByTheCrawler) {
            // the crawler may close the socket while answers are still going out (Test-It)
        }
    }

    static void answer(OutputStream out, String url) throws IOException {
        Path path;
        try {
            path = toPath(url);
        } catch (RuntimeException e) {
            complete(out, url, " error=\"" + escape("Not a file URL: " + e.getMessage()) + "\"", "");
            return;
        }
        if (Files.isDirectory(path)) {
            List<Path> entries;
            try (Stream<Path> list = Files.list(path)) {
                entries = list.sorted().collect(Collectors.toList());
            }
            for (Path entry : entries) {
                send(out, "<crawl-extender-enqueue><crawl-url url=\"" + escape(entry.toUri().toString())
                        + "\" synchronization=\"enqueued\" enqueue-type=\"reenqueued\"/></crawl-extender-enqueue>");
            }
            complete(out, url, " status=\"complete\"", "");
        } else if (Files.isRegularFile(path) && Files.isReadable(path)) {
            String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            complete(out, url, " status=\"complete\"", "<crawl-data content-type=\"text/plain\" url=\"" + escape(url)
                    + "\" vse-key=\"" + escape(url) + "\">" + escape(text) + "</crawl-data>");
        } else {
            complete(out, url, " error=\"" + escape("The file could not be read: " + path) + "\"", "");
        }
    }

    static Path toPath(String url) {
        if (url.startsWith("file://")) {
            return Paths.get(URI.create(url));
        } else if (url.startsWith("file:")) {
            return Paths.get(url.substring("file:".length())).toAbsolutePath();
        }
        throw new IllegalArgumentException(url);
    }

    static void complete(OutputStream out, String url, String attributes, String body) throws IOException {
        send(out, "<crawl-extender-complete><crawl-url url=\"" + escape(url) + "\"" + attributes + ">" + body
                + "</crawl-url></crawl-extender-complete>");
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default:
                    // characters XML 1.0 cannot carry are left out
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') b.append(c);
            }
        }
        return b.toString();
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    static void send(OutputStream out, String xml) throws IOException {
        byte[] content = xml.getBytes(StandardCharsets.UTF_8);
        out.write((content.length + "\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /** One message, or null once the crawler has closed the socket. */
    static String read(InputStream in) throws IOException {
        StringBuilder length = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) return null;
            length.append((char) c);
        }
        byte[] content = in.readNBytes(Integer.parseInt(length.toString().trim()));
        return new String(content, StandardCharsets.UTF_8);
    }
}
