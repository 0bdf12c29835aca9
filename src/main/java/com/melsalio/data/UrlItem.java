/*
 * Pairs a URL string with a title as an adapter item; both are mutable strings, and like the other
 * adapter items it reports 0 for both id and view type.
 */
package com.melsalio.data;

import com.melsalio.listener.IAdapterItem;

public class UrlItem implements IAdapterItem {

	private String urlName;
	private String urlTitle;

	public String getUrlName() {
		return urlName;
	}

	public void setUrlName(String urlName) {
		this.urlName = urlName;
	}

	public String getUrlTitle() {
		return urlTitle;
	}

	public void setUrlTitle(String urlTitle) {
		this.urlTitle = urlTitle;
	}

	public UrlItem(String urlName, String urlTitle) {
		this.urlName = urlName;
		this.urlTitle = urlTitle;
	}

	public UrlItem() {
	}

	@Override
	public long getItemId() {
		return 0;
	}

	@Override
	public int getItemViewType() {
		return 0;
	}

}
