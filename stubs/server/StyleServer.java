// Stand-in for the remote effect renderer (the style server EditActivity posts photos to).
// It takes a POST of a JPEG to /<pathPrefix>/style<number>/<pathSuffix>, tints the picture by
// its own brightness in a colour that the style number picks, and answers with the new JPEG;
// a path that names no style gets 404. Start: java stubs/server/StyleServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StyleServer {

    private static final Pattern STYLE_PATH = Pattern.compile("/[^/]+/style(\\d+)/[^/]+");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Style server on 127.0.0.1:" + port);
    }

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StyleServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher matcher = STYLE_PATH.matcher(exchange.getRequestURI().getPath());
            if (!matcher.matches()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            BufferedImage photo = ImageIO.read(exchange.getRequestBody());
            if (photo == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            int style = Integer.parseInt(matcher.group(1));
            BufferedImage result = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < photo.getHeight(); y++) {
                for (int x = 0; x < photo.getWidth(); x++) {
                    result.setRGB(x, y, filter(photo.getRGB(x, y), style));
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(result, "jpg", jpeg);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, jpeg.size());
            try (OutputStream body = exchange.getResponseBody()) {
                jpeg.writeTo(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The pixel's brightness, in the style's own hue. */
    public static int filter(int rgb, int style) {
        int brightness = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
        int tint = Color.HSBtoRGB(style * 0.618034f % 1f, 0.6f, 1f);
        return (brightness * (tint >> 16 & 255) / 255) << 16
                | (brightness * (tint >> 8 & 255) / 255) << 8
                | brightness * (tint & 255) / 255;
    }
}
