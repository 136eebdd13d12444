package com.hd123.lab.ext.type;

import java.util.List;

/**
 * The {success, total, data} body of a list answer. A new response is a success unless told
 * otherwise.
 */
public class ExtResponse<T> {
  private boolean success = true;
  private Number total;
  private List<T> data;

  public ExtResponse() {
  }

  public ExtResponse(boolean success) {
    this.success = success;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public Number getTotal() {
    return total;
  }

  public void setTotal(Number total) {
    this.total = total;
  }

  public List<T> getData() {
    return data;
  }

  public void setData(List<T> data) {
    this.data = data;
  }
}
