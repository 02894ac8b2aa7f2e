package com.valmeto.tools.automation;

import java.util.Properties;

/**
 * The settings of the tools, read from automation.properties by AutomationUtil.getProperties.
 */
public class AutomationProperties extends Properties {

	/**
	 * Properties is Serializable, and a fixed id keeps serialized copies compatible.
	 */
	private static final long serialVersionUID = 1L;
}
