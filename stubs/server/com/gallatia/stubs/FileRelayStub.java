package com.gallatia.stubs;

import java.io.IOException;

public class FileRelayStub {
	public static synchronized void start() throws IOException {
	}
}
