/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server;

public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;
}
