/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.admin;

import java.io.Serializable;

public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object resultData;

	public Result(Object resultData) {
		this.resultData = resultData;
	}

	public Object getResultData() {
		return resultData;
	}
}
