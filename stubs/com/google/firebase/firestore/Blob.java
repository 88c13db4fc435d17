// Stand-in for Firestore's byte-array field value (com.google.firebase.firestore.Blob).
package com.google.firebase.firestore;

/**
 * Unlike Firestore's Blob, it has no byte-wise equals, so blobs holding the same bytes are not
 * equal.
 */
public class Blob {

    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
