/*
 * Gson asks create for each type; this factory answers only for the exact base type and returns
 * null otherwise, so Gson moves on to its other factories. Writing delegates to the adapter of the
 * value's runtime class and copies its fields after the class name. Reading removes the class name
 * and hands the rest of the object to the adapter of the named class. Reading therefore needs that
 * class loadable through Class.forName.
 */
package com.ca.codesv.protocols.http.dsl.marshaller;

import com.ca.codesv.protocols.http.dsl.marshaller.adapters.AdapterUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Writes a value declared as the base type as an object that names its concrete class under
 * "class", beside the fields that the class's own adapter writes, and reads it back into that
 * class. For example, equalTo("a") is written as {"class":"org.hamcrest.core.IsEqual",
 * "expectedValue":"a"}.
 */
public class CodeSvRuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private static final String CLASS_FIELD = "class";

    private final Class<T> baseType;

    public CodeSvRuntimeTypeAdapterFactory(Class<T> baseType) {
        this.baseType = baseType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // An exact compare: a field declared as a concrete matcher class such as IsEqual gets
        // Gson's ordinary adapter.
        if (type.getRawType() != baseType) {
            return null;
        }
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // The runtime class's adapter is used because asking for baseType would return
                // this adapter again and recurse.
                JsonElement fields = ((TypeAdapter<R>) gson.getAdapter(value.getClass())).toJsonTree(value);
                // A value whose adapter writes a string or number instead of an object is written
                // as JSON null.
                if (!fields.isJsonObject()) {
                    out.nullValue();
                    return;
                }
                JsonObject json = new JsonObject();
                json.addProperty(CLASS_FIELD, value.getClass().getName());
                for (Map.Entry<String, JsonElement> field : fields.getAsJsonObject().entrySet()) {
                    json.add(field.getKey(), field.getValue());
                }
                AdapterUtils.writeJson(out, json);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement json = JsonParser.parseReader(in);
                if (!json.isJsonObject()) {
                    // A JSON null or any non-object reads back as null, the same as write's null
                    // case.
                    return null;
                }
                // The class entry is removed so the concrete adapter sees only the fields it wrote
                // itself.
                JsonElement className = json.getAsJsonObject().remove(CLASS_FIELD);
                try {
                    return (R) gson.getAdapter(Class.forName(className.getAsString())).fromJsonTree(json);
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException("Unknown class " + className, e);
                }
            }
        };
    }
}
