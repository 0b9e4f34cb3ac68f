/*
 * Gson asks create for each type; the checks run in order and the first that fits supplies the
 * adapter. The Matcher runtime factory comes last and returns null for every type except Matcher,
 * so all remaining types fall through to Gson's defaults. One runtime factory instance is kept and
 * handed to the JSON and XML loading matcher adapters as well as used for plain Matcher values.
 * Gson re-enters create for nested types, for example the element type of an Iterable, so those
 * nested values go through the same checks.
 */
package com.ca.codesv.protocols.http.dsl.marshaller;

import com.ca.codesv.protocols.http.dsl.marshaller.adapters.IterableAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.JsonLoadingMatcherAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.ListMultimapAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.XmlLoadingMatcherAdapter;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.regex.Pattern;

import org.hamcrest.Matcher;

/**
 * Joins the DSL adapters: ListMultimaps, fields declared Iterable, the JSON and XML loading
 * matchers, values declared Matcher (written with their concrete class), classes (written by
 * name, such as the expected type of hamcrest's TypeSafeMatcher) and regular expressions (written
 * as their text and flags, such as the pattern of hamcrest's matchesPattern).
 */
public class CodeSvTypeFactory implements TypeAdapterFactory {
    private final CodeSvRuntimeTypeAdapterFactory<Matcher> matcherFactory = new CodeSvRuntimeTypeAdapterFactory<>(Matcher.class);

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // isAssignableFrom, so any ListMultimap implementation, such as ArrayListMultimap, uses
        // the same adapter.
        if (ListMultimap.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new ListMultimapAdapter();
        }
        // Only fields declared exactly as Iterable come here; List or Set fields keep Gson's
        // collection adapters.
        if (rawType == Iterable.class) {
            // For Iterable<Matcher<String>> the element adapter is the Matcher one, so each
            // element is written with its class; a raw Iterable falls back to Object.
            Type elementType = type.getType() instanceof ParameterizedType
                    ? ((ParameterizedType) type.getType()).getActualTypeArguments()[0] : Object.class;
            return (TypeAdapter<T>) new IterableAdapter<>(gson.getAdapter(TypeToken.get(elementType)));
        }
        if (rawType == JsonLoadingMatcher.class) {
            return (TypeAdapter<T>) new JsonLoadingMatcherAdapter(matcherFactory);
        }
        if (rawType == XmlLoadingMatcher.class) {
            return (TypeAdapter<T>) new XmlLoadingMatcherAdapter(matcherFactory);
        }
        if (rawType == Class.class) {
            return (TypeAdapter<T>) new TypeAdapter<Class<?>>() {
                @Override
                public void write(JsonWriter out, Class<?> value) throws IOException {
                    // Written as the class name, e.g. java.lang.String; a null class becomes JSON
                    // null.
                    out.value(value == null ? null : value.getName());
                }

                @Override
                public Class<?> read(JsonReader in) throws IOException {
                    try {
                        return Class.forName(in.nextString());
                    } catch (ClassNotFoundException e) {
                        // A class that cannot be loaded surfaces as an IOException, so Gson
                        // reports it as a read failure.
                        throw new IOException(e);
                    }
                }
            };
        }
        if (rawType == Pattern.class) {
            return (TypeAdapter<T>) new TypeAdapter<Pattern>() {
                @Override
                public void write(JsonWriter out, Pattern value) throws IOException {
                    // For example, Pattern.compile("a.*", Pattern.CASE_INSENSITIVE) is written as
                    // {"pattern":"a.*","flags":2}.
                    out.beginObject().name("pattern").value(value.pattern()).name("flags").value(value.flags()).endObject();
                }

                @Override
                public Pattern read(JsonReader in) throws IOException {
                    in.beginObject();
                    // The names are skipped unread, so reading relies on the order write uses:
                    // pattern first, then flags.
                    in.nextName();
                    String pattern = in.nextString();
                    in.nextName();
                    int flags = in.nextInt();
                    in.endObject();
                    return Pattern.compile(pattern, flags);
                }
            };
        }
        // Matcher values get the class-naming adapter; every other type gets null here and is left
        // to Gson.
        return matcherFactory.create(gson, type);
    }
}
