/*
 * Holds one transaction as a JSON DSL string plus optional HTTPS settings, and on virtualize hands
 * both to the shared invoker. toString parses the DSL only for display, so a DSL that cannot be
 * parsed changes the printed text but not what virtualize sends.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CloudRepoTransaction implements Transaction {
	/**
	 * Shared Gson instance with the CodeSv type factory registered, so the DSL can be read into
	 * CodeSvDsl.
	 */
	private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();
	private String dsl;
	private HttpConnection.HttpsConfigurationBuilder httpsConfig;

	public CloudRepoTransaction(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
		this.dsl = dsl;
		this.httpsConfig = httpsConfig;
	}
	@Override
	public void virtualize() {
		InvokerFactory.getInstance().invokeWithHttps(this.dsl, httpsConfig);
	}
	
	@Override
	public String toString() {
		try {
			CodeSvDsl codeSvDsl = gson.fromJson(this.dsl, CodeSvDsl.class);
			// The summary lists method, URL, status and at most the first 20 body characters
			// followed by "...". For example, a 50-character body prints only its first 20.
			StringBuilder sb = new StringBuilder("CloudRepoTransaction{").append(codeSvDsl.getMethod()).append(" ")
					.append(codeSvDsl.getUrl()).append(" Response: ");

			if (codeSvDsl.getResponse() != null) {
				sb.append(codeSvDsl.getResponse().getStatus()).append(" ");
				if (codeSvDsl.getResponse().getBody() != null) {
					String responseBody = new String(codeSvDsl.getResponse().getBody());
					// only try to cut if you can
					if (responseBody.length() > 20) {
						responseBody = responseBody.substring(0, 20);
					}
					sb.append(responseBody);
					sb.append("...");
				}
			}
			sb.append("}");
			return sb.toString();
		} catch (Exception ex) {
			// Any parse or access failure falls back to the raw DSL text.
			return this.dsl;
		}
	}
}
