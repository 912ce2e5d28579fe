package com.gallatia.stubs;

import java.io.IOException;

public class RouterStub {
	public static synchronized void start() throws IOException {
	}
}
