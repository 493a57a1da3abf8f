/*
 * Runs the launcher window's JavaFX controller. After the FXML fields are injected, initialize
 * loads a news page into the embedded web view, starts a looping background video, creates an
 * UpdaterService and hands it this controller, then disables Play. The UpdaterService works on
 * background threads and reports back through the getters below: it updates labels, progress bars
 * and the Play button, and raises the two dialogs. Answering OK in the update dialog sends control
 * back into UpdaterService.startUpdate. Play starts the game client as a separate process, using a
 * JDK bundled under the working directory, and then exits the launcher.
 */
package com.torbedor.SCLauncher;

import java.io.File;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class ActionController
{
    /**
     * Created in initialize and null until then; showUpdateAvailableDialog uses it, so initialize
     * must have run first.
     */
    private UpdaterService updaterService;

    public @FXML StackPane mainStack;
    @FXML MediaView mediaView;
    public @FXML Label filesUpToDateStatus;
    public @FXML Label individualProgressBarLabel;
    public @FXML Label totalProgressBarLabel;
    public @FXML Button newsButton;
    public @FXML Button devBlogButton;
    public @FXML Button playButton;
    public @FXML Button quitButton;
    @FXML private Label titleText;
    @FXML private ProgressBar individualProgressBar;
    @FXML private ProgressBar totalProgressBar;
    public @FXML WebView view;


    @FXML
    protected void onPlayButtonClick()
    {
        // Play stays disabled from initialize until the updater reports that the files are current
        // or that the update succeeded, so early calls do nothing.
        if(playButton.isDisabled())
            return;

        // The bundled JDK and the game client are both resolved against the process working
        // directory, so the launcher has to be started from its install folder.
        String currentDir = System.getProperty("user.dir");

        String jdkDirectory = "";
        String javaExecutable = "";

        // os.name is lower-cased before matching, so values such as "Windows 11" or "Mac OS X"
        // match; Windows uses javaw.exe, which runs without a console window, and the other
        // platforms use java.
        if(System.getProperty("os.name").toLowerCase().contains("windows"))
        {
            jdkDirectory = "jdk-21.0.5_x64_windows";
            javaExecutable = "javaw.exe";
        }

        else if (System.getProperty("os.name").toLowerCase().contains("mac"))
        {
            // The macOS runtime sits under Contents/Home, so its bin folder is one level deeper
            // than on the other platforms.
            jdkDirectory = "jdk-21.0.5_x64_mac/Contents/Home";
            javaExecutable = "java";
        }

        else if (System.getProperty("os.name").toLowerCase().contains("linux"))
        {
            jdkDirectory = "jdk-21.0.5_x64_linux";
            javaExecutable = "java";
        }

        else
            {
                // Unsupported operating system
                return;
            }

        // Launch the game client with the bundled JDK, then close the launcher
        ProcessBuilder builder = new ProcessBuilder();
        // For example, on Linux with working directory /opt/launcher this runs
        // /opt/launcher/jre/<linux dir>/bin/java -jar with the game jar, and the jar is looked up
        // relative to the gameClient directory set on the next line.
        builder.command(currentDir + "/jre/" + jdkDirectory + "/bin/" + javaExecutable, "-jar", "SamhanChronicles.jar");
        builder.directory(new File(currentDir + "/gameClient"));

        try
        {
            // The launcher exits only if start returned without throwing; it does not wait for the
            // child process.
            builder.start();
            System.exit(0);
        }
        catch (Exception ex)
        {
            // If the start fails, for example because the executable is missing, the launcher
            // stays open and the trace goes to standard error.
            ex.printStackTrace();
        }
    }

    @FXML
    protected void onNewsButtonClick()
    {
        // The news and dev-blog buttons only change which page the single shared WebView shows.
        view.getEngine().load("https://www.launcher-site.example/news");
    }

    @FXML
    protected void onDevBlogButtonClick()
    {
        view.getEngine().load("https://www.launcher-site.example/log");
    }

    @FXML
    protected void onQuitButtonClick()
    {
        // Ends the JVM at once, so any download running on the updater threads stops with it.
        System.exit(0);
    }

    @FXML
    private void initialize()
    {
        // Runs after FXML injection, so view, mediaView and playButton are already non-null here.
        WebEngine engine = view.getEngine();
        engine.load("https://www.launcher-site.example/news");

        loadVideo();

        // The service must exist before start, because start stores this controller for its
        // callbacks; the check runs on a daemon thread, so initialize returns at once.
        updaterService = new UpdaterService();
        updaterService.start(this);

        // Disabling Play after start still comes first, because the check's result handler runs on
        // the JavaFX thread and cannot run until initialize returns.
        playButton.setDisable(true);
    }

    private void loadVideo()
    {
        // Converted to a file URI because Media takes a URL string, not a plain file path.
        String videoPath = new File(System.getProperty("user.dir") + "/app/background.mp4").toURI().toString();
        Media media = new Media(videoPath);
        MediaPlayer mediaPlayer = new MediaPlayer(media);

        mediaPlayer.setAutoPlay(true);
        // With autoplay and INDEFINITE, the clip loops for as long as the window is open.
        mediaPlayer.setCycleCount(MediaPlayer.INDEFINITE);

        mediaView.setMediaPlayer(mediaPlayer);
    }

    public void showUpdateAvailableDialog()
    {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Update Available");
        alert.setHeaderText("An update is available for the game.");
        alert.setContentText("Would you like to update now?");

        // showAndWait blocks until the user closes the dialog; this is called from the updater's
        // success handler on the JavaFX thread. Only OK starts the download, and any other choice
        // leaves Play disabled.
        Optional<ButtonType> result = alert.showAndWait();
        if(result.get() == ButtonType.OK)
        {
            updaterService.startUpdate(this);
        }
    }

    public void showUpdateCompleteDialog()
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Update Complete");
        alert.setHeaderText("The game has been successfully updated. You may play now.");
        // Unlike the confirmation dialog, show does not block, so the caller's handler finishes
        // straight away.
        alert.show();
    }

    public UpdaterService getUpdaterService() { return updaterService; }
    public StackPane getMainStack() { return mainStack; }
    public MediaView getMediaView() { return mediaView; }
    public Label getFilesUpToDateStatus() { return filesUpToDateStatus; }
    public Label getIndividualProgressBarLabel() { return individualProgressBarLabel; }
    public Label getTotalProgressBarLabel() { return totalProgressBarLabel; }
    public Button getNewsButton() { return newsButton; }
    public Button getDevBlogButton() { return devBlogButton; }
    public Button getPlayButton() { return playButton; }
    public Button getQuitButton() { return quitButton; }
    public Label getTitleText() { return titleText; }
    public ProgressBar getIndividualProgressBar() { return individualProgressBar; }
    public ProgressBar getTotalProgressBar() { return totalProgressBar; }
    public WebView getView() { return view; }
    public void setUpdaterService(final UpdaterService updaterService) { this.updaterService = updaterService; }
    public void setMainStack(final StackPane mainStack) { this.mainStack = mainStack; }
    public void setMediaView(final MediaView mediaView) { this.mediaView = mediaView; }
    public void setFilesUpToDateStatus(final Label filesUpToDateStatus) { this.filesUpToDateStatus = filesUpToDateStatus; }
    public void setIndividualProgressBarLabel(final Label individualProgressBarLabel) { this.individualProgressBarLabel = individualProgressBarLabel; }
    public void setTotalProgressBarLabel(final Label totalProgressBarLabel) { this.totalProgressBarLabel = totalProgressBarLabel; }
    public void setNewsButton(final Button newsButton) { this.newsButton = newsButton; }
    public void setDevBlogButton(final Button devBlogButton) { this.devBlogButton = devBlogButton; }
    public void setPlayButton(final Button playButton) { this.playButton = playButton; }
    public void setQuitButton(final Button quitButton) { this.quitButton = quitButton; }
    public void setTitleText(final Label titleText) { this.titleText = titleText; }
    public void setIndividualProgressBar(final ProgressBar individualProgressBar) { this.individualProgressBar = individualProgressBar; }
    public void setTotalProgressBar(final ProgressBar totalProgressBar) { this.totalProgressBar = totalProgressBar; }
    public void setView(final WebView view) { this.view = view; }
}
