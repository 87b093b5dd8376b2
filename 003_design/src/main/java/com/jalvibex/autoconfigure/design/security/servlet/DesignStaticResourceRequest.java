package com.jalvibex.autoconfigure.design.security.servlet;

import com.jalvibex.autoconfigure.design.security.DesignStaticResourceLocation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.boot.security.web.servlet.ApplicationContextRequestMatcher;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.context.WebApplicationContext;

/**
 * A factory class that can be used to create a request matcher for Flowable
 * Design static resources.
 */
public class DesignStaticResourceRequest {

	static final DesignStaticResourceRequest INSTANCE = new DesignStaticResourceRequest();

	private DesignStaticResourceRequest() {
	}

	/**
	 * Return a matcher that includes all
	 * {@link DesignStaticResourceLocation#values() common static resource
	 * locations}.
	 *
	 * @return the configured {@link RequestMatcher}
	 */
	public RequestMatcher atCommonLocations() {
		return at(EnumSet.allOf(DesignStaticResourceLocation.class));
	}

	/**
	 * Return a matcher that includes the specific known locations.
	 *
	 * @param staticResourceLocation the static resource location
	 * @param additionalLocations additional static resource locations
	 * @return the configured {@link RequestMatcher}
	 */
	public RequestMatcher at(DesignStaticResourceLocation staticResourceLocation,
			DesignStaticResourceLocation... additionalLocations) {
		// EnumSet.of drops duplicate locations and throws NullPointerException for a null location
		// or a null array.
		return at(EnumSet.of(staticResourceLocation, additionalLocations));
	}

	/**
	 * Return a matcher that includes the specific known locations.
	 *
	 * @param locations the locations to include
	 * @return the configured {@link RequestMatcher}
	 */
	public RequestMatcher at(Set<DesignStaticResourceLocation> locations) {
		Assert.notNull(locations, "'locations' must not be null");
		// An empty set fails here, because OrRequestMatcher rejects an empty matcher list.
		return new StaticResourceRequestMatcher(locations);
	}

	/**
	 * The configured request matcher.
	 */
	public static final class StaticResourceRequestMatcher
			extends ApplicationContextRequestMatcher<WebApplicationContext> {

		private final RequestMatcher delegate;

		private StaticResourceRequestMatcher(Set<DesignStaticResourceLocation> locations) {
			// The web application context is resolved from the request rather than injected.
			super(WebApplicationContext.class);
			// Each location can contribute several patterns. All of them are flattened into one OR
			// matcher, so matching any pattern of any selected location is enough.
			List<RequestMatcher> matchers = locations.stream().flatMap((location) -> location.getPatterns())
					.<RequestMatcher>map(PathPatternRequestMatcher.withDefaults()::matcher).toList();
			this.delegate = new OrRequestMatcher(matchers);
		}

		@Override
		protected boolean ignoreApplicationContext(WebApplicationContext applicationContext) {
			// Requests served by the management server's own context are never matched, so these
			// rules do not apply to it.
			return hasServerNamespace(applicationContext, "management");
		}

		@Override
		protected boolean matches(HttpServletRequest request, Supplier<WebApplicationContext> context) {
			// The context is not consulted here. Matching depends on the request path alone.
			return this.delegate.matches(request);
		}

	}

}
