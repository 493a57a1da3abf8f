/*
 * End-to-end tests that start the real launcher window against a local update server in a
 * temporary install folder, and drive it through the JavaFX thread. openLauncher builds the folder
 * and the server and loads the view inside one FX task. Tests then look controls up by id, and use
 * waitFor to poll, on the FX thread, for states that the launcher's background work reaches later.
 * Each test has its own server, which closeWindows stops after hiding every window.
 */
package com.torbedor.SCLauncher;

import static com.torbedor.SCLauncher.LauncherTestSupport.installFolder;
import static com.torbedor.SCLauncher.LauncherTestSupport.onFx;
import static com.torbedor.SCLauncher.LauncherTestSupport.updateServer;
import static com.torbedor.SCLauncher.LauncherTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest
{
    /**
     * Each line has the form "path MD5: hash". The check and update tests expect these hashes to
     * match the contents "game" and "data" for the two paths.
     */
    private static final String FILE_HASHES = "SamhanChronicles.jar MD5: c8d46d341bea4fd5bff866a65ff8aea9\n"
            + "data/world.dat MD5: 8d777f385d3dfec8815d20f7496026dc\n";

    @TempDir Path folder;
    private HttpServer server;
    /**
     * This holds the scene of the stage that the latest openLauncher call made; control searches
     * it.
     */
    private Scene scene;

    @AfterEach
    void closeWindows() throws Exception
    {
        onFx(() ->
        {
            // The windows are copied first because hiding a window removes it from the live list
            // being iterated.
            for (Window window : new ArrayList<>(Window.getWindows()))
                window.hide();
            return null;
        });
        // The server is set by openLauncher, which every test calls.
        server.stop(0);
    }

    /**
     * Starts the launcher as the start class does; atStart runs right after, on the same thread.
     */
    private Path openLauncher(Map<String, String> serverFiles, Runnable atStart) throws Exception
    {
        Path gameClient = installFolder(folder);
        server = updateServer(serverFiles);
        // The stage is created and the view loaded inside an FX task, since JavaFX requires stages
        // to be built on its thread.
        onFx(() ->
        {
            Stage stage = new Stage();
            new LauncherApplication().start(stage);
            scene = stage.getScene();
            atStart.run();
            return null;
        });
        return gameClient;
    }

    private <T extends Node> T control(String id)
    {
        // The cast is unchecked, so a wrong type fails only where the caller uses the result. An
        // unknown id gives null.
        return (T) scene.lookup("#" + id);
    }

    @Test
    void startShowsTheNewsPageAndVideoWithPlayDisabled() throws Exception
    {
        openLauncher(Map.of("fileHashes.txt", ""), () ->
        {
            // Every control the launcher's view is expected to expose by id.
            for (String id : new String[] {"mainStack", "titleText", "filesUpToDateStatus", "individualProgressBarLabel", "totalProgressBarLabel", "individualProgressBar", "totalProgressBar", "newsButton", "devBlogButton", "quitButton"})
                assertNotNull(control(id), id);
            // The check has not answered yet on this same thread.
            assertTrue(control("playButton").isDisabled());
            assertEquals("https://www.launcher-site.example/news", this.<WebView>control("view").getEngine().getLocation());
            assertEquals(MediaPlayer.INDEFINITE, this.<MediaView>control("mediaView").getMediaPlayer().getCycleCount());
        });
    }

    @Test
    void newsAndDevBlogLoadTheirPages() throws Exception
    {
        openLauncher(Map.of("fileHashes.txt", ""), () -> {});
        WebView view = control("view");

        // The button is fired and the location read in the same FX task, so the value checked is
        // the one that the click set.
        assertEquals("https://www.launcher-site.example/log", onFx(() -> { this.<Button>control("devBlogButton").fire(); return view.getEngine().getLocation(); }));
        assertEquals("https://www.launcher-site.example/news", onFx(() -> { this.<Button>control("newsButton").fire(); return view.getEngine().getLocation(); }));
    }

    @Test
    void checkEnablesPlayWhenTheFilesMatchTheList() throws Exception
    {
        // The files are written before the launcher starts, so its check sees them in place.
        Files.createDirectories(folder.resolve("gameClient/data"));
        Files.writeString(folder.resolve("gameClient/SamhanChronicles.jar"), "game");
        Files.writeString(folder.resolve("gameClient/data/world.dat"), "data");
        openLauncher(Map.of("fileHashes.txt", FILE_HASHES), () -> {});

        waitFor(() -> !control("playButton").isDisabled());
        assertEquals("Game files are up to date. No update required.", onFx(() -> this.<Label>control("filesUpToDateStatus").getText()));
    }

    @Test
    void updateDownloadsWhatDiffersAfterOk() throws Exception
    {
        // The game folder is left empty, so both listed files are missing. The server serves the
        // contents that match their hashes.
        Path gameClient = openLauncher(Map.of("fileHashes.txt", FILE_HASHES, "SamhanChronicles.jar", "game", "data/world.dat", "data"), () -> {});

        // The launcher asks before updating, and its dialog is recognised as a window whose root
        // is a DialogPane.
        waitFor(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot() instanceof DialogPane));
        onFx(() ->
        {
            Window dialog = Window.getWindows().filtered(window -> window.getScene().getRoot() instanceof DialogPane).get(0);
            ((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
            return null;
        });

        waitFor(() -> !control("playButton").isDisabled());
        assertEquals("Game files update complete.", onFx(() -> this.<Label>control("filesUpToDateStatus").getText()));
        // Reading both files shows that each download landed at its listed path, including the
        // nested data folder.
        assertEquals("game", Files.readString(gameClient.resolve("SamhanChronicles.jar")));
        assertEquals("data", Files.readString(gameClient.resolve("data/world.dat")));
    }

    @Test
    void playStartsTheGameWithTheBundledRuntime() throws Exception
    {
        // An empty hash list leaves nothing to update, so the play button becomes enabled without
        // a dialog.
        Path gameClient = openLauncher(Map.of("fileHashes.txt", ""), () -> {});
        // The stub runtime is placed after the launcher opens but before the click, so it only
        // needs to exist when play is fired.
        Path runtime = Files.createDirectories(folder.resolve("jre/jdk-21.0.5_x64_linux/bin"));
        Files.copy(Path.of("stubs/jre/jdk-21.0.5_x64_linux/bin/java"), runtime.resolve("java"));
        waitFor(() -> !control("playButton").isDisabled());

        // The launcher's exit becomes an exception, which the click's handler catches.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission allows every other action, including the reset to null in
            // the finally block.
            @Override
            public void checkPermission(Permission permission)
            {
            }
        });
        try
        {
            onFx(() -> { this.<Button>control("playButton").fire(); return null; });
        }
        finally
        {
            // Removing the manager restores normal exits for the rest of the test run, even if the
            // click fails.
            System.setSecurityManager(null);
        }

        Path launched = gameClient.resolve("launched.txt");
        // The game runs as a separate process, so the test waits until the file exists and has
        // content rather than reading it at once.
        waitFor(() -> Files.exists(launched) && Files.size(launched) > 0);
        // The test expects the game folder followed by the arguments "-jar SamhanChronicles.jar",
        // which shows that the game ran from gameClient with the jar as its argument.
        assertEquals(gameClient + " -jar SamhanChronicles.jar", Files.readString(launched).trim());
    }
}
