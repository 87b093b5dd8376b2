/*
 * Builds one design engine on an in-memory H2 database and drives its persistence layer by
 * reflection. Each entity manager's entities are filled by setter parameter type, inserted in
 * pairs, read back and compared getter by getter, changed on one string property, then deleted.
 * Each data manager's own methods are called with sample arguments, and a call counts as failed
 * only when its cause chain holds a MyBatis PersistenceException or an SQLException. All database
 * work goes through execute, which wraps a lambda in a Command on the engine's command executor.
 * The static configuration and engine are set up once, before all tests, and are shared by every
 * test.
 */
package com.jalvibex.design.engine.impl.persistence;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.DesignEntityManagers;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignDataManagers;
import com.jalvibex.design.engine.impl.runtime.document.PackageDocumentResourceQueryImpl;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.ibatis.exceptions.PersistenceException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.persistence.entity.Entity;
import org.flowable.common.engine.impl.persistence.entity.EntityManager;
import org.flowable.common.engine.impl.persistence.entity.data.DataManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Builds the engine on in-memory H2 and walks every entity through its entity manager, so that a
 * missing statement, a wrong column or a broken query fails here.
 */
class DesignPersistenceTest {

    /** Setters without a column of their own, and the two columns that are only read on request. */
    static final Set<String> NOT_STORED = Set.of("setId", "setRevision", "setInserted", "setUpdated", "setDeleted", "setOriginalPersistentState",
            "setNew", "setStarred", "setTenantId:BaseModelEntityImpl", "setWorkspace", "setPackage", "setTags", "setTagsFromTagRelations",
            "setResources", "setRelationCount", "setModelTagName", "setPluginVersion", "setExportBytes", "setResponse");

    /**
     * 1700000000000 is a whole number of seconds, with zero milliseconds, so a column that drops
     * milliseconds still reads back equal; every Date setter gets this one value.
     */
    static final Date DATE = new Date(1700000000000L);

    /**
     * Set once in buildEngine. execute and the helpers read it, so no helper may run before
     * buildEngine.
     */
    static DesignEngineConfiguration configuration;
    static DesignEngine engine;

    @BeforeAll
    static void buildEngine() {
        // DB_CLOSE_DELAY=-1 keeps the data alive across the separate connections that
        // DriverManagerDataSource opens. The database name differs from the Spring test
        // configuration's, so the two never share tables.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:design;DB_CLOSE_DELAY=-1");
        configuration = new DesignEngineConfiguration();
        configuration.setDataSource(dataSource);
        configuration.setTransactionManager(new DataSourceTransactionManager(dataSource));
        // schemaIsCreatedWithItsVersion depends on the schema being created while the engine is
        // built.
        configuration.setDatabaseSchemaUpdate(DesignEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
        engine = configuration.buildDesignEngine();
    }

    @AfterAll
    static void closeEngine() {
        // Only the engine is closed. With DB_CLOSE_DELAY=-1 the H2 database stays until the JVM
        // ends.
        engine.close();
    }

    @Test
    void schemaIsCreatedWithItsVersion() {
        // Reads the schema version property by its id inside a command and expects exactly "77".
        String version = execute(c -> configuration.getDataManagers().getDesignPropertyDataManager().findById("design.schema.version").getValue());
        assertThat(version).isEqualTo("77");
    }

    @Test
    void everyEntityIsInsertedReadUpdatedAndDeleted() throws Exception {
        // getMethods also returns inherited public methods such as getClass, so the name pattern
        // keeps only the entity manager getters.
        for (Method getter : DesignEntityManagers.class.getMethods()) {
            if (!getter.getName().matches("get.*EntityManager")) {
                continue;
            }
            // The unchecked cast lets each manager be handled as a manager of plain Entity,
            // whatever its real entity type.
            EntityManager<Entity> entityManager = (EntityManager<Entity>) getter.invoke(configuration.getEntityManagers());
            // Two of a kind in one command take the bulk insert.
            List<Entity> inserted = execute(c -> List.of(insertFilled(entityManager, 1), insertFilled(entityManager, 2)));
            // Indexes 1 and 2 give the two rows different strings, numbers and bytes. Only the
            // second entity is checked from here on.
            Entity entity = inserted.get(1);
            // The lookup runs in a later command than the insert, so the values are read back from
            // the database.
            Entity loaded = execute(c -> entityManager.findById(entity.getId()));
            // Compares each stored property of the loaded entity with the inserted one; the label
            // names the entity class and getter when a value differs.
            for (Method setter : storedSetters(entity)) {
                Method readMethod = readMethod(entity, setter);
                assertThat(readMethod.invoke(loaded)).as(entity.getClass().getSimpleName() + "." + readMethod.getName())
                        .isEqualTo(readMethod.invoke(entity));
            }

            // Only entities whose persistent state is a Map get the update check. It changes the
            // first String property that appears in that map, skipping setVersion, and
            // findFirst().orElseThrow() fails the test when no such property exists.
            if (loaded.getPersistentState() instanceof Map<?, ?> state) {
                Method setter = storedSetters(entity).stream()
                        .filter(s -> s.getParameterTypes()[0] == String.class && state.containsKey(property(s)) && !s.getName().equals("setVersion"))
                        .findFirst().orElseThrow();
                // The setter runs on an entity loaded in this command, and no update call is made;
                // the test expects the command to write the change back on its own.
                execute(c -> invoke(setter, entityManager.findById(entity.getId()), "changed"));
                // Reloading in a new command shows whether "changed" reached the database.
                assertThat(readMethod(entity, setter).invoke(execute(c -> entityManager.findById(entity.getId())))).isEqualTo("changed");
            }

            // The entity is looked up and deleted in the same command; the lambda returns null
            // only because a Command must yield a result.
            execute(c -> {
                entityManager.delete(entityManager.findById(entity.getId()));
                return null;
            });
            // After the delete command, the same id must find nothing.
            Entity deleted = execute(c -> entityManager.findById(entity.getId()));
            assertThat(deleted).as(entity.getClass().getSimpleName()).isNull();
        }
    }

    @Test
    void everyDataManagerLookupRunsItsStatement() throws Exception {
        // Failures are collected rather than asserted at once, so one run reports every broken
        // statement.
        List<String> failures = new ArrayList<>();
        for (Method getter : DesignDataManagers.class.getMethods()) {
            if (!getter.getName().matches("get.*DataManager")) {
                continue;
            }
            Object dataManager = getter.invoke(configuration.getDataManagers());
            // getDeclaredMethods returns only the methods declared on the getter's return type,
            // not methods it inherits.
            for (Method method : getter.getReturnType().getDeclaredMethods()) {
                Object[] arguments;
                try {
                    // arguments throws a RuntimeException, such as newQuery's
                    // IllegalStateException, when it cannot build a sample; that method is then
                    // skipped.
                    arguments = arguments(method, dataManager);
                } catch (RuntimeException e) {
                    continue; // no sample for this parameter type
                }
                try {
                    execute(c -> invoke(method, dataManager, arguments));
                } catch (RuntimeException e) {
                    // Walks the whole cause chain. Exceptions without a MyBatis or JDBC cause,
                    // such as the engine rejecting a sample argument, are not counted as failures.
                    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                        if (cause instanceof PersistenceException || cause instanceof java.sql.SQLException) {
                            failures.add(getter.getReturnType().getSimpleName() + "." + method.getName() + ": " + e);
                            break;
                        }
                    }
                }
            }
        }
        assertThat(failures).isEmpty();
    }

    @Test
    void modelQueryPagesModelsWithTagsAndReadsLiquibaseContentAsText() {
        DesignEntityManagers managers = configuration.getEntityManagers();
        // One command creates a workspace with tenant "acme" and one tag named "approved". It then
        // adds a bpmn model with a JSON object as content and a liquibase model with a text node
        // as content, and links each model to the tag.
        String workspaceId = execute(c -> {
            WorkspaceEntity workspace = managers.getWorkspaceEntityManager().create();
            workspace.setKey("paging");
            workspace.setTenantId("acme");
            managers.getWorkspaceEntityManager().insert(workspace);
            ModelTagEntity tag = managers.getModelTagEntityManager().create();
            tag.setName("approved");
            managers.getModelTagEntityManager().insert(tag);
            for (ModelType type : List.of(ModelType.bpmn, ModelType.liquibase)) {
                ModelEntity model = managers.getModelEntityManager().create();
                model.setKey(type.name());
                model.setName(type.name());
                model.setModelType(type);
                model.setWorkspace(workspace);
                model.setModelJsonNode(type == ModelType.bpmn ? JsonNodeFactory.instance.objectNode().put("a", 1) : TextNode.valueOf("<changeLog/>"));
                managers.getModelEntityManager().insert(model);
                ModelTagRelationEntity relation = managers.getModelTagRelationEntityManager().create();
                relation.setModelId(model.getId());
                relation.setModelTagId(tag.getId());
                managers.getModelTagRelationEntityManager().insert(relation);
            }
            return workspace.getId();
        });

        // Sorted by name ascending, the models are "bpmn" then "liquibase". listPage(1, 1) skips
        // one row and takes one, so only "liquibase" remains. includeModelStarInfoFor only adds
        // the star lookup to the SQL, since no stars exist.
        List<Model> models = engine.getModelService().createModelQuery().workspaceId(workspaceId).tenantId("acme").includeContent().includeTags()
                .includeModelStarInfoFor("kermit").orderByName().asc().listPage(1, 1);
        assertThat(models).singleElement().satisfies(model -> {
            assertThat(model.getModelType()).isEqualTo(ModelType.liquibase);
            // The liquibase content must come back as the same text node, not as parsed JSON.
            assertThat(model.getModelJsonNode()).isEqualTo(TextNode.valueOf("<changeLog/>"));
            assertThat(model.getTags()).extracting(ModelTag::getName).containsExactly("approved");
            assertThat(model.getWorkspaceKey()).isEqualTo("paging");
        });
        // Every criterion of the resource query is set, so its full SQL runs; no resources were
        // inserted, so the result must be empty.
        List<?> resources = execute(c -> managers.getModelResourceEntityManager()
                .findModelResourcesByQueryCriteria(new PackageDocumentResourceQueryImpl("x", null).name("x").searchText("x").includeBytes()));
        assertThat(resources).isEmpty();
    }

    /**
     * Fills each stored setter according to its parameter type. For index 2, "version" gets
     * "1.2.2", another string property such as "name" gets "name-2", ints get 2 and bytes get {1,
     * 2]. Any other type gets the JSON object {"index":2}. It inserts without opening a command,
     * so callers run it inside execute.
     */
    static Entity insertFilled(EntityManager<Entity> entityManager, int index) {
        Entity entity = entityManager.create();
        for (Method setter : storedSetters(entity)) {
            Class<?> type = setter.getParameterTypes()[0];
            Object value;
            if (type == String.class) {
                value = property(setter).equals("version") ? "1.2." + index : property(setter) + "-" + index;
            } else if (type == Date.class) {
                value = DATE;
            } else if (type == int.class || type == Integer.class) {
                value = index;
            } else if (type == boolean.class) {
                value = true;
            } else if (type == byte[].class) {
                value = new byte[] { 1, (byte) index };
            } else if (type == ModelType.class) {
                value = ModelType.form;
            } else if (type == PackageType.class) {
                value = PackageType.app;
            } else {
                value = JsonNodeFactory.instance.objectNode().put("index", index);
            }
            invoke(setter, entity, value);
        }
        entityManager.insert(entity);
        return entity;
    }

    /**
     * Keeps public one-argument set methods, unless NOT_STORED lists the method name or
     * "name:DeclaringClassSimpleName". For example, setTenantId is dropped only where
     * BaseModelEntityImpl declares it.
     */
    static List<Method> storedSetters(Entity entity) {
        return Arrays.stream(entity.getClass().getMethods())
                .filter(m -> m.getName().startsWith("set") && m.getParameterCount() == 1)
                .filter(m -> !NOT_STORED.contains(m.getName()) && !NOT_STORED.contains(m.getName() + ":" + m.getDeclaringClass().getSimpleName()))
                .toList();
    }

    /**
     * Strips "set" and tries "get" and then "is", so boolean properties are found. It throws
     * NoSuchMethodException when neither exists.
     */
    static Method readMethod(Object entity, Method setter) throws NoSuchMethodException {
        String name = setter.getName().substring(3);
        try {
            return entity.getClass().getMethod("get" + name);
        } catch (NoSuchMethodException e) {
            return entity.getClass().getMethod("is" + name);
        }
    }

    /**
     * Lowercases only the first character after "set": "setModelKey" gives "modelKey".
     */
    static String property(Method setter) {
        return Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
    }

    /**
     * Sample arguments. An entity comes from the manager's create method, a query from its own create
     * method (or constructor) with every criterion set that can be combined, so that each criterion's
     * SQL runs.
     */
    static Object[] arguments(Method method, Object dataManager) {
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            Type generic = method.getGenericParameterTypes()[i];
            // This is true only for a parameterized parameter whose first type argument is
            // ModelType, such as a collection of ModelType; a raw type is a Class here, so it
            // gives false.
            boolean ofModelTypes = generic instanceof ParameterizedType p && p.getActualTypeArguments()[0] == ModelType.class;
            if (type == String.class) {
                arguments[i] = "x";
            } else if (type == Map.class) {
                arguments[i] = Map.of(ModelType.bpmn, List.of("x"));
            } else if (Iterable.class.isAssignableFrom(type)) {
                arguments[i] = ofModelTypes ? List.of(ModelType.bpmn) : type == Set.class ? Set.of("x") : List.of("x");
            } else if (type == ModelType.class) {
                arguments[i] = ModelType.bpmn;
            } else if (type == PackageType.class) {
                arguments[i] = PackageType.app;
            } else if (type == boolean.class) {
                arguments[i] = false;
            } else if (type == int.class || type == Integer.class) {
                arguments[i] = 1;
            } else if (type == Date.class) {
                arguments[i] = DATE;
            } else if (dataManager instanceof DataManager<?> manager && type.isInstance(manager.create())) {
                arguments[i] = manager.create();
            } else {
                // Otherwise the parameter is treated as a query. The first no-argument method on
                // the data manager that returns the type supplies it; if none does, newQuery
                // builds it.
                Object query = Arrays.stream(dataManager.getClass().getMethods())
                        .filter(m -> m.getParameterCount() == 0 && type.isAssignableFrom(m.getReturnType())).findFirst()
                        .map(m -> invoke(m, dataManager))
                        .orElseGet(() -> newQuery(type));
                for (Method criterion : type.getMethods()) {
                    // A criterion is a method that returns the query type. Methods returning
                    // Object are excluded because Object is assignable from every type. Ordering,
                    // setters and the listed include options are left unset. Each criterion's
                    // arguments come from this same method, with no data manager.
                    if (criterion.getReturnType().isAssignableFrom(type) && criterion.getReturnType() != Object.class
                            && !criterion.getName().matches("orderBy.*|asc|desc|direction|set.*|include.*Workspace.*|includeShared.*|onlyMainModels")) {
                        try {
                            invoke(criterion, query, arguments(criterion, null));
                        } catch (RuntimeException e) {
                            // criteria that exclude each other
                        }
                    }
                }
                arguments[i] = query;
            }
        }
        return arguments;
    }

    /**
     * The query gets a null command executor. It only carries criteria and is handed to the data
     * manager, never run by itself.
     */
    static Object newQuery(Class<?> type) {
        try {
            return type.getConstructor(CommandExecutor.class).newInstance((Object) null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setAccessible lets methods found by getDeclaredMethods be called even if they are not
     * public. A runtime exception thrown by the target is rethrown as it is, so callers can
     * inspect its cause chain; anything else is wrapped.
     */
    static Object invoke(Method method, Object target, Object... arguments) {
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            throw e.getCause() instanceof RuntimeException runtimeException ? runtimeException : new RuntimeException(e);
        }
    }

    /**
     * The method reference adapts the function to a Command, and each call runs as its own command
     * on the engine's executor.
     */
    static <T> T execute(Function<org.flowable.common.engine.impl.interceptor.CommandContext, T> function) {
        return configuration.getCommandExecutor().execute((Command<T>) function::apply);
    }
}
