/*
 * Holds an upgrade warning as raw JSON text plus the three localized strings parsed from it, and
 * returns the one that fits the device's default locale.
 */
package welderex.hub;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;

public class UpgradeWarnData {
	// 元数据
	public String data = null;

	// 解析出的各语言文本
	public String zhCnText = null;
	public String zhTwText = null;
	public String defaultText = null;

	/**
	 * Each call clears the parsed strings first. Empty input, invalid JSON or an array shorter
	 * than three leaves all three null, while data still keeps the raw input.
	 */
	public void setData(String in) {
		Logger.info("mspl", "DebugUpgradeWarnData setData:" + in);
		data = in;

		// 清空之前的解析
		zhCnText = null;
		zhTwText = null;
		defaultText = null;

		if (TextUtils.isEmpty(in)) {
			return;
		}

		try {
			JSONArray jsonArray = new JSONArray(in);

			// The order is fixed: index 0 goes to zhCnText, 1 to defaultText and 2 to zhTwText.
			// Any entries after the third are ignored.
			if (jsonArray.length() >= 3) {
				zhCnText = jsonArray.getString(0);
				defaultText = jsonArray.getString(1);
				zhTwText = jsonArray.getString(2);
			}
		} catch (Throwable e) {
			Logger.error(null, e);
		}
	}

	// 得到当前语言的本地化文本
	public String getLocalizedText() {
		final Locale locale = Locale.getDefault();
		final String language = locale.getLanguage();
		final String country = locale.getCountry();

		// Language and country must match exactly: zh_CN and zh_TW get their own text, and
		// anything else, including zh_HK, gets defaultText. With ["A","B","C"], zh_TW returns "C"
		// and en_US returns "B". The result is null if setData never parsed a full array.
		if (TextUtils.equals(language, "zh") && TextUtils.equals(country, "CN")) {
			return zhCnText;
		} else if (TextUtils.equals(language, "zh") && TextUtils.equals(country, "TW")) {
			return zhTwText;
		}

		return defaultText;
	}

	public String getData() {
		return data;
	}
}
