/*
 * Jackson data holder for a workspace read from the cloud repository; ignoreUnknown lets the JSON
 * carry more fields than these three.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A workspace of the cloud transaction repository, with its services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudWorkspace {
	private Long id;
	private String name;
	/**
	 * Filled from the "cloudServices" property through its setter; stays null when the JSON leaves
	 * it out.
	 */
	private List<CloudService> cloudServices;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the list itself, which may be null.
	 */
	public List<CloudService> getCloudServices() {
		return cloudServices;
	}

	public void setCloudServices(List<CloudService> cloudServices) {
		this.cloudServices = cloudServices;
	}
}
