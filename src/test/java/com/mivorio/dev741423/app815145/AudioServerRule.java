/*
 * Starts an AudioServer before each test and stops it after, exposing it through a package-visible
 * field that tests fill with files.
 */
package com.mivorio.dev741423.app815145;

import org.junit.rules.ExternalResource;

import audioserver.AudioServer;

/**
 * Runs the stand-in audio server on the port the app's strings name, for one test.
 */
public class AudioServerRule extends ExternalResource {

	AudioServer server;

	@Override
	protected void before() throws Exception {
		server = new AudioServer(AudioServer.PORT);
		server.start();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
