/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer.repository.security;

import java.io.Serializable;

/**
 * The stored row of a ReposSamProvider: its sequence, factory class and file.
 */
public class ReposSamProviderData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int seq;
	private String factoryClassName;
	private String fileRowid;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getFactoryClassName() {
		return factoryClassName;
	}

	public void setFactoryClassName(String factoryClassName) {
		this.factoryClassName = factoryClassName;
	}

	public void setFileRowid(String fileRowid) {
		this.fileRowid = fileRowid;
	}
}
