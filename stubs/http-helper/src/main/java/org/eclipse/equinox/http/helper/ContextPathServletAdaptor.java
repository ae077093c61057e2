/*
 * Stand-in for org.eclipse.equinox.http.helper, the Equinox HTTP helpers, which no registry serves
 * as a bundle.
 */
package org.eclipse.equinox.http.helper;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Runs a servlet as if the given path were its context path: a request for
 * "contextPath/page.jsp" reaches it with the servlet path "/page.jsp".
 */
public class ContextPathServletAdaptor implements Servlet {

	private final Servlet delegate;

	private final String contextPath;

	public ContextPathServletAdaptor(Servlet delegate, String contextPath) {
		this.delegate = delegate;
		this.contextPath = contextPath;
	}

	public void init(ServletConfig config) throws ServletException {
		delegate.init(config);
	}

	public ServletConfig getServletConfig() {
		return delegate.getServletConfig();
	}

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		delegate.service(new HttpServletRequestWrapper((HttpServletRequest) request) {
			@Override
			public String getContextPath() {
				return super.getContextPath() + contextPath;
			}

			@Override
			public String getServletPath() {
				String path = super.getServletPath();
				return path.startsWith(contextPath + "/") ? path.substring(contextPath.length()) : path;
			}
		}, response);
	}

	public String getServletInfo() {
		return delegate.getServletInfo();
	}

	public void destroy() {
		delegate.destroy();
	}
}
