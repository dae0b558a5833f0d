-- Repository database of the studio (PostgreSQL). Only the columns that the queries use.

-- Repository and studio options (XMatrix.getRepOption, PortalMap, OptionService).
CREATE TABLE MTX_OPTION (
    OPTION_CODE   VARCHAR(100) PRIMARY KEY,
    OPTION_VALUE  VARCHAR(4000)
);

-- Common codes by group (e.g. SD-SKIN).
CREATE TABLE MTX_COMM_CODE (
    GROUP_CODE  VARCHAR(50)  NOT NULL,
    CODE        VARCHAR(50)  NOT NULL,
    CODE_NAME   VARCHAR(200),
    SORT_SEQ    INTEGER DEFAULT 0,
    PRIMARY KEY (GROUP_CODE, CODE)
);

-- Images stored under the report path.
CREATE TABLE MTX_IMAGE_FILE (
    IMAGE_CODE   VARCHAR(100) PRIMARY KEY,
    IMAGE_NAME   VARCHAR(200),
    FOLDER_CODE  VARCHAR(100),
    SAVE_NAME    VARCHAR(200),
    DEL_YN       CHAR(1) DEFAULT 'N'
);

-- Data-source connections (DBMS_PWD is written with com.gallarel.common.Crypt).
CREATE TABLE MTX_DBMS (
    DBMS_CODE   VARCHAR(50) PRIMARY KEY,
    PRODUCT_NO  INTEGER NOT NULL,
    DBMS_UID    VARCHAR(100),
    DBMS_PWD    VARCHAR(400),
    DBMS_URL    VARCHAR(400),
    ATTRIBUTE2  VARCHAR(50)
);
