package core.device.client.update.model;

/**
 * A downloaded update file.
 */
public class FileEntry {

    public String path;

    public FileEntry(String path) {
        this.path = path;
    }
}
