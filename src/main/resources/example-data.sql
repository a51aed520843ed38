-- Data of the example run: host apps, entity objects, persons, contracts and schedule; the user init
-- template and micro-service config; annex migration tools; data clear strategies.
INSERT INTO t_bos_devportal_bizapp VALUES ('hrmp', 'hrmp', 'HR');
INSERT INTO t_bos_entityobject VALUES ('bos_user', 'bos_user', '用户', 'hrmp');
INSERT INTO t_hric_micconfig (fid, fnumber, fname, fimplementname, fappscope, fapprel, fregion, fqueuename, fhandleclass)
    VALUES (1, 'user', '用户', '示例方案', 'bos_user', 'hrmp', 'hrmp', 'hric_testbiz_queue',
    'kd.hrmp.hric.bussiness.service.mq.HricTestBizBaseDemoServiceImpl');
INSERT INTO t_hric_initinducttp (fid, fnumber, fname, fintermediatetable, fentityobjscope, funiquestring, fgroupfield)
    VALUES (10, 'user_tp', '用户引入模板', 'hric_userinitmidtable', 'bos_user', 'number', '');
INSERT INTO t_hric_initinducttp_tree (fentryid, fid, fseq, fpid, fentitynumber, fnumberalias, fimportprop, fisimport, fistablehead)
    VALUES (11, 10, 1, 0, 'bos_user', '', '', FALSE, TRUE), (12, 10, 2, 11, 'number', 'number', '', TRUE, FALSE),
    (13, 10, 3, 11, 'name', 'name', '', TRUE, FALSE);
INSERT INTO t_hric_migrationtools (fid, fnumber, ftransfertype, fensembletype, fdischemenumber, fpersonapi, fbizapi)
    VALUES (20, 'headpic', 'A', 'isc_service_flow', 'headpic_scheme', 'hrmp_hrpi_IPersonAnnexService_listPersons',
    'hrmp_hrpi_IPersonAnnexService_saveHeadPic'),
    (21, 'contract', 'B', 'isc_api', 'contract_scheme', 'hrmp_hlcm_IContractAnnexService_listContracts',
    'hrmp_hlcm_IContractAnnexService_saveContractFile');
INSERT INTO t_hrpi_person VALUES (101, 'E001', '张三', NULL), (102, 'E002', '李四', NULL);
INSERT INTO t_hlcm_contract (fid, fnumber, fempnumber, fname, fprotocoltype)
    VALUES (201, 'C001', 'E001', '张三', 'labor'), (202, 'C002', 'E002', '李四', 'labor');
INSERT INTO t_sch_schedule VALUES (301, 'hric_dataclear_SKDP_S', '每天 02:00 执行');
INSERT INTO t_hric_dataclearstrategy VALUES (401, 'days30', '30天', 'A', 30, NULL), (402, 'keep1', '保留1条', 'B', NULL, 1);
