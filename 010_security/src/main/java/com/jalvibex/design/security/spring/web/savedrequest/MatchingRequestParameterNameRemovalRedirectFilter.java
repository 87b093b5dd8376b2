/*
 * Servlet filter that redirects any request carrying the configured parameter (by default
 * "continue") to the same URL with that parameter removed from the query string. Requests without
 * the parameter go down the filter chain unchanged. The redirect target is rebuilt from the
 * request's scheme, server name, port, URI and the filtered query.
 */
package com.jalvibex.design.security.spring.web.savedrequest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UriComponentsBuilder;

public class MatchingRequestParameterNameRemovalRedirectFilter extends OncePerRequestFilter {

    protected final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    protected final String matchingRequestParameterName;

    public MatchingRequestParameterNameRemovalRedirectFilter() {
        this("continue");
    }

    public MatchingRequestParameterNameRemovalRedirectFilter(String matchingRequestParameterName) {
        this.matchingRequestParameterName = matchingRequestParameterName;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // getParameter also sees form-body parameters, and a bare "?continue" yields an empty
        // string rather than null, so both cases trigger the redirect.
        if (request.getParameter(matchingRequestParameterName) != null) {
            String redirectUrl = createRedirectUrl(request);
            // The chain is not called on this branch, so the request goes no further than this
            // filter.
            redirectStrategy.sendRedirect(request, response, redirectUrl);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    protected String createRedirectUrl(HttpServletRequest request) {
        String requestQueryString = request.getQueryString();
        String queryString = createQueryString(requestQueryString, matchingRequestParameterName);
        return UrlUtils.buildFullRequestUrl(request.getScheme(), request.getServerName(), request.getServerPort(), request.getRequestURI(), queryString);
    }

    private static String createQueryString(String queryString, String matchingRequestParameterName) {
        // A null name means there is nothing to strip, so the query string is kept as it is.
        if (matchingRequestParameterName == null) {
            return queryString;
        } else if (queryString == null || queryString.length() == 0) {
            // Returning null gives a URL with no query part.
            return null;
        } else {
            // replaceQueryParam with no values drops every occurrence of the name, so
            // "continue&x=1" becomes "x=1".
            return UriComponentsBuilder.newInstance().query(queryString).replaceQueryParam(matchingRequestParameterName).build().getQuery();
        }
    }
}
