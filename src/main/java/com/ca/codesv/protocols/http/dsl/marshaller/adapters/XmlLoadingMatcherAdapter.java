/*
 * Serializes an XmlLoadingMatcher as a JSON object with its XPath expression, the simple class
 * name of its value matcher and the value matcher itself, then rebuilds it with HasXPath on read.
 * The XPath and value matcher are taken by reflection from private fields of the chained matcher.
 * The nested value matcher is written with the static Gson and read back through the runtime
 * adapter from the factory given at construction.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvRuntimeTypeAdapterFactory;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hamcrest.Matcher;
import org.hamcrest.core.IsAnything;
import org.hamcrest.xml.HasXPath;

public class XmlLoadingMatcherAdapter extends TypeAdapter<XmlLoadingMatcher> {

    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();
    private CodeSvRuntimeTypeAdapterFactory<org.hamcrest.Matcher> factory;

    public XmlLoadingMatcherAdapter(CodeSvRuntimeTypeAdapterFactory<org.hamcrest.Matcher> factory) {
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter jsonWriter, XmlLoadingMatcher xmlLoadingMatcher) throws IOException {

        if (xmlLoadingMatcher == null) {
            jsonWriter.nullValue();
            return;
        }

        try {

            // The chained matcher must expose fields named valueMatcher and xpathString; the value
            // matcher is what gets serialized as resultMatcher.
            Matcher xmlMatcher = (Matcher) FieldUtils.readField(xmlLoadingMatcher.getChainedMatcher(), "valueMatcher", true);
            String matcherName = xmlMatcher.getClass().getSimpleName();
            String xpath = (String) FieldUtils.readField(xmlLoadingMatcher.getChainedMatcher(), "xpathString", true);

            jsonWriter.beginObject();

            jsonWriter.name("xpathString");
            jsonWriter.value(xpath);

            jsonWriter.name("matcherName");
            jsonWriter.value(matcherName);

            jsonWriter.name("resultMatcher");
            JsonObject resultMatcherJson = (gson.toJsonTree(xmlMatcher,Matcher.class)).getAsJsonObject();

            AdapterUtils.writeJson(jsonWriter, resultMatcherJson);

            jsonWriter.endObject();
        }
        catch(IllegalAccessException e) {
            // An access failure on either field is written as a JSON null instead of the object.
            jsonWriter.nullValue();
        }

    }

    @Override
    public XmlLoadingMatcher read(JsonReader jsonReader) throws IOException {

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        jsonReader.beginObject();

        String xpathString = null;
        String matcherName = null;
        Matcher resultMatcher = null;

        while (jsonReader.hasNext()) {
            String nodeName = jsonReader.nextName();
            if(nodeName.equals("xpathString")) {
                xpathString = jsonReader.nextString();
            }
            else if(nodeName.equals("matcherName")) {
                matcherName = jsonReader.nextString();
            }

            // matcherName is stored but plays no part in choosing the rebuilt matcher; only
            // resultMatcher and xpathString do.
            if(nodeName.equals("resultMatcher")) {

                resultMatcher = factory.create(gson, TypeToken.get(Matcher.class)).read(jsonReader);

            }

        }

        // An IsAnything value matcher maps back to the single-argument hasXPath form, so an XPath
        // check with no value condition round-trips as such.
        if(resultMatcher instanceof IsAnything) {
            return new XmlLoadingMatcher( HasXPath.hasXPath(xpathString));
        }


        // Any other value matcher is attached as the condition on the XPath result.
        return new XmlLoadingMatcher( HasXPath.hasXPath(xpathString, resultMatcher));

    }

}
