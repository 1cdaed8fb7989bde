/*
 * Serializable bean for one app entry in a list, holding its display, download, version, package,
 * local-install and selection fields with plain getters and setters, plus a toString that prints
 * every field. No serialVersionUID is declared, so the serialization runtime derives one from the
 * class structure, and adding, removing or retyping a field changes it. Instances serialized
 * before such a change then fail to deserialize.
 */
package com.velvitix.assistant.model;

import java.io.Serializable;

/**
 * 应用列表消息
 * @ClassName: AppParse 
 */
public class AppParse implements Serializable{
	
	/**
	 * 应用id
	 */
	private long id;
	
	/**
	 * 应用头像URL
	 */
	private String icon;
	
	/**
	 * 应用名称
	 */
	private String name;
	
	/**
	 * 副标题
	 */
	private String subname;
	
	/**
	 * 应用大小
	 */
	private long appSize;
	
	/**
	 * 下载次数
	 */
	private int downloadTimes;
	/**
	 * 基础下载次数
	 */
	private int downLoadBase;
	
	/**
	 * 等级
	 */
	private int stars;
	
	/**
	 * 消费类型
	 */
	private int CostType;
	
	/**
	 * 应用下载URL
	 */
	private String url;
	
	/**
	 * 是否安装标志
	 */
	private int installStat;
	
	/**
	 * 应用类型
	 */
	private String typeName;
	
	/**
	 * 应用推荐人数
	 */
	private int recommNum;
	
	/**
	 * 应用不推荐人数
	 */
	private int unRecommNum;
	
	/**
	 * 应用版本号
	 */
	private String version;
	
	
	/**
	 * 应用是否置顶标志
	 */
	private boolean showTop;
	
	/**
	 * Unlike the other fields this one is protected, so subclasses and classes in this package can
	 * set it directly without going through setVersionCode. It is an int held next to the string
	 * version, and no method here links the two.
	 */
	protected int versionCode;
	
	/**
	 * 应用包名
	 */
	private String packageName;
	
	/**
	 * 应用更新日期
	 */
	private String updateDate;
	
	/**
	 * 应用当前版本
	 */
	private String currentVersion;
	
	/**
	 * 应用更新内容
	 */
	private String updateRemark;
	
	/**
	 * 应用安装成功要检测的本地地址
	 */
	private String localUrl;
	
	/**
	 * 应用安装成功要检测的本地大小
	 */
	private long localSize;
	
	/**
	 * Free-form string with no rules applied. It is only stored, returned and printed by toString.
	 */
	private String system;
	
	/**
	 * 作者
	 */
	private String author;

	/**
	 * Starts false on every new instance. Since it is not transient, it is written and restored
	 * along with the other fields when the object is serialized.
	 */
	private boolean isChecked = false;
	
	 /**
	  * Boolean accessors use the "is" prefix, so bean tools see this as property "checked". The
	  * same holds for isShowTop as property "showTop".
	  */
	 public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isShowTop() {
		return showTop;
	}

	public void setShowTop(boolean showTop) {
		this.showTop = showTop;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public long getLocalSize() {
		return localSize;
	}

	public void setLocalSize(long localSize) {
		this.localSize = localSize;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubname() {
		return subname;
	}

	public void setSubname(String subname) {
		this.subname = subname;
	}

	/**
	 * Kept as a long, so sizes beyond the int range fit. No unit is fixed here.
	 */
	public long getAppSize() {
		return appSize;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	/**
	 * The download count and the base count below are stored separately. Nothing in this class
	 * adds them together, so any displayed total must be computed by the caller.
	 */
	public int getDownloadTimes() {
		return downloadTimes;
	}

	public void setDownloadTimes(int downloadTimes) {
		this.downloadTimes = downloadTimes;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	/**
	 * The backing field starts with a capital letter. The setter writes it without "this." because
	 * the parameter is spelled costType, so the names do not clash.
	 */
	public int getCostType() {
		return CostType;
	}

	public void setCostType(int costType) {
		CostType = costType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Kept as an int flag, not a boolean. Its values are not checked or defined here.
	 */
	public int getInstallStat() {
		return installStat;
	}

	public void setInstallStat(int installStat) {
		this.installStat = installStat;
	}

	public int getRecommNum() {
		return recommNum;
	}

	public void setRecommNum(int recommNum) {
		this.recommNum = recommNum;
	}

	public int getUnRecommNum() {
		return unRecommNum;
	}

	/**
	 * Recommend and not-recommend counts are independent ints. No ratio or total is derived from
	 * them in this class.
	 */
	public void setUnRecommNum(int unRecommNum) {
		this.unRecommNum = unRecommNum;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getUpdateRemark() {
		return updateRemark;
	}

	public void setUpdateRemark(String updateRemark) {
		this.updateRemark = updateRemark;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public int getDownLoadBase() {
		return downLoadBase;
	}

	public void setDownLoadBase(int downLoadBase) {
		this.downLoadBase = downLoadBase;
	}

	/**
	 * Lists all fields by concatenation, so a null string field prints as "null" instead of
	 * throwing. showTop and isChecked come last, out of declaration order. A field added to the
	 * class must be added here by hand.
	 */
	@Override
	public String toString(){
		return "AppParse [id=" + id + ", icon=" + icon + ", name=" + name + ", subname=" + subname + ", appSize=" + appSize + ", downloadTimes=" + downloadTimes + ", downLoadBase=" + downLoadBase + ", stars=" + stars
			+ ", CostType=" + CostType + ", url=" + url + ", installStat=" + installStat + ", typeName=" + typeName + ", recommNum=" + recommNum + ", unRecommNum=" + unRecommNum + ", version=" + version
			+ ", versionCode=" + versionCode + ", packageName=" + packageName + ", updateDate=" + updateDate + ", currentVersion=" + currentVersion + ", updateRemark=" + updateRemark
			+ ", localUrl=" + localUrl + ", localSize=" + localSize + ", system=" + system + ", author=" + author + ", showTop=" + showTop + ", isChecked=" + isChecked + "]";
	}
}
