/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.siperian.sif.server.ejb;

/**
 * Services integration bean of the hub. The tools only look it up.
 */
public interface AdminSif {
}
