/*
 * Replacement for the file dialog library's folder reader, written for this app's callers.
 */
package ar.com.daidalos.afiledialog;

import android.content.Context;

import ar.com.daidalos.afiledialog.view.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads a local folder: "..", when it has a parent, then its folders, then its files, by name. */
public class SFTPLocalChooser {

    public SFTPLocalChooser(Context context) {
    }

    /** An empty folder, or one that can't be read, gives an empty list. */
    public List<FileItem> loadFolder(String path) {
        List<FileItem> items = new ArrayList<FileItem>();
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files == null || files.length == 0)
            return items;
        if (folder.getParentFile() != null)
            items.add(new FileItem(new File(folder, "..")));
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
        for (File file : files)
            items.add(new FileItem(file));
        return items;
    }
}
