package com.torbedor.SCLauncher;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class LauncherApplication extends Application
{
    @Override
    public void start(Stage stage) throws IOException
    {
        // The view names ActionController as its controller, so loading it starts the launcher.
        FXMLLoader loader = new FXMLLoader(LauncherApplication.class.getResource("launcher-view.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.setTitle("Launcher");
        stage.show();
    }

    public static void main(String[] args)
    {
        launch(args);
    }
}
