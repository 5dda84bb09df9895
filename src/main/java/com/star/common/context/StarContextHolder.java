/*
 * Keeps one app id per thread in a ThreadLocal behind one shared instance; remove clears it, so a
 * reused pooled thread starts with none.
 */
package com.star.common.context;

/**
 * Holds the current thread's app id.
 */
public class StarContextHolder {
	private static final StarContextHolder instance = new StarContextHolder();
	private final ThreadLocal<String> appId = new ThreadLocal<String>();

	public static StarContextHolder getInstance() {
		return instance;
	}

	public void putAppId(String appId) {
		this.appId.set(appId);
	}

	public String getAppId() {
		return appId.get();
	}

	public void remove() {
		appId.remove();
	}
}
