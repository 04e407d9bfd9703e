package com.briritro.framecapture.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * The files under dir that any of the filters accepts, in name order. recurse is how many
     * levels of subfolders are searched: 0 none, -1 all. A missing or unreadable folder gives an
     * empty array.
     */
    public File[] listFilesAsArray(File dir, FilenameFilter[] filters, int recurse) {
        List<File> files = new ArrayList<File>();
        addFiles(files, dir, filters, recurse);
        return files.toArray(new File[files.size()]);
    }

    private void addFiles(List<File> files, File dir, FilenameFilter[] filters, int recurse) {
        File[] entries = dir.listFiles();
        if (entries == null)
            return;
        Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory()) {
                if (recurse != 0)
                    addFiles(files, entry, filters, recurse - 1);
                continue;
            }
            for (FilenameFilter filter : filters) {
                if (filter.accept(dir, entry.getName())) {
                    files.add(entry);
                    break;
                }
            }
        }
    }
}
