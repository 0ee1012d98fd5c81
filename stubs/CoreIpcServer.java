// Stand-in for the core's IPC server, not the core itself: it runs no functions, it only queues the
// invocations that a user posts, hands them to the runtime that asks for work, and returns the
// runtime's answer to the invoker. Run: java stubs/CoreIpcServer.java 8000
//   POST /functions/<arn>/invocations  body = payload, optional X-Client-Context; answers with the result
//   GET  /functions/<arn>/work         waits for the next invocation of that function
//   POST /functions/<arn>/work         X-Invocation-Id (and X-Function-Error); body = result or error

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class CoreIpcServer {
    private static final class Invocation {
        final String id = UUID.randomUUID().toString();
        final byte[] payload;
        final String clientContext;
        // The runtime's answer; functionError is set before the answer completes, when it was an error.
        final CompletableFuture<byte[]> answer = new CompletableFuture<>();
        String functionError;

        Invocation(byte[] payload, String clientContext) {
            this.payload = payload;
            this.clientContext = clientContext;
        }
    }

    private final Map<String, BlockingQueue<Invocation>> queues = new ConcurrentHashMap<>();
    private final Map<String, Invocation> pending = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/functions/", new CoreIpcServer()::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in core listening on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/functions/".length());
            int slash = path.lastIndexOf('/');
            String arn = slash < 0 ? "" : path.substring(0, slash);
            String action = path.substring(slash + 1);
            BlockingQueue<Invocation> queue = queues.computeIfAbsent(arn, k -> new LinkedBlockingQueue<>());
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("invocations".equals(action) && "POST".equals(method)) {
                Invocation invocation = new Invocation(body, exchange.getRequestHeaders().getFirst("X-Client-Context"));
                pending.put(invocation.id, invocation);
                queue.put(invocation);
                byte[] answer = invocation.answer.get();
                if (invocation.functionError != null) {
                    exchange.getResponseHeaders().set("X-Function-Error", invocation.functionError);
                }
                respond(exchange, 200, answer);
            } else if ("work".equals(action) && "GET".equals(method)) {
                Invocation invocation = queue.take();
                exchange.getResponseHeaders().set("X-Invocation-Id", invocation.id);
                if (invocation.clientContext != null) {
                    exchange.getResponseHeaders().set("X-Client-Context", invocation.clientContext);
                }
                respond(exchange, 200, invocation.payload);
            } else if ("work".equals(action) && "POST".equals(method)) {
                Invocation invocation = pending.remove(String.valueOf(exchange.getRequestHeaders().getFirst("X-Invocation-Id")));
                if (invocation == null) {
                    respond(exchange, 404, new byte[0]);
                } else {
                    invocation.functionError = exchange.getRequestHeaders().getFirst("X-Function-Error");
                    invocation.answer.complete(body);
                    respond(exchange, 200, new byte[0]);
                }
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            respond(exchange, 500, String.valueOf(e).getBytes());
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
