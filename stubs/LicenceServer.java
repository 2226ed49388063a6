// Stand-in for the licence server: prints each request it gets and refuses every code.
// Start: java -cp target/classes LicenceServer PORT (it listens on localhost).

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenceServer
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", (HttpExchange exchange) ->
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for(int b; (b = in.read()) != -1; )
            {
                body.write(b);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "refused".getBytes();
            exchange.sendResponseHeaders(403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in on port " + args[0]);
    }
}
