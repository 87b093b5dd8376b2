/*
 * Throttles a LicenseChecker so that a real check runs at most once per random interval, across
 * threads.
 */
package com.jalvibex.license;

import com.jalvibex.license.exception.LicenseInvalidException;

import java.security.SecureRandom;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.util.Assert;

public final class RepeatingLicenseChecker {

	private static final Random RANDOM = new SecureRandom();

	private final LicenseChecker licenseChecker;
	private final int maxIntervalInMinutes;
	/**
	 * Time in epoch milliseconds after which the next check may run. It starts at 0, so the first
	 * call always checks.
	 */
	private final AtomicLong nextCheck;

	public RepeatingLicenseChecker(LicenseChecker licenseChecker, int maxIntervalInMinutes) {
		Assert.notNull(licenseChecker, "licenseChecker must not be null");
		this.licenseChecker = licenseChecker;
		this.maxIntervalInMinutes = maxIntervalInMinutes;
		this.nextCheck = new AtomicLong();
	}

	public Optional<ProductLicense> check(LicenseContext context) {
		long next = nextCheck.get();
		long current = System.currentTimeMillis();
		// The compare-and-set lets only one of several concurrent callers win a due window. The
		// delay is a random number of whole minutes from 0 up to max minus 1, for example 17 of
		// 60. A max of zero or less makes nextInt throw.
		if (current > next && nextCheck.compareAndSet(next, current + TimeUnit.MINUTES.toMillis(RANDOM.nextInt(maxIntervalInMinutes)))) {
			try {
				return Optional.of(licenseChecker.check(context));
			} catch (LicenseInvalidException e) {
				// Resetting to 0 makes the next call check again instead of waiting out the
				// interval.
				nextCheck.set(0);
				throw new RuntimeException(e);
			}
		}
		return Optional.empty();
	}
}
