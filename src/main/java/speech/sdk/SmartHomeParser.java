/*
 * Matches Chinese smart-home commands by substring against fixed keyword sets, and also enumerates
 * the sentences those sets can form. parseQuery runs four independent finders over the query and
 * stores each hit as word::word. allSentences returns the union of three sentence sets built once
 * when the class loads. Those sentence sets read the keyword sets in static initialisers, so the
 * keyword fields must stay declared above them.
 */
package speech.sdk;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartHomeParser {

	/**
	 * Each set is an anonymous HashSet subclass filled in an instance initialiser. Iteration
	 * follows hash order, not the order of the add calls.
	 */
	private static Set<String> rooms = new HashSet<String>() {{
		add("客厅");
		add("卧室");		
	}};

	private static Set<String> devices = new HashSet<String>() {{
		add("电视");
		add("空调");	
		add("灯");
		add("插座");
		add("台灯");
		add("热水器");
		add("热水壶");
		add("风扇");
		add("电风扇");
	}};

	private static Set<String> switchWords = new HashSet<String>() {{
		add("打开");
		add("关闭");
	}};

	private static Set<String> adjustWords = new HashSet<String>() {{
		add("增加");
		add("降低");
		add("提高");
		add("减少");
	}};

	private static Set<String> setWords = new HashSet<String>() {{
		add("设成");
		add("调成");
	}};

	private static Set<String> modeWords = new HashSet<String>() {{
		add("制冷");
		add("制热");
		add("自动");
		add("除湿");
		add("通风");
	}};

	private static Set<String> paramNames = new HashSet<String>() {{
		add("风速");
		add("温度");
		add("静音");
		add("音量");
	}};


	/**
	 * Reads rooms, setWords, modeWords and adjustWords, which Java initialises first because they
	 * are declared earlier; placed above them, this would hit null sets. It yields 54 sentences:
	 * 20 with a room, 10 without (the room loop repeats these and the set keeps one each) and 24
	 * adjust forms.
	 */
	private static Set<String> acSentences = new HashSet<String>() {{

		for (String room : rooms) {
			for (String setWord : setWords) {
				for (String mode : modeWords) {
					add(room + "空调" + setWord + mode);
					add("空调" + setWord + mode);
				}
			}
		}

		for (String word : adjustWords) {
			add(word + "空调的风速");
			add("把空调风速" + word);
			add("将空调风速" + word);

			add(word + "空调的温度");
			add("把空调温度" + word);
			add("将空调温度" + word);
		}

	}};

	/**
	 * Yields 12 sentences: 4 mute forms and 8 volume forms (4 adjust words by 2 rooms).
	 */
	private static Set<String> tvSentences = new HashSet<String>() {{
		for (String setWord : setWords) {
			add("把电视" + setWord + "静音");
			add("将电视" + setWord + "静音");
		}

		for (String word : adjustWords) {
			for (String room : rooms) {
				add(word + room + "电视的音量");
			}
		}

	}};


	/**
	 * Yields 54 sentences: 36 with a room and 18 device-only ones, which the room loop adds twice.
	 */
	private static Set<String> switchSentences = new HashSet<String>() {{
		for (String switchWord : switchWords) {
			for (String room : rooms) {
				for (String device : devices) {
					add(switchWord + room + "的" + device);
					add(switchWord + device);
				}
			}
		}
	}};

	/**
	 * Groups are checked in the order switch, adjust, set, and the first group with a hit decides.
	 * 增加 is returned as 提高 and 减少 as 降低. Example: "把空调风速增加" gives 提高.
	 */
	private static String findAction(String query) {
		for (String s : switchWords) {
			if (query.contains(s)) return s;
		}

		for (String s : adjustWords) {
			if (query.contains(s)) {
				if ("增加".equals(s))
					return "提高";
				else if ("减少".equals(s))
					return "降低";
				else
					return s;
			}
		}

		for (String s : setWords) {
			if (query.contains(s)) return s;
		}

		return null;
	}

	/**
	 * Only rooms are treated as attributes.
	 */
	private static String findAttr(String query) {
		for (String s : rooms) {
			if (query.contains(s)) return s;
		}
		return null;
	}

	/**
	 * Returns the first device found in hash order. When one device word contains another, as 台灯
	 * contains 灯, either may come back.
	 */
	private static String findDevice(String query) {
		for (String s : devices) {
			if (query.contains(s)) return s;
		}
		return null;
	}

	/**
	 * Mode words are tried before parameter names.
	 */
	private static String findParam(String query) {
		for (String s : modeWords) {
			if (query.contains(s)) return s;
		}

		for (String s : paramNames) {
			if (query.contains(s)) return s;
		}
		
		return null;
	}

	// Extracts the action, room, device and parameter keywords found in the query
	static public JSONObject parseQuery(String query) throws JSONException {
		JSONObject extras = new JSONObject();

		// Example: "打开客厅的电视" gives {action: 打开::打开, attr: 客厅::客厅, device: 电视::电视} and no param.
		String action = findAction(query);
		if (action != null)
			extras.put("action", action + "::" + action);

		String attr = findAttr(query);
		if (attr != null)
			extras.put("attr", attr + "::" + attr);

		String device = findDevice(query);
		if (device != null)
			extras.put("device", device + "::" + device);

		String param = findParam(query);
		if (param != null)
			extras.put("param", param + "::" + param);

		return extras;
	}

	// All sentences the offline smart-home grammar accepts
	static public Set<String> allSentences() {
		// Builds a fresh set on each call, so callers can change it without touching the static
		// sets. It holds 120 sentences.
		Set<String> sentences = new HashSet<String>() {{
		}};
		sentences.addAll(acSentences);
		sentences.addAll(tvSentences);
		sentences.addAll(switchSentences);
		return sentences;
	}

}
