package com.hd123.lab.ext.type;

/**
 * One filter of a list request. property has the form "name:op", and value is the operand text.
 */
public class FilterParam {
  private String property;
  private String value;

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "property:" + property + ",value:" + value;
  }
}
