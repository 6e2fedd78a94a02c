/*
 * Singleton front for the channel platform. Login, account switching and exit go to Login333,
 * while order creation and payment go to Pay333; the remaining entry points have empty bodies. It
 * holds the logged-in account in m_account, which NxPlatformLoginCallback sets on success and
 * NxCollect reads when reporting registration. Init stores the listener and shows a welcome dialog
 * for three seconds.
 */
package com.tortetro.anysdk.handler;

import android.app.Activity;
import android.app.Dialog;

import com.miridor.Login333;
import com.miridor.Pay333;
import com.tortetro.joinutil.SnailAnySDKListener;
import com.evsavia.survival.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 平台接口类
 *
 */
public class NxPlatform {
	public final static String LANGUAGE_SIMPLIFIED = "chineses";
	public final static String LANGUAGE_TRADITIONAL = "chineset";
	public final static String LANGUAGE_ENGLISH = "english";
	public final static String LANGUAGE_THAILAND = "thailand";
	public final static String LANGUAGE_GERMAN = "german";
	public final static String LANGUAGE_FRENCH = "french";
	public final static String LANGUAGE_KOREA = "";
	public final static String LANGUAGE_ARAB = "arab";
	public final static String LANGUAGE_SPANISH = "spain";
	public final static String LANGUAGE_PORTUGUESE = "portugal";
	public final static String LANGUAGE_INDONESIAN = "indonesian";
	public final static String LANGUAGE_RUSSIAN = "russian";
	public final static String LANGUAGE_TURKISH = "turkish";
	/**
	 * Log tag shared by the callback classes in this package, which reach it through
	 * package-private static access.
	 */
	static String TAG = "survival_oversea";
	public String m_gameID = null;
	public String m_channelID = null;
	private boolean m_isDebug = false;
	/**
	 * Starts as "" so that getAccount returns an empty string, not null, before any login.
	 */
	private String m_account = "";
	private String m_serverID = "";
	private String m_accountID = "";
	private final int LOGIN_TYPE_ACCOUNT = 0;
	private final int LOGIN_TYPE_KEY = 1;
	private SnailAnySDKListener m_listener;
	
	private static class NxPlatformSelf {
		private static final NxPlatform INSTANCE = new NxPlatform();
	}
	
	public static NxPlatform getInstance(){
		return NxPlatformSelf.INSTANCE;
	}
	
	/**
	 * Dismissal runs on a Timer thread. Cancelling the timer inside its own task ends that thread
	 * after its single run.
	 */
	private void showWelDialog(final Activity activity) {
		final Dialog channelWelDialog = new Dialog(activity,R.style.Channel_CustomDialog);
        channelWelDialog.setContentView(R.layout.channel_welcome);
        channelWelDialog.show();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
				channelWelDialog.dismiss();
				timer.cancel();
			}
		}, 3000);
	}
	
	
	/**
	 * The listener is stored before the dialog is shown; nothing here waits for the dialog to
	 * close.
	 */
	public void platformInit(final Activity activity, SnailAnySDKListener listener){
		m_listener = listener;
		showWelDialog(activity);
	}
	
	public void platformLogin(final Activity activity){
		Login333.start(activity);
	}
	
	/**
	 * Switching account starts exactly the same flow as a fresh login.
	 */
	public void platformSwitchAccount(final Activity activity){
		Login333.start(activity);
	}
	
	public void platformCallSnailCoin(final Activity activity){
		
	}
	
	public void platformCreateOrderNo(final Activity activity , String pid,String outPriceStr,String pcinfo){
		Pay333.createOrderNo(activity, pid, outPriceStr, pcinfo);
	}
	
	public void platformCreateOrderNoWithSnailCoin(final Activity activity , String pid,String outPriceStr,String pcinfo){
	}
	
	public void platformSubmitLoginInfo(
			Activity activity,
			int type,
			String nLevel,
			String sGuildName,
			int nServerID,
			String nCharacterCareer,
			String sServerName,
			String sRoleName,
			String sRoleID) {
	}
	
	
	public String getAccount(){
		return m_account;
	}
	
	public void setAccount(String account){
		m_account = account;
	}
	
	public void callExitGame(final Activity activity){
		Login333.exitGame(activity);
	}
	
	public void platformEnterUserCenter(final Activity activity){

	}
	/**
	 * Only exinfo is passed on to Pay333.open. The product, price, currency, role and callback
	 * arguments have no effect here.
	 */
	public void platformCallPay (Activity activity,
            String productId,
            String exinfo,
            int type,
            float price,
            String eventCallback,
            String roleName,
            String serverId,
            String payCallback,
            String notifyUrl,
            String extInfo01__ProductName,
            String currencyCode,
            String widthDrawId,
            String extInfo02) 
	{
		Pay333.open(activity, exinfo);
	}
	
	public void platformCallHidefloatmeno(final Activity activity) {
		
	}
	public void platformCallShowFloatMeno(final Activity activity) {
	}
	
	public void setDebugMode(boolean value){
	}
	
}
