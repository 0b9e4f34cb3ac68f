/*
 * Converts any Iterable to and from a JSON array and hands each element to the element adapter
 * given at construction. Writing walks the iterable in its own order. Reading always returns an
 * ArrayList, so the original collection type is not restored.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class IterableAdapter<E> extends TypeAdapter<Iterable<E>>
{

    private final TypeAdapter<E> elementTypeAdapter;

    public IterableAdapter(TypeAdapter<E> elementTypeAdapter)
    {
        this.elementTypeAdapter = elementTypeAdapter;
    }

    @Override
    public void write(JsonWriter jsonWriter, Iterable<E> iterable) throws IOException
    {
        if (iterable == null)
        {
            jsonWriter.nullValue();
            return;
        }

        jsonWriter.beginArray();
        for (E e : iterable)
        {
            elementTypeAdapter.write(jsonWriter, e);
        }
        jsonWriter.endArray();
    }

    @Override
    public Iterable<E> read(JsonReader jsonReader) throws IOException
    {
        // Reading expects an array token here, and elements come back in array order, e.g. [1,2]
        // gives a list of 1 then 2.
        jsonReader.beginArray();
        Collection<E> elements = new ArrayList<>();
        while (jsonReader.hasNext())
        {
            E e = elementTypeAdapter.read(jsonReader);
            elements.add(e);
        }
        jsonReader.endArray();
        return elements;
    }
}
