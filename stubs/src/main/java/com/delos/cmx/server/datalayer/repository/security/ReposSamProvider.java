/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer.repository.security;

import java.io.Serializable;
import java.util.Map;

/**
 * A security provider of the hub, such as a JAAS login module. Its sequence and factory class are
 * kept in its data object.
 */
public class ReposSamProvider implements Serializable {

	private static final long serialVersionUID = 1L;

	private String primaryKey;
	private String typeCode;
	private String name;
	private String description;
	private String fileName;
	private boolean enabled;
	private boolean internal;
	private Map<String, String> properties;
	private final ReposSamProviderData samProviderDataObject = new ReposSamProviderData();

	public ReposSamProvider(String primaryKey, String typeCode, String name) {
		this.primaryKey = primaryKey;
		this.typeCode = typeCode;
		this.name = name;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public int getSequence() {
		return samProviderDataObject.getSeq();
	}

	public void setSequence(int sequence) {
		samProviderDataObject.setSeq(sequence);
	}

	public ReposSamProviderData getSamProviderDataObject() {
		return samProviderDataObject;
	}
}
