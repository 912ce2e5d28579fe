package demo.playfile.util;

/**
 * One row of a file list: the name shown and the full path (an smb:// URL or a local path).
 * selected is the row's initial selection; the lists build every row unselected.
 */
public class FileItem {
    private String name;
    private String path;
    private boolean selected;

    public FileItem(String name, String path, boolean selected) {
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
