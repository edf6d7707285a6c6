-- Database, user and tables that the server reads and writes (names as in lessonslearned.conf).
CREATE DATABASE IF NOT EXISTS lessonslearned CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'lessons'@'localhost' IDENTIFIED BY 'lessons';
GRANT ALL PRIVILEGES ON lessonslearned.* TO 'lessons'@'localhost';
USE lessonslearned;

CREATE TABLE IF NOT EXISTS process_events_queue (
	GUID VARCHAR(64) NOT NULL PRIMARY KEY,
	PROFILE_ID INT NOT NULL,
	LESSON_ID INT NULL,
	COMMENT_ID INT NULL,
	EVENT_TYPE VARCHAR(64) NOT NULL,
	ENTRY_DATE_TIME DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS profiles (
	ID INT NOT NULL PRIMARY KEY,
	STATUS VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS sessions (
	LOGIN_ID VARCHAR(64) NOT NULL,
	LOGIN_TYPE VARCHAR(32) NOT NULL
);

-- Lessons of profile 1: a tree under the upper root nodes 1 (public) and 2 (private).
-- C_C is the number of children, ROOTN the upper root node that the server writes back.
CREATE TABLE IF NOT EXISTS infobase_1 (
	ID INT NOT NULL PRIMARY KEY,
	PID INT NOT NULL,
	C_C INT NOT NULL DEFAULT 0,
	LABEL VARCHAR(255) NOT NULL,
	LESSON_BODY TEXT NULL,
	CREATED_ON DATETIME NOT NULL,
	LAST_UPDATE_ON DATETIME NOT NULL,
	ROOTN INT NULL
);

INSERT IGNORE INTO infobase_1 (ID, PID, C_C, LABEL, CREATED_ON, LAST_UPDATE_ON, ROOTN)
	VALUES (1, 0, 0, 'Public', NOW(), NOW(), 1), (2, 0, 0, 'Private', NOW(), NOW(), 2);
INSERT IGNORE INTO profiles (ID, STATUS) VALUES (1, 'ACTIVE');
