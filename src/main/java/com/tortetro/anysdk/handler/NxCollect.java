/*
 * Forwards game lifecycle and progress events to the NxAppsFlyer singleton. Some events are
 * filtered through boolean flags in a private SharedPreferences file, so each one-time milestone
 * is reported once per install. Tutorial completion, first VIP level and registration each read a
 * flag, report only while it is false, and then set and commit it. Registration takes the account
 * from NxPlatform, so it reports whatever the last login stored there. Role creation and ad events
 * accept their input and do nothing.
 */
package com.tortetro.anysdk.handler;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.tortetro.anysdk.third.NxAppsFlyer;

/**
 * 数据收集
 *
 */
public class NxCollect {
	/**
	 * The holder class below creates the single instance lazily, and the JVM's class
	 * initialization guarantees it is created only once.
	 */
	public static NxCollect getInstance(){
		return NxCollectSelf.INSTANCE;
	}
	//Application创建
	public void CollectApplicationOnCreate(Application application)
	{
		NxAppsFlyer.getInstance().init(application);
	}
	//Activity创建
	public void CollectOnCreate(Activity activity) {
		NxAppsFlyer.getInstance().onCreate(activity);
	}
	//角色升级
	public void CollectRoleLevelUp(Activity activity, int m_nLevel) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"SNAIL_MARKET", Activity.MODE_PRIVATE);
		boolean tutorialCompleted = sharedPreferences
				.getBoolean("TutorialCompletion", false);
		// Any level of 3 or more counts as tutorial completion. For example, a first call with
		// level 5 reports and sets the flag, so a later call with level 7 reports nothing.
		if (tutorialCompleted == false && m_nLevel >= 3) {
			NxAppsFlyer.getInstance().onFinishTutorial(activity);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("TutorialCompletion", true);
			// commit writes synchronously, so the flag is stored before this method returns.
			editor.commit();
		}
		// This is an equality test, not >=, so a jump from level 20 straight to 22 is never
		// reported.
		if(m_nLevel==21)
		{
			NxAppsFlyer.getInstance().onRoleLevelUp(activity, m_nLevel);
		}
	}
	//Vip用户
	public void CollectRoleVipLevelUp(Activity activity, int m_vipLevel) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"SNAIL_MARKET", Activity.MODE_PRIVATE);
		// Any VIP level of 1 or more triggers the report, but only the first time.
		if (sharedPreferences.getBoolean("isVipUser",false) == false && m_vipLevel >= 1) {
			NxAppsFlyer.getInstance().onBecomeVipUser(activity);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isVipUser", true);
			editor.commit();
		}
	}
	//创建角色
	public void CollectGameRoleCreate(Activity activity, String roleCode) {
		
	}
	//游戏注册
	public void CollectGameRegistered(Activity activity) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences("SNAIL_MARKET",
				Activity.MODE_PRIVATE);
		boolean registered = sharedPreferences.getBoolean("isRegistration", false);
		// Reported at most once. The account is "" until a login callback has set it.
		if (registered == false) {
			String account = NxPlatform.getInstance().getAccount();
			NxAppsFlyer.getInstance().onRegistered(activity, account);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isRegistration", true);
			editor.commit();
		}
	}
	//用户登入
	public void CollectGameLogin(Activity activity) {
		NxAppsFlyer.getInstance().onLogin(activity);
	}
	//支付
	public void CollectGameRevenue(Activity activity, float f, String string) 
	{
		NxAppsFlyer.getInstance().onPurchase(activity, f, string);
	}
	//广告事件
	public void CollectActionAdsEventFunction (Activity activity, String string01, String string02, int _nTime){
	}
	
	private static class NxCollectSelf {
		private static final NxCollect INSTANCE = new NxCollect();
	}
}
