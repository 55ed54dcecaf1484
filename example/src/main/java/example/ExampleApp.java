package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The host app for the agents: GET /items?id=N looks the item up in H2, calls /backend over HTTP and hands a task
 * to an executor; /backend answers with the request headers it was sent. A non-numeric id raises an error.
 * The port is the first argument or the system property example.port (default 8080; 0 picks a free one).
 */
public class ExampleApp {
    static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("example.port", 8080);
        try (Connection c = DriverManager.getConnection(DB_URL); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE items(id INT PRIMARY KEY, name VARCHAR(64))");
            s.execute("INSERT INTO items VALUES (1, 'apple'), (2, 'pear')");
        }
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ItemsServlet()), "/items");
        context.addServlet(new ServletHolder(new BackendServlet()), "/backend");
        server.setHandler(context);
        server.start();
        System.out.println("example app listening on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        server.join();
    }

    public static class ItemsServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            int id = Integer.parseInt(req.getParameter("id"));
            String name = findName(id);
            String backend = call("http://localhost:" + req.getLocalPort() + "/backend?id=" + id);
            Future<String> task = EXECUTOR.submit(() -> "task for item " + id + " ran on " + Thread.currentThread().getName());
            String taskResult;
            try {
                taskResult = task.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IOException(e);
            }
            resp.setContentType("text/plain");
            resp.getWriter().println("item " + id + " = " + name);
            resp.getWriter().println("backend said: " + backend.trim());
            resp.getWriter().println(taskResult);
        }

        private String findName(int id) throws IOException {
            try (Connection c = DriverManager.getConnection(DB_URL);
                 PreparedStatement ps = c.prepareStatement("SELECT name FROM items WHERE id = ?")) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        private String call(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }
    }

    public static class BackendServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            StringBuilder headers = new StringBuilder();
            for (String name : Collections.list(req.getHeaderNames())) {
                headers.append(name).append('=').append(req.getHeader(name)).append("; ");
            }
            System.out.println("backend got id " + req.getParameter("id") + " with headers " + headers);
            resp.setContentType("text/plain");
            resp.getWriter().println("headers " + headers);
        }
    }
}
