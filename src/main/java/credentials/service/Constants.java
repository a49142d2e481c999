package credentials.service;

/**
 * Constants values for the service module.
 */
public abstract class Constants {
    public static final int DEFAULT_FLAGS;

    static {
    	int defaultFlags = 0;
        DEFAULT_FLAGS = defaultFlags;
    }
}
