/*
 * Singleton holder for two Google-service entry points whose bodies are empty, so calling them has
 * no effect.
 */
package com.tortetro.anysdk.handler;

import android.app.Activity;

/**
 * 谷歌服务
 *
 */
public class NxGoogle {
	public static NxGoogle getInstance(){
		return NxGooglesSelf.INSTANCE;
	}
	//谷歌统计
	public void GoogleReportAchievement(String string){
		
	}
	//谷歌成就
	public void GoogleShowAchievement(Activity activity){
		
	}
	private static class NxGooglesSelf {
		private static final NxGoogle INSTANCE = new NxGoogle();
	}
}
