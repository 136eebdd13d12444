/*
 * Starts the library's DispatcherServlet from a mock config the way ExampleServer does: an
 * annotation context whose configuration classes are listed comma-separated. The servlet is
 * initialised once and shared by all tests. call builds a request on the servlet's own context,
 * runs service, and returns the response for status and body checks.
 */
package com.hd123.lab.ext.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hd123.lab.ext.example.ExampleConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The library's DispatcherServlet wired as the example wires it, with one more controller that
 * fails with a chain of causes.
 */
public class DispatcherServletTest {
  private static DispatcherServlet servlet;

  @RestController
  public static class FailingController {
    @GetMapping("/fail")
    public void fail() throws Exception {
      // The message holds a quote, a backslash and a newline, and sits over a chain of two causes,
      // to test escaping and cause joining.
      throw new Exception("a \"b\" \\c\nd", new IllegalStateException("first", new RuntimeException("second")));
    }
  }

  @BeforeClass
  public static void init() throws Exception {
    MockServletConfig config = new MockServletConfig(new MockServletContext("example/webapp", new FileSystemResourceLoader()));
    config.addInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());
    config.addInitParameter("contextConfigLocation", ExampleConfig.class.getName() + "," + FailingController.class.getName());
    servlet = new DispatcherServlet();
    servlet.init(config);
  }

  private static MockHttpServletResponse call(String method, String uri, String json) throws Exception {
    // The servlet's own context is used so the request sees the same web app root as the servlet.
    MockHttpServletRequest req = new MockHttpServletRequest(servlet.getServletContext(), method, uri);
    if (json != null) {
      req.setContentType("application/json");
      req.setContent(json.getBytes("UTF-8"));
    }
    MockHttpServletResponse rsp = new MockHttpServletResponse();
    servlet.service(req, rsp);
    return rsp;
  }

  @Test
  public void exceptionBecomesJsonFailure() throws Exception {
    MockHttpServletResponse rsp = call("GET", "/fail", null);
    assertTrue(rsp.getContentType().startsWith("application/json"));
    // Quotes and backslashes are escaped, the newline becomes <br>, and each cause's message
    // follows after another <br>. Note the space after the comma.
    assertEquals("{\"success\":false, \"message\":\"a \\\"b\\\" \\\\c<br>d<br>first<br>second\"}", rsp.getContentAsString());
  }

  @Test
  public void businessExceptionBecomesJsonFailure() throws Exception {
    assertEquals("{\"success\":false, \"message\":\"query is required\"}", call("GET", "/suggest", null).getContentAsString());
  }

  @Test
  public void unreadableBodyGives400AndOtherExceptionsPassOn() throws Exception {
    // A truncated JSON body gives 400 with an error message that starts with the exception's class
    // name. GET on a POST-only mapping still gets Spring's normal 405.
    MockHttpServletResponse rsp = call("POST", "/findMulti", "[\"A1\",");
    assertEquals(400, rsp.getStatus());
    assertTrue(rsp.getErrorMessage().startsWith("org.springframework.http.converter.HttpMessageNotReadableException"));
    assertEquals(405, call("GET", "/findMulti", null).getStatus());
  }
}
