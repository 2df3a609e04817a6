/*
 * Stand-in for the cross-promotion waterfall service, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 that answers any path ending in /GetWaterfall with the data folder's file named
 * after the waterfallType parameter (interstitial.json) and any other path with the folder's file
 * of that name, or 404. Its key is the
 * self-signed one in the trust store named by javax.net.ssl.trustStore (stubs/waterfall.p12).
 */
package waterfall;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WaterfallServer
{
    public static HttpsServer start(final File dataFolder) throws Exception
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            String type = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll(".*waterfallType=([^&]*).*", "$1");
            File file = new File(dataFolder, path.endsWith("/GetWaterfall") ? type + ".json" : path.substring(path.lastIndexOf('/') + 1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
