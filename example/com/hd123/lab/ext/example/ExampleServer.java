package com.hd123.lab.ext.example;

import com.hd123.lab.ext.servlet.DispatcherServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Runs the example web app in embedded Jetty: the library's DispatcherServlet with ExampleConfig,
 * and example/webapp as the resource base. The port is the first argument, 8080 by default.
 */
public class ExampleServer {

  public static void main(String[] args) throws Exception {
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setResourceBase("example/webapp");
    ServletHolder holder = new ServletHolder(new DispatcherServlet());
    holder.setInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());
    holder.setInitParameter("contextConfigLocation", ExampleConfig.class.getName());
    context.addServlet(holder, "/");
    server.setHandler(context);
    server.start();
    server.join();
  }
}
