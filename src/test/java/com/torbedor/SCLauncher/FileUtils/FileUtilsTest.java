/*
 * Tests FileChecker and PatchFileRetriever against a temporary install folder and a local update
 * server from LauncherTestSupport. The tests cover the update decision, the hash list fetch and
 * the failure paths of sizing and downloading.
 */
package com.torbedor.SCLauncher.FileUtils;

import static com.torbedor.SCLauncher.LauncherTestSupport.installFolder;
import static com.torbedor.SCLauncher.LauncherTestSupport.updateServer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torbedor.SCLauncher.ActionController;
import com.torbedor.SCLauncher.UpdaterService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest
{
    /**
     * This is the listed hash in these tests. The first test's first assertion holds only if it is
     * the MD5 of the text the test writes into the jar.
     */
    private static final String GAME_MD5 = "c8d46d341bea4fd5bff866a65ff8aea9";

    /**
     * JUnit gives each test a fresh folder. installFolder makes it the working directory, which is
     * where FileChecker looks for gameClient.
     */
    @TempDir Path folder;
    private final FileChecker fileChecker = new FileChecker();

    @Test
    void anUpdateIsNeededForAMissingOrChangedFileButNotForAHashlessEntry() throws Exception
    {
        // Calling installFolder first loads LauncherTestSupport, whose static block starts the
        // JavaFX toolkit. The Platform.runLater calls in FileChecker need that toolkit.
        Path gameClient = installFolder(folder);
        Files.writeString(gameClient.resolve("SamhanChronicles.jar"), "game");
        HashMap<String, String> fileList = new HashMap<>(Map.of("SamhanChronicles.jar", GAME_MD5));
        // Entries with a null hash are skipped whatever their path, so these do not count as
        // needing an update even though no such files exist.
        fileList.put("", null);
        fileList.put("notes.txt", null);
        assertFalse(fileChecker.IsAnUpdateNeeded(fileList));

        assertTrue(fileChecker.IsAnUpdateNeeded(new HashMap<>(Map.of("missing.dat", GAME_MD5))));

        // New content gives a different MD5, so the same list now needs an update.
        Files.writeString(gameClient.resolve("SamhanChronicles.jar"), "changed");
        assertTrue(fileChecker.IsAnUpdateNeeded(fileList));
    }

    @Test
    void theHashListIsNullWhenTheServerIsDownOrHasNone() throws Exception
    {
        // A server with no files answers 404 for fileHashes.txt. Once it is stopped, the
        // connection fails with an IOException, and both cases yield null.
        HttpServer server = updateServer(Map.of());
        assertNull(new PatchFileRetriever().retrieveFileHashes());

        server.stop(0);
        assertNull(new PatchFileRetriever().retrieveFileHashes());
    }

    @Test
    void theUpdateFailsOnAFileTheServerLacksOrAWrongHash() throws Exception
    {
        installFolder(folder);
        HttpServer server = updateServer(Map.of("SamhanChronicles.jar", "other content"));
        UpdaterService updaterService = new UpdaterService();
        ActionController actionController = new ActionController();
        // These controls are what the progress updates queued by FileChecker set. Without them,
        // those updates would find nothing to set.
        actionController.setIndividualProgressBar(new ProgressBar());
        actionController.setIndividualProgressBarLabel(new Label());
        actionController.setTotalProgressBar(new ProgressBar());
        actionController.setTotalProgressBarLabel(new Label());

        // The check found nothing when the server could not be reached, so there is nothing to size.
        assertFalse(fileChecker.calculateTotalFileSizes(updaterService, actionController, new HashMap<>()));

        HashMap<String, String> lacking = new HashMap<>(Map.of("missing.dat", GAME_MD5));
        // HEAD gets a 404, so the size is -1 and sizing fails. GET gets a 404 as well, so
        // updateFiles fails before writing anything.
        assertFalse(fileChecker.calculateTotalFileSizes(updaterService, actionController, lacking));
        assertFalse(fileChecker.updateFiles(updaterService, actionController, lacking));

        HashMap<String, String> wrongHash = new HashMap<>(Map.of("SamhanChronicles.jar", GAME_MD5));
        // The jar is missing from the empty game folder, so it is listed. HEAD reports the 13
        // bytes of "other content", and sizing succeeds.
        assertTrue(fileChecker.calculateTotalFileSizes(updaterService, actionController, wrongHash));
        // The download writes "other content", whose MD5 is not GAME_MD5, so the hash check
        // returns false.
        assertFalse(fileChecker.updateFiles(updaterService, actionController, wrongHash));
        server.stop(0);
    }
}
