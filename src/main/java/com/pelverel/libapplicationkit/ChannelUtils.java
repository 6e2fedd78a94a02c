/*
 * Decides which distribution channel the build belongs to and drives the mobile SDK's language
 * from that channel and from the player's stored choice. Every is* check compares the channel
 * meta-data string returned by ApplicationAdapter.getMetaData with the platform constants, and
 * caches only a positive answer in a static flag. A false answer is never cached, so it is worked
 * out again on each call. The language methods share one private preferences file,
 * "TorteTroLanguage", keyed by "selectLanguage". AutoSelectLanguage seeds that key once, and the
 * setters and getters read or overwrite it afterwards.
 */
package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miridor.Lang333;
import com.snail.mobilesdk.helper.SnailUtil;

//判断渠道
public class ChannelUtils {

	public final static String PLATFORM_ANDROID_TAIWAN = "android_taiwan";// 台湾渠道
	public final static String PLATFORM_ANDROID_TAIWANTHIRD = "android_taiwan_third";// 台湾第三方渠道
	public final static String PLATFORM_ANDROID_AMERICAN = "android_american";//美国渠道
	public final static String PLATFORM_ANDROID_AMAZON = "android_amazon";//美国第三方渠道Amazon
	public final static String PLATFORM_ANDROID_HUAWEI = "android_huawei"; //华为渠道
	public final static String PLATFORM_ANDROID_JAPAN = "android_japan"; //日本渠道

	public final static String LANGUAGE_KOREA = "";//韩语
	public final static String LANGUAGE_JAPANESE = "japanese";//日语
	public final static String LANGUAGE_SIMPLIFIED = "chineses";//简体汉语
	public final static String LANGUAGE_TRADITIONAL = "chineset";//繁体汉语
	public final static String LANGUAGE_ENGLISH = "english";// 英语
	public final static String LANGUAGE_SPANISH = "spain";// 西班牙语
	public final static String LANGUAGE_ARAB = "arab";// 阿拉伯语
	public final static String LANGUAGE_PORTUGUESE = "portugal";// 葡萄牙语
	public final static String LANGUAGE_INDONESIAN = "indonesian";// 印尼语
	public final static String LANGUAGE_TURKISH = "turkish";//土耳其语
	public final static String LANGUAGE_GERMAN = "german";//德语
	public final static String LANGUAGE_FRENCH = "french";// 法语
	public final static String LANGUAGE_RUSSIAN = "russian";// 俄语
	public final static String LANGUAGE_THAILAND = "thailand";// 泰语

	/**
	 * Per-channel latches: each one goes from false to true the first time its channel matches and
	 * stays true for the life of the process.
	 */
	private static boolean cachedTaiWan;
	private static boolean cachedAmerican;
	private static boolean cachedAmazon;
	private static boolean cachedHuaWei;
	private static boolean cachedJapan;
	private static boolean cachedOverSea;
	/**
	 * Stays true until AutoSelectLanguage runs in this process, whatever the preferences file
	 * holds.
	 */
	private static boolean firstRun = true;

	/**
	 * True when the channel is any of the six listed platforms; for an unlisted or missing channel
	 * name it returns the still-false cache, and the metadata is re-read up to six times on the
	 * next call.
	 */
	public static boolean isOverSea(Activity activity)
	{
		if (!cachedOverSea )
		{
			if (!(PLATFORM_ANDROID_TAIWAN.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME"))) &&
					!(PLATFORM_ANDROID_TAIWANTHIRD.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME"))) &&
					!(PLATFORM_ANDROID_AMERICAN.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME"))) &&
					!(PLATFORM_ANDROID_AMAZON.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME"))) &&
					!(PLATFORM_ANDROID_HUAWEI.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME"))) &&
					!(PLATFORM_ANDROID_JAPAN.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME"))))
			{
				return cachedOverSea;
			}
			cachedOverSea = true;
		}
		return cachedOverSea;
	}

	/**
	 * Both the main and third-party Taiwan channel names count as Taiwan.
	 */
	public static boolean isTaiWan(Activity activity)
	{
		if (!cachedTaiWan)
		{
			if (!PLATFORM_ANDROID_TAIWAN.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME")) &&
					!PLATFORM_ANDROID_TAIWANTHIRD.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME")))
			{
				return cachedTaiWan;
			}
			cachedTaiWan = true;
		}
		return cachedTaiWan;
	}

	public static boolean isAmerican(Activity activity)
	{
		if (!cachedAmerican)
		{
			if (!PLATFORM_ANDROID_AMERICAN.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME")))
			{
				return cachedAmerican;
			}
			cachedAmerican = true;
		}
		return cachedAmerican;
	}

	public static boolean isAmazon(Activity activity)
	{
		if (!cachedAmazon)
		{
			if (!PLATFORM_ANDROID_AMAZON.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME")))
			{
				return cachedAmazon;
			}
			cachedAmazon = true;
		}
		return cachedAmazon;
	}

	public static boolean isHuaWei(Activity activity)
	{
		if (!cachedHuaWei)
		{
			if (!PLATFORM_ANDROID_HUAWEI.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME")))
			{
				return cachedHuaWei;
			}
			cachedHuaWei = true;
		}
		return cachedHuaWei;
	}

	public static boolean isJapan(Activity activity)
	{
		if (!cachedJapan)
		{
			if (!PLATFORM_ANDROID_JAPAN.equals(ApplicationAdapter.getMetaData(activity, "SNAIL_CHANNEL_NAME")))
			{
				return cachedJapan;
			}
			cachedJapan = true;
		}
		return cachedJapan;
	}

	/**
	 * Taiwan is tested first, so it wins over the other checks; channels matching none of the
	 * branches leave the SDK language unchanged.
	 */
	public static void setMobileSDKLanguage(Activity activity)
	{
		if (isTaiWan(activity))
		{
			SnailUtil.setSelectedLanguage("zh_TW");
		}
		else if (isAmerican(activity) || isAmazon(activity) || isHuaWei(activity))
		{
			SnailUtil.setSelectedLanguage("en");
		}
		else if (isJapan(activity))
		{
			SnailUtil.setSelectedLanguage("jp");
		}
	}

	/**
	 * Only the American, Amazon, HuaWei and Japan channels apply the player's stored language;
	 * other channels do nothing here.
	 */
	public static void setMobileSDKRequestPermissionLanguage(Activity activity)
	{
		if (isAmerican(activity) || isAmazon(activity) || isHuaWei(activity) || isJapan(activity))
		{
			// Falls back to "english" when no selection has been stored yet.
			String select = activity.getSharedPreferences("TorteTroLanguage",
					Context.MODE_PRIVATE).getString("selectLanguage", LANGUAGE_ENGLISH);
			
			if (LANGUAGE_SIMPLIFIED.equals(select))
			{
				SnailUtil.setSelectedLanguage("zh_CN");
			}
			else if (LANGUAGE_TRADITIONAL.equals(select))
			{
				SnailUtil.setSelectedLanguage("zh_TW");
			}
			else if (LANGUAGE_ENGLISH.equals(select))
			{
				SnailUtil.setSelectedLanguage("en");
			}
			else if (LANGUAGE_FRENCH.equals(select))
			{
				SnailUtil.setSelectedLanguage("fr");
			}
			else if (LANGUAGE_GERMAN.equals(select))
			{
				SnailUtil.setSelectedLanguage("de");
			}
			else if (LANGUAGE_THAILAND.equals(select))
			{
				SnailUtil.setSelectedLanguage("th");
			} 
			else if (LANGUAGE_JAPANESE.equals(select))
			{
				SnailUtil.setSelectedLanguage("jp");
			}
			else
			{
				SnailUtil.setSelectedLanguage("en");
			}
		}
	}

	/**
	 * Returns "vietnamese" both when the activity is null and when nothing has been stored.
	 */
	public static String getSelectLanguage(Activity activity)
	{
		
		if (activity != null){
			return activity.getSharedPreferences("TorteTroLanguage",
					Context.MODE_PRIVATE).getString("selectLanguage", "vietnamese");
		} else {
			return "vietnamese";
		}
	}

	/**
	 * With a null activity nothing is stored, but the value is still logged.
	 */
	public static void setSelectLanguage(Activity activity, String select)
	{
		if (activity != null){

			SharedPreferences setting = activity.getSharedPreferences("TorteTroLanguage", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("selectLanguage", select);
			// commit writes synchronously, so a getSelectLanguage call right after this sees the
			// new value.
			editor.commit();
		}
		Log.d("Language", "setSelectLanguage" + select);
	}

	/**
	 * The activity argument is not read; the result only reflects whether AutoSelectLanguage has
	 * run in this process.
	 */
	public static boolean getFirstRuning(Activity activity)
	{
		return firstRun;
	}
	
	/**
	 * Requires a non-null activity. It writes the Lang333.firstLanguage choice only when no
	 * selection exists, so a language the player picked earlier is never overwritten, and it
	 * clears the in-memory firstRun flag either way.
	 */
	public static void AutoSelectLanguage(Activity activity)
	{

		SharedPreferences setting = activity.getSharedPreferences("TorteTroLanguage",Context.MODE_PRIVATE);
		if(!setting.contains("selectLanguage"))
		{
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("selectLanguage",Lang333.firstLanguage(activity));
			editor.putBoolean("isFirstRun", false);
			editor.commit();
		}
		firstRun = false;
	}

}
