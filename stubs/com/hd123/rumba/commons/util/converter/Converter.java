// Stand-in for the rumba commons interface of this name, which no registry serves.
package com.hd123.rumba.commons.util.converter;

public interface Converter<S, T> {
  T convert(S source) throws ConversionException;
}
