package com.ca.codesv.api;

/**
 * A virtual server of one protocol. A connection of that protocol tells where it listens.
 *
 * @param <C> the connection type
 * @param <R> the response type its transactions answer with
 */
public interface ProtocolServer<C, R> {
    ConnectedServer<R> withConnection(C connection);
}
