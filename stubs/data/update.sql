-- The newer catalogue on the stand-in update server: the shipped one plus these rows.
INSERT INTO ResData VALUES (100, '语文八年级上册', '初中二年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文八年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B100');
