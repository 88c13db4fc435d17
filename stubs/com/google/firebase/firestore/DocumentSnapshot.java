// Stand-in for a read Firestore document (com.google.firebase.firestore.DocumentSnapshot): its
// fields as the stand-in store gave them (no fields when the document does not exist).
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    final Map<String, Object> fields;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /**
     * Field names are looked up as plain keys here, while Firestore reads a dotted name such as
     * a.b as a nested field path.
     */
    private Map<String, Object> data() {
        return fields == null ? Collections.emptyMap() : fields;
    }

    public boolean contains(String field) {
        return data().containsKey(field);
    }

    public Long getLong(String field) {
        Object value = data().get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String field) {
        return (String) data().get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) data().get(field);
    }

    public Date getDate(String field) {
        return (Date) data().get(field);
    }

    public Blob getBlob(String field) {
        return (Blob) data().get(field);
    }
}
