/*
 * Checks the game files against a fetched hash list and updates them, with the ActionController's
 * labels, bars and Play button showing the progress. start stores the controller and runs the
 * check on a daemon thread: it fetches the hash list, fills fileList, and asks FileChecker whether
 * an update is needed. If one is, the controller's dialog can call startUpdate, which first sizes
 * the download and, on success, chains into startNextTask to download and update. fileList is
 * shared state: the check fills it and both update stages read it, so startUpdate must follow a
 * finished check. Every result handler runs on the JavaFX thread and changes controls directly.
 */
package com.torbedor.SCLauncher;

import com.torbedor.SCLauncher.FileUtils.FileChecker;
import com.torbedor.SCLauncher.FileUtils.FileListBuilder;
import com.torbedor.SCLauncher.FileUtils.PatchFileRetriever;

import java.util.HashMap;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.paint.Color;

public class UpdaterService
{
    /**
     * Set by start; every result handler reads it, so start must run before any task.
     */
    private ActionController actionController;
    private FileChecker fileChecker;
    private PatchFileRetriever patchFileRetriever;
    private FileListBuilder fileListBuilder;
    /**
     * Changed only through the setters; both FileChecker stages receive this service as an
     * argument.
     */
    private long totalFileSizesToDownload = 0;
    private long totalFileSizesDownloaded = 0;
    /**
     * Filled in place by FileListBuilder during the check; it stays empty if the hash list could
     * not be fetched, and both update stages read this same map.
     */
    HashMap<String, String> fileList = new HashMap<>();

    public UpdaterService()
    {
        fileChecker = new FileChecker();
        patchFileRetriever = new PatchFileRetriever();
        fileListBuilder = new FileListBuilder();
    }

    public void start(ActionController actionController)
    {
        this.actionController = actionController;

        // Returns immediately; the result arrives later through the task's handlers.
        startABackgroundTaskToCheckIfUpdateIsNeeded();

    }

    public void startABackgroundTaskToCheckIfUpdateIsNeeded()
    {
        Task<Boolean> task = new Task<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // Runs off the JavaFX thread, so this method must not touch any control.
                String fileHashes = patchFileRetriever.retrieveFileHashes();

                // No hash list available: treat as needing an update
                if(fileHashes == null)
                    return true;

                // The map must be built here, before the comparison, because IsAnUpdateNeeded
                // reads it.
                fileListBuilder.buildFileList(fileList, fileHashes);

                return fileChecker.IsAnUpdateNeeded(fileList);
            }
        };

        // If the task throws, only the failure handler below fires: it reports the failure and
        // Play stays disabled.
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>()
        {
            @Override
            public void handle(WorkerStateEvent event)
            {
                // true means an update is needed; opening the dialog from here lets its OK answer
                // start the update on this same service.
                Boolean result = task.getValue();
                if(result)
                {
                    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
                    actionController.getFilesUpToDateStatus().setText("Game files out of date. Update is required.");
                    actionController.showUpdateAvailableDialog();
                }
                else
                {
                    // Green accents mark both bars as complete even though nothing was downloaded.
                    actionController.getIndividualProgressBar().setStyle("-fx-accent: green");
                    actionController.getTotalProgressBar().setStyle("-fx-accent: green");

                    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
                    actionController.getFilesUpToDateStatus().setText("Game files are up to date. No update required.");
                    actionController.getPlayButton().setDisable(false);
                }
            }
        });

        task.setOnFailed(new EventHandler<WorkerStateEvent>()
        {
            @Override
            public void handle(WorkerStateEvent event)
            {
                actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
                actionController.getFilesUpToDateStatus().setText("Game files check failed.");
            }
        });

        // A daemon thread, so an unfinished check does not keep the JVM alive after the window
        // closes.
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    public void startUpdate(ActionController actionController)
    {
        // Runs on the caller's thread, the JavaFX thread when reached from the dialog, which is
        // why the label can be set directly here.
        actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
        actionController.getFilesUpToDateStatus().setText("Calculating total file sizes to download...");

        Task<Boolean> task = new Task<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // Uses the parameter, which hides the field; the dialog passes the same controller
                // that start stored.
                return fileChecker.calculateTotalFileSizes(UpdaterService.this, actionController, fileList);
            }
        };

        task.setOnSucceeded(new EventHandler<WorkerStateEvent>()
        {
            @Override
            public void handle(WorkerStateEvent event)
            {
                Boolean result = task.getValue();
                // A false result starts nothing further, and the status keeps its calculating
                // message.
                if(result)
                {
                    startNextTask();
                }
            }
        });

        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /**
     * The second stage, reached only after the sizing stage returned true, so fileList has already
     * been read once for sizing.
     */
    private void startNextTask()
    {
        actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
        actionController.getFilesUpToDateStatus().setText("Downloading and Updating files...");

        Task<Boolean> task = new Task<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return fileChecker.updateFiles(UpdaterService.this, actionController, fileList);
            }
        };

        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                Boolean result = task.getValue();
                // On true, Play is enabled and the completion dialog is shown; on false, Play
                // stays disabled and only the status text changes.
                if (result)
                {
                    actionController.getIndividualProgressBar().setStyle("-fx-accent: green");
                    actionController.getTotalProgressBar().setStyle("-fx-accent: green");

                    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
                    actionController.getFilesUpToDateStatus().setText("Game files update complete.");
                    actionController.getPlayButton().setDisable(false);
                    actionController.showUpdateCompleteDialog();
                }
                else
                {
                    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
                    actionController.getFilesUpToDateStatus().setText("Game files update failed.");
                }
            }
        });

        // A daemon thread, like the others, so closing the window ends an unfinished download.
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    public ActionController getActionController() { return actionController; }
    public FileChecker getFileChecker() { return fileChecker; }
    public PatchFileRetriever getPatchFileRetriever() { return patchFileRetriever; }
    public FileListBuilder getFileListBuilder() { return fileListBuilder; }
    public long getTotalFileSizesToDownload() { return totalFileSizesToDownload; }
    public long getTotalFileSizesDownloaded() { return totalFileSizesDownloaded; }
    public HashMap<String, String> getFileList() { return fileList; }
    public void setActionController(final ActionController actionController) { this.actionController = actionController; }
    public void setFileChecker(final FileChecker fileChecker) { this.fileChecker = fileChecker; }
    public void setPatchFileRetriever(final PatchFileRetriever patchFileRetriever) { this.patchFileRetriever = patchFileRetriever; }
    public void setFileListBuilder(final FileListBuilder fileListBuilder) { this.fileListBuilder = fileListBuilder; }
    public void setTotalFileSizesToDownload(final long totalFileSizesToDownload) { this.totalFileSizesToDownload = totalFileSizesToDownload; }
    public void setTotalFileSizesDownloaded(final long totalFileSizesDownloaded) {this.totalFileSizesDownloaded = totalFileSizesDownloaded; }
    public void setFileList(final HashMap<String, String> fileList) {this.fileList = fileList; }
}
