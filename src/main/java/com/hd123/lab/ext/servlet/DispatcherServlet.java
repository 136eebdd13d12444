/*
 * Wraps Spring's DispatcherServlet so that an exception escaping request handling becomes a JSON
 * failure body instead of propagating. A BusinessException is logged as its message plus com.hd123
 * frames from outside this package. Any other exception is logged with its full trace. The
 * response then carries the message and up to ten cause messages joined by "<br>".
 */
package com.hd123.lab.ext.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends org.springframework.web.servlet.DispatcherServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {

    try {
      super.doService(request, response);
    } catch (Exception e) {
      if (e instanceof BusinessException) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());

        // Frames from this servlet's own package are skipped, so only application frames remain in
        // the log.
        for (StackTraceElement ste : e.getStackTrace()) {
          if (ste.getClassName().startsWith("com.hd123")
              && !ste.getClassName().startsWith(this.getClass().getPackage().getName())) {
            sb.append("\n\t\t\t").append(ste.getClassName()).append(':').append(ste.getLineNumber())
                .append('(').append(ste.getMethodName()).append(')');
          }
        }

        logger.warn(sb.toString());
      } else {
        logger.warn(e, e);
      }
      Throwable t = e;
      StringBuilder sb = new StringBuilder();
      sb.append(t.getMessage());
      t = t.getCause();
      // At most ten causes are added after the top message: a chain of messages a, b and c gives
      // "a<br>b<br>c".
      for (int i = 0; i < 10 && t != null; i++, t = t.getCause()) {
        sb.append("<br>").append(t.getMessage());
      }
      writeRsp(response, sb.toString());
    }
  }

  /**
   * Builds the JSON by hand, escaping backslashes and quotes and turning newlines into "<br>". A
   * null message becomes the string "null". The content type is set only when none is set yet.
   */
  private void writeRsp(HttpServletResponse rsp, String message) throws IOException {
    rsp.setCharacterEncoding("UTF-8");
    if (rsp.getContentType() == null)
      rsp.setContentType("application/json");
    String json = "{\"success\":false, \"message\":\""
        + (message == null ? "null"
            : message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "<br>"))
        + "\"}";
    logger.debug(json);
    rsp.getWriter().print(json);
  }
}
