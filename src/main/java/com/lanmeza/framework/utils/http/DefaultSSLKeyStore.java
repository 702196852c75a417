/*
 * Supplies an SSLContext to HTTP clients: the platform default context when no protocol is given,
 * otherwise a context obtained for the named protocol.
 */
package com.lanmeza.framework.utils.http;

import javax.net.ssl.SSLContext;

public class DefaultSSLKeyStore implements ISSLKeyStore {

	public final SSLContext sslContext;
	
	public DefaultSSLKeyStore() throws Exception {
		this(null);
	}
	
	public DefaultSSLKeyStore(String protocol) throws Exception {

		if(protocol == null) {
			this.sslContext = SSLContext.getDefault();
		}
		else {
			this.sslContext = SSLContext.getInstance(protocol);
		}
	}
	
	/**
	 * @see com.lanmeza.framework.utils.http.ISSLKeyStore#getSslContext()
	 */
	@Override
	public SSLContext getSslContext() {
		return this.sslContext;
	}	
}
