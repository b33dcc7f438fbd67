/*
 * Keeps an in-memory index of phone-book rows, built on a worker thread and searched by name or
 * number. requestScan starts a HandlerThread when none is running and posts message 1 or 2. The
 * handler runs scanContacts, which rebuilds contactsByKey and contactNames under the instance lock
 * and returns zero when the set of names hashes the same as before. From that result and the
 * message kind, the handler passes the list to the pending callback, pushes names to SpeechClient,
 * or posts a retry, and then quits the thread if nothing is queued. Lookups lock the same
 * instance, so they never see a half-built index.
 */
package speech.sdk;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactManager
{
	private final static Pattern ALPHA_PATTERN = Pattern.compile("[a-zA-Z]+");
	private final static Pattern DIGIT_PATTERN = Pattern.compile("[0-9]+");
	/**
	 * Matches one punctuation character from the listed set; normalizeName removes every match.
	 */
	private final static Pattern SYMBOL_PATTERN = Pattern.compile("[$&+,.\\-:;_=?@#|\\\\~\\!～\\(\\)\\[\\]\\{\\}\\^\\*]");
	// emoji and miscellaneous symbols
	private final static Pattern EMOJI_PATTERN = Pattern.compile("[\uD83C\uDC04-\uD83E\uDDE6]|[\u2400-\u27FF]");

	/**
	 * Set once by init; getInstance returns null until then.
	 */
	private static ContactManager instance;
	private Context context;
	/**
	 * Display names from the last scan that had rows, used as the input for the change digest;
	 * duplicate names collapse to one.
	 */
	public Set<String> contactNames;
	/**
	 * Maps each normalized name key to every phone row whose name reduces to it, so several
	 * numbers of one contact, or contacts sharing a key, sit under one key.
	 */
	private ArrayListMultimap<String, ContactEntry> contactsByKey;
	private ContactsCallback callback;
	/**
	 * Volatile because the worker thread writes it and caller threads read it; while false,
	 * getContacts and getContactNames return null.
	 */
	private volatile boolean ready;
	/**
	 * Digest of contactNames from the previous scan, compared with the new digest to tell whether
	 * names changed.
	 */
	private String lastHash;
	private HandlerThread workerThread;
	private Handler workerHandler;
	/**
	 * Counts retries of message 1; each requestScan resets it.
	 */
	private int retryCount;
	private HashMap<String, Integer> typeRanks;

	public interface ContactsCallback
	{
		void onComplete(ArrayList<ContactEntry> contacts);
	}

	/**
	 * Only the first call creates the instance; later calls are ignored, even with another
	 * context.
	 */
	public synchronized static void init(Context context)
	{
		if (instance != null)
			return;

		instance = new ContactManager(context);
	}

	public synchronized static ContactManager getInstance()
	{
		return instance;
	}

	private ContactManager(Context context)
	{
		contactNames = new HashSet<String>();
		contactsByKey = ArrayListMultimap.create();
		ready = false;
		lastHash = "";
		workerThread = null;
		workerHandler = null;
		this.context = context;
		retryCount = 0;
		typeRanks = new HashMap<>();
	}

	private void initTypeRanks()
	{
		typeRanks.put("home", 1);
		typeRanks.put("mobile", 2);
		typeRanks.put("cell phone", 2);
		typeRanks.put("work", 3);
	}

	/**
	 * Posts the scan with no delay.
	 */
	public void requestScan(boolean force, ContactsCallback callback)
	{
		requestScan(force, callback, 0);
	}

	/**
	 * Scan contact book, with retries if necessary
	 * @param rescanOnNoChange whether to retry (up to 7 times, once a second) if the scan finds no change
	 * @param callback will be called if not null
	 */
	public void requestScan(boolean rescanOnNoChange, ContactsCallback callback, int delayInMs)
	{
		// Without READ_CONTACTS the request is dropped silently: no scan runs and the callback is
		// never called.
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		synchronized (this)
		{
			// Only one callback is pending at a time; a new request replaces one not yet
			// delivered.
			this.callback = callback;

			// quitThread nulls workerThread, so a request after the thread has quit starts a new
			// thread and handler.
			if (workerThread == null)
			{
				workerThread = new HandlerThread("[SpeechSDK]ContactMgr");
				workerThread.start();
				workerHandler = new Handler(workerThread.getLooper(), messageCallback);
			}

			// Gives this request the full 7 retries again.
			retryCount = 0;
			// Message 1 asks for retries while nothing changes; message 2 scans once.
			int msg = rescanOnNoChange ? 1 : 2;
			// Queued one-shot scans merge into this one; a queued message 1 stays in the queue.
			workerHandler.removeMessages(2);
			workerHandler.sendEmptyMessageDelayed(msg, delayInMs);
		}
	}

	/**
	 * Returns the row count when the names changed, and 0 when the cursor is null or empty or the
	 * name digest is unchanged.
	 */
	private int scanContacts()
	{
		initTypeRanks();

		long begin = System.currentTimeMillis();
		Cursor cursor = null;
		int count = 0;

		try
		{
			Uri uri = CommonDataKinds.Phone.CONTENT_URI;

			// Returns one row per phone number, not per contact, so a contact with two numbers
			// gives two entries.
			cursor = context.getContentResolver().query(uri,
					new String[]{CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.TYPE,
							CommonDataKinds.Phone.DISPLAY_NAME
									,CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.SORT_KEY_PRIMARY},
					null,
					null,
					"sort_key COLLATE LOCALIZED asc");

			count = cursor == null ? 0 : cursor.getCount();
			DebugLogger.info("[SpeechSDK]ContactMgr","curosr's count is:" + count);

			// An empty or unavailable table clears ready but keeps the old index and lastHash.
			if (cursor == null || count <= 0)
			{
				ready = false;
				return 0;
			}

			// Clearing and refilling under the lock keeps lookups from seeing a partly built
			// index.
			synchronized (this)
			{
				contactsByKey.clear();
				contactNames.clear();

				while (cursor.moveToNext())
				{
					int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
					int phoneType = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
					String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
					String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
					// Rows whose name reduces to nothing are skipped, but they are still included
					// in count.
					String key = normalizeName(name);
					if (key == null)
						continue;

					ContactEntry entry = new ContactEntry();
					entry.name = name;
					if(number != null)
						entry.number = stripSeparators(number); // but keep plus
					entry.type = phoneType;
					entry.id = contactId;
					entry.initials = PinyinConverter.toInitials(name);
					entry.pinyin = PinyinConverter.toPinyin(name);

					contactsByKey.put(key, entry);
					contactNames.add(name);
				}

				ready = true;
				String hash = SetDigestUtils.hashStringSet(contactNames);
				DebugLogger.debug("[SpeechSDK]ContactMgr", "Scanned " + count + " contacts using "
						+ (System.currentTimeMillis() - begin) + "ms"
						+ " oldHash=" + lastHash + " newHash=" + hash);

				// Only names are hashed: if a contact's number changes but every name stays the
				// same, the digest matches and 0 is returned, even though the index was rebuilt.
				count = lastHash.equals(hash) ? 0 : count;
				lastHash = hash;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Only registers the observer for the Contacts URI and its descendants; reacting to changes,
	 * such as calling requestScan, is left to the observer.
	 */
	public void registerObserver(ContentObserver observer)
	{
		context.getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI,
				true,
				observer);
	}

	/**
	 * Makes both getters return null until a scan finds rows again.
	 */
	public void resetReady()
	{
		ready = false;
	}

	public ArrayList<ContactEntry> getContacts()
	{
		synchronized (this)
		{
			if (ready == false)
				return null;

			// Returns a new list, so callers can change it without affecting the index.
			return Lists.newArrayList(contactsByKey.values());
		}
	}

	public ArrayList<String> getContactNames()
	{
		synchronized (this)
		{
			if (ready == false)
				return null;

			ArrayList<String> names = Lists.newArrayList();
			names.addAll(Collections2.transform(contactsByKey.values(), new Function<ContactEntry, String>()
			{
				@Override
				public String apply(ContactEntry contactEntry)
				{
					return contactEntry.name;
				}
			}));
			return names;
		}
	}

	/**
	 * Linear search that returns the first match. If both numbers have at least 7 characters,
	 * containment in either direction matches, so 13800001234 matches +8613800001234. Shorter
	 * numbers must be equal, so 12345 matches only 12345.
	 */
	public ContactEntry findContactByNumber(String number)
	{
		if(TextUtils.isEmpty(number))
			return null;

		number = stripSeparators(number);
		int len = number.length();
		synchronized (this)
		{
			for(ContactEntry entry : contactsByKey.values())
			{
				if (entry.number == null)
				{
					continue;
				}
				if (len >= 7 && entry.number.length() >= 7) // partial match only when both have at least 7 digits
				{
					if (entry.number.contains(number) || number.contains(entry.number))
						return entry;
				}
				else
				{
					if (entry.number.equals(number))
						return entry;
				}
			}
		}

		return null;
	}

	/**
	 * Same as findNameWithPrefix with +86 as the shared prefix.
	 */
	public String findNameByNumber(String number)
	{
		return findNameWithPrefix(number, "+86");
	}
	
	/**
	 * Returns the first entry's name whose number equals the query once the prefix is dropped. It
	 * returns "" when nothing matches and null for empty input.
	 */
	public String findNameWithPrefix(String number,String urlPrefix)
	{
		if(TextUtils.isEmpty(number))
			return null;

		number = stripSeparators(number);
		synchronized (this)
		{
			for(ContactEntry entry : contactsByKey.values())
			{
				if(TextUtils.isEmpty(entry.number))
					continue;

				if(numbersMatch(entry.number, number, urlPrefix))
					return entry.name;
			}
		}

		return "";
	}

	/**
	 * A prefix is removed only when the number is longer than it. With +86, +8613800001234 and
	 * 13800001234 both become 13800001234 and match, while a bare +86 stays as it is.
	 */
	private boolean numbersMatch(String num1, String num2, String commonPrefix)
	{
		if (!TextUtils.isEmpty(commonPrefix))
		{
			int pfxLen = commonPrefix.length();
			if (num1.length() > pfxLen &&  num1.startsWith(commonPrefix))
				num1 = num1.substring(pfxLen);
			if (num2.length() > pfxLen && num2.startsWith(commonPrefix))
				num2 = num2.substring(pfxLen);
		}

		return TextUtils.equals(num1, num2);
	}

	/**
	 * Looks up the exact key first and falls back to a prefix scan over every key. It never
	 * returns null, and returns an empty list when the keyword reduces to nothing.
	 */
	public ArrayList<ContactEntry> searchContacts(String keyword)
	{
		ArrayList<ContactEntry> list = new ArrayList<>();

		synchronized (this)
		{
			String key = normalizeName(keyword);
			if(key != null)
			{
				list.addAll(contactsByKey.get(key)); // can get empty list

				if (list.size() == 0)
				{
					String tmp = TextNormalizer.defaultInstance.normalize(keyword, "");

					// fuzzy matching needs 4 characters for alphabetic keywords, 7 otherwise
					int min = tmp.matches(ALPHA_PATTERN.pattern()) ? 4 : 7;
					// For an all-letter keyword the key must have at least 4 characters, so abcd
					// enables the scan and abc does not. Other keywords need 7, measured on the
					// key, which may be pinyin.
					if (key.length() >= min)
					{
						long begin = System.currentTimeMillis();

						// prefix match over all keys
						for (String temp : contactsByKey.keySet())
						{
							// A stored key matches when it starts with the search key: abcd
							// matches abcde but not xabcd.
							if (temp.length() >= key.length() && temp.substring(0, key.length()).equals(key))
								list.addAll(contactsByKey.get(temp));
						}

						DebugLogger.debug("[SpeechSDK]ContactMgr", "fuzzy match cost " + (System.currentTimeMillis() - begin) + " ms");
					}
				}
			}
		}

		return list;
	}

	/**
	 * Asks for the high-resolution photo first. It returns null when the contact has no photo or
	 * when opening or decoding fails, and the stream is closed in every case.
	 */
	public Bitmap getContactPhoto(int contactId)
	{
		InputStream photoDataStream = null;
		Bitmap photo = null;

		try
		{
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					uri, true);

			if (photoDataStream != null)
			{
				photo = BitmapFactory.decodeStream(photoDataStream);
			}
		}
		catch (Exception e)
		{
			Log.e("[SpeechSDK]ContactMgr", "getContactPhoto exception", e);
		}
		finally
		{
			if (photoDataStream != null)
			{
				try
				{
					photoDataStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return photo;
	}

	// Builds the lookup key for a contact name: strips emoji and symbols, then keeps
	// only digits, only letters, or the pinyin of the remaining characters
	private String normalizeName(String name)
	{
		if (name == null)
			return null;

		String normalized = TextNormalizer.defaultInstance.normalize(name, "");
		if (normalized.length() == 0)
			return null;

		String noEmoji = EMOJI_PATTERN.matcher(normalized).replaceAll("");
		if (noEmoji.length() == 0)
			return null;

		String noSymbol = SYMBOL_PATTERN.matcher(noEmoji).replaceAll("");
		if (noSymbol.length() == 0)
			return null;

		// if there's non digits left, remove digits, otherwise, return digits
		String pure = DIGIT_PATTERN.matcher(noSymbol).replaceAll("");
		// When noSymbol is all digits, such as 1234, it becomes the key as it is.
		if (pure.length() == 0)
			return noSymbol;

		// if there's non alphas left, remove alphas, otherwise, return alphas
		String noAlpha = ALPHA_PATTERN.matcher(pure).replaceAll("");
		// Letters alone, such as Amy, become the key. Otherwise both letters and digits are
		// dropped, and only the remaining characters are turned into pinyin.
		if (noAlpha.length() == 0)
			return pure;

		String pinyin = PinyinConverter.toPinyin(noAlpha);
		if (pinyin.length() == 0)
			return null;

		return pinyin;
	}

	private String stripSeparators(String originalNumber)
	{
		String number = originalNumber.replaceAll(" ", "");
		number = number.replaceAll("-", "");
		number = number.replaceAll("_", "");
		return number;
	}

	/**
	 * Reading and clearing under the lock delivers each callback at most once, even if requestScan
	 * runs at the same time.
	 */
	private synchronized ContactsCallback takeCallback()
	{
		ContactsCallback cb = callback;
		callback = null;
		return cb;
	}

	// Scans contacts on the worker thread; message 1 is retried up to 7 times, once a second,
	// while the scan finds nothing new.
	private Handler.Callback messageCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			int contacts = scanContacts();

			if (contacts > 0)
			{
				ready = true;
				ContactsCallback cb = takeCallback();
				if (cb != null)
				{
					// The callback runs on the worker thread, not on the thread that requested the
					// scan.
					cb.onComplete(getContacts());
				}
				else
				{
					// refresh recognizer's contact list
					ArrayList<String> names = getContactNames();
					// Null means ready was cleared after the scan, and the handler returns at
					// once.
					if (names == null)
						return true;

					String[] arr = new String[names.size()];
					names.toArray(arr);
					// With no pending callback, the fresh names go to the speech client as an
					// array.
					SpeechClient.getInstance().setAppList(arr);
				}
			}

			else if (msg.what == 1
					&& retryCount < 7)
			{
				// Removing both kinds first leaves only this retry queued. A request that never
				// sees a change scans at 0 through 7 seconds, 8 scans in all, and then reaches the
				// callback branch.
				retryCount++;
				workerHandler.removeMessages(1);
				workerHandler.removeMessages(2);
				workerHandler.sendMessageDelayed(Message.obtain(workerHandler, 1), 1000);
			}

			else
			{
				// With no change and no retries left, the callback still gets the current list,
				// which is null if ready is false.
				ContactsCallback cb = takeCallback();
				if (cb != null)
					cb.onComplete(getContacts());
			}

			// The thread quits once a scan finds a change, the message was not a retrying one, or
			// 7 retries are used up, unless another scan is still queued.
			if (contacts > 0 || msg.what != 1 || retryCount >= 7)
			{
				quitThread();
			}

			return true;
		}

		private void quitThread()
		{
			synchronized (ContactManager.this)
			{
				// The thread stops only when no scan is queued. quitSafely lets messages already
				// due run first, while quit drops them.
				if (workerThread != null && !workerHandler.hasMessages(1) && !workerHandler.hasMessages(2))
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						workerThread.quitSafely();
					}
					else
					{
						workerThread.quit();
					}
					workerThread = null;
				}
			}
		}
	};
}
