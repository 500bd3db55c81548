// Stand-in support: starts the servers' stand-in (StubServer) when a surefire test run starts; the pom
// registers this class as surefire's JUnit listener.
package com.quavador.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		StubServer.start();
	}
}
