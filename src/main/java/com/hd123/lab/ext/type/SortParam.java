package com.hd123.lab.ext.type;

/**
 * One sorter of a list request: the property to sort on and its direction text.
 */
public class SortParam {
  private String property;
  private String direction;

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  @Override
  public String toString() {
    return "property:" + property + ",direction:" + direction;
  }
}
