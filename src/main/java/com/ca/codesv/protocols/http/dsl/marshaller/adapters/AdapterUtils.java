package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Helpers shared by the DSL adapters.
 */
public final class AdapterUtils {
    private static final TypeAdapter<JsonElement> ELEMENT_ADAPTER = new Gson().getAdapter(JsonElement.class);

    private AdapterUtils() {
    }

    /**
     * Writes a JSON tree as the next value of the writer.
     */
    public static void writeJson(JsonWriter jsonWriter, JsonObject json) throws IOException {
        ELEMENT_ADAPTER.write(jsonWriter, json);
    }
}
