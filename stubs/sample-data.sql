-- 演示数据, 与 stubs/devices.json 的设备对应 (先加载 src/main/resources/schema.sql)
DELETE FROM tb_organization; DELETE FROM tb_vehicle_model; DELETE FROM tb_vehicle; DELETE FROM tb_terminal;
DELETE FROM tb_vehicle_lost; DELETE FROM tb_remote_upgrade; DELETE FROM tb_send_command;
INSERT INTO tb_organization VALUES ('1', '0', '总公司', '1'), ('2', '1', '北京分公司', '1/2'), ('3', '1', '广州分公司', '1/3');
INSERT INTO tb_vehicle_model VALUES ('M1', '轻型货车'), ('M2', '乘用车');
INSERT INTO tb_vehicle VALUES ('V1', 'D1001', 'LBV00000000001001', '京A10001', '2', 'M1', NOW() - INTERVAL 10 DAY),
	('V2', 'D1002', 'LBV00000000001002', '粤A10002', '3', 'M2', NOW()),
	('V3', 'D1003', 'LBV00000000001003', '京A10003', '2', 'M1', NOW() - INTERVAL 30 DAY);
INSERT INTO tb_terminal VALUES ('T1', 'D1001', '2.3.0'), ('T2', 'D1002', NULL);
INSERT INTO tb_vehicle_lost (ID, DID) VALUES ('L1', 'D1001'), ('L3', 'D1003');
INSERT INTO tb_remote_upgrade (DID, FILE_NAME, FILE_SIZE, VERSION, MODEL, PROTOCOL_TYPE, VEHICLE_PROPERTY, RETRY_COUNT, CHARGE_UPGRADE)
	VALUES ('D1001', 'gb_v3.bin', 10240, '3', 'S', '1', '4', 3, '1'),
	('D1002', 'itr_v21.bin', 20480, 'V2.1', 'T', '2', '4', 3, '1'),
	('D1003', 'itr_v20.bin', 20480, 'V2.0', 'T', '2', '2', 3, '0');
INSERT INTO tb_send_command (ID, DID, PARAM, VALUE) VALUES ('C1', 'D1001', '133', '1'), ('C2', 'D1002', '128', 'LBV0000000000NEW2'),
	('C3', 'D1003', '128', 'LBV0000000000NEW3'), ('C4', 'D1001', '2', '60');
