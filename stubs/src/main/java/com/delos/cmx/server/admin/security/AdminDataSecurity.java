/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.admin.security;

import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposSamProvider;
import com.delos.cmx.server.datalayer.repository.security.ReposSamRole;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;
import com.delos.cmx.server.datalayer.repository.security.ReposUserGroup;
import com.siperian.sam.authn.jaas.LoginModuleTemplate;

import java.util.List;

/**
 * Roles, user groups and security providers bean of the hub. Role and group calls act on the ORS
 * of the connection.
 */
public interface AdminDataSecurity {

	void refreshServerCache(ConnectionData conn) throws ReposException;

	List<ReposSamRole> getSamRoles(ConnectionData conn) throws ReposException;

	List<ReposSamRole> getSamRolesByUser(ConnectionData conn, ReposUser user) throws ReposException;

	/** Replaces the roles of the user with this primary key; an empty list removes them all. */
	void updateSamRolesByUser(ConnectionData conn, List<ReposSamRole> roles, String userPrimaryKey)
			throws ReposException;

	void updateSamRolesForUserUsingIDAndName(ConnectionData conn, List<ReposSamRole> roles,
			String userPrimaryKey, String username) throws ReposException;

	/** Result data: a LinkedList of ReposUserGroup with their users. */
	Result getUserGroups(ConnectionData conn) throws ReposException, AccessException;

	void commitUserGroup(ConnectionData conn, ReposUserGroup userGroup) throws ReposException;

	List<LoginModuleTemplate> getLoginModuleTemplate(ConnectionData conn) throws ReposException;

	/** The providers in sequence order. */
	List<ReposSamProvider> getProviders(ConnectionData conn) throws ReposException;

	/** Returns the saved provider with its row id. */
	ReposSamProvider saveSamProvider(ConnectionData conn, ReposSamProvider provider) throws ReposException;

	/** Stores the whole list as given. */
	void saveSamProviders(ConnectionData conn, List<ReposSamProvider> providers) throws ReposException;
}
