package com.torbedor.SCLauncher;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * What the tests share: the JavaFX toolkit, started once and stopped when the tests end, a
 * working folder laid out like the install folder, and a small update server.
 */
public class LauncherTestSupport implements LauncherSessionListener
{
    static
    {
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    /**
     * Stops the toolkit, as the end of a JavaFX application does, so that no window, page or
     * video is still running when the test JVM exits.
     */
    @Override
    public void launcherSessionClosed(LauncherSession session)
    {
        Platform.exit();
    }

    public static <T> T onFx(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!onFx(condition))
        {
            if(System.currentTimeMillis() > end)
                fail("The condition did not come true in time.");
            Thread.sleep(50);
        }
    }

    /**
     * Makes folder the working directory, with the background video and an empty game folder,
     * and returns the game folder.
     */
    public static Path installFolder(Path folder) throws IOException
    {
        Files.createDirectories(folder.resolve("app"));
        Files.copy(Path.of("stubs/app/background.mp4"), folder.resolve("app/background.mp4"));
        System.setProperty("user.dir", folder.toString());
        return Files.createDirectories(folder.resolve("gameClient"));
    }

    /**
     * Serves each path of files and answers 404 for any other, then points the launcher at it.
     */
    public static HttpServer updateServer(Map<String, String> files) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String body = files.get(exchange.getRequestURI().getPath().substring(1));
            if(body == null)
                exchange.sendResponseHeaders(404, -1);
            else if(exchange.getRequestMethod().equals("HEAD"))
            {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length()));
                exchange.sendResponseHeaders(200, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
        server.start();
        System.setProperty("updateServer", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
