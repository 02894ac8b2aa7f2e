/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server;

import org.apache.log4j.Logger;

public class Initialization {

	private static final Logger log = Logger.getLogger(Initialization.class);

	/**
	 * The hub's client prepares its stand-alone runtime here; the stand-in has nothing to prepare.
	 */
	public static void performInitializationForStandAlone() throws InitializationException {
		log.debug("Stand-in client API: nothing to initialize for stand-alone use.");
	}
}
