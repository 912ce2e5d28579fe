package com.gallatia.sdk.router;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * The name this package's RouterNetServiceHttpImpl uses for com.gallatia.router.SSLSocketFactoryEx.
 */
public class SSLSocketFactoryEx extends com.gallatia.router.SSLSocketFactoryEx {

	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}
}
