/*
 * Jackson data holder for one service entry; unknown JSON properties are skipped, so extra fields
 * do not break reading.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A virtual service of a cloud workspace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudService {
	/**
	 * Boxed Long, so an id the JSON leaves out stays null.
	 */
	private Long id;
	private String name;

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
}
