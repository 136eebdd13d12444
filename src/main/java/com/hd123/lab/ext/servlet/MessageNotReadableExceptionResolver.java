/*
 * Spring exception resolver that answers an unreadable request body
 * (HttpMessageNotReadableException) with HTTP 400 and the exception text. The order
 * Integer.MIN_VALUE makes it run before other resolvers. Returning null leaves any other exception
 * to the next resolver, and an empty ModelAndView marks this one as handled with no view to
 * render.
 */
package com.hd123.lab.ext.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

public class MessageNotReadableExceptionResolver extends AbstractHandlerExceptionResolver {

  public MessageNotReadableExceptionResolver() {
    setOrder(Integer.MIN_VALUE);
  }

  @Override
  protected ModelAndView doResolveException(HttpServletRequest request,
      HttpServletResponse response, Object handler, Exception ex) {

    // If sending the error itself fails, the failure is logged and null is returned so the
    // remaining resolvers still get a chance.
    try {
      if (ex instanceof HttpMessageNotReadableException) {
        return handleHttpMessageNotReadable((HttpMessageNotReadableException) ex, request, response,
            handler);
      } else {
        return null;
      }
    } catch (Exception handlerException) {
      logger.warn("Handling of [" + ex.getClass().getName() + "] resulted in Exception",
          handlerException);
    }

    return null;
  }

  protected ModelAndView handleHttpMessageNotReadable(HttpMessageNotReadableException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.toString());
    return new ModelAndView();

  }
}
