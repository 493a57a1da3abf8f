/*
 * Decides which game files differ from the server's path-to-MD5 list and downloads them.
 * filesToUpdate hashes each listed file and collects the paths that are missing or differ.
 * IsAnUpdateNeeded, calculateTotalFileSizes and updateFiles each rebuild that list, so every call
 * hashes the files again. calculateTotalFileSizes sizes the pending files with HEAD requests and
 * stores the total, with a downloaded count of zero, in UpdaterService; updateFiles then adds to
 * that count as it streams each file with GET, so sizing must run first for the totals to be
 * right. A failed request, an unknown size or a hash mismatch makes these calls return false.
 */
package com.torbedor.SCLauncher.FileUtils;

import com.torbedor.SCLauncher.ActionController;
import com.torbedor.SCLauncher.UpdaterService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

/**
 * Compares the game folder, gameClient under the working directory, with the server's hash list
 * and brings in what differs. The paths in the list are relative to that folder.
 */
public class FileChecker
{
    public boolean IsAnUpdateNeeded(HashMap<String, String> fileList) throws IOException
    {
        return !filesToUpdate(fileList).isEmpty();
    }

    /**
     * Runs on a worker thread: the label is changed through Platform.runLater.
     */
    public boolean calculateTotalFileSizes(UpdaterService updaterService, ActionController actionController, HashMap<String, String> fileList)
    {
        long totalSize = 0;

        try
        {
            List<String> files = filesToUpdate(fileList);
            // False here means there is nothing to download, and it is the same value that a
            // failure returns.
            if(files.isEmpty())
                return false;

            for (String path : files)
            {
                HttpURLConnection connection = PatchFileRetriever.openConnection(path, "HEAD");
                // getContentLengthLong gives -1 when the server sends no length, so a non-200
                // answer and an unsized file both reach the check below. Rejecting them keeps the
                // total exact.
                long size = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getContentLengthLong() : -1;
                connection.disconnect();

                if(size < 0)
                    return false;
                totalSize += size;
            }
        }
        catch (IOException ex)
        {
            return false;
        }

        // The downloaded count is reset to zero because updateFiles only adds to it.
        updaterService.setTotalFileSizesToDownload(totalSize);
        updaterService.setTotalFileSizesDownloaded(0);

        String text = "Total to download: " + totalSize + " bytes";
        Platform.runLater(() -> actionController.getTotalProgressBarLabel().setText(text));
        return true;
    }

    /**
     * Runs on a worker thread: the bars and labels are changed through Platform.runLater.
     */
    public boolean updateFiles(UpdaterService updaterService, ActionController actionController, HashMap<String, String> fileList)
    {
        try
        {
            for (String path : filesToUpdate(fileList))
            {
                HttpURLConnection connection = PatchFileRetriever.openConnection(path, "GET");
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;

                File file = new File(gameFolder(), path);
                // This creates subfolders for nested paths such as data/world.dat, which a fresh
                // game folder does not have yet.
                file.getParentFile().mkdirs();

                long fileSize = connection.getContentLengthLong();
                long fileDownloaded = 0;
                byte[] buffer = new byte[8192];

                // FileOutputStream truncates an existing file, so a changed file is replaced
                // rather than appended to.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                {
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, read);
                        fileDownloaded += read;
                        // This is a running count across all files, kept in UpdaterService rather
                        // than locally.
                        updaterService.setTotalFileSizesDownloaded(updaterService.getTotalFileSizesDownloaded() + read);
                        showProgress(updaterService, actionController, path, fileDownloaded, fileSize);
                    }
                }

                // The hash is checked only after the file is fully written, so a mismatching
                // download stays on disk and the later paths are not fetched. get never returns
                // null here because filesToUpdate skips entries that have no hash.
                if(!fileList.get(path).equalsIgnoreCase(md5(file)))
                    return false;
            }
        }
        catch (IOException ex)
        {
            return false;
        }

        return true;
    }

    private void showProgress(UpdaterService updaterService, ActionController actionController, String path, long fileDownloaded, long fileSize)
    {
        // The totals are read on the worker thread, so each queued update shows the counts at this
        // moment and not later ones.
        long totalDownloaded = updaterService.getTotalFileSizesDownloaded();
        long totalSize = updaterService.getTotalFileSizesToDownload();

        Platform.runLater(() ->
        {
            // For example, 4096 of 8192 bytes gives a progress of 0.5.
            actionController.getIndividualProgressBar().setProgress((double) fileDownloaded / fileSize);
            actionController.getIndividualProgressBarLabel().setText(path + ": " + fileDownloaded + " / " + fileSize + " bytes");
            actionController.getTotalProgressBar().setProgress((double) totalDownloaded / totalSize);
            actionController.getTotalProgressBarLabel().setText("Total: " + totalDownloaded + " / " + totalSize + " bytes");
        });
    }

    /**
     * The paths whose file is missing or has another MD5 than the list's. Entries without a hash
     * have nothing to check.
     */
    private List<String> filesToUpdate(HashMap<String, String> fileList) throws IOException
    {
        List<String> files = new ArrayList<>();

        // HashMap iteration order is unspecified, and it decides the download order.
        for (Map.Entry<String, String> entry : fileList.entrySet())
        {
            if(entry.getValue() == null)
                continue;

            File file = new File(gameFolder(), entry.getKey());
            // A missing file is not hashed, because the check stops at isFile. equalsIgnoreCase
            // accepts list hashes in either case against the lowercase hex from md5.
            if(!file.isFile() || !entry.getValue().equalsIgnoreCase(md5(file)))
                files.add(entry.getKey());
        }

        return files;
    }

    private File gameFolder()
    {
        // This is resolved from user.dir on each call, so changing that property, as the tests do,
        // takes effect at once.
        return new File(System.getProperty("user.dir"), "gameClient");
    }

    private String md5(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);

            // A 16-byte digest becomes 32 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Every Java platform must provide MD5, so this is treated as unreachable.
            throw new IllegalStateException(ex);
        }
    }
}
