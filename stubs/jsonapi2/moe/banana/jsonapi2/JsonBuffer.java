/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.io.Serializable;

/** A JSON value kept as text (links, meta) and read later with whatever adapter fits it. */
public class JsonBuffer implements Serializable {
    private final String json;

    JsonBuffer(String json) {
        this.json = json;
    }

    /** Reads the buffered value with the adapter; malformed JSON throws an IllegalStateException. */
    public <T> T get(JsonAdapter<T> adapter) {
        try {
            return adapter.fromJson(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String json() {
        return json;
    }

    @Override
    public String toString() {
        return json;
    }
}
