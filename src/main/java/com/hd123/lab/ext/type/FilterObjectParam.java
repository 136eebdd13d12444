package com.hd123.lab.ext.type;

/**
 * One filter of a list request whose value may be any JSON value: string, number, list or null.
 */
public class FilterObjectParam {
  private String property;
  private Object value;

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "property:" + property + ",value:" + value;
  }
}
