/*
 * Holds the string keys for stored flags and lists in one place, so every reader and writer of a
 * value uses the same spelling.
 */
package com.kwad.chime;

@SuppressWarnings("WeakerAccess")
class PrefKeys {
    static final String FILE_URI_EXCEPTION_ENCOUNTERED_LIST = "file_uri_exception_encountered_list";
    static final String WARNED_FILE_URI_LIST = "warned_file_uri_list";
    static final String READ_EXTERNAL_STORAGE_PERMISSION_REQUIRED = "read_external_storage_permission_required";
    static final String READ_EXTERNAL_STORAGE_PERMISSION_REJECTED = "read_external_storage_permission_rejected";
    static final String UNNEEDED_PERMISSIONS_REVOCATION_REQUESTED_LIST = "unneeded_permissions_revocation_requested_list";
    static final String POST_NOTIFICATIONS_PERMISSION_REQUESTED = "post_notifications_permission_requested";
    static final String DEFAULT_NAMESPACE_JOBS_CANCELLED = "default_namespace_jobs_cancelled";
    /**
     * Unlike the other entries it ends with an underscore, reading as a prefix rather than a
     * complete key.
     */
    static final String LAST_READ_STREAM_VOLUME_PREFIX = "last_read_stream_volume_";
}
