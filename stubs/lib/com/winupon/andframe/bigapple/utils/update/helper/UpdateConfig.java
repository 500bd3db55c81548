// Stand-in for com.winupon.andframe.bigapple.utils.update.helper.UpdateConfig (bigapple library): the update settings.
package com.winupon.andframe.bigapple.utils.update.helper;

public class UpdateConfig {

	private String apkUrl;
	private String savePath;
	private String saveFileName;
	private String updateTitle = "软件版本更新";
	private String updateText = "有最新的软件包，请下载更新！";
	private String positiveBtnText = "下载";
	private String negativeBtnText = "以后再说";
	private String progressText = "正在下载更新";

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}

	public String getUpdateTitle() {
		return updateTitle;
	}

	public void setUpdateTitle(String updateTitle) {
		this.updateTitle = updateTitle;
	}

	public String getUpdateText() {
		return updateText;
	}

	public void setUpdateText(String updateText) {
		this.updateText = updateText;
	}

	public String getPositiveBtnText() {
		return positiveBtnText;
	}

	public void setPositiveBtnText(String positiveBtnText) {
		this.positiveBtnText = positiveBtnText;
	}

	public String getNegativeBtnText() {
		return negativeBtnText;
	}

	public void setNegativeBtnText(String negativeBtnText) {
		this.negativeBtnText = negativeBtnText;
	}

	public String getProgressText() {
		return progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}
}
