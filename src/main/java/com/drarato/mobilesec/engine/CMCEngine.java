/*
 * Java side of a native engine, loaded from the cmcengine library, that scans files for malware
 * and checks SMS text against spam keywords and a trained spam filter. The constructor makes sure
 * every data file exists in internal storage, copying the hash and signature databases from assets
 * on first use and recording their MD5 in preferences, then creates the native engine, builds it
 * and loads the keyword and smart filter databases. The returned handle is passed to each instance
 * native call and is released from finalize. Each wrapper around a native call routes the result
 * through assertResult, which in DEV_MODE logs the engine log and throws on error unless told to
 * ignore it, and otherwise logs a warning and returns 0 or null.
 */
package com.drarato.mobilesec.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.filtering.model.SpamKeywordItem;
import com.drarato.mobilesec.setting.configs.FilterConfigs;
import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CMCEngine {
    static {
        System.loadLibrary("cmcengine");
    }
    
    /**
     * Native engine handle; it stays 0 until createEngine returns, so instance calls depend on the
     * constructor having finished.
     */
    private long engineHandle = 0;
    private Context context;
    private SharedPreferences prefs;
    
    public CMCEngine(Context ctx) {
        context = ctx;
        prefs = CMCConfig.getPrefs(context);
        createEngine(context);
    }
    
    private void createEngine(Context context) {
        // Dump file path
        File dumpFile = FileUtils.getInternalFile(context, "CMC.Dump.bin");
        
        File userExclusionFile = FileUtils.getInternalFile(context, "User.Exclusion.bin");
        
        File hashedFile = FileUtils.getInternalFile(context, "CMC.Hash.bin");
        File signatureFile = FileUtils.getInternalFile(context, "CMC.Sig.bin");
        
        File spamKeywordFile = FileUtils.getInternalFile(context, "User.SpamKeyword.bin");
        File dictionaryFile = FileUtils.getInternalFile(context, "User.Dictionary.bin");
        File filterFile = FileUtils.getInternalFile(context, "User.SmartFilter.bin");
        
        // Missing user data files are created empty so the engine always receives paths to
        // existing files; files already present keep their contents.
        if (!dumpFile.exists()) {
            FileUtils.createEmptyFile(dumpFile.getAbsolutePath());
        }
        if (!userExclusionFile.exists()) {
            FileUtils.createEmptyFile(userExclusionFile.getAbsolutePath());
        }

        // The shipped databases are copied from assets only when absent, and their MD5 is stored
        // in preferences only at that moment of copying.
        if (!hashedFile.exists()) {
            FileUtils.copyFileFromAssetsToInternal(context, hashedFile);
            CMCConfig.getPrefsEditor(context).putString("ENGINE_MD5_CMC_HASH", 
                    FileUtils.getMd5(context, "CMC.Hash.bin")).commit();
        }
        if (!signatureFile.exists()) {
            FileUtils.copyFileFromAssetsToInternal(context, signatureFile);
            CMCConfig.getPrefsEditor(context).putString("ENGINE_MD5_CMC_SIG", 
                    FileUtils.getMd5(context, "CMC.Sig.bin")).commit();
        }
        
        if (!spamKeywordFile.exists()) {
            FileUtils.createEmptyFile(spamKeywordFile.getAbsolutePath());
        }
        
        if (!dictionaryFile.exists()) {
            FileUtils.createEmptyFile(dictionaryFile.getAbsolutePath());
        }
        
        if (!filterFile.exists()) {
            FileUtils.createEmptyFile(filterFile.getAbsolutePath());
        }
        
        // The handle is stored first because build and both loads below pass it to the engine;
        // they run in this order, build then keywords then smart filter.
        engineHandle = createEngine(
                dumpFile.getAbsolutePath(), 
                userExclusionFile.getAbsolutePath(),
                hashedFile.getAbsolutePath(), 
                signatureFile.getAbsolutePath(),
                spamKeywordFile.getAbsolutePath(),
                dictionaryFile.getAbsolutePath(),
                filterFile.getAbsolutePath());
        build();

        loadSpamKeywordDb();
        loadSmartSpamFilterDb();
    }
    
    private int assertResult(int result, String failedMsg) {
        return assertResult(result, failedMsg, false);
    }
    
    /**
     * Any positive code is an error; 0 and negative codes pass through unchanged. Example:
     * returnCode 3 in release logs two warnings and returns 0; in DEV_MODE it throws
     * RuntimeException unless isIgnoreError is true, in which case it also returns 0. In DEV_MODE
     * the engine log is printed on every call, success or failure.
     */
    private int assertResult(int returnCode, String errorMsg, boolean isIgnoreError) {
        int returnResult;
        
        boolean isError = returnCode > 0;
        
        if (CMCConfig.DEV_MODE) {
            Log.v("CMC.Core", getLog());
            
            if (isError) {
                Log.e("CMC.Core", errorMsg);
                Log.e("CMC.Core", "Return code: " + returnCode);
                
                if (!isIgnoreError) {
                    throw new RuntimeException(errorMsg);
                } else {
                    returnResult = 0;
                }
            } else {
                returnResult = returnCode;
            }
            
        } else {
            if (isError) {
                Log.w("CMC.Core", errorMsg);
                Log.w("CMC.Core", "Return code: " + returnCode);
                
                returnResult = 0;
            } else {
                returnResult = returnCode;
            }
        }
        return returnResult;
    }
    
    private static String assertResult(String retMsg, String errorMsg) {
        return assertResult(retMsg, errorMsg, false);
    }
    
    /**
     * An error is a non-null result starting with "error"; null and any other text pass through.
     * Example: "error 5" returns null in release and throws in DEV_MODE unless isIgnoreError. It
     * is static so the static getSpamKeywordSuggest can use it.
     */
    private static String assertResult(String retMsg, String errorMsg, boolean isIgnoreError) {
        String returnResult;
        
        boolean isError = retMsg != null && retMsg.startsWith("error");
        
        if (CMCConfig.DEV_MODE) {
            Log.v("CMC.Core", getLog());
            
            if (isError) {
                Log.e("CMC.Core", errorMsg);
                Log.e("CMC.Core", "Return value: " + retMsg);
                
                if (!isIgnoreError) {
                    throw new RuntimeException(errorMsg);
                } else {
                    returnResult = null;
                }
            } else {
                returnResult = retMsg;
            }
            
        } else {
            if (isError) {
                Log.w("CMC.Core", errorMsg);
                Log.w("CMC.Core", "Return value: " + retMsg);
                
                returnResult = null;
            } else {
                returnResult = retMsg;
            }
        }
        return returnResult;
    }
    
    /**
     * Native memory is released only here, so its lifetime follows garbage collection of this
     * object.
     */
    @Override
    protected void finalize() throws Throwable {
        freeEngine();
        super.finalize();
    }
    
    private int freeEngine() {
        return assertResult(freeEngine(engineHandle), "Free engine failed");
    }
    
    private int build() {
        return assertResult(buildEngine(engineHandle), "Building engine failed");
    }
    
    /**
     * @return 0 if the dump was deleted, 1 if there was no dump
     */
    public static int invalidate(Context context) {
        // Static and needs no engine. If the delete fails it throws instead of returning; after a
        // successful delete, the next constructor recreates an empty dump file because
        // createEngine creates it when missing.
        File dumpFile = FileUtils.getInternalFile(context, "CMC.Dump.bin");
        if (!dumpFile.exists()) {
            return 1;
        }
        
        boolean isSuccess = dumpFile.delete();
        if (isSuccess) {
            return 0;
        }
        
        throw new RuntimeException("Invalidating engine dump failed");
    }
    
    public int updateHashDb(String path) {
        return assertResult(updateHashDbFromLocalFile(engineHandle, path), 
                "Updating hash database failed");
    }
    public int dumpHashDb() {
        return assertResult(dumpHashDb(engineHandle), "Dumping hash database failed");
    }
    
    /**
     * Directories get a trailing slash before reaching the engine, so /sdcard/Download becomes
     * /sdcard/Download/; files and nonexistent paths go as given. The result is true when
     * assertResult returns 0.
     */
    public boolean addExclusion(String path) {
        String exclusionPath = path;
        if (new File(path).isDirectory()) {
            exclusionPath = path + "/";
        }
        return assertResult(addExclusion(engineHandle, exclusionPath), "Adding exclusion path failed") == 0;
    }
    public boolean remExclusion(String path) {
        String exclusionPath = path;
        if (new File(path).isDirectory()) {
            exclusionPath = path + "/";
        }
        return assertResult(remExclusion(engineHandle, exclusionPath), "Removing exclusion path failed") == 0;
    }
    public int dumpExclusionDb() {
        return assertResult(dumpExclusionDb(engineHandle), "Dumping exclusion path database failed");
    }
    
    /**
     * Passes isIgnoreError, so an error result becomes null even in DEV_MODE rather than throwing;
     * any other text is returned as the engine gave it.
     */
    public String detectMalware(String absPath) {
        return assertResult(detectMalware(engineHandle, absPath), "Detecting malware failed", 
                true);
    }
//------------------ SMS APIs ----------------------
    
    private int loadSpamKeywordDb() {
        return assertResult(loadSpamKeywordDb(engineHandle), "Loading spam keyword database failed");
    }
    public int dumpSpamKeywordDb() {
        return assertResult(dumpSpamKeywordDb(engineHandle), "Dumping spam keyword database failed");
    }
    public int addSpamKeyword(String keywords) {
        return assertResult(addSpamKeyword(engineHandle, keywords), "Adding spam keyword failed");
    }
    public int remSpamKeyword(String keywords) {
        return assertResult(remSpamKeyword(engineHandle, keywords), "Removing spam keyword failed");
    }
    /**
     * A null result is treated as empty text; the text is split on LF or CRLF, each line trimmed
     * and blank lines dropped. Example: "spam\r\n\r\n win " yields two items, spam and win.
     */
    public List<SpamKeywordItem> getSpamKeywordList() {
        // Get raw data from the engine
        String keywordStr = assertResult(getSpamKeywordList(engineHandle), "Listing spam keyword failed");
        if (keywordStr == null) {
            keywordStr = "";
        }
        
        // Split by new lines
        String[] keywordStrArr = keywordStr.split("\\r?\\n");
        
        List<SpamKeywordItem> keywords = new ArrayList<SpamKeywordItem>();
        
        for (String word : keywordStrArr) {
            word = word.trim();
            if (!word.equals("")) {
                keywords.add(new SpamKeywordItem(word));
            }
        }
        return keywords;
    }
    
    /**
     * Static and works without an engine handle, passing the input and dictionary text straight to
     * the native call; parsing matches getSpamKeywordList, and null or empty output gives an empty
     * list.
     */
    public static List<SpamKeywordItem> getSpamKeywordSuggest(String inputStr, String dictionaryStr) {
        // Get raw data from the engine
        String keywordStr = assertResult(getSpamKeyword(inputStr, dictionaryStr), "Get spam keyword failed");
        if (keywordStr == null) {
            keywordStr = "";
        }
        
        // Split by new lines
        String[] keywordStrArr = keywordStr.split("\\r?\\n");
        
        List<SpamKeywordItem> keywords = new ArrayList<SpamKeywordItem>();
        
        for (String word : keywordStrArr) {
            word = word.trim();
            if (!word.equals("")) {
                keywords.add(new SpamKeywordItem(word));
            }
        }
        return keywords;
    }
    
    public String detectSpamKeyword(String inputStr) {
        return assertResult(detectSpamKeyword(engineHandle, inputStr), "Detecting spam keyword failed");
    }
    
    private int loadSmartSpamFilterDb() {
        // The level is read once, at construction, since this private loader is called only from
        // createEngine.
        int smartLevel = FilterConfigs.smartLevel;
        return assertResult(loadSmartSpamFilterDb(engineHandle, smartLevel), "Loading smart spam filter database failed");
    }
    
    public int dumpSmartSpamFilterDb() {
        return assertResult(dumpSmartSpamFilterDb(engineHandle), "Dump smart spam filter database failed");
    }
    
    public int prepareUpdateSmartSpamFilter() {
        return assertResult(prepareUpdateSmartSpamFilter(engineHandle), "Prepare update smart spam filter failed");
    }
    
    /** 
     * @param type 0 = not spam \ 1 = spam
     */
    public int updateSmartSpamFilter(int type, String filePath) {
        return assertResult(updateSmartSpamFilter(engineHandle, type, filePath), "Update smart spam filter failed");
    }
    
    public int completeUpdateSmartSpamFilter() {
        return assertResult(completeUpdateSmartSpamFilter(engineHandle), "Complete Update smart spam filter failed");
    }
    
    /**
     * Any positive native result counts as an error in assertResult, so in release only 0 or a
     * negative value reaches the caller.
     */
    public int detectSpamContent(String inputStr) {
        return assertResult(detectSpamContent(engineHandle, inputStr), "Smart spam filter failed");
    }

    // Declaration For Native
    private native long createEngine(
            String localDatPath, 
            String userExclusionPath, 
            String hashDbPath, 
            String sigDbPath, 
            String spamKeywordPath, 
            String dictionaryPath, 
            String spamFilterPath);
        
    /**
     * Apart from the static getLog and getSpamKeyword, these native methods take the handle
     * returned by createEngine.
     */
    private native int freeEngine(long engineHandle);
    private native int buildEngine(long engineHandle);
    private native int loadSmartSpamFilterDb(long engineHandle, int smartLevel);
   
    //Hash
    private native int updateHashDbFromLocalFile(long engineHandle, String filePath);
    private native int dumpHashDb(long engineHandle);
    
    //User exclusion
    private native int addExclusion(long engineHandle, String path);
    private native int remExclusion(long engineHandle, String path);
    private native String getExclusionList(long engineHandle);
   
    private native int dumpExclusionDb(long engineHandle);
    
    private native String detectMalware(long engineHandle, String absPath); 
    
    public static native String getLog();
    
    // SMS
    private native int addSpamKeyword(long engineHandle, String keywords);
    private native int remSpamKeyword(long engineHandle, String keywords);
    private native int loadSpamKeywordDb(long engineHandle);
    private native int dumpSpamKeywordDb(long engineHandle);
    private static native String getSpamKeyword(String inputStr, String dictionaryStr);
    private native String getSpamKeywordList(long engineHandle);
    private native String detectSpamKeyword(long engineHandle, String inputStr);
    
    private native int updateSmartSpamFilter(long engineHandle, int type, String filePath);
    private native int prepareUpdateSmartSpamFilter(long engineHandle);
    private native int completeUpdateSmartSpamFilter(long engineHandle);
    private native int dumpSmartSpamFilterDb(long engineHandle);
    private native int detectSpamContent(long engineHandle, String inputStr);
}
