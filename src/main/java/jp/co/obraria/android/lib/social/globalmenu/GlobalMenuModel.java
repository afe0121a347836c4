/*
 * Plain holder for one global menu button's settings: the GLOBALMENU_NUMBER it belongs to, two int
 * IDs, a link with its label, and whether pressing it plays a sound. It has no logic or
 * validation. Values start as null, 0, null and false until the setters are called, and the
 * getters return exactly what was set.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import jp.co.obraria.android.lib.social.Consts.GLOBALMENU_NUMBER;

/**
 * GLOBALMENUのボタン1つに紐づくパラメータ．
 */
public class GlobalMenuModel {
	private GLOBALMENU_NUMBER managementId;
	private int resourceId;
	private int imageId;
	private String globalMenuLink;
	private String globalMenuLinkLabel;
	/**
	 * Read back through getPlaySoundMode, which uses the get form rather than is.
	 */
	private boolean playSoundMode;

	public GLOBALMENU_NUMBER getManagementId() {
		return managementId;
	}

	public void setManagementId(GLOBALMENU_NUMBER managementId) {
		this.managementId = managementId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getGlobalMenuLink() {
		return globalMenuLink;
	}

	public void setGlobalMenuLink(String globalMenuLink) {
		this.globalMenuLink = globalMenuLink;
	}

	public String getGlobalMenuLinkLabel() {
		return globalMenuLinkLabel;
	}

	public void setGlobalMenuLinkLabel(String globalMenuLinkLabel) {
		this.globalMenuLinkLabel = globalMenuLinkLabel;
	}

	public boolean getPlaySoundMode() {
		return playSoundMode;
	}

	public void setPlaySoundMode(boolean playSoundMode) {
		this.playSoundMode = playSoundMode;
	}
}
