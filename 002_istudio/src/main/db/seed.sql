-- Seed data of the repository database.

INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES
    ('STUDIO_SKIN_VER', 'default'),
    ('STUDIO_ADM_SKIN_VER', 'default'),
    ('STUDIO_ACTIVE_VER', '1'),
    ('STUDIO_META_SERVICE_TYPE', '0');

INSERT INTO MTX_COMM_CODE (GROUP_CODE, CODE, CODE_NAME, SORT_SEQ) VALUES
    ('SD-SKIN', 'default', 'Default', 1),
    ('SD-SKIN', 'blue', 'Blue', 2),
    ('SD-SKIN', 'dark', 'Dark', 3);

-- Portlets of group MAIN: P01 granted to ADMIN, P02 to department D001, P03 to user group GRP1 (ADMIN), P04 to department D999 only.
INSERT INTO MTX_PORTLET (PORTLET_ID, GROUP_CODE, PORTLET_NAME, SORT_SEQ) VALUES
    ('P01', 'MAIN', 'Sales', 1),
    ('P02', 'MAIN', 'Orders', 2),
    ('P03', 'MAIN', 'Stock', 3),
    ('P04', 'MAIN', 'Payroll', 4);
INSERT INTO MTX_PORTLET_AUTH (PORTLET_ID, AUTH_TYPE, AUTH_CODE) VALUES
    ('P01', 'U', 'ADMIN'),
    ('P02', 'D', 'D001'),
    ('P03', 'G', 'GRP1'),
    ('P04', 'D', 'D999');
INSERT INTO MTX_USER_GROUP (USER_GROUP_CODE, USER_CODE) VALUES ('GRP1', 'ADMIN');

-- Reports: module scripts and report catalog on; report RPT_RO readable but not writable through department D001.
INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES ('AUD_MODULE_VERSION', '1'), ('REPORT_CATALOG_VERSION', '1');
INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, MODULE_CODE) VALUES ('RPT_RO', 'Read only', 'F001', 1, 'F001/RPT_RO.mtsd', 'SD');
INSERT INTO MTX_AUTHORITY (SUBJECT_CODE, REPORT_CODE, SUBJECT_TYPE, AUTH_TYPE, AUTHORITY_NO) VALUES ('D001', 'RPT_RO', 'D0', 'R0', 1);

-- Report datasets: data source SAMPLE = this same database (password '' written with Crypt), its sample table, templates, layouts, languages, dictionary.
INSERT INTO MTX_DBMS (DBMS_CODE, PRODUCT_NO, DBMS_UID, DBMS_PWD, DBMS_URL, DBMS_DESC) VALUES
    ('SAMPLE', 31, 'postgres', 'vBbFeOoFtLopFm47WaWKsA', 'jdbc:postgresql://127.0.0.1:5432/' || current_database() || '?stringtype=unspecified', 'Sample data');
INSERT INTO SAMPLE_SALES (REGION, PRODUCT, YEAR, AMOUNT, QTY) VALUES
    ('East', 'A', '2023', 100, 10),
    ('East', 'A', '2024', 120, 12),
    ('East', 'B', '2023', 80, 8),
    ('East', 'B', '2024', 90, 9),
    ('West', 'A', '2023', 150, 15),
    ('West', 'A', '2024', 160, 16),
    ('West', 'B', '2023', 70, 7),
    ('West', 'B', '2024', 75, 5),
    ('North', 'A', '2024', 50, 5),
    ('North', 'B', '2024', 40, 4);
INSERT INTO MTX_TEMPLATE (TEMPLATE_CODE, TEMPLATE_NAME, MODULE_CODE, SORT_SEQ) VALUES
    ('TPL01', 'Sales summary', 'SD', 1),
    ('TPL02', 'Blank grid', 'SD', 2),
    ('TPL03', 'Meta view', 'MV', 3);
INSERT INTO MTX_LAYOUT (LAYOUT_CODE, LAYOUT_NAME, SORT_SEQ) VALUES
    ('LAY01', 'One column', 1),
    ('LAY02', 'Two columns', 2);
INSERT INTO MTX_LANG (LANG_CODE, LANG_NAME, LANG_IDX) VALUES
    ('ko', 'Korean', 1),
    ('en', 'English', 2);
INSERT INTO MTX_LANG_DICT (DICTIONARY_OBJECT_CODE, MODULE_CODE, COMMENTS1, COMMENTS2) VALUES
    ('SD.BTN.RUN', 'SD', '실행', 'Run'),
    ('SD.BTN.SAVE', 'SD', '저장', 'Save'),
    ('MA.MENU.HOME', 'MA', '홈', 'Home'),
    ('MV.MENU.META', 'MV', '메타', 'Meta');

-- Meta views: meta-cube and iBIG stand-ins (stubs/) on this machine, data source SAMPLE_EXT read by the connector stand-in, folders and meta-view reports (MV_SECRET only for department D999, SD_SALES another module).
INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES ('METACUBEURL', 'http://127.0.0.1:18081/MetaView'), ('IBIGURL', 'http://127.0.0.1:18082/ibig');
INSERT INTO MTX_DBMS (DBMS_CODE, PRODUCT_NO, DBMS_UID, DBMS_PWD, DBMS_URL, DBMS_DESC, CLASS_NAME) VALUES
    ('SAMPLE_EXT', 53, 'postgres', 'vBbFeOoFtLopFm47WaWKsA', 'jdbc:postgresql://127.0.0.1:5432/' || current_database() || '?stringtype=unspecified', 'Sample data through a connector', 'stubs.connector.SampleConnector');
INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, PARENT_FOLDER_CODE, FOLDER_SEQ) VALUES
    ('F100', 'Meta views', 'ROOT', 1),
    ('F110', 'Regional', 'F100', 1);
INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, MODULE_CODE) VALUES
    ('MV_REGION', 'Sales by region', 'F100', 1, 'F100/MV_REGION.mtv', 'MV'),
    ('MV_PRODUCT', 'Amount by product', 'F100', 2, 'F100/MV_PRODUCT.mtv', 'M0'),
    ('MV_SECRET', 'Payroll view', 'F100', 3, 'F100/MV_SECRET.mtv', 'MV'),
    ('SD_SALES', 'Sales studio report', 'F100', 4, 'F100/SD_SALES.mtsd', 'SD');
INSERT INTO MTX_AUTHORITY (SUBJECT_CODE, REPORT_CODE, SUBJECT_TYPE, AUTH_TYPE, AUTHORITY_NO) VALUES
    ('ADMIN', 'MV_REGION', 'U0', 'R0', 3),
    ('D001', 'MV_PRODUCT', 'D0', 'R0', 1),
    ('D999', 'MV_SECRET', 'D0', 'R0', 3),
    ('ADMIN', 'SD_SALES', 'U0', 'R0', 3);

-- OLAP: engine in process ('none'; HTTP mode: the URL of an Olap.maf), the report that owns the sample cube's cache.
INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES ('OLAP_DAEMON', 'none');
INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, MODULE_CODE) VALUES ('RPT_OLAP', 'Sales cube', 'F001', 2, 'F001/RPT_OLAP.mtsd', 'SD');
