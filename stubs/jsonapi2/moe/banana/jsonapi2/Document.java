/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON:API document: an {@link ObjectDocument} when its data is one resource (or null), an
 * {@link ArrayDocument} when it is an array. Read and written by the adapter that
 * {@link ResourceAdapterFactory} gives for this class.
 */
public abstract class Document extends Linked {
    private final List<Resource> included = new ArrayList<>();
    private List<Error> errors = new ArrayList<>();

    public List<Resource> getIncluded() {
        return included;
    }

    /** Adds a resource to included, where relationships find it. */
    public void addInclude(Resource resource) {
        resource.setDocument(this);
        included.add(resource);
    }

    public List<Error> getErrors() {
        return errors;
    }

    void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    /** This document with one resource as data; throws when its data is an array. */
    @SuppressWarnings("unchecked")
    public <T extends ResourceIdentifier> ObjectDocument<T> asObjectDocument() {
        if (!(this instanceof ObjectDocument)) {
            throw new IllegalStateException("the document's data is not a single resource");
        }
        return (ObjectDocument<T>) this;
    }

    /** This document with an array as data; throws when its data is one resource. */
    @SuppressWarnings("unchecked")
    public <T extends ResourceIdentifier> ArrayDocument<T> asArrayDocument() {
        if (!(this instanceof ArrayDocument)) {
            throw new IllegalStateException("the document's data is not an array");
        }
        return (ArrayDocument<T>) this;
    }

    /** The primary resources, for lookups and writing. */
    abstract List<? extends ResourceIdentifier> data();

    /** The resource of this document, primary or included, that the identifier names, or null. */
    Resource find(ResourceIdentifier identifier) {
        if (identifier == null) return null;
        for (ResourceIdentifier resource : data()) {
            if (resource instanceof Resource && resource.identifies(identifier)) return (Resource) resource;
        }
        for (Resource resource : included) {
            if (resource.identifies(identifier)) return resource;
        }
        return null;
    }
}
