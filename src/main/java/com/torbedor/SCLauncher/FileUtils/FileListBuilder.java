package com.torbedor.SCLauncher.FileUtils;

import java.util.HashMap;

public class FileListBuilder {
    public void buildFileList (HashMap<String, String> fileList, String patchFile) {
        String[] splitFile = patchFile.split("\n");

        //For every line in patch file, add file path and hash to a HashMap<FilePath, Hash>
        for (String line : splitFile) {
            if (line.contains("MD5:")) {
                String[] splitLine = line.split(" MD5: ");
                // A repeated path keeps its last line's hash.
                fileList.put(splitLine[0], splitLine[1]);
            }
            else {
                // Lines without an MD5, including blank ones, are stored with a null hash.
                fileList.put(line, null);
            }
        }
    }
}
