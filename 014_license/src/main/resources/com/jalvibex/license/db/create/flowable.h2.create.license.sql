create table FLW_LIC_PROPERTY (
    NAME_ varchar(64) not null,
    VALUE_ varchar(300),
    primary key (NAME_)
);

insert into FLW_LIC_PROPERTY (NAME_, VALUE_) values ('license.schema.version', '5');

create table FLW_LIC_LICENSE (
    ID_ varchar(255) not null,
    RESOURCE_BYTES_ longvarbinary,
    CREATION_TIME_ timestamp,
    primary key (ID_)
);

create table FLW_LIC_USER_LOGIN (
    USER_ID_ varchar(255) not null,
    TENANT_ID_ varchar(255),
    TIMESTAMP_ timestamp not null,
    APPLICATION_ varchar(255)
);

create table FLW_LIC_INSTANCE_COUNT (
    TENANT_ID_ varchar(255),
    TIMESTAMP_ timestamp not null,
    COUNT_ bigint,
    SCOPE_TYPE_ varchar(255),
    SCOPE_SUB_TYPE_ varchar(255),
    SIGNATURE_ varchar(4000),
    APPLICATION_ varchar(255)
);
