/*
 * Checked exception carrying only a message, which DispatcherServlet logs briefly.
 */
package com.hd123.lab.ext.servlet;

public class BusinessException extends Exception {

  private static final long serialVersionUID = 1L;

  public BusinessException(String message) {
    super(message);
  }

}
