/*
 * Holds a transaction selection rule of service names, a transaction name, tags and an optional
 * HTTPS configuration, reported under the fixed DSL type "CODESV_DSL". Rules can only be created
 * through RuleBuilder, whose build() hands its own sets to the rule.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UseTransactionRule implements TransactionRule {

  private String transactionName;
  private Set<String> tags;
  private Set<String> serviceNames;
  private HttpConnection.HttpsConfigurationBuilder httpsConfig;

  /**
   * Private, so the nested RuleBuilder is the only way to create a rule.
   */
  private UseTransactionRule() {

  }

  @Override
  public Set<String> getServiceNames() {
    return serviceNames;
  }

  @Override
  public Set<String> getTags() {
    return tags;
  }

  @Override
  public String getTxnName() {
    return transactionName;
  }

  @Override
  public String getDslType() {
    return "CODESV_DSL";
  }

  @Override
  public boolean hasServices() {
    // Returns true only if at least one name is non-null and non-empty. A rule built with no
    // services holds just "" and so returns false.
    if (serviceNames == null || serviceNames.isEmpty()) {
      return false;
    }
    for (String serviceName : serviceNames) {
      if (!Strings.isNullOrEmpty(serviceName)) {
        return true;
      }
    }
    return false;
  }

  public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
    return httpsConfig;
  }

  public static class RuleBuilder {
    private Set<String> serviceNames = new HashSet<>();
    private String transactionName;
    private Set<String> tags = new HashSet<>();
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    public RuleBuilder(
        String... serviceNames) {
      // At least one argument is required, but null or empty names are still accepted. Duplicate
      // names collapse in the set.
      if (serviceNames == null || serviceNames.length == 0) {
        throw new IllegalArgumentException("Service name cannot be empty.");
      }

      this.tags = new HashSet<>();
      this.serviceNames = new HashSet<>(Arrays.asList(serviceNames));
    }

    /**
     * With this constructor the service set and the tag set start empty.
     */
    protected RuleBuilder() {}

    public RuleBuilder forTransaction(String transactionName) {
      this.transactionName = transactionName;
      return this;
    }

    public RuleBuilder withTag(String... tagName) {
      tags.addAll(Arrays.asList(tagName));
      return this;
    }

    public RuleBuilder withHttps(HttpConnection.HttpsConfigurationBuilder httpsConfig) {
      this.httpsConfig = httpsConfig;
      return this;
    }

    public UseTransactionRule build() {
      UseTransactionRule rule = new UseTransactionRule();
      // The builder's set is created when the builder is, so it is not null here. An empty set
      // gets a single "" entry, which keeps it non-empty while hasServices still reports false.
      if (serviceNames == null || serviceNames.isEmpty()) {
        serviceNames.add("");
      }
      // The rule keeps the builder's own set objects, not copies, so tags or services added to the
      // builder after build() also appear in the rule.
      rule.serviceNames = this.serviceNames;
      rule.transactionName = this.transactionName;
      rule.tags = tags;
      rule.httpsConfig = this.httpsConfig;
      return rule;
    }

  }
}
