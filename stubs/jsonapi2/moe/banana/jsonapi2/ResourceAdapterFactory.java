/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.Buffer;

/**
 * Gives Moshi the adapter for {@link Document}: JSON:API documents with data, included, links,
 * meta and errors. Resources are made as the class registered for their type; a type with no
 * class falls back to the class registered for the type "default".
 */
public final class ResourceAdapterFactory implements JsonAdapter.Factory {
    private static final String FALLBACK_TYPE = "default";

    private final Map<String, Class<? extends Resource>> types;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = types;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Class<? extends Resource>> types = new HashMap<>();

        public Builder add(Class<? extends Resource> type) {
            JsonApi annotation = type.getAnnotation(JsonApi.class);
            if (annotation == null) {
                throw new IllegalArgumentException(type.getName() + " has no @JsonApi type");
            }
            types.put(annotation.type(), type);
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(new HashMap<>(types));
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (!annotations.isEmpty() || !Document.class.isAssignableFrom(Types.getRawType(type))) {
            return null;
        }
        return new DocumentAdapter(moshi).nullSafe();
    }

    private final class DocumentAdapter extends JsonAdapter<Document> {
        private final Moshi moshi;

        DocumentAdapter(Moshi moshi) {
            this.moshi = moshi;
        }

        @Override
        public Document fromJson(JsonReader reader) throws IOException {
            Object value = reader.readJsonValue();
            if (!(value instanceof Map)) {
                throw new JsonDataException("a JSON:API document must be an object");
            }
            Map<?, ?> json = (Map<?, ?>) value;
            Object data = json.get("data");
            Document document;
            if (data instanceof List) {
                ArrayDocument<Resource> array = new ArrayDocument<>();
                for (Object item : (List<?>) data) {
                    array.add(readResource(object(item)));
                }
                document = array;
            } else {
                ObjectDocument<Resource> single = new ObjectDocument<>();
                if (data != null) single.set(readResource(object(data)));
                document = single;
            }
            Object included = json.get("included");
            if (included instanceof List) {
                for (Object item : (List<?>) included) {
                    document.addInclude(readResource(object(item)));
                }
            }
            Object errors = json.get("errors");
            if (errors instanceof List) {
                JsonAdapter<Error> errorAdapter = moshi.adapter(Error.class);
                List<Error> list = new ArrayList<>();
                for (Object item : (List<?>) errors) {
                    list.add(errorAdapter.fromJsonValue(item));
                }
                document.setErrors(list);
            }
            document.setLinks(buffer(json.get("links")));
            document.setMeta(buffer(json.get("meta")));
            return document;
        }

        @Override
        public void toJson(JsonWriter writer, Document document) throws IOException {
            Map<String, Object> json = new LinkedHashMap<>();
            if (document instanceof ArrayDocument) {
                List<Object> data = new ArrayList<>();
                for (ResourceIdentifier resource : document.data()) data.add(writeResource(resource));
                json.put("data", data);
            } else {
                List<? extends ResourceIdentifier> data = document.data();
                json.put("data", data.isEmpty() ? null : writeResource(data.get(0)));
            }
            if (!document.getIncluded().isEmpty()) {
                List<Object> included = new ArrayList<>();
                for (Resource resource : document.getIncluded()) included.add(writeResource(resource));
                json.put("included", included);
            }
            if (!document.getErrors().isEmpty()) {
                JsonAdapter<Error> errorAdapter = moshi.adapter(Error.class);
                List<Object> errors = new ArrayList<>();
                for (Error error : document.getErrors()) errors.add(errorAdapter.toJsonValue(error));
                json.put("errors", errors);
            }
            putBuffer(json, "links", document.getLinks());
            putBuffer(json, "meta", document.getMeta());
            writeValue(writer, json);
        }

        private Resource readResource(Map<?, ?> json) throws IOException {
            String type = (String) json.get("type");
            Class<? extends Resource> resourceClass = types.get(type);
            if (resourceClass == null) resourceClass = types.get(FALLBACK_TYPE);
            if (resourceClass == null) {
                throw new JsonDataException("no resource class for the type " + type);
            }
            Resource resource = instantiate(resourceClass);
            resource.setType(type);
            resource.setId(text(json.get("id")));
            Map<?, ?> attributes = json.get("attributes") instanceof Map ? (Map<?, ?>) json.get("attributes") : null;
            Map<?, ?> relationships = json.get("relationships") instanceof Map ? (Map<?, ?>) json.get("relationships") : null;
            for (Field field : fields(resourceClass)) {
                String name = jsonName(field);
                Class<?> fieldType = field.getType();
                try {
                    if (fieldType == HasOne.class || fieldType == HasMany.class) {
                        if (relationships != null && relationships.get(name) instanceof Map) {
                            field.set(resource, readRelationship(fieldType, (Map<?, ?>) relationships.get(name)));
                        }
                    } else if (attributes != null && attributes.containsKey(name)) {
                        field.set(resource, moshi.adapter(field.getGenericType()).fromJsonValue(attributes.get(name)));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (JsonDataException | IllegalArgumentException e) {
                    throw new JsonDataException("attribute " + name + " of " + type + ": " + e.getMessage(), e);
                }
            }
            resource.setLinks(buffer(json.get("links")));
            resource.setMeta(buffer(json.get("meta")));
            return resource;
        }

        private Object readRelationship(Class<?> kind, Map<?, ?> json) throws IOException {
            Object data = json.get("data");
            if (kind == HasOne.class) {
                HasOne<Resource> relationship = new HasOne<>();
                if (data instanceof Map) relationship.setLinkage(identifier((Map<?, ?>) data));
                relationship.setLinks(buffer(json.get("links")));
                relationship.setMeta(buffer(json.get("meta")));
                return relationship;
            }
            HasMany<Resource> relationship = new HasMany<>();
            if (data instanceof List) {
                List<ResourceIdentifier> linkage = new ArrayList<>();
                for (Object item : (List<?>) data) linkage.add(identifier(object(item)));
                relationship.setLinkage(linkage);
            }
            relationship.setLinks(buffer(json.get("links")));
            relationship.setMeta(buffer(json.get("meta")));
            return relationship;
        }

        private Map<String, Object> writeResource(ResourceIdentifier identifier) throws IOException {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("type", identifier.getType());
            if (identifier.getId() != null) json.put("id", identifier.getId());
            if (!(identifier instanceof Resource)) return json;
            Resource resource = (Resource) identifier;
            Map<String, Object> attributes = new LinkedHashMap<>();
            Map<String, Object> relationships = new LinkedHashMap<>();
            for (Field field : fields(resource.getClass())) {
                Object value;
                try {
                    value = field.get(resource);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value == null) continue;
                String name = jsonName(field);
                if (value instanceof HasOne) {
                    Map<String, Object> relationship = new LinkedHashMap<>();
                    ResourceIdentifier linkage = ((HasOne<?>) value).getLinkage();
                    relationship.put("data", linkage == null ? null : writeIdentifier(linkage));
                    putBuffer(relationship, "links", ((HasOne<?>) value).getLinks());
                    relationships.put(name, relationship);
                } else if (value instanceof HasMany) {
                    Map<String, Object> relationship = new LinkedHashMap<>();
                    List<ResourceIdentifier> linkage = ((HasMany<?>) value).getLinkage();
                    if (linkage != null) {
                        List<Object> data = new ArrayList<>();
                        for (ResourceIdentifier item : linkage) data.add(writeIdentifier(item));
                        relationship.put("data", data);
                    }
                    putBuffer(relationship, "links", ((HasMany<?>) value).getLinks());
                    relationships.put(name, relationship);
                } else {
                    attributes.put(name, moshi.adapter(field.getGenericType()).toJsonValue(value));
                }
            }
            if (!attributes.isEmpty()) json.put("attributes", attributes);
            if (!relationships.isEmpty()) json.put("relationships", relationships);
            putBuffer(json, "links", resource.getLinks());
            putBuffer(json, "meta", resource.getMeta());
            return json;
        }

        private Map<String, Object> writeIdentifier(ResourceIdentifier identifier) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("type", identifier.getType());
            json.put("id", identifier.getId());
            return json;
        }

        private void putBuffer(Map<String, Object> json, String name, JsonBuffer buffer) throws IOException {
            if (buffer != null) json.put(name, JsonReader.of(new Buffer().writeUtf8(buffer.json())).readJsonValue());
        }
    }

    /** The attribute and relationship fields of a resource class, its supertypes up to Resource. */
    private static List<Field> fields(Class<?> resourceClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = resourceClass; c != null && c != Resource.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.getName().contains("$")) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String jsonName(Field field) {
        Json json = field.getAnnotation(Json.class);
        return json != null ? json.name() : field.getName();
    }

    private static Resource instantiate(Class<? extends Resource> resourceClass) {
        try {
            Constructor<? extends Resource> constructor = resourceClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a " + resourceClass.getName(), e);
        }
    }

    private static ResourceIdentifier identifier(Map<?, ?> json) {
        return new ResourceIdentifier((String) json.get("type"), text(json.get("id")));
    }

    private static Map<?, ?> object(Object value) {
        if (!(value instanceof Map)) throw new JsonDataException("expected a JSON object, found " + value);
        return (Map<?, ?>) value;
    }

    /** Ids may come as numbers; they are kept as text, integers without a fraction. */
    private static String text(Object value) {
        if (value instanceof Number) return numberText((Number) value);
        return value == null ? null : value.toString();
    }

    private static String numberText(Number number) {
        double d = number.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return number.toString();
    }

    private static JsonBuffer buffer(Object value) throws IOException {
        if (value == null) return null;
        Buffer buffer = new Buffer();
        JsonWriter writer = JsonWriter.of(buffer);
        writer.setSerializeNulls(true);
        writeValue(writer, value);
        writer.close();
        return new JsonBuffer(buffer.readUtf8());
    }

    /** Writes a tree of maps, lists and plain values; integral numbers keep no fraction. */
    private static void writeValue(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writer.name(String.valueOf(entry.getKey()));
                writeValue(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof List) {
            writer.beginArray();
            for (Object item : (List<?>) value) writeValue(writer, item);
            writer.endArray();
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) writer.value((long) d);
            else writer.value((Number) value);
        } else {
            writer.value(value.toString());
        }
    }
}
