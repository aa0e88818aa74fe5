package app.camera.settings;

import app.camera.util.ConnectionManager;

/**
 * What CameraFactory gives a new camera control: the TCP link it talks over.
 */
public class ControlConfig {
    public ConnectionManager connectionManager = new ConnectionManager();
}
