package com.zenlavik.fnmulticam.camera;

/**
 * The outcome of a camera operation, with the file it wrote, if any.
 */
public class OpResult {
    public boolean success;
    private String path;

    public OpResult(boolean success) {
        this.success = success;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
