package com.ibm.trl.acf.impl.html.basefilter;

/**
 * <p>
 * An active content rule: a tag and/or an attribute to match, the value to
 * match, how names and values are compared, and the action to take.
 * </p>
 * 
 * <p>
 * Criteria: 2 starts with, 3 contains, anything else equals ignoring case.
 * Actions: 1 removes the element, 2 blanks the matching attributes, anything
 * else is ignored. Criteria and actions are given as decimal strings; a
 * missing or unreadable one counts as 0. A missing tag, attribute or value is
 * "", which matches anything. The rule value is compared as it is given, so it
 * is written in upper case.
 * </p>
 */
class Rule {
  private final String tag;
  private final String attribute;
  private final int attributeCriterion;
  private final String value;
  private final int valueCriterion;
  private final int action;

  Rule(final String tag, final String attribute, final String attributeCriterion,
      final String value, final String valueCriterion, final String action) {
    this.tag = (tag != null) ? tag : "";
    this.attribute = (attribute != null) ? attribute : "";
    this.attributeCriterion = toInt(attributeCriterion);
    this.value = (value != null) ? value : "";
    this.valueCriterion = toInt(valueCriterion);
    this.action = toInt(action);
  }

  private static int toInt(final String number) {
    try {
      return Integer.parseInt(number.trim());
    } catch (RuntimeException e) { // null or not a number
      return 0;
    }
  }

  final String getTag() {
    return tag;
  }

  final String getAttribute() {
    return attribute;
  }

  final int getAttributeCriterion() {
    return attributeCriterion;
  }

  final String getValue() {
    return value;
  }

  final int getValueCriterion() {
    return valueCriterion;
  }

  final int getAction() {
    return action;
  }

  public String toString() {
    return "Rule[tag=" + tag + ", attribute=" + attribute + ", attribute-criterion="
        + attributeCriterion + ", value=" + value + ", value-criterion=" + valueCriterion
        + ", action=" + action + "]";
  }
}
