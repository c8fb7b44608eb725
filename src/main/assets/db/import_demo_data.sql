-- Demo data import, run by DataBase.importDemoDataFromAsset through createUnit.
-- %1 is the path of the unpacked demo database (demoData.db); its RawData rows become
-- RawData_demo, the table DataBase reads in demo mode.
-- createUnit splits on every semicolon and drops whole "--" lines only.
ATTACH DATABASE '%1' AS demo;
DROP TABLE IF EXISTS [RawData_demo];
CREATE TABLE [RawData_demo] (
	[DateTime] INTEGER NOT NULL,
	[DateTimeText] varchar(16),
	[ProducedEnergy] REAL NOT NULL,
	[ProducedPower] REAL NULL,
	[WithdrawnEnergyF1] REAL NOT NULL,
	[WithdrawnEnergyF2] REAL NOT NULL,
	[WithdrawnEnergyF3] REAL NOT NULL,
	[WithdrawnPower] REAL NOT NULL,
	[IntakedEnergy] REAL NOT NULL,
	[IntakedPower] REAL NOT NULL,
	[ConsumedEnergyF1] REAL NOT NULL,
	[ConsumedEnergyF2] REAL NOT NULL,
	[ConsumedEnergyF3] REAL NOT NULL,
	[ConsumedPower] REAL NOT NULL,
	[Alarm1] INTEGER,
	[Alarm2] INTEGER,
	[Status] REAL NOT NULL,
	[AccEnergyPos] REAL NULL,
	[AccEnergyNeg] REAL NULL,
	[AccPower] REAL NULL);
INSERT INTO [RawData_demo] SELECT * FROM demo.[RawData];
DETACH DATABASE demo
