-- Stand-in host platform tables (entity objects, apps, users, persons, contracts, schedules) for the embedded H2 database.
DROP ALL OBJECTS;
CREATE TABLE t_bos_entityobject (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fbizappid VARCHAR(64));
CREATE TABLE t_bos_devportal_bizapp (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255));
CREATE TABLE t_bos_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fenable VARCHAR(1));
CREATE TABLE t_hrpi_person (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fheadsculpture VARCHAR(512));
CREATE TABLE t_hlcm_contract (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fempnumber VARCHAR(64), fname VARCHAR(255),
    fprotocoltype VARCHAR(64), ffileid VARCHAR(512), ffilename VARCHAR(255), fextname VARCHAR(32), ffilesize BIGINT);
CREATE TABLE t_sch_schedule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), ftxtdesc VARCHAR(512));
