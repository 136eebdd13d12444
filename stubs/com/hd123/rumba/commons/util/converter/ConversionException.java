// Stand-in for the rumba commons class of this name, which no registry serves.
package com.hd123.rumba.commons.util.converter;

public class ConversionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ConversionException(Throwable cause) {
    super(cause);
  }
}
