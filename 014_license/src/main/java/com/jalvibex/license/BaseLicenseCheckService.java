/*
 * Runs license checks against a LicenseChecker that subclasses create through initialize(Resource)
 * and refresh through checkLatestLicenseInfo. The checking methods first call
 * checkLatestLicenseInfo, then require a checker to be present, then work on the License it holds.
 * Results per product are cached in CheckContext objects keyed by product name and version, so a
 * product that passed is checked again only after the interval has elapsed, or after
 * forceNextCheck or initialize. When executeLicenseCheck finds no passing product, it gathers the
 * expired and invalid statuses into one error message. The entitlement methods read license
 * properties directly, without the refresh or the cache.
 */
package com.jalvibex.license;

import com.jalvibex.license.exception.FlowableLicenseNotFoundException;
import com.jalvibex.license.exception.FlowableRequiredLicenseNotFoundException;
import com.jalvibex.license.exception.LicenseExpiredException;
import com.jalvibex.license.exception.LicenseInvalidException;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flowable.common.engine.api.FlowableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Base class for flowable {@link LicenseCheckService} implementations.
 */
public abstract class BaseLicenseCheckService implements LicenseCheckService {

    /**
     * Compared with whole minutes, since ChronoUnit.MINUTES.between truncates; a gap of 59 seconds
     * counts as 0 and does not trigger a check.
     */
    protected static final long CHECK_INTERVAL_THRESHOLD = 1; // minutes

    /**
     * Extra version tried for a product whose version equals FALLBACK_LICENSE_TRIGGER; it is also
     * listed in error messages with a "(fallback)" suffix.
     */
    private static final String FALLBACK_LICENSE_VERSION = "6";
    private static final String FALLBACK_LICENSE_TRIGGER = "3";

    /**
     * One CheckContext per name and version pair; computeIfAbsent on the concurrent map creates it
     * on first use, and initialize only resets contexts, never removes them.
     */
    private final Map<ProductKey, CheckContext> checkContextByProduct = new ConcurrentHashMap<>();

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Stays null until initialize(Resource) builds a checker; isInitialized tests exactly this.
     */
    protected LicenseChecker licenseChecker;

    @Override
    public void executeLicenseCheck(FlowableProduct... flowableProducts) {

        // An empty varargs array would leave nothing to pass, so it is rejected before any work is
        // done.
        if (flowableProducts.length < 1) {
            throw new IllegalArgumentException("License check executed without required products");
        }

        // Any failure while refreshing is logged and reported as a missing license, hiding the
        // cause from the caller.
        try {
            checkLatestLicenseInfo();
        } catch (Exception ex) {
            logger.warn("Error occurred while executing license check", ex);
            throw new FlowableRequiredLicenseNotFoundException("No Flowable license found");
        }

        // A refresh can succeed yet leave no checker, for example when initialize could not build
        // one.
        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableRequiredLicenseNotFoundException("No Flowable license found");
        }

        List<CheckStatus> invalidStatuses = null;
        // A single passing product is enough: the method returns at the first empty status list,
        // and only when every product fails does it go on to build the message.
        for (FlowableProduct product : flowableProducts) {
            CheckContext checkContext = checkContextByProduct
                .computeIfAbsent(new ProductKey(product.getProductName(), product.getProductVersion()), productKey -> new CheckContext(productKey));
            List<CheckStatus> statuses = checkContext.executeCheck();
            if (statuses.isEmpty()) {
                return;
            }

            // Created lazily with room for two statuses per product, since a context holds at most
            // two license contexts.
            if (invalidStatuses == null) {
                invalidStatuses = new ArrayList<>(flowableProducts.length * 2);
            }

            invalidStatuses.addAll(statuses);
        }

        // Example: products ("a","3") and ("b","7") give "...products: a 3, b 7, a 6 (fallback)".
        StringBuilder validationMessage = new StringBuilder(String.format(
            "A valid license is needed for at least one of the following Flowable products: %s",
            getFormattedProductInfo(flowableProducts))
        );

        Set<ProductLicense> expiredLicenses = new HashSet<>();
        Set<LicenseContext> invalidLicenses = new HashSet<>();
        // Statuses are split into sets so a license or context reported by several products
        // appears only once.
        for (CheckStatus status : invalidStatuses) {

            if (status instanceof ExpiredLicenseStatus) {
                expiredLicenses.add(((ExpiredLicenseStatus) status).license());
            } else if (status instanceof InvalidLicenseStatus) {
                invalidLicenses.add(((InvalidLicenseStatus) status).context());
            }
        }

        // Each part is added only when its set is non-empty; each starts with a line separator.
        getFormattedExpiredLicensesInfo(expiredLicenses).ifPresent(validationMessage::append);

        getFormattedInvalidLicensesInfo(invalidLicenses).ifPresent(validationMessage::append);

        logger.error("Required license not found: {}", validationMessage);

        throw new FlowableRequiredLicenseNotFoundException(validationMessage.toString());
    }

    /**
     * Uses the same refresh and cache as executeLicenseCheck, but reports failure as false instead
     * of throwing.
     */
    @Override
    public boolean isValid(FlowableProduct flowableProduct) {

        if (flowableProduct == null) {
            throw new IllegalArgumentException("License check executed without required product");
        }

        try {
            checkLatestLicenseInfo();
        } catch (Exception ex) {
            logger.warn("Error occurred while getting license info", ex);
            return false;
        }

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            return false;
        }

        List<CheckStatus> statuses = checkContextByProduct
            .computeIfAbsent(new ProductKey(flowableProduct.getProductName(), flowableProduct.getProductVersion()), productKey -> new CheckContext(productKey))
            .executeCheck();
        return statuses.isEmpty();
    }

    /**
     * Unlike isValid, a failed refresh or a missing checker is thrown as
     * FlowableLicenseNotFoundException.
     */
    @Override
    public LicenseResponse getLicenseInfo() {

        try {
            checkLatestLicenseInfo();
        } catch (Exception ex) {
            logger.warn("Error occurred while getting license info", ex);
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        return new LicenseResponse(licenseChecker.getLicense());
    }

    /**
     * Matches product name and version exactly, unlike License.validate, which accepts a license
     * version that is a prefix of the requested one.
     */
    @Override
    public ProductLicenseResponse getProductLicenseInfo(FlowableProduct flowableProduct) {

        if (flowableProduct == null) {
            throw new IllegalArgumentException("License check executed without required product");
        }

        try {
            checkLatestLicenseInfo();
        } catch (Exception ex) {
            logger.warn("Error occurred while getting product license info", ex);
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        com.jalvibex.license.License license = licenseChecker.getLicense();

        // If several product licenses match, the first in list order is used.
        Optional<ProductLicense> matchedProductLicense = license.getProductLicenses().stream()
            .filter(productLicense -> flowableProduct.getProductName().equals(productLicense.getProductName()) && flowableProduct.getProductVersion()
                .equals(productLicense.getVersion())).findFirst();

        return matchedProductLicense.map(ProductLicenseResponse::new).orElseThrow(() -> new FlowableLicenseNotFoundException(
            String.format("Flowable license for %s %s not found", flowableProduct.getProductName(), flowableProduct.getProductVersion())));
    }

    @Override
    public abstract LicenseResponse updateLicenseWithResource(Resource licenseResource);

    @Override
    public abstract LicenseResponse updateLicense(byte[] licenseContent);

    @Override
    public abstract LicenseStoreMode getLicenseStoreMode();

    /**
     * Clears only the last check time, so the next executeCheck on each context runs the checker
     * even if the last result was valid.
     */
    @Override
    public void forceNextCheck() {
        checkContextByProduct.values().forEach(CheckContext::forceNextCheck);
    }

    /**
     * Uses the license currently held, without calling checkLatestLicenseInfo, and looks only at
     * the top-level properties; a present key with any value counts.
     */
    @Override
    public boolean hasEntitlement(LicenseEntitlement licenseEntitlement) {
        Assert.notNull(licenseEntitlement, "licenseEntitlement mustn't be null");

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        com.jalvibex.license.License license = licenseChecker.getLicense();

        return license.getProperties().containsKey(licenseEntitlement.getLabel());
    }

    /**
     * Checks the property on the product license whose name and version match exactly, and throws
     * when no product license matches.
     */
    @Override
    public boolean hasEntitlement(LicenseEntitlement licenseEntitlement, FlowableProduct flowableProduct) {
        Assert.notNull(licenseEntitlement, "licenseEntitlement mustn't be null");
        Assert.notNull(flowableProduct, "flowableProduct mustn't be null");

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        com.jalvibex.license.License license = licenseChecker.getLicense();

        Optional<ProductLicense> matchedProductLicense = license.getProductLicenses().stream()
            .filter(productLicense -> flowableProduct.getProductName().equals(productLicense.getProductName()) && flowableProduct.getProductVersion()
                .equals(productLicense.getVersion())).findFirst();

        return matchedProductLicense
            .map(productLicense -> productLicense.getProperties().containsKey(licenseEntitlement.getLabel()))
            .orElseThrow(() -> new FlowableLicenseNotFoundException(
                String.format("Flowable license for %s %s not found", flowableProduct.getProductName(), flowableProduct.getProductVersion())));
    }

    /**
     * Returns null when the label is not a top-level property key.
     */
    @Override
    public String getEntitlement(LicenseEntitlement licenseEntitlement) {
        Assert.notNull(licenseEntitlement, "licenseEntitlement mustn't be null");

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        com.jalvibex.license.License license = licenseChecker.getLicense();

        return license.getProperties().get(licenseEntitlement.getLabel());
    }

    /**
     * Same exact match as the two-argument hasEntitlement; null when the matched product license
     * lacks the label.
     */
    @Override
    public String getEntitlement(LicenseEntitlement licenseEntitlement, FlowableProduct flowableProduct) {
        Assert.notNull(licenseEntitlement, "licenseEntitlement mustn't be null");
        Assert.notNull(flowableProduct, "flowableProduct mustn't be null");

        if (!isInitialized()) {
            logger.warn("License service not initialized");
            throw new FlowableLicenseNotFoundException("No Flowable license found");
        }

        com.jalvibex.license.License license = licenseChecker.getLicense();

        Optional<ProductLicense> matchedProductLicense = license.getProductLicenses().stream()
            .filter(productLicense -> flowableProduct.getProductName().equals(productLicense.getProductName()) && flowableProduct.getProductVersion()
                .equals(productLicense.getVersion())).findFirst();

        ProductLicense productLicense = matchedProductLicense.orElseThrow(() -> new FlowableLicenseNotFoundException(
            String.format("Flowable license for %s %s not found", flowableProduct.getProductName(), flowableProduct.getProductVersion())));
        return productLicense.getProperties().get(licenseEntitlement.getLabel());
    }

    @Override
    public String encrypt(String content) {
        // Encrypts with the public key of the pair that LicenseUtils.createKeyPair returns,
        // obtained on every call.
        return LicenseUtils.encrypt(content, LicenseUtils.createKeyPair().getPublic());
    }

    /**
     * If the new checker cannot be built, the field keeps its previous value (null on first use);
     * contexts are reset either way, so the next check runs the checker again.
     */
    protected void initialize(Resource licenseResource) {
        try {
            licenseChecker = new LicenseChecker(licenseResource);

        } catch (Exception ex) {
            logger.warn("Could not initialize LicenseChecker", ex);
        }

        checkContextByProduct.values().forEach(CheckContext::reset);
    }

    /**
     * Throws instead of returning a result; a null resource fails before reading, and any read
     * failure is wrapped in FlowableException.
     */
    protected void licenseResourceIntegrityIsValid(Resource licenseResource) {

        if (licenseResource == null) {
            throw new IllegalArgumentException("License resource must be provided");
        }

        try {
            LicenseReader.readLicense(licenseResource, true);

        } catch (Exception e) {
            throw new FlowableException("Resource is not a valid Flowable license", e);
        }
    }

    /**
     * Implemented by subclasses to set up the license source, typically ending in
     * initialize(Resource).
     */
    protected abstract void initialize();

    /**
     * Called at the start of executeLicenseCheck, isValid, getLicenseInfo and
     * getProductLicenseInfo; any exception it throws is treated as a missing license.
     */
    protected abstract void checkLatestLicenseInfo();

    private boolean isInitialized() {
        return this.licenseChecker != null;
    }

    /**
     * Lists every product as "name version", then adds "name 6 (fallback)" for each product whose
     * version is the trigger value, all joined by ", ".
     */
    private String getFormattedProductInfo(FlowableProduct... flowableProducts) {
        Stream<String> formattedProductStream = Stream.of(flowableProducts)
            .map(flowableProduct -> String.format("%s %s", flowableProduct.getProductName(), flowableProduct.getProductVersion()));

        Stream<String> formattedDeprecatedProductStream = Stream.of(flowableProducts)
            .filter(additionalFlowableProduct -> FALLBACK_LICENSE_TRIGGER.equals(additionalFlowableProduct.getProductVersion()))
            .map(flowableProduct -> String.format("%s %s (fallback)", flowableProduct.getProductName(), FALLBACK_LICENSE_VERSION));

        String formattedFlowableProducts = Stream.concat(formattedProductStream, formattedDeprecatedProductStream)
            .collect(Collectors.joining(", "));
        return formattedFlowableProducts;
    }

    /**
     * Each license becomes "classifier for name version expiration date: date", with the date
     * formatted as UTC.
     */
    private Optional<String> getFormattedExpiredLicensesInfo(Set<ProductLicense> expiredLicenses) {
        if (expiredLicenses.isEmpty()) {
            return Optional.empty();
        }

        StringBuilder message = new StringBuilder(String.format("%nExpired licenses: "));
        String formattedInvalidLicenses = expiredLicenses.stream()
            .map(license -> String.format(
                "%s for %s %s expiration date: %s",
                license.getType().getClassifier(),
                license.getProductName(),
                license.getVersion(),
                TimeUtils.formatUtcDate(license.getExpiryDate())
            ))
            .collect(Collectors.joining(", "));
        message.append(formattedInvalidLicenses);
        return Optional.of(message.toString());
    }

    private Optional<String> getFormattedInvalidLicensesInfo(Set<LicenseContext> contexts) {
        if (contexts.isEmpty()) {
            return Optional.empty();
        }

        StringBuilder message = new StringBuilder(String.format("%nNo valid license found for: "));
        String formattedInvalidLicenses = contexts.stream()
            .map(context -> String.format("%s %s", context.getProductName(), context.getVersion()))
            .collect(Collectors.joining(", "));
        message.append(formattedInvalidLicenses);
        return Optional.of(message.toString());
    }

    /**
     * Map key for checkContextByProduct; record equality over both fields makes equal name and
     * version share one context.
     */
    private record ProductKey(String productName, String version) {

    }

    /**
     * Holds the cached state for one product key; executeCheck relies on the outer licenseChecker
     * being non-null, which callers check first.
     */
    private class CheckContext {

        /**
         * Tried in order: first the requested version, then the fallback version when the trigger
         * applies.
         */
        private final List<LicenseContext> licenseContexts;
        /**
         * Time of the previous call to checkNeeded, not of the previous real check; null means the
         * next call must check.
         */
        private LocalTime lastCheckTime;
        /**
         * True only after a context passed; a valid result is reused only while checkNeeded
         * reports no elapsed interval.
         */
        private boolean lastCheckValid;

        /**
         * Example: ("a","3") yields contexts a/3 then a/6; ("a","7") yields only a/7.
         */
        private CheckContext(ProductKey product) {
            if (FALLBACK_LICENSE_TRIGGER.equals(product.version())) {
                licenseContexts = List.of(
                    new LicenseContext(product.productName(), product.version()),
                    new LicenseContext(product.productName(), FALLBACK_LICENSE_VERSION)
                );
            } else {
                licenseContexts = List.of(new LicenseContext(product.productName(), product.version()));
            }
        }

        private List<CheckStatus> executeCheck() {

            // checkNeeded is always evaluated first and updates lastCheckTime, so the interval
            // counts from the previous call, even one that reused the cached result.
            if (!checkNeeded() && lastCheckValid) {
                return Collections.emptyList();
            }

            List<CheckStatus> statuses = null;

            for (LicenseContext licenseContext : licenseContexts) {
                try {
                    // A non-null result from the checker counts as a pass and stops the loop, so
                    // the fallback context is tried only when the first one fails.
                    if (licenseChecker.check(licenseContext, true) != null) {

                        lastCheckValid = true;
                        return Collections.emptyList();
                    }

                } catch (LicenseExpiredException lee) {
                    if (statuses == null) {
                        statuses = new ArrayList<>(licenseContexts.size());
                    }

                    // Keeps the expired product license so the message can show its type and
                    // expiry date.
                    statuses.add(new ExpiredLicenseStatus(lee.getProductLicense()));
                } catch (LicenseInvalidException lie) {
                    if (statuses == null) {
                        statuses = new ArrayList<>(licenseContexts.size());
                    }

                    // No license is carried here, so the message shows the name and version that
                    // were requested.
                    statuses.add(new InvalidLicenseStatus(licenseContext));
                }
            }
            // Reached only when no context passed; the collected statuses are returned for the
            // caller to report.
            lastCheckValid = false;
            return statuses;
        }

        /**
         * check is needed only in case {@code CHECK_INTERVAL_THRESHOLD} has elapsed since last
         * check was done
         *
         * @return boolean;
         */
        private boolean checkNeeded() {
            // The first call, and any call after forceNextCheck or reset, always requires a check.
            if (lastCheckTime == null) {
                lastCheckTime = LocalTime.now();
                return true;
            }

            LocalTime now = LocalTime.now();

            // Example: a last time of 10:00:30 and a current time of 10:01:29 give 0 minutes, so
            // no check is needed.
            long minutesSinceLastCheck = ChronoUnit.MINUTES.between(lastCheckTime, now);

            // The clock is read again here, so the stored time is slightly later than the now used
            // for the comparison.
            lastCheckTime = LocalTime.now();
            logger.debug("{} minutes since last license check", minutesSinceLastCheck);
            return minutesSinceLastCheck >= CHECK_INTERVAL_THRESHOLD;
        }

        private void forceNextCheck() {
            lastCheckTime = null;
        }

        /**
         * Also forgets a valid result, so the next executeCheck runs the checker on the new
         * license.
         */
        private void reset() {
            lastCheckTime = null;
            lastCheckValid = false;
        }
    }

    /**
     * Sealed so executeLicenseCheck can sort statuses into exactly these two kinds.
     */
    private sealed interface CheckStatus permits ExpiredLicenseStatus, InvalidLicenseStatus {

    }

    private record ExpiredLicenseStatus(
        ProductLicense license) implements CheckStatus {

    }

    private record InvalidLicenseStatus(LicenseContext context) implements CheckStatus {

    }

}
