package app.sdk.config;

/**
 * A source of configuration, implemented by RemoteConfig and ConfigFetcher; users cast it back.
 */
public interface ConfigSource {
}
