package app.measurement.scheduling;

import e.c.a.apikey.Credentials;
import app.sdk.config.ConfigSource;

/**
 * Credentials and config source for one PayloadUploader run.
 */
public class UploadConfig {
    public Credentials clientInfo;
    public ConfigSource apiConfig;

    public UploadConfig(final Credentials clientInfo,
                        final ConfigSource apiConfig) {

        this.clientInfo = clientInfo;
        this.apiConfig = apiConfig;
    }

    /**
     * Which sending a SendingRecord belongs to; the names are stored in the SCHEDULE column.
     */
    public enum SendType {
        STANDARD, DAILY
    }
}
