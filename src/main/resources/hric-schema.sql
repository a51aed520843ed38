-- Tables of the HR initialization center (entity hric_x lives in t_hric_x, property p in column fp;
-- remarks: 'ref:E' references entity E, 'entry:E.key' holds entry rows, 'mulbasedata:E.key:R' multi references).
CREATE TABLE t_hric_baseconfig (fid BIGINT PRIMARY KEY, fnumber VARCHAR(128), fvalue VARCHAR(2000));
CREATE TABLE t_hric_exectask (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), ftaskstatus VARCHAR(1), foperatetype VARCHAR(32),
    ftaskinfo CLOB, fbatchnumber BIGINT, fcount INT, fpid BIGINT DEFAULT 0, ftaskstarttime TIMESTAMP, ftaskendtime TIMESTAMP,
    flastretrytime TIMESTAMP, fretrytime INT DEFAULT 0, fmidtableids CLOB, fresult VARCHAR(255), fresult_tag CLOB);
CREATE TABLE t_hric_exectaskcallback (fid BIGINT PRIMARY KEY, fcallbackhandle VARCHAR(255));
CREATE TABLE t_hric_micconfig (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fimplementname VARCHAR(255),
    fappscope VARCHAR(64) COMMENT 'ref:bos_entityobject', fapprel VARCHAR(64) COMMENT 'ref:bos_devportal_bizapp',
    fregion VARCHAR(64), fqueuename VARCHAR(128), fhandleclass VARCHAR(255), fenable VARCHAR(1) DEFAULT '1');
CREATE TABLE t_hric_initinducttp (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fintermediatetable VARCHAR(64),
    fentityobjscope VARCHAR(64) COMMENT 'ref:bos_entityobject', funiquestring VARCHAR(512), fgroupfield VARCHAR(512),
    fenable VARCHAR(1) DEFAULT '1');
CREATE TABLE t_hric_initinducttp_tree (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fpid BIGINT DEFAULT 0,
    fentitynumber VARCHAR(64), fnumberalias VARCHAR(64), fimportprop VARCHAR(64), fisimport BOOLEAN DEFAULT FALSE,
    fistablehead BOOLEAN DEFAULT FALSE, fgroupfield VARCHAR(64));
COMMENT ON TABLE t_hric_initinducttp_tree IS 'entry:hric_initinducttp.treeentryentity';
CREATE TABLE t_hric_userinitmidtable (fid BIGINT PRIMARY KEY, fhrictaskid BIGINT, finitstatus VARCHAR(1), finiterrormsg VARCHAR(2000),
    fhricmodifydate TIMESTAMP, fhricbizid VARCHAR(64), fnumber VARCHAR(64));
CREATE TABLE t_hric_userinitmidtable_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(16), fname VARCHAR(255));
CREATE TABLE t_hric_migrationtools (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fisensemble VARCHAR(1), ftransfertype VARCHAR(1),
    fimplementname VARCHAR(255), fpersonservertype VARCHAR(64), fbizdataservertype VARCHAR(64), fensembletype VARCHAR(64),
    fdischeme VARCHAR(64), fpersonapi VARCHAR(255), fbizapi VARCHAR(255), fdischemenumber VARCHAR(64), fentityobject VARCHAR(64));
CREATE TABLE t_hric_perheadpicinit (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fnumber VARCHAR(64), finitstatus VARCHAR(1),
    fcontractnumber VARCHAR(64), fcontractid BIGINT, ferrormsg VARCHAR(255), ferrormsg_tag CLOB, ffilepath VARCHAR(512),
    fbatchnumber BIGINT, fcreator BIGINT, fmodifier BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE t_hric_contractinit (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fcontractnumber VARCHAR(64),
    fcontracttype VARCHAR(64), fcontractid BIGINT, finitstatus VARCHAR(1), ferrormsg VARCHAR(255), ferrormsg_tag CLOB,
    ffilepath VARCHAR(512), ffilename VARCHAR(255), ffilesize BIGINT, fbatchnumber BIGINT, fcreator BIGINT, fmodifier BIGINT,
    fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE t_hric_dataclearstrategy (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fstrategytype VARCHAR(1),
    fdays INT, fkeepcount INT);
CREATE TABLE t_hric_dataclear (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fenable VARCHAR(1) DEFAULT '1',
    fstrategy BIGINT COMMENT 'ref:hric_dataclearstrategy');
CREATE TABLE t_hric_dataclearentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fentityobject VARCHAR(64), fdatefield VARCHAR(64));
COMMENT ON TABLE t_hric_dataclearentry IS 'entry:hric_dataclear.entryentity';
CREATE TABLE t_hric_dataclearlog (fid BIGINT PRIMARY KEY, fdataclear BIGINT COMMENT 'ref:hric_dataclear', fcleartime TIMESTAMP);
CREATE TABLE t_hric_dataclearlogentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fdataclearentryid BIGINT,
    fentityobject VARCHAR(64), fclearcount INT);
COMMENT ON TABLE t_hric_dataclearlogentry IS 'entry:hric_dataclearlog.entryentity';
CREATE TABLE t_hric_implitem (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(255), fenable VARCHAR(1) DEFAULT '1',
    fbizsubarea BIGINT, flistseq INT, fcategory VARCHAR(1), fbelongimplitem BIGINT COMMENT 'ref:hric_implitem', fentityobject VARCHAR(64));
CREATE TABLE t_hric_implitemgroup (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
COMMENT ON TABLE t_hric_implitemgroup IS 'mulbasedata:hric_implitem.implitemgroup:hric_implitem';
CREATE TABLE t_hric_implrelation (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fimplitem BIGINT COMMENT 'ref:hric_implitem',
    fentityobject VARCHAR(64), fenable VARCHAR(1) DEFAULT '1');
