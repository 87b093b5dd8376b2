/*
 * Each test gets a fresh in-memory H2 database, creates the licence tables through
 * LicenseSchemaManager, and builds a store service over a JdbcTemplate repository with random row
 * ids. The first test checks the schema version row and then writes and reads licence bytes, user
 * logins and instance counts through the repositories. The other tests show that the file-based
 * and database-based check services refuse a missing or unsigned licence. The database service
 * also refuses such a licence on upload and stores nothing.
 */
package com.jalvibex.license.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.InstanceCount;
import com.jalvibex.license.InstanceCountByScopeTypeAndScopeSubType;
import com.jalvibex.license.LicenseFileCheckService;
import com.jalvibex.license.UserLogin;
import com.jalvibex.license.db.schema.LicenseSchemaManager;
import com.jalvibex.license.db.schema.LicenseSchemaManagerDatabaseConfiguration;
import com.jalvibex.license.exception.FlowableRequiredLicenseNotFoundException;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.flowable.common.engine.api.FlowableException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class LicenseCheckServiceTest {

    /**
     * The components are named like getters, so the record's generated accessors serve as the
     * FlowableProduct methods.
     */
    record Product(String getProductName, String getProductVersion) implements FlowableProduct {
    }

    private static final Product PRODUCT = new Product("Test Product", "3");

    private LicenseSchemaManager schemaManager;
    private JdbcTemplate jdbcTemplate;
    private LicenseStoreServiceImpl storeService;

    @BeforeEach
    void createSchema() {
        // The nanoTime suffix gives each test its own database. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive while no connection is open. DriverManagerDataSource opens a
        // new connection per call, so without it the tables would vanish between calls.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:license" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        schemaManager = new LicenseSchemaManager(dataSource, new LicenseSchemaManagerDatabaseConfiguration(dataSource));
        schemaManager.initSchema("true");
        jdbcTemplate = new JdbcTemplate(dataSource);
        // The repository shares this JdbcTemplate, so the assertions can query the rows it writes
        // directly.
        storeService = new LicenseStoreServiceImpl(new LicenseRepositoryImpl(jdbcTemplate), new LicenseEntityIdGenerator());
    }

    @Test
    void schemaManagerCreatesTheLicenseTables() {
        assertThat(jdbcTemplate.queryForObject("select VALUE_ from FLW_LIC_PROPERTY where NAME_ = 'license.schema.version'", String.class)).isEqualTo("5");
        // A second call with "false" on tables that already exist must leave them usable, as the
        // writes below show.
        schemaManager.initSchema("false");

        storeService.storeLicense(new byte[] {1, 2});
        assertThat(storeService.getLicenseWithResource().getResource()).containsExactly(1, 2);

        LicenseUserLoginRepositoryImpl logins = new LicenseUserLoginRepositoryImpl(jdbcTemplate);
        // The same user name appears twice, once with "acme" as an extra value. The count of 2
        // shows that uniqueness takes that value into account. The window from EPOCH to now covers
        // both logins.
        logins.insertLogins(List.of(new UserLogin("kermit", Instant.now()), new UserLogin("kermit", "acme", Instant.now())), "design");
        assertThat(logins.uniqueUserLoginsWithin(Instant.EPOCH, Instant.now(), "design")).isEqualTo(2);

        LicenseInstanceCountRepositoryImpl counts = new LicenseInstanceCountRepositoryImpl(jdbcTemplate);
        // One case count of 3 is read back as a single grouped row whose count is the long 3L.
        counts.insertCounts(List.of(InstanceCount.caseCount("acme", Instant.now(), 3)), "sig", "design");
        assertThat(counts.instanceCountsByScopeTypeAndScopeSubTypeWithin(Instant.EPOCH, Instant.now(), "design"))
                .singleElement().extracting(InstanceCountByScopeTypeAndScopeSubType::getCount).isEqualTo(3L);
    }

    @Test
    void fileCheckServiceRefusesWithoutLicense() {
        // The resource does not exist, and the check reports this as a missing licence rather than
        // as an I/O error.
        LicenseFileCheckService service = new LicenseFileCheckService("classpath:missing.license", new DefaultResourceLoader());

        assertThatThrownBy(() -> service.executeLicenseCheck(PRODUCT)).isInstanceOf(FlowableRequiredLicenseNotFoundException.class);
    }

    @Test
    void fileCheckServiceRefusesUnsignedLicense() {
        LicenseFileCheckService service = new LicenseFileCheckService("classpath:unsigned.license", new DefaultResourceLoader());

        // An unsigned licence counts as not found, while isValid answers false instead of
        // throwing.
        assertThatThrownBy(() -> service.executeLicenseCheck(PRODUCT)).isInstanceOf(FlowableRequiredLicenseNotFoundException.class);
        assertThat(service.isValid(PRODUCT)).isFalse();
    }

    @Test
    void dbCheckServiceRefusesWithoutLicense() {
        LicenseDBCheckService service = new LicenseDBCheckService(storeService);

        // The store is still empty here, so there is no licence row to check.
        assertThatThrownBy(() -> service.executeLicenseCheck(PRODUCT)).isInstanceOf(FlowableRequiredLicenseNotFoundException.class);
    }

    @Test
    void dbCheckServiceRefusesUnsignedLicense() throws IOException {
        byte[] unsigned = new ClassPathResource("unsigned.license").getContentAsByteArray();
        LicenseDBCheckService service = new LicenseDBCheckService(storeService);

        // The upload is rejected with this exact message, and the row count below shows nothing
        // was stored.
        assertThatThrownBy(() -> service.updateLicense(unsigned)).isInstanceOf(FlowableException.class)
                .hasMessage("Resource is not a valid Flowable license");
        assertThat(jdbcTemplate.queryForObject("select count(*) from FLW_LIC_LICENSE", Integer.class)).isZero();

        // A row written past the upload check is read back, yet still refused.
        storeService.storeLicense(unsigned);
        // A new service over the same store, so its check sees the row written directly.
        LicenseDBCheckService reloaded = new LicenseDBCheckService(storeService);
        assertThatThrownBy(() -> reloaded.executeLicenseCheck(PRODUCT)).isInstanceOf(FlowableRequiredLicenseNotFoundException.class);
    }
}
