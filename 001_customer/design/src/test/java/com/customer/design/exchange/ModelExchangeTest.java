package com.customer.design.exchange;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.runtime.ResourceModelData;
import com.jalvibex.design.engine.impl.util.ExportUtil;
import com.jalvibex.design.rest.service.api.ExportContentWriter;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelResourceService;
import com.jalvibex.design.rest.service.api.model.attributes.ModelAttributesExtractor;
import com.jalvibex.design.rest.service.api.model.data.DataModelExportWriter;
import com.jalvibex.design.rest.service.api.model.attributes.ModelWithAttributes;
import com.jalvibex.design.rest.service.api.model.attributes.ModelWithAttributesExcelExportWriter;
import com.jalvibex.design.rest.service.api.model.translation.Translation;
import com.jalvibex.design.rest.service.api.model.translation.TranslationsExcelExportWriter;
import com.jalvibex.design.rest.service.api.model.translation.TranslationsExcelExtractor;
import com.jalvibex.design.rest.service.api.model.translation.TranslationsExtractor;
import com.jalvibex.design.rest.service.api.model.translation.TranslationsImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * An app of a process, a case, a decision table and a form imported from files,
 * exported and imported back, validated, and read as relations, data model, translations and
 * attributes. Licensed calls are shown refusing and run on the code their handlers call after the
 * licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ModelExchangeTest {

    static final String NO_LICENCE = "No Flowable license found";
    static final String APP = "/workspaces/exchangeShop/apps/orderApp";
    static final List<String> FILES = List.of("orderProcess.bpmn", "shipProcess.bpmn", "shipCase.cmmn", "discountTable.dmn", "orderForm.form");

    static Model app;

    @LocalServerPort
    int port;

    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    @Autowired
    UserDetailsService userDetailsService;

    @Autowired
    ModelService modelService;

    @Autowired
    ObjectMapper objectMapper;

    WebApplicationContext rest;

    @BeforeEach
    void importApp() {
        call(HttpMethod.GET, "/workspaces", null);
        rest = designServlet.getServlet().getWebApplicationContext();
        if (app == null) {
            app = asAdmin(() -> {
                Model created = rest.getBean(ModelResourceService.class).createModel(workspace("exchangeShop"), modelRequest());
                ModelImportResult result = importer().packageModelId(created.getId()).importModels(FILES.stream()
                        .map(file -> (ModelImporter.ModelData) new ResourceModelData(new ClassPathResource(file, getClass()))).iterator());
                assertThat(result.getNewModels()).extracting(Model::getKey).containsExactlyInAnyOrder("orderProcess", "shipProcess", "shipCase", "discountTable", "orderForm");
                return created;
            });
        }
    }

    @Test
    void importsAnExportedAppZipIntoAnotherWorkspace() throws Exception {
        LinkedMultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("file", new ClassPathResource("orderProcess.bpmn", getClass()));
        assertThat(text(call(HttpMethod.POST, APP + "/import-bpmn", MediaType.MULTIPART_FORM_DATA, upload))).contains(NO_LICENCE);
        byte[] zip = asAdmin(() -> ExportUtil.exportAsZipBytes(modelService.createPackageExporter().packageId(app.getId())
                .userId("admin").userTenantId("default").export(), RuntimeException::new));
        Workspace copy = asAdmin(() -> workspace("exchangeCopy"));

        Supplier<ModelImporter> intoCopy = () -> importer().workspaceKey(copy.getKey()).tenantId(copy.getTenantId());
        ModelImportResult imported = asAdmin(() -> intoCopy.get().importModels(PackageType.app, new ZipInputStream(new ByteArrayInputStream(zip))));
        assertThat(imported.getNewModels()).extracting(Model::getKey).contains("orderApp", "orderProcess", "shipCase", "discountTable", "orderForm");
        assertThatThrownBy(() -> asAdmin(() -> intoCopy.get().importModels(PackageType.app, new ZipInputStream(new ByteArrayInputStream(zip)))))
                .isInstanceOf(FlowableConflictException.class);
        ModelImportResult again = asAdmin(() -> intoCopy.get().overwriteOnClash().importModels(PackageType.app, new ZipInputStream(new ByteArrayInputStream(zip))));
        assertThat(again.getUpdatedModels()).hasSize(6);
        assertThat(text(call(HttpMethod.GET, "/workspaces/exchangeCopy/apps/orderApp/models/form/orderForm/export", null))).contains("\"de_de\":{\"label\":\"Kundenname\"}");
    }

    @Test
    void exportsModelsAsXmlAndJson() {
        ResponseEntity<byte[]> bpmn = call(HttpMethod.GET, APP + "/models/bpmn/orderProcess/export", null);
        assertThat(bpmn.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_XML);
        assertThat(text(bpmn)).contains("flowable:formKey=\"orderForm\"", "flowable:caseDefinitionKey=\"shipCase\"");
        assertThat(text(call(HttpMethod.GET, APP + "/models/cmmn/shipCase/export", null))).contains("flowable:formKey=\"orderForm\"", "<![CDATA[shipProcess]]>");
        assertThat(text(call(HttpMethod.GET, "/workspaces/exchangeShop/models/dmn/discountTable/export", null))).contains("<decision id=\"discountTable\"", "<text>amount</text>");
        assertThat(text(call(HttpMethod.GET, APP + "/models/form/orderForm/export", null))).contains("\"id\":\"customerName\"", "\"value\":\"{{amount}}\"");
        assertThat(call(HttpMethod.GET, APP + "/models/bpmn/noProcess/export", null).getStatusCode().value()).isEqualTo(404);
        assertThat(text(call(HttpMethod.GET, APP + "/export", null))).contains(NO_LICENCE);
    }

    @Test
    void exportedProcessGivesItsNoneStartEventTheInitiator() {
        assertThat(text(call(HttpMethod.GET, APP + "/models/bpmn/orderProcess/export", null))).contains("flowable:initiator=\"initiator\"");
    }

    @Test
    void validatesAModelAndThePackage() {
        JsonNode content = asAdmin(() -> modelService.createModelQuery().packageModelId(app.getId()).key("shipProcess").includeContent().singleResult().getModelJsonNode());
        JsonNode validation = json(call(HttpMethod.POST, APP + "/models/bpmn/shipProcess/validate", content.toString()));
        assertThat(validation.findValuesAsText("problemId")).contains("flowable-user-task-no-assignment-set");
        assertThat(validation.path("validationStatus").asText()).isEqualTo("warning");
        JsonNode summary = json(call(HttpMethod.POST, APP + "/validation-summary", null));
        assertThat(summary.path("modelErrors").asInt()).isZero();
        assertThat(summary.path("modelWarnings").asInt()).isPositive();
    }

    @Test
    void showsRelationsAndHierarchy() {
        assertThat(json(call(HttpMethod.GET, APP + "/models/bpmn/orderProcess/child-relations", null)).findValuesAsText("modelKey")).containsExactlyInAnyOrder("orderForm", "shipCase");
        assertThat(json(call(HttpMethod.GET, "/workspaces/exchangeShop/models/form/orderForm/parent-relations", null)).findValuesAsText("modelKey"))
                .containsExactlyInAnyOrder("orderApp", "orderProcess", "shipCase");
        JsonNode hierarchy = json(call(HttpMethod.GET, APP + "/hierarchy", null));
        JsonNode shipCase = StreamSupport.stream(hierarchy.path("children").spliterator(), false).filter(node -> "shipCase".equals(node.path("key").asText())).findFirst().orElseThrow();
        assertThat(shipCase.path("children").findValuesAsText("key")).containsExactlyInAnyOrder("shipProcess", "orderForm");
    }

    @Test
    void showsAndExportsTheDataModel() {
        JsonNode dataModel = json(call(HttpMethod.GET, APP + "/data-model", null));
        assertThat(dataModel.findValuesAsText("name")).contains("customerName", "amount", "discount", "initiator");
        ResponseEntity<byte[]> excel = call(HttpMethod.GET, APP + "/data-model/export-excel", null);
        assertThat(excel.getHeaders().getContentType().getSubtype()).isEqualTo("vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        assertThat(text(call(HttpMethod.GET, APP + "/data-model/export-csv", null))).contains("Export type csv is not supported");
    }

    @Test
    void dataModelExportNamesTheTargetModelOfAReference() throws Exception {
        Collection<ModelVariableInfo> infos = asAdmin(() -> modelService.createVariableExtractor().modelId(app.getId()).extractWithReferences());
        ModelVariableInfo.ReferenceVariable toCase = new ModelVariableInfo.ReferenceVariable("shipCase", ModelType.cmmn);
        toCase.addVariable(new ModelVariableInfo.Variable("trackingId", new ModelVariableInfo.Element("ship", "Ship", "ServiceTask")));
        infos.stream().filter(info -> "orderProcess".equals(info.getScopeKey())).findFirst().orElseThrow().addReferenceVariable(toCase);

        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(write(new DataModelExportWriter(), infos))).getSheetAt(0);
        Row row = StreamSupport.stream(sheet.spliterator(), false).filter(r -> cellIndex(r, "trackingId") >= 0).findFirst().orElseThrow();
        assertThat(row.getCell(cellIndex(sheet.getRow(0), "Target Model Name")).toString()).isEqualTo("Ship case");
    }

    @Test
    void exportsAndImportsTranslations() throws Exception {
        assertThat(text(call(HttpMethod.GET, APP + "/translations/export-excel", null))).contains(NO_LICENCE);
        Map<String, Translation> translations = asAdmin(() -> rest.getBean(TranslationsExtractor.class).extractTranslations(app, children()));
        assertThat(translations.get("orderForm.customerName").getTranslationValue("de_de").getValue()).isEqualTo("Kundenname");

        XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(write(rest.getBean(TranslationsExcelExportWriter.class), translations.values())));
        Sheet sheet = workbook.getSheet("Model translations");
        int german = cellIndex(sheet.getRow(1), "de_de");
        for (Row row : sheet) {
            if (cellIndex(row, "orderForm.amount") >= 0) {
                row.createCell(german).setCellValue("Betrag");
            }
        }
        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        workbook.write(edited);
        asAdmin(() -> {
            Map<String, Translation> read = rest.getBean(TranslationsExcelExtractor.class).extractTranslations(new ByteArrayInputStream(edited.toByteArray()));
            rest.getBean(TranslationsImporter.class).importTranslationsIntoModels(app, children(), read);
            return null;
        });
        assertThat(text(call(HttpMethod.GET, APP + "/models/form/orderForm/export", null))).contains("\"de_de\":{\"label\":\"Betrag\"}");
    }

    @Test
    void exportsModelAttributesToExcel() throws Exception {
        assertThat(text(call(HttpMethod.GET, APP + "/attributes/export-excel", null))).contains(NO_LICENCE);
        Collection<ModelWithAttributes> attributes = asAdmin(() -> rest.getBean(ModelAttributesExtractor.class).extractAttributes(app, children()));
        ModelWithAttributes process = attributes.stream().filter(model -> "orderProcess".equals(model.getModelKey())).findFirst().orElseThrow();
        ModelWithAttributes.Element task = process.getElements().stream().filter(element -> "checkOrder".equals(element.getElementId())).findFirst().orElseThrow();
        assertThat(task.getAttributes()).extracting(ModelWithAttributes.Attribute::getKey).contains("assignee-run", "form_entry");

        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(write(rest.getBean(ModelWithAttributesExcelExportWriter.class), attributes))).getSheetAt(0);
        assertThat(sheet.getLastRowNum()).isGreaterThan(attributes.size());
    }

    protected Workspace workspace(String key) {
        WorkspaceCreateRequest request = new WorkspaceCreateRequest();
        request.setKey(key);
        request.setName(key);
        request.setAllowedPackageType(PackageType.app);
        return rest.getBean(WorkspaceResourceService.class).createWorkspace(request, "default");
    }

    protected static ModelCreateRequest modelRequest() {
        ModelCreateRequest request = new ModelCreateRequest();
        request.setType(ModelType.app);
        request.setKey("orderApp");
        request.setName("orderApp");
        request.setPaletteDefinitionCategory("core");
        return request;
    }

    protected ModelImporter importer() {
        return modelService.createModelImporter().importUserId("admin").validateSharedWorkspaceAccess();
    }

    protected List<Model> children() {
        return modelService.createModelQuery().packageModelId(app.getId()).includeContent().list();
    }

    protected static <T> byte[] write(ExportContentWriter<T> writer, T content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.exportAndWrite(content, out);
        return out.toByteArray();
    }

    protected static int cellIndex(Row row, String value) {
        for (Cell cell : row) {
            if (value.equals(cell.toString())) {
                return cell.getColumnIndex();
            }
        }
        return -1;
    }

    protected <T> T asAdmin(Supplier<T> work) {
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        try {
            return work.get();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    protected ResponseEntity<byte[]> call(HttpMethod method, String path, String json) {
        return call(method, path, MediaType.APPLICATION_JSON, json == null ? "" : json);
    }

    protected ResponseEntity<byte[]> call(HttpMethod method, String path, MediaType contentType, Object body) {
        return RestClient.create("http://localhost:" + port + "/design-api").method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"))
                .contentType(contentType)
                .body(body)
                .exchange((request, response) -> ResponseEntity.status(response.getStatusCode()).headers(response.getHeaders()).body(response.getBody().readAllBytes()));
    }

    protected static String text(ResponseEntity<byte[]> response) {
        return new String(response.getBody());
    }

    protected JsonNode json(ResponseEntity<byte[]> response) {
        try {
            return objectMapper.readTree(response.getBody());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
