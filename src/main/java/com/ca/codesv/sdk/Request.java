/*
 * Holds a request as an operation name, four string multimaps (arguments, attributes, meta,
 * template) and a byte body. The map setters turn null into an empty multimap, so the map getters
 * never return null; the body may be null. createCopy makes an independent copy. equals and
 * hashCode compare all six fields by content, body bytes included.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;

public class Request {
    private String operation;
    private ListMultimap<String, String> arguments = ArrayListMultimap.create();
    private ListMultimap<String, String> attributes = ArrayListMultimap.create();
    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private ListMultimap<String, String> template = ArrayListMultimap.create();
    /**
     * The only field left null by default; its setter stores null as is and keeps the array
     * reference without copying.
     */
    private byte[] body;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public ListMultimap<String, String> getArguments() {
        return arguments;
    }

    /**
     * Stores the given multimap itself, so later changes the caller makes to it show up in this
     * request.
     */
    public void setArguments(ListMultimap<String, String> arguments) {
        if (arguments != null) {
            this.arguments = arguments;
        } else {
            this.arguments = ArrayListMultimap.create();
        }
    }

    public ListMultimap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(ListMultimap<String, String> attributes) {
        if (attributes != null) {
            this.attributes = attributes;
        } else {
            this.attributes = ArrayListMultimap.create();
        }
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public void setMeta(ListMultimap<String, String> metadata) {
        if (metadata != null) {
            this.meta = metadata;
        } else {
            this.meta = ArrayListMultimap.create();
        }
    }

    public ListMultimap<String, String> getTemplateMap() {
        return template;
    }

    public void setTemplateMap(ListMultimap<String, String> template) {
        if (template != null) {
            this.template = template;
        } else {
            this.template = ArrayListMultimap.create();
        }
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Copies the body array and each multimap into new ones, so changing the copy's lists or bytes
     * leaves the original alone; the String values are shared. A null body stays null.
     */
    public Request createCopy() {
        Request copy = new Request();
        copy.operation = operation;
        if (body != null) {
            copy.body = new byte[body.length];
            System.arraycopy(body, 0, copy.body, 0, body.length);
        }
        copy.arguments = ArrayListMultimap.create(arguments);
        copy.attributes = ArrayListMultimap.create(attributes);
        copy.meta = ArrayListMultimap.create(meta);
        copy.template = ArrayListMultimap.create(template);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        if (operation != null ? !operation.equals(request.operation) : request.operation != null) return false;
        if (arguments != null ? !arguments.equals(request.arguments) : request.arguments != null) return false;
        if (attributes != null ? !attributes.equals(request.attributes) : request.attributes != null) return false;
        if (meta != null ? !meta.equals(request.meta) : request.meta != null) return false;
        if (template != null ? !template.equals(request.template) : request.template != null) return false;
        // Compares contents: two null bodies are equal, but a null body and an empty array are
        // not.
        return Arrays.equals(body, request.body);
    }

    @Override
    public int hashCode() {
        // Combines the field hashes with factor 31, in the same fields as equals and content-based
        // for the body. A fresh Request hashes to 0, since a null operation, empty multimaps and a
        // null body each contribute 0.
        int result = operation != null ? operation.hashCode() : 0;
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(body);
        return result;
    }
}
