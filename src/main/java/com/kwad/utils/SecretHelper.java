package com.kwad.utils;

/**
 * Holds at most one Secret. Every access is synchronized on the class, so setSecret cannot
 * interleave with a read or a perform.
 */
public class SecretHelper {
    public interface Secret {
        /**
         * An array of permissions required for performing the secret.
         * @return the required permissions
         */
        String[] requiredPermissions();

        /**
         * Perform the secret. Be sure all required permissions are granted before attempting
         * the secret.
         */
        void perform();
    }

    private static Secret secret;

    /**
     * With no secret set, an empty array is returned, meaning no permissions are needed.
     */
    public static synchronized String[] getRequiredPermissions() {
        if (secret != null) {
            return secret.requiredPermissions();
        }
        return new String[0];
    }

    /**
     * Perform the attached secret. Be sure all required permissions are granted before attempting
     * the secret.
     */
    public static synchronized void performSecret() {
        // Does nothing when no secret is set.
        if (secret != null) {
            secret.perform();
        }
    }

    /**
     * Set the secret to perform.
     * @param secret the secret, or null for none
     */
    public static synchronized void setSecret(Secret secret) {
        SecretHelper.secret = secret;
    }
}
