/*
 * Integration tests that run the design engine in a Spring context and check its behaviour only
 * through public services and queries. TenantSetupExtension is registered with the JSON resource
 * named in TenantDeployment. The tests then use tenant "default" and workspace "ws" without
 * creating them. All tests share one engine, so each uses its own model and workspace keys, and
 * assertions check for presence or counts by id rather than assuming an empty store.
 */
package com.jalvibex.design.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.test.TenantDeployment;
import com.jalvibex.design.engine.test.TenantSetupExtension;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDeployment;

import java.io.InputStream;
import java.util.List;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(DesignEngineTestConfiguration.class)
@ExtendWith(TenantSetupExtension.class)
@TenantDeployment(resources = "com/jalvibex/design/engine/DesignEngineTest.json")
class DesignEngineTest {

    @Autowired
    protected DesignEngine designEngine;

    @Test
    void shippedPalettesAreDeployedForEveryPaletteModelType() {
        // Uses contains rather than containsExactly, so extra palettes in the default tenant do
        // not fail the test; only these six keys must be present.
        List<String> keys = designEngine.getPaletteRepositoryService().createPaletteDefinitionQuery().tenantId("default").list().stream()
                .map(PaletteDefinition::getKey).toList();

        assertThat(keys).contains("flowable-core-process-palette", "flowable-core-case-palette", "flowable-core-form-palette",
                "flowable-work-page-palette", "flowable-core-drd-palette", "flowable-work-agent-palette");
    }

    @Test
    void modelOfEachTypeIsCreatedFromItsTemplate() {
        // Plugin models are placed in this workspace, which allows the plugin package type; every
        // other type goes into "ws".
        designEngine.getManagementService().createWorkspaceBuilder("default", "plugins").allowedPackageType(PackageType.plugin).save();

        for (ModelType type : List.of(ModelType.bpmn, ModelType.cmmn, ModelType.form, ModelType.page, ModelType.decisionService, ModelType.dmn,
                ModelType.liquibase, ModelType.action, ModelType.app, ModelType.plugin, ModelType.security, ModelType.sequence, ModelType.agent,
                ModelType.knowledgeBase)) {
            // Key and name come from the enum name. For ModelType.bpmn this gives key "new-bpmn"
            // and name "New bpmn", the values checked after the loop.
            Model model = designEngine.getModelService().createModelBuilder()
                    .key("new-" + type).type(type).name("New " + type)
                    .tenantId("default").workspaceKey(type == ModelType.plugin ? "plugins" : "ws")
                    .create();

            // The description labels a failure with the type that had no content.
            assertThat(model.getModelJsonNode()).as(type.name()).isNotNull();
        }

        // includeContent is requested so the model JSON checked next comes back with the query
        // result.
        Model process = designEngine.getModelService().createModelQuery().key("new-bpmn").includeContent().singleResult();
        assertThat(process.getModelJsonNode().path("properties").path("process_id").asText()).isEqualTo("new-bpmn");
        assertThat(process.getModelJsonNode().path("properties").path("name").asText()).isEqualTo("New bpmn");
        Model changeLog = designEngine.getModelService().createModelQuery().key("new-liquibase").includeContent().singleResult();
        // The liquibase model's content is a JSON text node holding the changelog XML. Its
        // logicalFilePath attribute must equal the model key, which the converter writes on the
        // root element.
        assertThat(changeLog.getModelJsonNode().asText()).contains("logicalFilePath=\"new-liquibase\"");
    }

    @Test
    void deletingWorkspaceDeletesItsModels() {
        Workspace workspace = designEngine.getManagementService().createWorkspaceBuilder("default", "temp").save();
        // The model is attached by workspace id rather than by key, and no tenant is given.
        Model model = designEngine.getModelService().createModelBuilder().key("doomed").type(ModelType.bpmn).workspaceId(workspace.getId()).create();

        designEngine.getManagementService().deleteWorkspace(workspace.getId());

        // Both counts are taken by id, so other workspaces and models cannot affect them.
        assertThat(designEngine.getManagementService().createWorkspaceQuery().id(workspace.getId()).count()).isZero();
        assertThat(designEngine.getModelService().createModelQuery().id(model.getId()).count()).isZero();
        // Deleting the same id a second time throws not found instead of quietly succeeding.
        assertThatThrownBy(() -> designEngine.getManagementService().deleteWorkspace(workspace.getId()))
                .isInstanceOf(FlowableObjectNotFoundException.class);
    }

    @Test
    @TenantDeployment
    void modelWithOldPaletteKeyUpdatesInTenantWithoutPalettes() {
        // The model in tenant "acme" names an old palette key and has empty JSON content. The
        // update sets only the name, and the palette key must come back unchanged.
        Model model = designEngine.getModelService().createModelBuilder().key("old-palette").type(ModelType.bpmn).tenantId("acme").workspaceKey("acmeWs")
                .paletteDefinitionKey("flowable-process-palette").content("{}").create();

        Model updated = designEngine.getModelService().createModelUpdateBuilder().modelId(model.getId()).name("Renamed").update();

        assertThat(updated.getName()).isEqualTo("Renamed");
        assertThat(updated.getPaletteDefinitionKey()).isEqualTo("flowable-process-palette");
    }

    @Test
    void identityLinksOfModel() {
        Model app = designEngine.getModelService().createModelBuilder().key("app").type(ModelType.app).tenantId("default").workspaceKey("ws").create();
        designEngine.getModelService().addUserAccessToModel(app.getId(), "kermit", "modeler");
        designEngine.getModelService().addGroupAccessToModel(app.getId(), "muppets", "viewer");

        // Each returned link fills either the user id or the group id and leaves the other null,
        // with the type given when access was added.
        assertThat(designEngine.getModelService().findModelIdentityLinks(app.getId()))
                .extracting(DesignIdentityLink::getUserId, DesignIdentityLink::getGroupId, DesignIdentityLink::getType)
                .containsExactlyInAnyOrder(
                        tuple("kermit", null, "modeler"),
                        tuple(null, "muppets", "viewer"));
        // An unknown model id throws instead of returning an empty list.
        assertThatThrownBy(() -> designEngine.getModelService().findModelIdentityLinks("unknown"))
                .isInstanceOf(FlowableObjectNotFoundException.class);
    }

    @Test
    void resourcesOfPaletteDeployment() throws Exception {
        PaletteRepositoryService repositoryService = designEngine.getPaletteRepositoryService();
        // singleResult expects exactly one deployment with this name.
        PaletteDeployment deployment = repositoryService.createDeploymentQuery().deploymentName("SpringAutoDeployment").singleResult();

        // The process palette is found by name suffix, so any path prefix in the stored resource
        // name does not matter.
        String processPalette = repositoryService.getDeploymentResourceNames(deployment.getId()).stream()
                .filter(name -> name.endsWith("core.process.palette")).findFirst().orElseThrow();
        // try-with-resources closes both streams; the stored resource must match the classpath
        // copy byte for byte.
        try (InputStream stored = repositoryService.getResourceAsStream(deployment.getId(), processPalette);
                InputStream shipped = getClass().getResourceAsStream("/com/jalvibex/palette/core.process.palette")) {
            assertThat(stored).hasSameContentAs(shipped);
        }
        // A resource name that is not in the deployment throws not found.
        assertThatThrownBy(() -> repositoryService.getResourceAsStream(deployment.getId(), "missing.palette"))
                .isInstanceOf(FlowableObjectNotFoundException.class);
    }

    @Test
    void variablesOfComponentsInBoundContainerAreNested() {
        // The panel binds {{order}} and its child text binds {{address.street}}, which the
        // assertions expect to nest under the panel as order, address, street. The second text
        // binds {{$payload.name}}, expected as the top-level variable "name", so exactly two
        // top-level variables are asserted.
        String form = """
                {"resourceId": "form", "stencil": {"id": "XForm"}, "properties": {"id": "order-form"}, "childShapes": [
                  {"resourceId": "panel", "stencil": {"id": "Panel"}, "properties": {"value": "{{order}}"}, "childShapes": [
                    {"resourceId": "street", "stencil": {"id": "Text"}, "properties": {"value": "{{address.street}}"}, "childShapes": []}]},
                  {"resourceId": "name", "stencil": {"id": "Text"}, "properties": {"value": "{{$payload.name}}"}, "childShapes": []}]}
                """;
        Model model = designEngine.getModelService().createModelBuilder().key("order-form").type(ModelType.form)
                .tenantId("default").workspaceKey("ws").content(form).create();

        ModelVariableInfo info = designEngine.getModelService().createVariableExtractor().modelId(model.getId()).extract();

        assertThat(info.getVariables()).extracting(ModelVariableInfo.Variable::getName).containsExactlyInAnyOrder("order", "name");
        ModelVariableInfo.Variable order = info.getVariables().stream().filter(v -> "order".equals(v.getName())).findFirst().orElseThrow();
        // The container variable is expected to have type object, and the leaf street type string.
        assertThat(order.getType()).isEqualTo("object");
        // Takes the first nested variable of order, which the test expects to be address.
        ModelVariableInfo.Variable address = order.getVariables().iterator().next();
        assertThat(address.getName()).isEqualTo("address");
        assertThat(address.getVariables()).extracting(ModelVariableInfo.Variable::getName, ModelVariableInfo.Variable::getType)
                .containsExactly(tuple("street", "string"));
    }

    @Test
    void tagDifferingOnlyInCaseFromAKeptTagIsNotAddedTwice() {
        ModelService modelService = designEngine.getModelService();
        Model model = modelService.createModelBuilder().key("tagged").type(ModelType.bpmn).tenantId("default").workspaceKey("ws")
                .tags(List.of("casedTag")).create();

        // The first update keeps "casedTag" and adds "CasedTag", which differs only in case; the
        // second update clears all tags. A "casedTag" left over after clearing would mean a second
        // copy had been stored, so the count must be zero.
        modelService.createModelUpdateBuilder().modelId(model.getId()).updateUserId("admin").tags(List.of("casedTag", "CasedTag")).update();
        modelService.createModelUpdateBuilder().modelId(model.getId()).updateUserId("admin").tags(List.of()).update();

        assertThat(modelService.createModelTagQuery().name("casedTag").count()).isZero();
    }

    @Test
    void copyOfReferencedModelWithNumberedKeyGetsTheNextNumber() {
        ModelService modelService = designEngine.getModelService();
        // numbered1 exists before the clone, so its copy cannot reuse that key.
        modelService.createModelBuilder().key("numbered1").type(ModelType.dataDictionary).tenantId("default").workspaceKey("ws").create();
        // The content's typeRef names numbered1, making it a model referenced by this one.
        Model referencing = modelService.createModelBuilder().key("numberedUser").type(ModelType.dataDictionary).tenantId("default").workspaceKey("ws")
                .content("{\"types\": [{\"typeRef\": {\"modelKey\": \"numbered1\"}}]}").create();

        // cloneReferences also copies numbered1. Its key ends in 1, so the copy is expected under
        // numbered2, one higher, which the count checks.
        modelService.createModelCloner().cloneModelId(referencing.getId()).key("numberedUserCopy").cloneReferences().cloneModel();

        assertThat(modelService.createModelQuery().key("numbered2").count()).isOne();
    }
}
