/*
 * Names the two directions a transfer can take, download and upload.
 */
package app.device.sensor;

public enum TransferDirection {
    DOWNLOAD,
    UPLOAD
}
