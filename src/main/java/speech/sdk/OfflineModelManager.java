/*
 * Builds speech-recognition grammars from contact, app, voice-action and command lists, and loads
 * the decoders that read the resulting graph files, with every path under one root directory. A
 * single shared instance holds the root path, the last grammar digest, the cleaned words of
 * successful compiles and a map of loaded decoders keyed by recognizer name. Each compile method
 * cleans its lists through toStrVector and passes them to runCompile. Each load method builds a
 * RecognizerConfig around the graph and symbol files that the matching compile writes. Compiles
 * are serialized on compileLock, the decoder map is guarded by decoderLock, and each word set is
 * guarded by its own monitor.
 */
package speech.sdk;

import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;

import com.torsazo.be.speech.recognizer.jni.CommandsMap;
import com.torsazo.be.speech.recognizer.jni.GrammarCompiler;
import com.torsazo.be.speech.recognizer.jni.GrammarUtil;
import com.torsazo.be.speech.recognizer.jni.ModelType;
import com.torsazo.be.speech.recognizer.jni.NonTerminalCode;
import com.torsazo.be.speech.recognizer.jni.StrVector;
import com.torsazo.speech.offline.recognizer.StringArrayCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OfflineModelManager {

    /**
     * Created lazily by getInstance under the class lock; setRootDir writes the root path through
     * this reference.
     */
    private static OfflineModelManager instance = null;
    /**
     * Cleaned voice-action and system-command strings from the last successful general compile,
     * replaced as a whole on each success and read by isGrammarWord; guarded by synchronizing on
     * the set itself.
     */
    private final Set<String> grammarWords = new HashSet<>();
    /**
     * Cleaned commands per page keyword, filled by compilePageSpecificGrammar and searched across
     * all pages by isInPageGrammar; guarded by its own monitor.
     */
    private final Map<String, Set<String>> pageGrammarWords = new HashMap<>();
    /**
     * Guards every read and write of decoders, including the construction of a model inside the
     * load methods, so lookups wait while a decoder is loading.
     */
    private final Object decoderLock = new Object();
    /**
     * Serializes native compiles with each other and with deleteCacheFiles, so cache files are not
     * removed while a compile is using them.
     */
    private final Object compileLock = new Object();
    /**
     * Last known grammar digest, read lazily from md5sum.txt and replaced whenever isGraphStale
     * sees a change; stays null until a digest file exists or one is computed.
     */
    private byte[] cachedDigest = null;
    /**
     * Replaced with a new instance on every runCompile.
     */
    private GrammarCompiler grammarCompiler = null;
    /**
     * Every resource path is built by appending a bare file name to this string, so it has to end
     * with a separator.
     */
    private String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + System.getProperty("file.separator") + "torsazo_recognizer" + System.getProperty("file.separator");
    /**
     * Loading a decoder under a name that is already present replaces the earlier entry.
     */
    private Map<String, SpeechRecognizerModel> decoders = new HashMap<>();

    private OfflineModelManager() {
    }

    public static synchronized OfflineModelManager getInstance() {
        if (instance == null) {
            instance = new OfflineModelManager();
        }
        return instance;
    }

    /**
     * Adds a trailing separator when it is missing, so "/data/models" becomes "/data/models/". A
     * null argument throws NullPointerException. Only paths built afterwards use the new root;
     * decoder configs that are already built keep their strings.
     */
    public synchronized void setRootDir(String customRootDir) {
        if (!customRootDir.endsWith(File.separator)) {
            customRootDir += File.separatorChar;
        }
        instance.rootDir = customRootDir;
    }

    private String getFinalModelPath() {
        return rootDir + "final.mdl";
    }

    /**
     * On global ROM no garbage graph is named and an empty string is passed to the compiler;
     * otherwise garbage.fst under the root is used.
     */
    private String getGarbagePath() {
        if (DeviceConfig.isGlobalRom()) {
            return "";
        }
        return rootDir + "garbage.fst";
    }

    public String getGeneralRecognizerName() {
        if (DeviceConfig.isGlobalRom()) {
            return "english_general_recognizer";
        } else {
            return "torsazo_general_recognizer";
        }
    }

    /**
     * The empty name on global ROM is never used as a map key, because loadContactsDecoder returns
     * before loading in that case.
     */
    public String getContactRecognizerName() {
        return DeviceConfig.isGlobalRom() ? "" : "torsazo_contact_recognizer";
    }

    private ModelType getModelType() {
        if (DeviceConfig.isGlobalRom()) {
            return ModelType.kEnglishModel;
        }
        return ModelType.kGeneralModel;
    }

    private int getPruneLevel() {
        return DeviceConfig.isGlobalRom() ? 2 : 3;
    }

    private String getConfidenceModelPath() {
        return DeviceConfig.isGlobalRom() ? "" : rootDir + "confidence.model";
    }

    private String getSemanticProcessorName() {
        return DeviceConfig.isGlobalRom() ? "EnglishDeviceSemanticProcessor" : "ChineseDeviceSemanticProcessor";
    }

    /**
     * Returns false without touching the digest when all four lists are null or empty. Otherwise
     * isGraphStale runs first, and it rewrites md5sum.txt when the lists change. A rebuild is also
     * requested when cacheCleared is set or when HCLG.fst or words.symb is missing. sysCmds takes
     * part only in the emptiness check, because the digest covers contacts, apps and voice
     * actions.
     */
    public boolean needsRebuild(String[] contacts, String[] apps, String[] voiceActions, String[] sysCmds, boolean cacheCleared) {
        if ((contacts == null || contacts.length == 0)
                && (apps == null || apps.length == 0)
                && (voiceActions == null || voiceActions.length == 0)
                && (sysCmds == null || sysCmds.length == 0)) {
            return false;
        }
        String hclgPath = rootDir + "HCLG.fst";
        String wordsSymbPath = rootDir + "words.symb";
        String md5sumPath = rootDir + "md5sum.txt";
        // Computed as its own statement so the digest is compared and stored on every call that
        // has input, even when cacheCleared would force a rebuild anyway.
        boolean graphStale = isGraphStale(md5sumPath, contacts, apps, voiceActions);
        boolean rebuild = graphStale || cacheCleared
                || !new File(hclgPath).exists() || !new File(wordsSymbPath).exists();
        return rebuild;
    }

    /**
     * Reads md5sum.txt only while cachedDigest is null. A null digest on either side, a length
     * difference or any differing byte marks the graph stale. In that case the new digest is
     * written to disk and cached, so a second call with the same lists returns false. The call
     * itself records the change, and a true result is reported only once.
     */
    private boolean isGraphStale(String md5sumPath, String[] contacts, String[] apps, String[] voiceActions) {
        if (cachedDigest == null) {
            if (new File(md5sumPath).exists()) {
                cachedDigest = FileUtils.readAllBytes(md5sumPath);
            }
        }
        byte[] newDigest = computeGrammarDigest(contacts, apps, voiceActions);
        boolean needsRebuild = false;
        if (cachedDigest == null || newDigest == null || newDigest.length != cachedDigest.length) {
            needsRebuild = true;
        } else {
            for (int i = 0; i < newDigest.length; i ++) {
                if (newDigest[i] != cachedDigest[i]) {
                    needsRebuild = true;
                }
            }
        }
        if (needsRebuild) {
            FileUtils.writeBytes(newDigest, md5sumPath);
            cachedDigest = newDigest;
            DebugLogger.debug("[SpeechSDK]OfflineModelManager",
                    "new contact or new app or new voice actions is found, rebuild the graph");
        }
        return needsRebuild;
    }

    /**
     * Concatenates all entries with no separator, in the order contacts, apps, actions, then
     * hashes the string's default-charset bytes with MD5. Order matters: ["a","b"] hashes "ab" and
     * ["b","a"] hashes "ba", giving different digests. A null element is appended as the text
     * "null". Returns null only when MD5 is not available.
     */
    private byte[] computeGrammarDigest(String[] contacts, String[] apps, String[] actions) {
        StringBuilder builder = new StringBuilder();
        if (contacts != null) {
            for (String contact : contacts) {
                builder.append(contact);
            }
        }
        if (apps != null) {
            for (String app : apps) {
                builder.append(app);
            }
        }
        if (actions != null) {
            for (String action : actions) {
                builder.append(action);
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(builder.toString().getBytes());
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * @param contacts     contacts, if any
     * @param apps         app names; when empty, the cached app names are used
     * @param voiceActions voice action phrases
     * @return is compile success
     */
    public boolean compileGeneralGrammar(String[] contacts, String[] apps, String[] voiceActions) {
        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileGeneralGrammar");
        String garbagePath = getGarbagePath();
        String grammarPath = rootDir + "grammar.fst";
        String hclgPath = rootDir + "HCLG.fst";
        String wordsSymbPath = rootDir + "words.symb";

        // The system commands are the keys of ActionNameMappings.systemMappings plus, when
        // DeviceConfig.isRom() is true, every SmartHomeParser sentence. They are merged into the
        // voice-action list below, not into the system-command slot.
        Set<String> systemCmds = new HashSet<>();
        systemCmds.addAll(ActionNameMappings.systemMappings.keySet());
        if (DeviceConfig.isRom()) {
            systemCmds.addAll(SmartHomeParser.allSentences());
        }

        // Contacts are merged with the emergency numbers except on global ROM. The last argument
        // goes to StringCleaner.cleanText as topN: 1 on global ROM and 5 otherwise.
        StrVector _contacts = toStrVector(contacts,
                DeviceConfig.isGlobalRom() ? null : ActionNameMappings.emergencyNumbers,
                DeviceConfig.isGlobalRom() ? 1 : 5);
        // A non-empty app list is saved to apps.synced first; a null or empty one is replaced by
        // the saved list, so a call without apps still compiles the last known apps. If that read
        // fails, the app slot ends up empty.
        StrVector _apps = toStrVector(syncNameCache(rootDir + "apps.synced", apps), null, 0);
        StrVector _voiceActions = toStrVector(voiceActions, systemCmds, 0);
        // This slot holds only the keys of ActionNameMappings.actionMappings; no caller list feeds
        // it.
        StrVector _sysCmds = toStrVector(null, ActionNameMappings.actionMappings.keySet(),
                DeviceConfig.isGlobalRom() ? 1 : 5);

        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileGeneralGrammar "
                + _contacts.size() + " " + _apps.size() + " " + _voiceActions.size() + " " + _sysCmds.size());

        // Writes HCLG.fst and words.symb under the root, which are the files loadGeneralDecoder
        // reads.
        boolean suc = runCompile(_contacts, _apps, _voiceActions, _sysCmds, hclgPath, wordsSymbPath, grammarPath, garbagePath,
                getModelType(), getPruneLevel(), rootDir);
        if (suc) {
            // update the grammar words
            synchronized (grammarWords) {
                // The set is rebuilt from cleaned strings, so isGrammarWord matches the cleaned
                // form and not the caller's raw text. Contacts and apps are left out. After a
                // failed compile the previous set stays.
                grammarWords.clear();
                for (String word : _voiceActions) {
                    grammarWords.add(word);
                }
                for (String word : _sysCmds) {
                    grammarWords.add(word);
                }
            }
            DebugLogger.info("[SpeechSDK]OfflineModelManager", "true");
            return true;
        }
        DebugLogger.info("[SpeechSDK]OfflineModelManager", "false");
        return false;
    }

    /**
     * Returns true on global ROM without compiling. Otherwise the contacts plus emergency numbers
     * are compiled on their own, passed in the voice-action slot with kContactsOnlyModel, into
     * contacts.fst and contacts.words.symb for loadContactsDecoder. grammarWords is not touched.
     */
    public boolean compileContactsGrammar(String[] contacts) {
        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileContactsGrammar");
        if (DeviceConfig.isGlobalRom()) {
            return true;
        }
        String grammarPath = rootDir + "grammar.fst";
        String garbagePath = getGarbagePath();
        String contactsFstPath = rootDir + "contacts.fst";
        String contactsWordsSymbPath = rootDir + "contacts.words.symb";
        StrVector filterContacts = toStrVector(contacts,
                DeviceConfig.isGlobalRom() ? null : ActionNameMappings.emergencyNumbers,
                DeviceConfig.isGlobalRom() ? 1 : 5);

        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileContactsGrammar " + filterContacts.size());

        boolean suc = runCompile(null, null, filterContacts, null, contactsFstPath, contactsWordsSymbPath, grammarPath, garbagePath,
                ModelType.kContactsOnlyModel, getPruneLevel(), rootDir);
        return suc;
    }

    /**
     * Returns true on global ROM without compiling. Otherwise the keywords, with no extra set
     * merged in, are compiled into <keyword>.HCLG.fst and <keyword>.words.symb, using
     * garbage.fst.multikeywords and kMultiKeywordModel; loadMultiKeywordDecoder(keyword) reads
     * these files. A page grammar with the same keyword uses the same file names, so whichever
     * compile runs later overwrites them.
     */
    public boolean compileMultiKeywordsGrammar(String keyword, String[] keywords) {
        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileMultiKeywordsGrammar");
        if (DeviceConfig.isGlobalRom()) {
            return true;
        }
        String grammarPath = rootDir + "grammar.fst";
        String garbagePath = rootDir + "garbage.fst.multikeywords";
        String multiKeywordsFstPath = rootDir + getHclgFileName(keyword);
        String multiKeywordsWordsSymbPath = rootDir + getWordsSymbFileName(keyword);

        StrVector filterKeywords = toStrVector(keywords,
                null, DeviceConfig.isGlobalRom() ? 1 : 5);

        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileMultiKeywordsGrammar " + filterKeywords.size());

        boolean suc = runCompile(null, null, filterKeywords, null,
                multiKeywordsFstPath, multiKeywordsWordsSymbPath, grammarPath, garbagePath,
                ModelType.kMultiKeywordModel, getPruneLevel(), rootDir);
        return suc;
    }

    /**
     * Returns true on global ROM without compiling. Otherwise it compiles like the multi-keyword
     * path but with the regular garbage graph and kGeneralModel. On success it stores the cleaned
     * commands under keyword, replacing any earlier set for that keyword.
     */
    public boolean compilePageSpecificGrammar(String keyword, String[] commands) {
        DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compilePageSpecificGrammer");
        if (DeviceConfig.isGlobalRom()) {
            return true;
        }
        String grammarPath = rootDir + "grammar.fst";
        String garbagePath = getGarbagePath();
        String hclgPath = rootDir + getHclgFileName(keyword);
        String wordsSymbPath = rootDir + getWordsSymbFileName(keyword);
        StrVector _commands = toStrVector(commands,
                null, DeviceConfig.isGlobalRom() ? 1 : 5);
        boolean suc = runCompile(null, null, _commands, null, hclgPath, wordsSymbPath, grammarPath, garbagePath,
                ModelType.kGeneralModel, getPruneLevel(), rootDir);
        if (suc) {
            synchronized (pageGrammarWords) {
                pageGrammarWords.put(keyword, new HashSet<>());
                for (String cmd : _commands) {
                    pageGrammarWords.get(keyword).add(cmd);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * For example, "music" gives "music.HCLG.fst"; callers prefix the root directory.
     */
    public String getHclgFileName(String keyword) {
        return keyword + ".HCLG.fst";
    }

    public String getWordsSymbFileName(String keyword) {
        return keyword + ".words.symb";
    }

    /**
     * Holds compileLock for the whole compile. It first requires final.mdl, base_words, phones,
     * g2p.fst, dict and tree under the given root and returns false if one is missing. Each
     * non-null list is placed in a CommandsMap under its non-terminal code; null lists are left
     * out of the map. The native Compile result is returned unchanged.
     */
    private boolean runCompile(StrVector contacts, StrVector apps, StrVector voiceActions, StrVector sysCmds,
                               String hclgPath, String wordsSymbPath, String grammarPath, String garbagePath,
                               ModelType modelType, int pruneLevel,
                               String rootDir) {

        synchronized (compileLock) {
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "compileGrammar");
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", rootDir);
            String finalMdlPath = getFinalModelPath();
            String baseWordsPath = rootDir + "base_words";
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", baseWordsPath);
            String phones = rootDir + "phones";
            String g2pPath = rootDir + "g2p.fst";
            String dict = rootDir + "dict";
            String tree = rootDir + "tree";
            String precompiled = rootDir + "precompiled";
            // The && chain stops calling checkFileExists after the first false, so only the first
            // missing file is logged.
            boolean fileExist = true;
            fileExist = fileExist && checkFileExists(finalMdlPath);
            fileExist = fileExist && checkFileExists(baseWordsPath);
            fileExist = fileExist && checkFileExists(phones);
            fileExist = fileExist && checkFileExists(g2pPath);
            fileExist = fileExist && checkFileExists(dict);
            fileExist = fileExist && checkFileExists(tree);
            if (!fileExist) {
                return false;
            }
            // The same w2p.cache path goes into both the compiler and resource parameters;
            // deleteCacheFiles removes this file.
            String cachePath = rootDir + "w2p.cache";
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "Load word pron cache from file " + cachePath);
            String compilerParams = GrammarUtil.SerializeCompilerParams(dict, g2pPath, phones, finalMdlPath, tree, cachePath, 0.1f, pruneLevel);
            // a new compiler is created for every compilation with the current parameters
            grammarCompiler = new GrammarCompiler(compilerParams);
            if (DebugLogger.debugEnabled) {
                grammarCompiler.SetVlogLevel(1);
            }
            long timeComp = System.currentTimeMillis();
            CommandsMap map = new CommandsMap();
            if (contacts != null) {
                map.set(NonTerminalCode.CONTACT, contacts);
            }
            if (apps != null) {
                map.set(NonTerminalCode.APPS, apps);
            }
            if (voiceActions != null) {
                map.set(NonTerminalCode.VOICE_ACTION, voiceActions);
            }
            if (sysCmds != null) {
                map.set(NonTerminalCode.SYSCMD, sysCmds);
            }
            // The resource parameters carry the output paths hclgPath and wordsSymbPath along with
            // the grammar, garbage and precompiled inputs; precompiled is not checked for
            // existence above.
            String resourceParams = GrammarUtil.SerializeCompilerResourceParams(grammarPath, garbagePath, baseWordsPath, wordsSymbPath, hclgPath, cachePath, precompiled, modelType);
            boolean suc = grammarCompiler.Compile(map, resourceParams);
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "Compile new grammar take " + (System.currentTimeMillis() - timeComp)
                    + " ms");
            if (!suc) {
                DebugLogger.debug("[SpeechSDK]OfflineModelManager", "Failed to compile grammar, probably because none of the contacts, " +
                        "apps and voice actions are usable.");
            }
            return suc;
        }
    }

    /**
     * Works in two modes, depending on whether names has entries. When names is null or empty, it
     * reads a StringArrayCache from cachePath and returns its names. Any failure there (missing
     * file, rejected class, bad stream) is logged and the input is returned. When names has
     * entries, it overwrites cachePath with them and returns names unchanged, even if the write
     * failed.
     */
    private String[] syncNameCache(String cachePath, String[] names) {
        if (names == null || names.length == 0) {
            // restore cache when names is null, empty
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "Load " + cachePath);
            FileInputStream fileIn = null;
            ObjectInputStream in = null;
            try {
                fileIn = new FileInputStream(cachePath);
                in = new ObjectInputStream(fileIn) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(StringArrayCache.class.getName())
                                && !name.equals(String[].class.getName())
                                && !name.equals(String.class.getName())) {
                            throw new InvalidClassException(name, "unexpected class in name cache");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("proxy", "unexpected class in name cache");
                    }
                };
                // A stored null object makes the .names access throw; that exception is caught
                // below, so the method returns the input instead.
                return ((StringArrayCache) in.readObject()).names;
            } catch (Exception ex) {
                DebugLogger.debug("[SpeechSDK]OfflineModelManager", ex.toString());
            } finally {
                // Closing the object stream also closes fileIn. The separate close of fileIn
                // covers the case where the ObjectInputStream constructor threw.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            // update the names cache
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "Update " + cachePath);
            ObjectOutputStream out = null;
            try {
                StringArrayCache o = new StringArrayCache();
                o.names = names;
                out = new ObjectOutputStream(new FileOutputStream(cachePath));
                out.writeObject(o);
            } catch (Exception ex) {
                DebugLogger.debug("[SpeechSDK]OfflineModelManager", ex.toString());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return names;
    }

    private boolean checkFileExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            DebugLogger.error("[SpeechSDK]OfflineModelManager", path + " doesn't exist!");
            return false;
        }
        return true;
    }

    /**
     * Merges block and words into one HashSet, so duplicate raw strings collapse and the output
     * follows hash order, not input order. Entries of block are added to the output alongside
     * words. Each entry is cleaned with topN, and results that are null or empty are dropped.
     * Deduplication happens before cleaning, so two raw strings that clean to the same text both
     * appear.
     */
    private StrVector toStrVector(String[] words, Set<String> block, int topN) {
        Set<String> key = new HashSet<>();
        if (block != null) {
            key.addAll(block);
        }
        if (words != null) {
            key.addAll(Arrays.asList(words));
        }
        StrVector cleaned = new StrVector();
        for (String word : key) {
            word = StringCleaner.cleanText(word, topN);
            if (!TextUtils.isEmpty(word)) {
                cleaned.add(word);
            }
        }
        return cleaned;
    }

    /**
     * Returns null when no decoder is loaded under that name.
     */
    public SpeechRecognizerModel getDecoder(String decoderName) {
        synchronized (decoderLock) {
            return decoders.get(decoderName);
        }
    }

    public boolean hasDecoder(String decoderName) {
        synchronized (decoderLock) {
            return decoders.containsKey(decoderName);
        }
    }

    /**
     * Only drops the map entry; nothing is released or closed here.
     */
    public void unloadDecoder(String decoderName) {
        synchronized (decoderLock) {
            decoders.remove(decoderName);
        }
    }

    /**
     * Waits for any running compile, then deletes w2p.cache and md5sum.txt. cachedDigest in memory
     * is left as is, so isGraphStale keeps comparing against it and rewrites md5sum.txt only when
     * the lists change.
     */
    public void deleteCacheFiles() {
        synchronized (compileLock) {
            String cacheFilePath = rootDir + "w2p.cache";
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            String md5Path = rootDir + "md5sum.txt";
            File md5File = new File(md5Path);
            if (md5File.exists()) {
                md5File.delete();
            }
        }
    }

    /**
     * True if any page's set holds the word; the sets hold cleaned commands, so the word must
     * match the cleaned form.
     */
    public boolean isInPageGrammar(String word) {
        synchronized (pageGrammarWords) {
            if (pageGrammarWords.values() != null) {
                for (Set<String> pageGrammarWords : pageGrammarWords.values()) {
                    if (pageGrammarWords.contains(word)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Matches only the cleaned voice actions and system commands from the last successful general
     * compile.
     */
    public boolean isGrammarWord(String word) {
        synchronized (grammarWords) {
            return grammarWords.contains(word);
        }
    }

    /**
     * Builds the config for the general graph, keyed by getGeneralRecognizerName, and constructs
     * the model while holding decoderLock. This is the only load that also runs on global ROM;
     * there it uses the English recognizer name, the English semantic processor and an empty
     * confidence-model path.
     */
    public void loadGeneralDecoder() {
        synchronized (decoderLock) {
            RecognizerConfig generalConf = new RecognizerConfig();
            String rootDir = this.rootDir;
            // The config fields hold paths: sessionId and audioConfig.value hold final.mdl,
            // audioConfig.extra the graph, language the symbol table, product the nnet config,
            // scene the cmvn file and deviceId the VAD config.
            generalConf.sessionId = getFinalModelPath();
            OptionalTripleStringMessage decoderResource = new OptionalTripleStringMessage();
            decoderResource.extra = rootDir + "HCLG.fst";
            decoderResource.name = "HclgDecoderResource";
            decoderResource.value = getFinalModelPath();
            generalConf.audioConfig = decoderResource;
            generalConf.language = rootDir + "words.symb";
            generalConf.engineType = getNnetModelType();
            generalConf.product = rootDir + "nnet_config";
            generalConf.userName = getGeneralRecognizerName();
            generalConf.scene = rootDir + "cmvn_train.ark";
            generalConf.deviceId = rootDir + "vad.config";
            generalConf.maxResults = 2;
            generalConf.enableEndpoint = false;
            generalConf.enableCache = true;
            generalConf.extra = getConfidenceModelPath();
            RecognitionContext context = new RecognitionContext();
            // The semantic processor name goes in as the only entry of context.words.
            context.words = new String[1];
            context.words[0] = getSemanticProcessorName();
            generalConf.context = context;
            decoders.put(generalConf.userName, new SpeechRecognizerModel(generalConf));
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "==================" + getGeneralRecognizerName() + " Loaded================");
        }
    }

    /**
     * Returns at once on global ROM. Otherwise it throws RuntimeException if contacts.fst is
     * missing, and then builds the config the same way as the general load. It uses the contacts
     * graph and symbol table, an empty extra and the contact recognizer name as the map key.
     */
    public void loadContactsDecoder() {
        if (DeviceConfig.isGlobalRom()) {
            return;
        }
        synchronized (decoderLock) {
            RecognizerConfig contactsConf = new RecognizerConfig();
            String rootDir = this.rootDir;
            contactsConf.sessionId = getFinalModelPath();
            OptionalTripleStringMessage contactsFst = new OptionalTripleStringMessage();
            contactsFst.extra = rootDir + "contacts.fst";
            if (!new File(contactsFst.extra).exists()) {
                throw new RuntimeException(contactsFst.extra + "not exist!");
            }
            contactsFst.name = "HclgDecoderResource";
            contactsFst.value = getFinalModelPath();
            contactsConf.audioConfig = contactsFst;
            contactsConf.language = rootDir + "contacts.words.symb";
            contactsConf.engineType = getNnetModelType();
            contactsConf.product = rootDir + "nnet_config";
            contactsConf.userName = getContactRecognizerName();
            contactsConf.scene = rootDir + "cmvn_train.ark";
            contactsConf.deviceId = rootDir + "vad.config";
            contactsConf.maxResults = 2;
            contactsConf.enableEndpoint = false;
            contactsConf.enableCache = true;
            contactsConf.extra = "";
            RecognitionContext context = new RecognitionContext();
            context.words = new String[1];
            context.words[0] = getSemanticProcessorName();
            contactsConf.context = context;
            decoders.put(contactsConf.userName, new SpeechRecognizerModel(contactsConf));
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "==================" + getContactRecognizerName() + " Loaded================");
        }
    }

    /**
     * Returns at once on global ROM. It reads the files that compileMultiKeywordsGrammar writes
     * for the same name, throwing RuntimeException if the symbol table is absent. It uses the
     * multikeyword nnet and VAD configs, confidence_model.logistic, mode 1 and threshold 0.2, and
     * sets no semantic-processor context. The decoder name is also the map key.
     */
    public void loadMultiKeywordDecoder(String decoderName) {
        if (DeviceConfig.isGlobalRom()) {
            return;
        }
        synchronized (decoderLock) {
            RecognizerConfig config = new RecognizerConfig();
            String rootDir = this.rootDir;
            config.sessionId = getFinalModelPath();
            OptionalTripleStringMessage decoderResource = new OptionalTripleStringMessage();
            decoderResource.extra = rootDir + getHclgFileName(decoderName);
            decoderResource.name = "HclgDecoderResource";
            decoderResource.value = getFinalModelPath();
            config.audioConfig = decoderResource;
            config.language = rootDir + getWordsSymbFileName(decoderName);
            if (!new File(config.language).exists()) {
                throw new RuntimeException(config.language + "not exist!");
            }
            config.engineType = getNnetModelType();
            config.product = rootDir + "nnet_config_multikeyword";
            config.userName = decoderName;
            config.scene = rootDir + "cmvn_train.ark";
            config.deviceId = rootDir + "vad.config.multikeywords";
            config.maxResults = 2;
            config.enableEndpoint = false;
            config.enableCache = true;
            config.extra = rootDir + "confidence_model.logistic";
            config.mode = 1;
            config.threshold = 0.2f;
            decoders.put(config.userName, new SpeechRecognizerModel(config));
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "==================" + config.userName + " Loaded================");
        }
    }

    /**
     * Returns at once on global ROM. It pairs with compilePageSpecificGrammar: both <decoderName>
     * files must exist, otherwise RuntimeException is thrown before any model is built. It uses
     * the general nnet, VAD and confidence settings and sets no context.
     */
    public void loadPageDecoder(String decoderName) {
        if (DeviceConfig.isGlobalRom()) {
            return;
        }
        synchronized (decoderLock) {
            RecognizerConfig generalConf = new RecognizerConfig();
            String rootDir = this.rootDir;
            generalConf.sessionId = getFinalModelPath();
            OptionalTripleStringMessage decoderResource = new OptionalTripleStringMessage();
            decoderResource.extra = rootDir + getHclgFileName(decoderName);
            if (!new File(decoderResource.extra).exists()) {
                throw new RuntimeException(decoderResource.extra + "not exist!");
            }
            decoderResource.name = "HclgDecoderResource";
            decoderResource.value = getFinalModelPath();
            generalConf.audioConfig = decoderResource;
            generalConf.language = rootDir + getWordsSymbFileName(decoderName);
            if (!new File(generalConf.language).exists()) {
                throw new RuntimeException(generalConf.language + "not exist!");
            }
            generalConf.engineType = getNnetModelType();
            generalConf.product = rootDir + "nnet_config";
            generalConf.userName = decoderName;
            generalConf.scene = rootDir + "cmvn_train.ark";
            generalConf.deviceId = rootDir + "vad.config";
            generalConf.maxResults = 2;
            generalConf.enableEndpoint = false;
            generalConf.enableCache = true;
            generalConf.extra = getConfidenceModelPath();
            decoders.put(generalConf.userName, new SpeechRecognizerModel(generalConf));
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() / 1024 / 1024 + " MB");
            DebugLogger.debug("[SpeechSDK]OfflineModelManager", "==================" + decoderName + " Loaded================");
        }
    }

    /**
     * All four load methods use this engine type.
     */
    private String getNnetModelType() {
        return "kNnet3";
    }
}
