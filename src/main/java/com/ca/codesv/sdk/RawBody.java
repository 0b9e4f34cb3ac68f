package com.ca.codesv.sdk;

/**
 * The body of a RawRequest, before a protocol reads it.
 */
public class RawBody {
}
