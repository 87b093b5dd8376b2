/*
 * Creates, reads and deletes persistent login tokens through the identity service, with a Caffeine
 * cache in front of reads. afterPropertiesSet must run before any get or delete call, because it
 * builds the cache from the current maxUserSize and maxAge; changing those afterwards does not
 * affect the existing cache. Reads try the cache first and fall through to loadTokenFromDb on a
 * miss, while deleteToken evicts the cache entry before deleting the stored token. Each new token
 * gets a random series id and a random value, both Base64 text without a slash.
 */
package com.jalvibex.design.security.spring.token;

import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignToken;
import com.jalvibex.design.security.spring.PersistentTokenService;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.annotation.Transactional;

public class DesignPersistentTokenService implements InitializingBean, PersistentTokenService {

    private static final int DEFAULT_SERIES_LENGTH = 16;
    private static final int DEFAULT_TOKEN_LENGTH = 16;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private SecureRandom random;
    private final DesignIdentityService identityService;

    /**
     * Upper bound on cached entries, where each entry is one token keyed by its id.
     */
    protected long maxUserSize = 2_058L;
    /**
     * A cached token is reused for up to 30 seconds after it was loaded before it is read from the
     * identity service again, unless it is invalidated first.
     */
    protected Duration maxAge = Duration.ofSeconds(30L);

    private LoadingCache<String, DesignToken> tokenCache;

    public DesignPersistentTokenService(DesignIdentityService identityService) {
        this.identityService = identityService;
        this.random = new SecureRandom();
    }

    @Override
    public void afterPropertiesSet() {

        tokenCache = Caffeine.newBuilder()
                .maximumSize(maxUserSize)
                .expireAfterWrite(maxAge)
                .build(tokenId -> loadTokenFromDb(tokenId));
    }

    protected DesignToken loadTokenFromDb(String tokenId) {
        DesignToken token = identityService.findToken(tokenId);
        if (token != null) {
            return token;
        }

        // The exception reaches getToken, which logs the unknown id as a warning and returns null
        // to the caller.
        throw new FlowableObjectNotFoundException("Token with id " + tokenId + " not found.");

    }

    @Override
    @Transactional
    public void deleteToken(DesignToken token) {
        // Invalidating first keeps later getToken calls from returning the deleted token out of
        // the cache.
        tokenCache.invalidate(token.getId());
        identityService.deleteToken(token.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public DesignToken getToken(String tokenId) {

        try {
            // Loader exceptions are handled below, so callers get null both for an unknown id and
            // for any other load failure; only the second case is logged as an error with its
            // stack trace.
            return tokenCache.get(tokenId);
        } catch (FlowableObjectNotFoundException e) {
            logger.warn("Token id {} does not exist in cache.", tokenId);
        } catch (Exception e) {
            logger.error("Error loading token id {} from cache", tokenId, e);
        }

        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public DesignToken getToken(String tokenId, boolean invalidateCacheEntry) {
        if (invalidateCacheEntry) {
            // Dropping the entry forces the next line to read the token fresh from the identity
            // service.
            tokenCache.invalidate(tokenId);
        }
        return getToken(tokenId);
    }

    @Override
    @Transactional
    public DesignToken createToken(String userId, String remoteAddress, String userAgent) {
        return identityService.createNewTokenBuilder()
                .tokenId(generateSeriesData())
                .tokenValue(generateTokenData())
                .ipAddress(remoteAddress)
                .userAgent(userAgent)
                .userId(userId)
                .save();
    }

    /**
     * Generates a new random series.
     *
     * @return the series.
     */
    protected String generateSeriesData() {
        return generateRandomWithoutSlash(DEFAULT_SERIES_LENGTH);
    }

    /**
     * Generates a new random token value.
     *
     * @return the random token.
     */
    protected String generateTokenData() {
        return generateRandomWithoutSlash(DEFAULT_TOKEN_LENGTH);
    }

    protected String generateRandomWithoutSlash(int size) {
        String data = generateRandom(size);
        // Retries with fresh random bytes until the encoded text has no "/"; "+" and "=" can still
        // appear in the result.
        while (data.contains("/")) {
            data = generateRandom(size);
        }
        return data;
    }

    protected String generateRandom(int size) {
        byte[] s = new byte[size];
        random.nextBytes(s);
        // Base64 turns the 16 default bytes into 24 characters: five 3-byte groups give 20
        // characters, and the one leftover byte gives 2 characters plus "==" padding.
        return new String(Base64.getEncoder().encode(s));
    }

    public long getMaxUserSize() {
        return maxUserSize;
    }

    public void setMaxUserSize(long maxUserSize) {
        this.maxUserSize = maxUserSize;
    }

    public Duration getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Duration maxAge) {
        this.maxAge = maxAge;
    }
}
