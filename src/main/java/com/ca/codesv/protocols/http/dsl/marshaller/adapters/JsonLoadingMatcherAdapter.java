/*
 * Serializes a JsonLoadingMatcher as a JSON object holding its JSON path, the simple class name of
 * its JSON matcher and the nested result matcher, and rebuilds it on read. The write side pulls
 * the path and result matcher out of private matcher fields by reflection. The read side rebuilds
 * the matcher through JsonPathMatchers.hasJsonPath. Nested matchers are written with the static
 * Gson and read back with the runtime adapter from the factory passed to the constructor, so that
 * factory must handle every matcher type the writer can emit.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvRuntimeTypeAdapterFactory;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import java.io.IOException;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hamcrest.Matcher;

public class JsonLoadingMatcherAdapter extends TypeAdapter<JsonLoadingMatcher> {

    /**
     * Shared by all instances; its CodeSvTypeFactory registration is what turns the result matcher
     * into a JSON tree.
     */
    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();
    CodeSvRuntimeTypeAdapterFactory<Matcher> factory;


    public JsonLoadingMatcherAdapter(CodeSvRuntimeTypeAdapterFactory<Matcher> factory) {
        this.factory = factory;

    }

    @Override
    public void write(JsonWriter jsonWriter, JsonLoadingMatcher jsonLoadingMatcher) throws IOException {
        if (jsonLoadingMatcher == null) {
            jsonWriter.nullValue();
            return;
        }
        try {
            Matcher jsonMatcher = null;
            // A DescribedAs wrapper is unwrapped through its private matcher field, so a described
            // JSON matcher serializes like the plain one and its description text is not kept.
            if (jsonLoadingMatcher.getChainedMatcher().getClass().getSimpleName().equals("DescribedAs")) {
                jsonMatcher = (Matcher) FieldUtils.readField(jsonLoadingMatcher.getChainedMatcher(), "matcher", true);
            } else {
                jsonMatcher = jsonLoadingMatcher.getChainedMatcher();
            }
            String matcherName = jsonMatcher.getClass().getSimpleName();
            //Getting JsonPath and resultMatcher
            Matcher innerJsonMatcher = (Matcher) FieldUtils.readField(jsonMatcher, "jsonMatcher", true);

            // The path and result matcher are read from the inner jsonMatcher field, not from the
            // outer matcher whose class name is stored.
            JsonPath jsonPath = (JsonPath) FieldUtils.readField(innerJsonMatcher, "jsonPath", true);

            Matcher resultMatcher = (Matcher) FieldUtils.readField(innerJsonMatcher, "resultMatcher", true);

            String jpath = jsonPath.getPath();

            jsonWriter.beginObject();

            jsonWriter.name("jpathString");


            jsonWriter.value(jpath);

            jsonWriter.name("matcherName");
            jsonWriter.value(matcherName);

            jsonWriter.name("resultMatcher");
            JsonObject resultMatcherJson = (gson.toJsonTree(resultMatcher, Matcher.class)).getAsJsonObject();

            AdapterUtils.writeJson(jsonWriter, resultMatcherJson);
            jsonWriter.endObject();
        } catch (IllegalAccessException e) {
            // A reflective access failure is written as a JSON null in place of the matcher.
            jsonWriter.nullValue();
        }
    }

    @Override
    public JsonLoadingMatcher read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        jsonReader.beginObject();

        String jpathString = null;
        String matcherName = null;
        Matcher resultMatcher = null;

        while (jsonReader.hasNext()) {
            String nodeName = jsonReader.nextName();
            if (nodeName.equals("jpathString")) {
                jpathString = jsonReader.nextString();
            } else if (nodeName.equals("matcherName")) {
                matcherName = jsonReader.nextString();
            }
            if (nodeName.equals("resultMatcher")) {

                // The nested matcher is read with the factory's runtime adapter, so its concrete
                // class is restored from the written JSON.
                resultMatcher = factory.create(gson, TypeToken.get(Matcher.class)).read(jsonReader);

            }
        }

        // Only the name IsJson is rebuilt, as a hasJsonPath matcher; any other name yields null.
        if (matcherName.equals("IsJson")) {
            return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(jpathString, resultMatcher));
        }
        return null;

    }

}
