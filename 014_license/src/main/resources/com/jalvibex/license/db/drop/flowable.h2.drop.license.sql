drop table if exists FLW_LIC_INSTANCE_COUNT;
drop table if exists FLW_LIC_USER_LOGIN;
drop table if exists FLW_LIC_LICENSE;
drop table if exists FLW_LIC_PROPERTY;
