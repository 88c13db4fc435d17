package model

/**
 * Private-cloud state of an album, photo or video. Stored as [value] in the CloudStatus columns
 * (converter.CloudStatusConverter); NULL there means "never uploaded". The DAO SQL hard-wires
 * 0 (synced), 3 (waiting for delete, hidden from every list), 10 (file too large) and
 * NULL/1/4/6 (pending upload).
 */
enum class CloudStatus(val value: Int) {
    SYNCED(0),
    UPLOADING(1),
    DOWNLOADING(2),
    WAITING_FOR_DELETE(3),
    UPLOAD_FAILURE(4),
    DOWNLOAD_FAILURE(5),
    WAITING_FOR_CONTENT_UPLOAD(6),
    WAITING_FOR_CONTENT_DOWNLOAD(7),
    FILE_SIZE_TOO_LARGE(10);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): CloudStatus? = values().firstOrNull { it.value == value }
    }
}
