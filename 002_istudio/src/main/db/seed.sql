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
