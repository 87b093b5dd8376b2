package com.jalvibex.autoconfigure.design.security.servlet;

/**
 * A utility that can be used to create {@link RequestMatcher} for commonly used
 * locations for Flowable Design applications.
 */
public class DesignPathRequest {

	/**
	 * Return a {@link DesignStaticResourceRequest} used to create a
	 * {@link RequestMatcher} for static resources.
	 *
	 * @return the {@link DesignStaticResourceRequest} instance
	 */
	public static DesignStaticResourceRequest toStaticResources() {
		// Always returns the same shared instance. The factory holds no state, so it can be
		// reused.
		return DesignStaticResourceRequest.INSTANCE;
	}
}
