/*
 * Maps a string-to-string list multimap to a JSON object whose member names are the keys and whose
 * values are arrays of each key's strings, and back again. A null multimap is written and read as
 * JSON null.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class ListMultimapAdapter extends TypeAdapter<ListMultimap<String, String>> {
  @Override
  public void write(final JsonWriter jsonWriter, final ListMultimap<String, String> multiMap) throws IOException {
    if (multiMap == null) {
      jsonWriter.nullValue();
    }
    else {
      jsonWriter.beginObject();
      // Each key appears once with all its values in list order, e.g. Accept with a and b becomes
      // "Accept":["a","b"].
      final Set<String> keys = multiMap.keySet();
      for (final String key : keys) {
        jsonWriter.name(key);
        jsonWriter.beginArray();
        final Collection<String> values = multiMap.get(key);
        for (final String value : values) {
          jsonWriter.value(value);
        }
        jsonWriter.endArray();
      }
      jsonWriter.endObject();
    }
  }

  @Override
  public ListMultimap<String, String> read(final JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }
    final ListMultimap<String, String> result = ArrayListMultimap.create();
    jsonReader.beginObject();
    // A repeated name in the input appends to the same key's list. An empty array adds no entry,
    // so that key is absent from the result.
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      final String key = jsonReader.nextName();
      jsonReader.beginArray();
      while (jsonReader.peek() != JsonToken.END_ARRAY) {
        result.put(key, jsonReader.nextString());
      }
      jsonReader.endArray();
    }
    jsonReader.endObject();
    return result;
  }
}
