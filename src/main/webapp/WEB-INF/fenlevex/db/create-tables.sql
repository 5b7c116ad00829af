-- Tables of the shipped dbms BLDs (WEB-INF/bld/system, WEB-INF/bld/sample/dbms).
-- fenlevex.db.DbPoolService (property initSqlFile) runs the statements, each ending with a semicolon,
-- on the default datasource at start, skipping those whose object already exists (so no semicolon in comments).

-- BLD index: system/bld/insert, system/bld/delete, system/bld/list (corelogic.spi.admin.DbmsBldManager)
CREATE TABLE FX_BLD (
	BLD_ID VARCHAR(200) NOT NULL PRIMARY KEY,
	NAME VARCHAR(200),
	BLD_TYPE VARCHAR(20),
	DESCRIPTION VARCHAR(1000),
	WRITER VARCHAR(100),
	SQL_INFO VARCHAR(4000),
	CRUD_INFO VARCHAR(100)
);

-- error and delay log: system/msg/insertLog (WebpageErrorEventListener, ProcessDelayEventListener with recordDb)
CREATE TABLE FX_MSG_LOG (
	SERVER_ID VARCHAR(50),
	TS_DATE CHAR(8),
	TS_TIME CHAR(6),
	LOG_TYPE CHAR(1),
	TITLE VARCHAR(200),
	MSG VARCHAR(2000),
	TS TIMESTAMP,
	CLIENT_IP VARCHAR(50)
);

-- sample items: sample/dbms/itemInsert, sample/dbms/itemList, sample/dbms/itemCount
CREATE TABLE FX_SAMPLE_ITEM (
	ID INT NOT NULL PRIMARY KEY,
	NAME VARCHAR(100)
);

CREATE PROCEDURE FX_SAMPLE_ITEM_COUNT(IN NAME_PREFIX VARCHAR(100), OUT CNT INT)
	LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA
	EXTERNAL NAME 'fenlevex.db.SampleProcedure.countItem';

-- sitemap and layout profile rows of a site (ELEMENT_TP sitemap, layout, device): system/sitemap/sitemapSelect,
-- sitemapTransform, layoutSelect, layoutTransform (coreview.menu.dao.XmlDbMenuDao, coreview.layout.dao.XmlDbDao)
CREATE TABLE FX_SITE_ELEMENT (
	SITE_ID VARCHAR(100) NOT NULL,
	ELEMENT_TP VARCHAR(20) NOT NULL,
	ELEMENT_ID VARCHAR(100) NOT NULL,
	ELEMENT_PID VARCHAR(100),
	ELEMENT_SEQ INT,
	ELEMENT_NM VARCHAR(200),
	ELEMENT_TEXT VARCHAR(1000),
	JSON VARCHAR(8000),
	PRIMARY KEY (SITE_ID, ELEMENT_TP, ELEMENT_ID)
);
