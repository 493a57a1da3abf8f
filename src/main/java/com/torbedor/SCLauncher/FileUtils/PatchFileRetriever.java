package com.torbedor.SCLauncher.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the update server, whose address comes from the system property updateServer. The
 * hash list and the game files lie under that address, by their paths in the list.
 */
public class PatchFileRetriever
{
    /**
     * Returns the server's hash list, one "path MD5: hash" a line, or null when the server can't
     * be reached or does not answer 200.
     */
    public String retrieveFileHashes()
    {
        try
        {
            HttpURLConnection connection = openConnection("fileHashes.txt", "GET");
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    static HttpURLConnection openConnection(String path, String method) throws IOException
    {
        URL url = new URL(System.getProperty("updateServer") + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        return connection;
    }
}
