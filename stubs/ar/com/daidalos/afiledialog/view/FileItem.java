/*
 * Replacement for the file dialog library's FileItem, written for this app's callers.
 */
package ar.com.daidalos.afiledialog.view;

import java.io.File;

/** One entry of a folder listing. */
public class FileItem {
    private final File file;

    public FileItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
