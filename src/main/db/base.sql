-- The shipped catalogue: StudyService copies the db made from this file (asset base.db)
-- to {filesDir}/.base.tm on its first start. DbHelper reads ResData by column position.
CREATE TABLE ResData (ID INTEGER, BookName TEXT, ClassId TEXT, Subject TEXT, PubCompany TEXT,
    PubInfo TEXT, Teacher TEXT, UpTime TEXT, FileName TEXT, FileSize TEXT, Hash TEXT,
    MachineStyle INTEGER, MacDirStyle INTEGER, ResPath TEXT, LocalPath TEXT, HasWebInfo INTEGER,
    ResInfo TEXT, Layer1 TEXT, Layer2 TEXT, Layer3 TEXT, Layer4 TEXT, Layer5 TEXT, Layer6 TEXT,
    Layer7 TEXT, Layer8 TEXT);
CREATE TABLE dslcfg (sectionname TEXT, identname TEXT, valuename TEXT);
-- Both servers are the stand-in server of stubs/ on this machine.
INSERT INTO dslcfg VALUES ('ResServer', 'http://127.0.0.1:18321/', '1');
INSERT INTO dslcfg VALUES ('DBUpdateServer', 'http://127.0.0.1:18321/', '1');
INSERT INTO ResData VALUES (1, '语文一年级上册', '小学一年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文一年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B001');
INSERT INTO ResData VALUES (2, '语文一年级下册', '小学一年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文一年级下册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B002');
INSERT INTO ResData VALUES (3, '数学一年级上册', '小学一年级', '数学', '北京师范大学出版社', '2016年版', '示例教师', '2017-03-01', '数学一年级上册.zip', '297', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B003');
INSERT INTO ResData VALUES (4, '数学一年级下册', '小学一年级', '数学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '数学一年级下册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B004');
INSERT INTO ResData VALUES (5, '英语一年级上册', '小学一年级', '英语', '江苏教育出版社', '2016年版', '示例教师', '2017-03-01', '英语一年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\英语', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B005');
INSERT INTO ResData VALUES (6, '语文二年级上册', '小学二年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文二年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B006');
INSERT INTO ResData VALUES (7, '数学二年级上册', '小学二年级', '数学', '北京师范大学出版社', '2016年版', '示例教师', '2017-03-01', '数学二年级上册.txt', '149', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B007');
INSERT INTO ResData VALUES (8, '英语二年级上册', '小学二年级', '英语', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '英语二年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\英语', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B008');
INSERT INTO ResData VALUES (9, '语文三年级上册', '小学三年级', '语文', '江苏教育出版社', '2016年版', '示例教师', '2017-03-01', '语文三年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B009');
INSERT INTO ResData VALUES (10, '数学三年级上册', '小学三年级', '数学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '数学三年级上册.ptd', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B010');
INSERT INTO ResData VALUES (11, '英语三年级上册', '小学三年级', '英语', '北京师范大学出版社', '2016年版', '示例教师', '2017-03-01', '英语三年级上册.txt', '149', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\英语', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B011');
INSERT INTO ResData VALUES (12, '科学三年级上册', '小学三年级', '科学', '人民教育出版社、北京出版社', '2017年版', '示例教师', '2017-03-01', '科学三年级上册.txt', '161', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\科学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B012');
INSERT INTO ResData VALUES (13, '语文四年级上册', '小学四年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文四年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B013');
INSERT INTO ResData VALUES (14, '数学四年级上册', '小学四年级', '数学', '江苏教育出版社', '2016年版', '示例教师', '2017-03-01', '数学四年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B014');
INSERT INTO ResData VALUES (15, '语文五年级上册', '小学五年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文五年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B015');
INSERT INTO ResData VALUES (16, '数学五年级同步视频', '小学五年级', '数学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '数学五年级同步视频.mp4', '3145728', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B016');
INSERT INTO ResData VALUES (17, '语文六年级上册', '小学六年级', '语文', '北京师范大学出版社', '2016年版', '示例教师', '2017-03-01', '语文六年级上册.txt', '149', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B017');
INSERT INTO ResData VALUES (18, '数学六年级上册', '小学六年级', '数学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '数学六年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B018');
INSERT INTO ResData VALUES (19, '语文七年级上册', '初中一年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文七年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\语文', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B019');
INSERT INTO ResData VALUES (20, '物理八年级上册', '初中二年级', '物理', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '物理八年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\物理', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B020');
INSERT INTO ResData VALUES (21, '化学九年级上册', '初中三年级', '化学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '化学九年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\化学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B021');
INSERT INTO ResData VALUES (22, '数学高一必修一', '高中一年级', '数学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '数学高一必修一.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G300\同步课本\数学', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B022');
INSERT INTO ResData VALUES (23, '历史七年级上册', '初中一年级', '历史', '北京师范大学出版社', '2016年版', '示例教师', '2017-03-01', '历史七年级上册.txt', '149', NULL, 1, 1, '\res\tongbu\', 'G50\同步课本\历史', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B023');
INSERT INTO ResData VALUES (24, '地理七年级上册', '初中一年级', '地理', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '地理七年级上册.txt', '143', NULL, 1, 1, '\res\tongbu\', 'G50\同步课本\地理', 0, NULL, '同步课本', NULL, NULL, NULL, NULL, NULL, NULL, 'B024');
INSERT INTO ResData VALUES (30, '语文一年级上册点读', '小学一年级', '语文', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '语文一年级上册点读.prd', '149', NULL, 1, 1, '\res\diandu\', 'G300\课本点读\语文', 0, NULL, '课本点读', NULL, NULL, NULL, NULL, NULL, NULL, 'B030');
INSERT INTO ResData VALUES (31, '英语一年级上册点读', '小学一年级', '英语', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '英语一年级上册点读.ftm', '149', NULL, 1, 1, '\res\diandu\', 'G300\课本点读\英语', 0, NULL, '课本点读', NULL, NULL, NULL, NULL, NULL, NULL, 'B031');
INSERT INTO ResData VALUES (32, '数学二年级上册点读', '小学二年级', '数学', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '数学二年级上册点读.prd', '149', NULL, 1, 1, '\res\diandu\', 'G300\课本点读\数学', 0, NULL, '课本点读', NULL, NULL, NULL, NULL, NULL, NULL, 'B032');
INSERT INTO ResData VALUES (40, '英语三年级全解', '小学三年级', '英语', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '英语三年级全解.ftm', '143', NULL, 1, 1, '\res\quanjie\', 'G300\英语全解\英语', 0, NULL, '英语全解', NULL, NULL, NULL, NULL, NULL, NULL, 'B040');
INSERT INTO ResData VALUES (41, '英语四年级全解', '小学四年级', '英语', '人民教育出版社', '2017年版', '示例教师', '2017-03-01', '英语四年级全解.ptd', '143', NULL, 1, 1, '\res\quanjie\', 'G300\英语全解\英语', 0, NULL, '英语全解', NULL, NULL, NULL, NULL, NULL, NULL, 'B041');
INSERT INTO ResData VALUES (50, '儿歌合集', '学前一年级', '音乐', '少年儿童出版社', '2015年版', '示例教师', '2017-03-01', '儿歌合集.zip', '484', NULL, 1, 1, '\res\paipaigu\', 'G300\拍拍鼓\音乐', 0, NULL, '拍拍鼓', NULL, NULL, NULL, NULL, NULL, NULL, 'B050');
INSERT INTO ResData VALUES (60, '小红帽', '学前一年级', '故事', '少年儿童出版社', '2015年版', '示例教师', '2017-03-01', '小红帽.sty', '131', NULL, 1, 1, '\res\gushi\', 'G300\趣味故事\故事', 0, NULL, '趣味故事', NULL, NULL, NULL, NULL, NULL, NULL, 'B060');
INSERT INTO ResData VALUES (70, '小歌手曲库', '学前二年级', '音乐', '少年儿童出版社', '2015年版', '示例教师', '2017-03-01', '小歌手曲库.zip', '511', NULL, 1, 1, '\res\gechang\', 'G300\小歌手\音乐', 0, NULL, '小歌手', NULL, NULL, NULL, NULL, NULL, NULL, 'B070');
