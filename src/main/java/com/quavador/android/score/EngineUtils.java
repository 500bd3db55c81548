/*
 * Loads the native score library and creates engine handles from config files that are extracted
 * from an app asset. initEngine is synchronized and first resolves a resource directory. While the
 * library is not loaded, it checks an encoded expiry time, re-extracts the "resources.bin" zip
 * when its MD5 differs from the one stored in ".md5", and then loads the library. It returns the
 * handle that Score.niu gives for the config file of cfg. createEngine turns exceptions into 0,
 * getCachedEngine keeps one handle per cfg in a static map, and a successful native delete also
 * removes a cached entry.
 */
package com.quavador.android.score;

import android.app.Application;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.quavador.android.core.Score;
import com.quavador.android.exception.AiException;
import com.quavador.android.util.AndroidVersion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class EngineUtils {

    /**
     * Key for decodeExpiry: each character of encodedExpiry minus the character here at the same
     * position, wrapping, gives one decimal digit.
     */
    private static final String COMPANY = "AISPEACHI";

    private static final String TAG = EngineUtils.class.getName();

    // 过期时间，每个字符按 COMPANY 中对应字符偏移编码
    private static String encodedExpiry = "CITSEJENIAISPE";
    private static HashMap<String, Long> ENGINES = new HashMap<String, Long>();

    /**
     * Set once the library loads. It also gates the expiry check and the extraction in initEngine,
     * so those run only until the first successful load.
     */
    private static boolean LIB_LOADED = false;
    
    private EngineUtils() {

    }
    
    /**
     * 解码过期时间，得到 yyyyMMddHHmmss 格式的十进制数值
     * 
     * @return
     */
    private static long decodeExpiry() {
        char[] array = encodedExpiry.toCharArray();
        char[] chars = COMPANY.toCharArray();
        int charNum = chars.length;
        long value = 0;
        for (int index = 0; index < array.length; index++) {
            int charIndex = index;
            // Reduces the index modulo the key length by repeated subtraction, so index 10 uses
            // key position 1.
            while (charIndex >= charNum) {
                charIndex -= charNum;
            }
            int byteD = array[index] - chars[charIndex];
            // Appends the digit in base 10; a leading zero digit simply vanishes from the number.
            value = value * 10L + byteD;
        }

        return value;
    }
    
    /**
     * 创建引擎
     * 
     * @param resourceDir
     * @param cfg
     * @return
     */
    public static long createEngine(Application androidApplication, String resourceDir, String cfg) {
        // Returns 0 on any exception, including an AiException for expiry or a missing library;
        // AiScore treats <= 0 as failure.
        long engine = 0L;
        try {
            engine = initEngine(androidApplication, resourceDir, cfg);
        } catch (Exception e) {
            Log.e(TAG, "init engine faield", e);
        }
        return engine;
    }
    
    /**
     * 获取 ENGINE 缓存
     * 
     * @param resourceDir
     * @param cfg
     * @return
     */
    public static long getCachedEngine(Application androidApplication, String resourceDir, String cfg) {
        long eid = 0L;
        // An existing handle is returned as is, even when resourceDir differs; failed creations
        // are not stored, so the next call tries again.
        if (ENGINES.containsKey(cfg)) {
            eid = ENGINES.get(cfg);
        } else {
            eid = createEngine(androidApplication, resourceDir, cfg);
            if (eid > 0L) {
                ENGINES.put(cfg, eid);
            }
        }
        return eid;
    }
    
    public static boolean deleteEngine(long engineID) {
        return deleteEngine(engineID, false);
    }
    
    public static boolean deleteCachedEngine(long engineID) {
        return deleteEngine(engineID, true);
    }
    
    private static boolean deleteEngine(long engineID, boolean isCached) {
        // A native return of 0 means success; only then is a cached entry removed.
        boolean isSuccess = (Score.delete(engineID) == 0);
        if (isCached && isSuccess) {
            Set<Map.Entry<String, Long>> entries = ENGINES.entrySet();
            for (Map.Entry<String, Long> e : entries) {
                if (e.getValue().equals(engineID)) {
                    // Breaking right after the remove means the iterator is not advanced over a
                    // modified map, which would raise ConcurrentModificationException.
                    ENGINES.remove(e.getKey());
                    break;
                }
            }
        }
        return isSuccess;
    }
    
    private static synchronized void loadLib(Application androidApplication) {
        if (!LIB_LOADED) {
            // Prefers a build for the running API level, for example libaiengscore19.so on level
            // 19, then falls back to the generic name.
            int apiVersion = AndroidVersion.getSDKVersion();
            String fpath = androidApplication.getApplicationInfo().dataDir + "/lib/libaiengscore" + apiVersion + ".so";

            if (new File(fpath).exists()) {
                Log.d(TAG, "Load Lib " + fpath + ".");
                System.load(fpath);
            } else {
                fpath = androidApplication.getApplicationInfo().dataDir + "/lib/libaiengscore.so";
                if (new File(fpath).exists()) {
                    Log.d(TAG, "Load lib " + fpath + ".");
                    System.load(fpath);
                } else {
                    // LIB_LOADED stays false, so the next engine creation repeats the checks and
                    // tries again.
                    throw new AiException("No libaiengscore.so file found in /lib.");
                }
            }
            LIB_LOADED = true;
        }
    }

    private static synchronized long initEngine(Application app, String resourceDir, String cfg) throws IOException,
            NoSuchAlgorithmException {

        
        // Default location: the external files directory "quavador" on API 8 and later, a path
        // under external storage on older levels unless the medium is removed, and otherwise the
        // app data directory. "/resources" is then appended.
        if (resourceDir == null) {
            File engineResourcePath = null;
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.FROYO) {
                engineResourcePath = app.getExternalFilesDir("quavador");
            } else {
                String status = Environment.getExternalStorageState();
                if (!Environment.MEDIA_REMOVED.equals(status)) {
                    String dataPath = "/Android/data/" + app.getPackageName() + "/files/quavador";
                    engineResourcePath = new File(Environment.getExternalStorageDirectory(), dataPath);
                }
            }
            if (engineResourcePath == null) {
                resourceDir = app.getApplicationInfo().dataDir;
            } else {
                resourceDir = engineResourcePath.getPath();
            }
            // engineResourcePath should be quavador
            resourceDir = resourceDir + "/resources";
        }

        //不静态加载
        if (!LIB_LOADED) {

            Log.d(TAG, "Use engine resources in " + resourceDir);

            // 检查 SDK 是否过期
            long expiry = decodeExpiry();
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // The decoded number is parsed as yyyyMMddHHmmss from its decimal string; a time
                // in the past, or a string that does not parse, stops engine creation.
                Date expired = sdf.parse(new StringBuilder(String.valueOf(expiry)).toString());
                if (expired.before(now)) {
                    Log.e(TAG, "Vendor SDK expired");
                    throw new AiException("Vendor SDK expired.");
                }
                Log.i(TAG, "Vendor SDK will expired at " + expired.toLocaleString());
            } catch (ParseException e) {
                throw new AiException("Parse error! Vendor SDK expired.");
            }

            // 抽取资源
            AssetManager assetManager = app.getAssets();

            String engineResourceFile = "resources.bin";
            // md5sum consumes and closes this stream, so the asset is opened a second time for
            // unzip.
            InputStream is = assetManager.open(engineResourceFile);
      
            
            File resDir = new File(resourceDir);
            File md5file = new File(resDir, ".md5");

            String oldmd5 = readmd5(md5file);
            String newmd5 = md5sum(is);

            // Re-extracts when no hash is stored or the asset has changed. The old directory is
            // deleted first so stale files are removed, and ".md5" is deleted with it.
            if (oldmd5 == null || !oldmd5.equals(newmd5)) {
                if (resDir.exists()) {
                    rmdir(resDir);
                    resDir.mkdirs();
                }

                unzip(assetManager.open(engineResourceFile), resDir);
                // Written only after unzip succeeds. If extraction is interrupted, no hash is left
                // and the next run extracts again.
                writemd5(md5file, newmd5);
            }

            loadLib(app);

        }
 
        // For example, cfg "eng.wrd.splp" opens resourceDir/eng.wrd.splp/eng.wrd.splp.cfg.
        return Score.niu(resourceDir + "/" + cfg + "/" + cfg + ".cfg");
    }

    /**
     * Writes each zip entry under targetdir by its entry name, creating parent directories as
     * needed, with 16 KiB buffers. The zip stream is closed in finally, and each output file is
     * closed after its copy.
     */
    private static void unzip(InputStream is, File targetdir) throws ZipException, IOException {
        long begin = System.currentTimeMillis();
        // 16k buffer
        int bufferLen = 8 * 2 * 1024;

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, bufferLen));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    new File(targetdir, ze.getName()).mkdirs();
                } else {
                    File file = new File(targetdir, ze.getName());
                    File parentdir = file.getParentFile();
                    if (parentdir != null && !parentdir.exists()) {
                        parentdir.mkdirs();
                    }

                    int pos = 0;
                    byte[] buf = new byte[bufferLen];
                    OutputStream bos = new FileOutputStream(file);
                    // read returns -1 at the end of the current entry, which ends this copy loop.
                    while ((pos = zis.read(buf, 0, bufferLen)) > 0) {
                        bos.write(buf, 0, pos);
                    }
                    bos.flush();
                    bos.close();
                }
            }
        } finally {
            zis.close();
        }

        long end = System.currentTimeMillis();
        Log.d(TAG, "Unzip file in " + (end - begin) + " ms.");
    }

    /**
     * Hashes the whole stream in chunks of about 1 MB, then closes it.
     */
    private static String md5sum(InputStream is) throws NoSuchAlgorithmException, IOException {
        long begin = System.currentTimeMillis();
        String md5 = "";
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[1024000];
        int pos = 0;
        while ((pos = is.read(buf)) > 0) {
            md.update(buf, 0, pos);
        }

        buf = md.digest();
        for (int i = 0; i < buf.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two with a
            // leading zero, so byte 0x0a gives "10a" and then "0a".
            md5 += Integer.toString((buf[i] & 0xff) + 0x100, 16).substring(1);
        }

        is.close();

        long end = System.currentTimeMillis();
        Log.i(TAG, "Md5sum file in " + (end - begin) + " ms.");
        return md5;
    }

    /**
     * Returns the first line of the file, or null when the file does not exist.
     */
    private static String readmd5(File file) throws IOException {
        String md5 = null;
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            md5 = br.readLine();
            br.close();
        }
        return md5;
    }

    private static void writemd5(File file, String md5) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
        bw.write(md5);
        bw.close();
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty directory.
     */
    private static void rmdir(File dir) {
        if (dir.isDirectory()) {
            for (File subfile : dir.listFiles()) {
                rmdir(subfile);
            }
        }

        dir.delete();
    }
}
