/*
 * Null-tolerant list helpers. Each one returns a new ArrayList, which is empty when the input list
 * is null or empty.
 */
package com.sybevex.android.extra;

import java.util.ArrayList;
import java.util.List;

public class Collection {
    public interface MapFunction<T, M> {
        M run(T item);
    }

    public static <T> List<T> flatten(List<List<T>> lists) {
        List<T> result = new ArrayList<>();
        if(lists == null || lists.size() == 0) return result;

        for(List<T> items : lists) {
            // Each inner list must be non-null, because addAll on a null list throws.
            result.addAll(items);
        }
        return result;
    }

    public static <T, M> List<M> map(List<T> items, MapFunction<T, M> fun) {
        List<M> results = new ArrayList<>();
        if(items == null || items.size() == 0) return results;

        // Null results from fun are dropped, so the output can be shorter than the input: mapping
        // [1, 2, 3] with a function that returns null for 2 yields two items.
        for(T item : items) {
            M mappedItem = fun.run(item);
            if(mappedItem != null) {
                results.add(mappedItem);
            }
        }
        return results;
    }
}
