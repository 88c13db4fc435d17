// Stand-in for a Firestore query (com.google.firebase.firestore.Query) over one collection kept by
// the stand-in (StandInDocuments): the filters, order and limit the app uses. As in Firestore, a
// document without the filtered or ordered field is left out.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    private interface Filter {
        boolean accept(Map<String, Object> fields);
    }

    final String collectionPath;
    private final List<Filter> filters = new ArrayList<>();
    private String orderField;
    private long limit = -1;

    Query(String collectionPath) {
        this.collectionPath = collectionPath;
    }

    private Query copy() {
        Query query = new Query(collectionPath);
        query.filters.addAll(filters);
        query.orderField = orderField;
        query.limit = limit;
        return query;
    }

    public Query whereGreaterThan(String field, Object value) {
        Query query = copy();
        query.filters.add(fields -> fields.containsKey(field)
                && StandInDocuments.compare(fields.get(field), value) == 1);
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(fields -> fields.containsKey(field)
                && StandInDocuments.compare(fields.get(field), value) == 0);
        return query;
    }

    public Query orderBy(String field) {
        Query query = copy();
        query.orderField = field;
        query.filters.add(fields -> fields.containsKey(field));
        return query;
    }

    /**
     * Firestore throws for a limit that is not positive; here zero gives an empty result and a
     * negative one means no limit.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            synchronized (StandInStore.LOCK) {
                for (String id : StandInDocuments.list(collectionPath)) {
                    String path = collectionPath + "/" + id;
                    Map<String, Object> fields = StandInDocuments.read(path);
                    boolean accepted = fields != null;
                    for (Filter filter : filters) {
                        accepted = accepted && filter.accept(fields);
                    }
                    if (accepted) {
                        documents.add(new QueryDocumentSnapshot(new DocumentReference(path), fields));
                    }
                }
            }
            if (orderField != null) {
                // Documents that tie on the ordered field keep the order in which their folder was
                // listed, whereas Firestore breaks such ties by document id.
                documents.sort((a, b) -> StandInDocuments.compare(
                        a.fields.get(orderField), b.fields.get(orderField)));
            } else {
                documents.sort((a, b) -> a.getId().compareTo(b.getId()));
            }
            if (limit >= 0 && documents.size() > limit) {
                documents = new ArrayList<>(documents.subList(0, (int) limit));
            }
            return new QuerySnapshot(documents);
        });
    }
}
