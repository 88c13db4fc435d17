// Stand-in for the metadata of a stored object (com.google.firebase.storage.StorageMetadata): its
// path, the MD5 hash of its bytes (Base64, as Cloud Storage gives it) and its custom metadata.
package com.google.firebase.storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * StorageMetadata here has no public constructor and no getters for size, content type or times;
 * its values come from the upload or from the saved JSON, never from a server.
 */
public class StorageMetadata {

    String path;
    String md5Hash;
    long sizeBytes;
    // A key given a null value is left out on upload and removed by updateMetadata.
    final Map<String, String> customMetadata = new LinkedHashMap<>();

    StorageMetadata() { }

    public String getPath() {
        return path;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.get(key);
    }

    public Set<String> getCustomMetadataKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, String> entry : customMetadata.entrySet()) {
            if (entry.getValue() != null) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    JSONObject toJson() throws JSONException {
        JSONObject custom = new JSONObject();
        for (String key : getCustomMetadataKeys()) {
            custom.put(key, customMetadata.get(key));
        }
        return new JSONObject()
                .put("path", path)
                .put("md5Hash", md5Hash)
                .put("size", sizeBytes)
                .put("customMetadata", custom);
    }

    static StorageMetadata fromJson(JSONObject json) throws JSONException {
        StorageMetadata metadata = new StorageMetadata();
        metadata.path = json.getString("path");
        metadata.md5Hash = json.getString("md5Hash");
        metadata.sizeBytes = json.getLong("size");
        JSONObject custom = json.getJSONObject("customMetadata");
        Iterator<String> keys = custom.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            metadata.customMetadata.put(key, custom.getString(key));
        }
        return metadata;
    }

    public static class Builder {

        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setCustomMetadata(String key, String value) {
            metadata.customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
