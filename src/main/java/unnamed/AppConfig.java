/*
 * Keeps application-wide settings in static fields that loadAppProperties fills from the MIDlet's
 * descriptor properties, for the rest of the program to read through static getters. The class
 * cannot be instantiated, and the loader must run before the getters are used, since each URL
 * getter returns null until then.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppConfig {

    private static String serviceUrl;
    private static String clientId;
    private static String clientVersion;
    private static String imageServletUrl;
    private static String preloadServletUrl;
    private static String uploadServletUrl;
    private static String phoneNumber = null;
    private static String password = null;
    
    public static String getPhoneNumber() {
		return phoneNumber;
	}

	public static String getPassword() {
		return password;
	}

    private AppConfig() {
    }

    /**
     * Overwrites every loaded field on each call. The image and upload URLs gain a trailing slash
     * so callers can append a file name directly: a value ending in img comes back ending in img/.
     */
    public static void loadAppProperties(MIDlet midlet) {
    	clientVersion = midlet.getAppProperty("Ralvenia-Client-Version");
    	phoneNumber = midlet.getAppProperty("X-PHONENUMBER");
    	password = midlet.getAppProperty("X-PASSWORD");
    	    	
        // Load image servlet URL and make sure it ends with '/'
        imageServletUrl = midlet.getAppProperty("Ralvenia-Image-Servlet-URL");
        if (!imageServletUrl.endsWith("/")) {
            imageServletUrl = imageServletUrl + "/";
        }
        
        // Load preload servlet URL
        preloadServletUrl = midlet.getAppProperty("Ralvenia-Preload-Images-Servlet-URL");
        
        // Load upload servlet URL and make sure it ends with '/'
        uploadServletUrl = midlet.getAppProperty("Ralvenia-Upload-Images-Servlet-URL");
        if (!uploadServletUrl.endsWith("/")) {
            uploadServletUrl = uploadServletUrl + "/";
        }
        
        // The UDP URL property is read but its value is not kept
        midlet.getAppProperty("Ralvenia-UDP-URL");
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Falls back to an empty string when the descriptor had no version property, so callers can
     * concatenate it without a null check.
     */
    public static String getClientVersion() {
        if (clientVersion != null) {
            return clientVersion;
        } else {
            return "";
        }
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getImageServletUrl() {
        return imageServletUrl;
    }

    public static String getPreloadServletUrl() {
        return preloadServletUrl;
    }

    public static String getUploadServletUrl() {
        return uploadServletUrl;
    }
}
