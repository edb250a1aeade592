/*
 * Lazily creates one shared settings object that loads the classpath properties file once. Each
 * getter looks its key up again on every call, so a system property set later, as the tests do for
 * server_url, takes effect at once.
 */
package jp.gartador.seedhair2018.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from app_config.properties beside this code. A JVM system property of
 * the same key wins over the file.
 */
public class AppConfig {

    private static AppConfig instance;
    private final Properties properties = new Properties();

    private AppConfig() {
        // If the resource is absent, the stream is null. The resulting NullPointerException
        // escapes unwrapped instead of as the IllegalStateException below.
        InputStream in = AppConfig.class.getResourceAsStream("/app_config.properties");
        try {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("app_config.properties cannot be read", e);
        }
    }

    /**
     * Synchronized, so concurrent first calls still load the file only once.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private String get(String key) {
        // The file's value is used only as the default argument, and a key absent from both places
        // gives null.
        return System.getProperty(key, properties.getProperty(key));
    }

    public String getServerUrl() {
        return get("server_url");
    }

    public String getImageApiPath() {
        return get("image_api_path");
    }

    public String getStorageDirectoryName() {
        return get("storage_directory_name");
    }

    public String getBasicAuthUser() {
        return get("basic_auth_user");
    }

    public String getBasicAuthPassword() {
        return get("basic_auth_password");
    }
}
