package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.ApiWrapper;

/**
 * The default API context of the fluent builders.
 */
public class ApiWrapperImpl implements ApiWrapper {
}
