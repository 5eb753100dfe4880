// Stand-in for the HTML filter framework's rule set (com.ibm.trl.acf.api.html), which can't be had.
package com.ibm.trl.acf.api.html;

import java.util.List;

/**
 * The rules of a filter: a List of Maps with String keys ("tag", "attribute", "attribute-criterion",
 * "value", "value-criterion", "action"; or "c14n" with "all" or single canonicalisation flags), and
 * whether a processing filter leaves a comment where it removed content.
 */
public class FilterRule {
  private final List rules;
  private final boolean comment;

  public FilterRule(final List rules, final boolean comment) {
    this.rules = rules;
    this.comment = comment;
  }

  /** The same List each time. */
  public List getRules() {
    return rules;
  }

  public boolean isComment() {
    return comment;
  }
}
