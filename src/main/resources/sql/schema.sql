-- Tables the id generators in sacred.alliance.magic.module.id read and write (MariaDB).
-- DbMemoryIdGenerator.main issues ids for sacred_role.roleid.
CREATE TABLE IF NOT EXISTS sacred_role (
  roleid VARCHAR(64) NOT NULL PRIMARY KEY
);

-- SectionDbMemoryStringIdGenerator keeps the end of each reserved block here.
CREATE TABLE IF NOT EXISTS idgen_string_id (
  appId INT NOT NULL,
  serverId INT NOT NULL,
  endId BIGINT NOT NULL,
  PRIMARY KEY (appId, serverId)
);
