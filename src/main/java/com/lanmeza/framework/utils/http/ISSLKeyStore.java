/*
 * Supplies an SSLContext for making TLS connections.
 */
package com.lanmeza.framework.utils.http;

import javax.net.ssl.SSLContext;

public interface ISSLKeyStore {
    SSLContext getSslContext();
}
