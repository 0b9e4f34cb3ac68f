package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A transaction uploaded to the cloud repository: its name, description and DSL.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CloudTransaction {
	private String name;
	private String description;
	private JsonNode dsl;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDsl(JsonNode dsl) {
		this.dsl = dsl;
	}
}
