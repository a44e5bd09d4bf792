/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.util.Collections;
import java.util.List;

/** A document whose data is one resource, or null. */
public class ObjectDocument<T extends ResourceIdentifier> extends Document {
    private T data;

    public ObjectDocument() {
    }

    public ObjectDocument(T data) {
        set(data);
    }

    public T get() {
        return data;
    }

    public void set(T data) {
        this.data = data;
        if (data instanceof Resource) ((Resource) data).setDocument(this);
    }

    @Override
    List<? extends ResourceIdentifier> data() {
        return data == null ? Collections.<ResourceIdentifier>emptyList() : Collections.singletonList(data);
    }
}
