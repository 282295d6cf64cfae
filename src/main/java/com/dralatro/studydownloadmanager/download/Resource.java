/*
 * Serializable bean of resource fields as received from an interface, plus local download state.
 * Every String setter ignores null or empty input and trims anything else, so a field keeps its
 * earlier value or its default (null, or the "暂无信息" placeholder) until a non-empty value arrives.
 * getDownloadUrl and getLocalSaveUrl combine these fields into a download path and a local path.
 */
package com.dralatro.studydownloadmanager.download;

import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.AppConfig;

import java.io.Serializable;

public class Resource implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 是否选中
	 */
	private boolean isSelect = false;

	public boolean getSelect() {
		return this.isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	/**
	 * 接口资源ID
	 */
	private int ID = -1;

	@SuppressWarnings("unused")
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	/**
	 * 接口书名
	 */
	private String BookName;

	public String getBookName() {
		return BookName;
	}

	/**
	 * Same pattern as the other String setters here: null or "" leaves the old value, so no setter
	 * can clear a field, while "  x " is stored as "x" and "   " is stored as "".
	 */
	public void setBookName(String bookName) {
		if (bookName == null || bookName.isEmpty()) {
			return;
		}
		this.BookName = bookName.trim();
	}

	/**
	 * 接口年级
	 */
	private String ClassId;

	public String getClassId() {
		return ClassId;
	}

	public void setClassId(String classId) {
		if (classId == null || classId.isEmpty()) {
			return;
		}
		this.ClassId = classId.trim();
	}

	/**
	 * 接口学科
	 */
	private String Subject = "暂无信息";

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		if (subject == null || subject.isEmpty()) {
			return;
		}
		this.Subject = subject.trim();
	}

	/**
	 * 接口出版社
	 */
	private String PubCompany = "暂无信息";

	public String getPubCompany() {
		return PubCompany;
	}

	public void setPubCompany(String pubCompany) {
		if (pubCompany == null || pubCompany.isEmpty()) {
			return;
		}
		this.PubCompany = pubCompany.trim();
	}

	/**
	 * 接口出版信息
	 */
	private String PubInfo = "暂无信息";

	@SuppressWarnings("unused")
	public String getPubInfo() {
		return PubInfo;
	}

	public void setPubInfo(String pubInfo) {
		if (pubInfo == null || pubInfo.isEmpty()) {
			return;
		}
		this.PubInfo = pubInfo.trim();
	}

	/**
	 * 接口老师
	 */
	private String Teacher = "暂无信息";

	@SuppressWarnings("unused")
	public String getTeacher() {
		return Teacher;
	}

	public void setTeacher(String teacher) {
		if (teacher == null || teacher.isEmpty()) {
			return;
		}
		this.Teacher = teacher.trim();
	}

	/**
	 * 接口更新时间
	 */
	private String UpTime;

	public String getUpTime() {
		return UpTime;
	}

	public void setUpTime(String upTime) {
		if (upTime == null || upTime.isEmpty()) {
			return;
		}
		this.UpTime = upTime.trim();
	}

	/**
	 * 接口文件名
	 */
	private String FileName;

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		this.FileName = fileName.trim();
	}

	/**
	 * 接口文件大小
	 */
	private String FileSize;

	public String getFileSize() {
		// A null size is replaced in the field itself by "0" on first read, so this getter never
		// returns null. The size stays a string, and parsing it is left to callers.
		if (FileSize == null) {
			FileSize = "0";
		}
		return FileSize;
	}


	public void setFileSize(String fileSize) {
		if (fileSize == null || fileSize.isEmpty()) {
			return;
		}
		this.FileSize = fileSize.trim();
	}

	/**
	 * 接口文件签名
	 */
	private String Hash;

	public String getHash() {
		return Hash;
	}

	public void setHash(String hash) {
		if (hash == null || hash.isEmpty()) {
			return;
		}
		this.Hash = hash.trim();
	}

	/**
	 * 接口机型序号
	 */
	private int MachineStyle;

	public int getMachineStyle() {
		return MachineStyle;
	}

	/**
	 * Integer setters store any value with no filtering; unset integer fields read as 0.
	 */
	public void setMachineStyle(int machineStyle) {
		this.MachineStyle = machineStyle;
	}

	/**
	 * 接口系列序号
	 */
	private int MacDirStyle;

	public int getMacDirStyle() {
		return MacDirStyle;
	}

	public void setMacDirStyle(int macDirStyle) {
		this.MacDirStyle = macDirStyle;
	}

	/**
	 * 接口云平台路径
	 */
	private String ResPath;

	@SuppressWarnings("unused")
	public String getResPath() {
		return ResPath;
	}

	public void setResPath(String resPath) {
		if (resPath == null || resPath.isEmpty()) {
			return;
		}
		this.ResPath = resPath.trim();
	}

	/**
	 * 接口本地保存路径
	 */
	private String LocalPath;

	public String getLocalPath() {
		return LocalPath;
	}

	public void setLocalPath(String localPath) {
		if (localPath == null || localPath.isEmpty()) {
			return;
		}
		this.LocalPath = localPath.trim();
	}

	/**
	 * 接口是否有资源信息
	 */
	private int HasWebInfo;

	@SuppressWarnings("unused")
	public int getHasWebInfo() {
		return HasWebInfo;
	}

	public void setHasWebInfo(int hasWebInfo) {
		this.HasWebInfo = hasWebInfo;
	}

	/**
	 * 接口资源信息
	 */
	private String ResInfo;

	@SuppressWarnings("unused")
	public String getResInfo() {
		return ResInfo;
	}

	public void setResInfo(String resInfo) {
		if (resInfo == null || resInfo.isEmpty()) {
			return;
		}
		ResInfo = resInfo.trim();
	}

	/**
	 * 接口书目分类一级
	 */
	private String Layer1;

	@SuppressWarnings("unused")
	public String getLayer1() {
		return Layer1;
	}

	public void setLayer1(String layer1) {
		if (layer1 == null || layer1.isEmpty()) {
			return;
		}
		Layer1 = layer1.trim();
	}

	/**
	 * 接口书目分类二级
	 */
	private String Layer2;

	@SuppressWarnings("unused")
	public String getLayer2() {
		return Layer2;
	}

	public void setLayer2(String layer2) {
		if (layer2 == null || layer2.isEmpty()) {
			return;
		}
		Layer2 = layer2.trim();
	}

	/**
	 * 接口书目分类三级
	 */
	private String Layer3;

	@SuppressWarnings("unused")
	public String getLayer3() {
		return Layer3;
	}

	public void setLayer3(String layer3) {
		if (layer3 == null || layer3.isEmpty()) {
			return;
		}
		Layer3 = layer3.trim();
	}

	/**
	 * 接口书目分类四级
	 */
	private String Layer4;

	public String getLayer4() {
		return Layer4;
	}

	public void setLayer4(String layer4) {
		if (layer4 == null || layer4.isEmpty()) {
			return;
		}
		Layer4 = layer4.trim();
	}

	/**
	 * 接口书目分类五级
	 */
	private String Layer5;

	@SuppressWarnings("unused")
	public String getLayer5() {
		return Layer5;
	}

	public void setLayer5(String layer5) {
		if (layer5 == null || layer5.isEmpty()) {
			return;
		}
		Layer5 = layer5.trim();
	}

	/**
	 * 接口书目分类六级
	 */
	private String Layer6;

	@SuppressWarnings("unused")
	public String getLayer6() {
		return Layer6;
	}

	public void setLayer6(String layer6) {
		if (layer6 == null || layer6.isEmpty()) {
			return;
		}
		Layer6 = layer6.trim();
	}

	/**
	 * 接口书目分类七级
	 */
	private String Layer7;

	@SuppressWarnings("unused")
	public String getLayer7() {
		return Layer7;
	}

	public void setLayer7(String layer7) {
		if (layer7 == null || layer7.isEmpty()) {
			return;
		}
		Layer7 = layer7.trim();
	}

	/**
	 * 接口书目分类八级
	 */
	private String Layer8;

	@SuppressWarnings("unused")
	public String getLayer8() {
		return Layer8;
	}

	public void setLayer8(String layer8) {
		if (layer8 == null || layer8.isEmpty()) {
			return;
		}
		Layer8 = layer8.trim();
	}

	/**
	 * 获取云平台下载路径
	 * 
	 * @return url
	 */
	public String getDownloadUrl() {
		// Null if either part is missing. Otherwise the first character of ResPath is dropped,
		// backslashes become slashes, and the file name is appended with no added separator:
		// "\books\math\" and "a.pdf" give "books/math/a.pdf".
		if (getResPath() == null || getFileName() == null) {
			return null;
		} else {
			return getResPath().substring(1).replace('\\', '/') + getFileName();
		}
	}

	/**
	 * 获取本地保存路径
	 * 
	 * @return local url
	 */
	public String getLocalSaveUrl() {
		String saveUrl = getLocalPath();
		// 92 is the char code of a backslash. Everything up to and including the first backslash
		// is cut off, so "D:\books\a" becomes "books\a" and then "books/a". LocalPath must have
		// been set before this call.
		int idx = saveUrl.indexOf(92);
		if (idx != -1) {
			saveUrl = saveUrl.substring(idx + 1);
		}

		// The base directory comes from StudyService.devicePath for the current
		// AppConfig.savePathMode, joined to the remainder with '/'.
		return StudyService.devicePath.getPathByMode(AppConfig.savePathMode) + '/' + saveUrl.replace('\\', '/');
	}

	@Override
	public String toString() {
		return ID + "@" + BookName;
	}

	/**
	 * 下载状态
	 */
	private int downloadState = -1;

	@SuppressWarnings("unused")
	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * 已下载进度
	 */
	private int downloadSize = 0;

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	/**
	 * 文件真实大小
	 */
	private int trueFileSize = 0;

	public int getTrueFileSize() {
		return trueFileSize;
	}

	public void setTrueFileSize(int trueFileSize) {
		this.trueFileSize = trueFileSize;
	}

}
