create table ACT_DE_MODEL_RELATION (
    id varchar(255) not null,
    package_model_id varchar(255),
    parent_model_id varchar(255),
    model_id varchar(255),
    model_key varchar(255),
    model_type integer,
    relation_type varchar(255),
    workspace_id_ varchar(255),
    primary key (id)
);

create table FLW_DE_MODEL_RESOURCE (
    ID_ varchar(255) not null,
    NAME_ varchar(255),
    TYPE_ varchar(255),
    CREATION_TIME_ timestamp,
    CREATOR_ID_ varchar(255),
    UPDATE_TIME_ timestamp,
    UPDATER_ID_ varchar(255),
    MODEL_ID_ varchar(255),
    RESOURCE_BYTES_ blob,
    RESOURCE_TYPE_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_MODEL_TAG (
    ID_ varchar(255) not null,
    name varchar(255),
    TENANT_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_MODEL_STAR (
    ID_ varchar(255) not null,
    USER_ID_ varchar(255),
    MODEL_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_PACKAGE_REVISION (
    ID_ varchar(255) not null,
    KEY_ varchar(255),
    DESCRIPTION_ varchar(4000),
    CREATED_ timestamp,
    CREATED_BY_ varchar(255),
    EXPORT_BYTES_ blob,
    PACKAGE_ID_ varchar(255),
    WORKSPACE_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_MODEL_GENERATION (
    ID_ varchar(255) not null,
    REV_ integer,
    WORKSPACE_ID_ varchar(255),
    PACKAGE_ID_ varchar(255),
    NAME_ varchar(255),
    PROMPT_ clob,
    GENERATION_TYPE_ varchar(255),
    SCOPE_TYPE_ varchar(255),
    STATUS_ varchar(255),
    CREATED_ timestamp,
    LAST_UPDATED_ timestamp,
    primary key (ID_)
);

create table FLW_DE_MODEL_GENERATION_PART (
    ID_ varchar(255) not null,
    REV_ integer,
    MODEL_GENERATION_ID_ varchar(255),
    KEY_ varchar(255),
    NAME_ varchar(255),
    USER_PROMPT_ clob,
    SYSTEM_PROMPT_ clob,
    STATUS_ varchar(255),
    TYPE_ varchar(255),
    REFERENCE_SCOPE_KEY_ varchar(255),
    REFERENCE_SCOPE_TYPE_ varchar(255),
    RESPONSE_ clob,
    MODEL_CONTENT_ clob,
    PART_REFERENCE_ varchar(255),
    PART_COUNT_ integer,
    CREATED_ timestamp,
    LAST_UPDATED_ timestamp,
    primary key (ID_)
);

create table FLW_DE_DEPLOYMENT_SERVER (
    ID_ varchar(255) not null,
    SCOPE_ID_ varchar(255),
    SCOPE_TYPE_ varchar(255),
    NAME_ varchar(255),
    TENANT_ID_ varchar(255),
    DEPLOYMENT_TENANT_ID_ varchar(255),
    BASE_SERVER_ADDRESS_ varchar(4000),
    AUTHENTICATION_TYPE_ varchar(255),
    USER_INFO_ varchar(4000),
    SECRET_ varchar(4000),
    primary key (ID_)
);

create table FLW_DE_CLIENT_REGISTRATION (
    ID_ varchar(255) not null,
    REGISTRATION_KEY_ varchar(255),
    CLIENT_ID_ varchar(255),
    CLIENT_SECRET_ varchar(4000),
    CLIENT_NAME_ varchar(255),
    CLIENT_AUTH_METHOD_ varchar(255),
    SCOPES_ varchar(4000),
    ISSUER_URI_ varchar(4000),
    TOKEN_URI_ varchar(4000),
    TENANT_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_WORKSPACE (
    ID_ varchar(255) not null,
    REV_ integer,
    KEY_ varchar(255),
    TENANT_ID_ varchar(255),
    NAME_ varchar(255),
    DESCRIPTION_ varchar(4000),
    VISIBILITY_ varchar(255),
    SHARED_WORKSPACE_ID_ varchar(255),
    CREATED_AT_ timestamp,
    CREATED_BY_ varchar(255),
    UPDATED_AT_ timestamp,
    UPDATED_BY_ varchar(255),
    ALLOWED_PACKAGE_TYPE_ integer,
    primary key (ID_)
);

create table FLW_DE_TENANT (
    ID_ varchar(255) not null,
    REV_ integer,
    NAME_ varchar(255),
    DESCRIPTION_ varchar(4000),
    CREATED_AT_ timestamp,
    primary key (ID_)
);

create table FLW_DE_CC_PROJECT (
    ID_ varchar(255) not null,
    KEY_ varchar(255),
    NAME_ varchar(255),
    STATE_ varchar(255),
    UPLOADED_BUNDLE_HASH_ varchar(255),
    INSTALLED_BUNDLE_HASH_ varchar(255),
    DESCRIPTION_ varchar(4000),
    CREATE_DATE_ timestamp,
    INSTALLATION_DATE_ timestamp,
    APP_KEY_ varchar(255),
    WORKSPACE_KEY_ varchar(255),
    TENANT_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_CC_COMPONENT (
    ID_ varchar(255) not null,
    KEY_ varchar(255),
    PROJECT_ID_ varchar(255),
    NAME_ varchar(255),
    STATE_ varchar(255),
    XML_TAG_ varchar(255),
    VERSION_ varchar(255),
    SUPER_ID_ varchar(255),
    ICON_ clob,
    DESCRIPTION_ varchar(4000),
    CREATE_DATE_ timestamp,
    META_DATA_ clob,
    primary key (ID_)
);

create table FLW_DE_CC_RESOURCE (
    ID_ varchar(255) not null,
    PROJECT_ID_ varchar(255),
    BUNDLE_HASH_ varchar(255),
    NAME_ varchar(255),
    BYTES_ blob,
    primary key (ID_)
);

create table FLW_DE_CC_MODEL_RELATION (
    ID_ varchar(255) not null,
    MODEL_ID_ varchar(255),
    WORKSPACE_ID_ varchar(255),
    PROJECT_KEY_ varchar(255),
    CUSTOM_COMPONENT_KEY_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_PLUGIN (
    ID_ varchar(255) not null,
    REV_ integer,
    KEY_ varchar(255),
    NAME_ varchar(255),
    DESCRIPTION_ varchar(4000),
    VERSION_ varchar(255),
    MAJOR_VERSION_ integer,
    MINOR_VERSION_ integer,
    PATCH_VERSION_ integer,
    RELEASE_DATE_ timestamp,
    INSTALLATION_DATE_ timestamp,
    TENANT_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_PLUGIN_RESOURCE (
    ID_ varchar(255) not null,
    NAME_ varchar(255),
    BYTES_ blob,
    PLUGIN_ID_ varchar(255),
    REFERENCE_ varchar(255),
    REFERENCE_TYPE_ varchar(255),
    GENERATED_ boolean,
    primary key (ID_)
);

create table FLW_DE_PLUGIN_LINK (
    ID_ varchar(255) not null,
    PLUGIN_KEY_ varchar(255),
    PLUGIN_ID_ varchar(255),
    SCOPE_ID_ varchar(255),
    SCOPE_TYPE_ varchar(255),
    TENANT_ID_ varchar(255),
    USE_FIX_VERSION_ boolean,
    primary key (ID_)
);

create table FLW_DE_PLUGIN_MODEL_RELATION (
    ID_ varchar(255) not null,
    MODEL_ID_ varchar(255),
    WORKSPACE_ID_ varchar(255),
    PLUGIN_KEY_ varchar(255),
    REFERENCE_KEY_ varchar(255),
    REFERENCE_TYPE_ varchar(255),
    TYPE_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_USER (
    ID_ varchar(255) not null,
    FIRST_NAME_ varchar(255),
    LAST_NAME_ varchar(255),
    DISPLAY_NAME_ varchar(255),
    PWD_ varchar(255),
    EMAIL_ varchar(255),
    TENANT_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_PRIV_MAPPING (
    ID_ varchar(255) not null,
    PRIV_NAME_ varchar(255),
    USER_ID_ varchar(255),
    GROUP_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_TOKEN (
    ID_ varchar(255) not null,
    TOKEN_VALUE_ varchar(255),
    TOKEN_DATE_ timestamp,
    IP_ADDRESS_ varchar(255),
    USER_AGENT_ varchar(255),
    USER_ID_ varchar(255),
    TOKEN_DATA_ varchar(4000),
    primary key (ID_)
);

create table FLW_DE_ACCESS_TOKEN (
    ID_ varchar(255) not null,
    NAME_ varchar(255),
    DESCRIPTION_ varchar(4000),
    CREATION_TIME_ timestamp,
    EXPIRATION_TIME_ timestamp,
    USER_ID_ varchar(255),
    TENANT_ID_ varchar(255),
    TOKEN_VALUE_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_IDENTITY_INFO (
    ID_ varchar(255) not null,
    USER_ID_ varchar(255),
    TENANT_ID_ varchar(255),
    NAME_ varchar(255),
    VALUE_ varchar(4000),
    UPDATE_TIME_ timestamp,
    primary key (ID_)
);

create table FLW_DE_PALETTE_DEFINITION (
    ID_ varchar(255) not null,
    NAME_ varchar(255),
    KEY_ varchar(255),
    DESCRIPTION_ varchar(4000),
    SCOPE_TYPE_ varchar(255),
    VERSION_ integer,
    CATEGORY_ varchar(255),
    RESOURCE_NAME_ varchar(255),
    DEPLOYMENT_ID_ varchar(255),
    TENANT_ID_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_PALETTE_RESOURCE (
    ID_ varchar(255) not null,
    NAME_ varchar(255),
    DEPLOYMENT_ID_ varchar(255),
    RESOURCE_BYTES_ blob,
    GENERATED_ boolean,
    primary key (ID_)
);

create table FLW_DE_PALETTE_DEPLOYMENT (
    ID_ varchar(255) not null,
    NAME_ varchar(255),
    CATEGORY_ varchar(255),
    KEY_ varchar(255),
    TENANT_ID_ varchar(255),
    PARENT_DEPLOYMENT_ID_ varchar(255),
    DEPLOY_TIME_ timestamp,
    primary key (ID_)
);

create table FLW_DE_IDENTITY_LINK (
    ID_ varchar(255) not null,
    TYPE_ varchar(255),
    USER_ID_ varchar(255),
    GROUP_ID_ varchar(255),
    SCOPE_ID_ varchar(255),
    SCOPE_TYPE_ varchar(255),
    primary key (ID_)
);

create table FLW_DE_PROPERTY (
    NAME_ varchar(255) not null,
    VALUE_ varchar(4000),
    primary key (NAME_)
);

create table ACT_DE_MODEL (
    id varchar(255) not null,
    name varchar(400),
    model_key varchar(400),
    description varchar(4000),
    model_comment varchar(4000),
    created timestamp,
    created_by varchar(255),
    last_updated timestamp,
    last_updated_by varchar(255),
    version integer,
    model_type integer,
    model_sub_type_ varchar(255),
    model_svg_ clob,
    workspace_id_ varchar(255),
    palette_def_category_ varchar(255),
    palette_def_key_ varchar(255),
    visibility_ varchar(255),
    locked_by_ varchar(255),
    locked_at_ timestamp,
    template_ boolean,
    validation_status_ varchar(255),
    model_editor_json clob,
    thumbnail blob,
    primary key (id)
);

create table ACT_DE_MODEL_HISTORY (
    id varchar(255) not null,
    name varchar(400),
    model_key varchar(400),
    description varchar(4000),
    model_comment varchar(4000),
    created timestamp,
    created_by varchar(255),
    last_updated timestamp,
    last_updated_by varchar(255),
    version integer,
    model_type integer,
    model_sub_type_ varchar(255),
    model_svg_ clob,
    workspace_id_ varchar(255),
    palette_def_category_ varchar(255),
    palette_def_key_ varchar(255),
    model_editor_json clob,
    model_id varchar(255),
    removal_date timestamp,
    tags_json_ clob,
    primary key (id)
);

create table FLW_DE_MODEL_TAG_RELATION (
    ID_ varchar(255) not null,
    MODEL_TAG_ID_ varchar(255),
    MODEL_ID_ varchar(255),
    primary key (ID_)
);

create index FLW_IDX_DE_REL_PACKAGE on ACT_DE_MODEL_RELATION(package_model_id);
create index FLW_IDX_DE_REL_PARENT on ACT_DE_MODEL_RELATION(parent_model_id);
create index FLW_IDX_DE_REL_MODEL on ACT_DE_MODEL_RELATION(model_id);
create index FLW_IDX_DE_RESOURCE_MODEL on FLW_DE_MODEL_RESOURCE(MODEL_ID_);
create unique index FLW_IDX_DE_WORKSPACE_KEY on FLW_DE_WORKSPACE(TENANT_ID_, KEY_);
create index FLW_IDX_DE_IDENTITY_LINK_SCOPE on FLW_DE_IDENTITY_LINK(SCOPE_ID_, SCOPE_TYPE_);
create index FLW_IDX_DE_MODEL_KEY on ACT_DE_MODEL(workspace_id_, model_key, model_type);
create index FLW_IDX_DE_HISTORY_MODEL on ACT_DE_MODEL_HISTORY(model_id);
create index FLW_IDX_DE_TAG_REL_MODEL on FLW_DE_MODEL_TAG_RELATION(MODEL_ID_);
insert into FLW_DE_PROPERTY (NAME_, VALUE_) values ('design.schema.version', '77');
insert into FLW_DE_TENANT (ID_, REV_, CREATED_AT_) values ('default', 1, CURRENT_TIMESTAMP);
