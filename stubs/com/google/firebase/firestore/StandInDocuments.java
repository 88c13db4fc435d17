// Part of the Firestore stand-in (see FirebaseFirestore): documents kept as JSON files under
// <store>/firestore/<document path>.json, a collection being the folder of its documents. Each
// field is kept with its type (string, long, double, bool, date, blob, null). Also used by the
// callable-functions stand-in, which writes documents the way the server does.
package com.google.firebase.firestore;

import android.util.Base64;

import com.google.firebase.StandInStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInDocuments {

    private StandInDocuments() { }

    static File file(String documentPath) {
        return new File(StandInStore.root("firestore"), documentPath + ".json");
    }

    /** The fields of a document, or null when it does not exist. */
    public static Map<String, Object> read(String documentPath) throws IOException, JSONException {
        File file = file(documentPath);
        if (!file.isFile()) {
            return null;
        }
        JSONObject json = new JSONObject(StandInStore.readText(file));
        Map<String, Object> fields = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            fields.put(key, decode(json.getJSONObject(key)));
        }
        return fields;
    }

    public static void write(String documentPath, Map<String, Object> fields) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            json.put(entry.getKey(), encode(entry.getValue()));
        }
        StandInStore.writeText(file(documentPath), json.toString());
    }

    /** The ids of the documents directly in a collection. */
    static List<String> list(String collectionPath) {
        List<String> ids = new ArrayList<>();
        File[] files = new File(StandInStore.root("firestore"), collectionPath).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(".json")) {
                    ids.add(name.substring(0, name.length() - ".json".length()));
                }
            }
        }
        return ids;
    }

    private static JSONObject encode(Object value) throws JSONException {
        JSONObject json = new JSONObject();
        if (value == null) {
            json.put("t", "null");
        } else if (value instanceof String) {
            json.put("t", "string").put("v", value);
        } else if (value instanceof Boolean) {
            json.put("t", "bool").put("v", value);
        } else if (value instanceof Double || value instanceof Float) {
            json.put("t", "double").put("v", ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            json.put("t", "long").put("v", ((Number) value).longValue());
        } else if (value instanceof Date) {
            json.put("t", "date").put("v", ((Date) value).getTime());
        } else if (value instanceof Blob) {
            json.put("t", "blob").put("v", Base64.encodeToString(((Blob) value).toBytes(), Base64.NO_WRAP));
        } else {
            // Maps, lists, document references and other types that Firestore stores are refused
            // here.
            throw new IllegalArgumentException("Unsupported field value " + value.getClass());
        }
        return json;
    }

    private static Object decode(JSONObject json) throws JSONException {
        switch (json.getString("t")) {
            case "string": return json.getString("v");
            case "bool": return json.getBoolean("v");
            case "double": return json.getDouble("v");
            case "long": return json.getLong("v");
            case "date": return new Date(json.getLong("v"));
            case "blob": return Blob.fromBytes(Base64.decode(json.getString("v"), Base64.NO_WRAP));
            default: return null;
        }
    }

    /** Numbers compare as numbers, other values by equality; -2 when not comparable. */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String && b instanceof String) {
            return Integer.signum(((String) a).compareTo((String) b));
        }
        // Other values only test equal here (a blob only to itself), so a greater-than filter
        // never matches booleans or blobs, which Firestore orders.
        if (a != null && a.equals(b)) {
            return 0;
        }
        return -2;
    }
}
