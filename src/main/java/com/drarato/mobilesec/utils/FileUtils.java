package com.drarato.mobilesec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.Log;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class FileUtils {

    /**
     * Orders directories before files, and then sorts by name ignoring case, using the default
     * locale for lowercasing.
     */
    public static class Comparator implements java.util.Comparator<File> {

        @Override
        @SuppressLint("DefaultLocale")
        public int compare(File lhs, File rhs) {
            if (lhs.isFile() != rhs.isFile()) {
                return lhs.isFile() ? 1 : -1;
            } else {
                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }
        }
    }

    /**
     * Get time duration by ms
     */
    public static String getTimeDuration(Context context, long ms) {
        String srcString = context.getString(R.string.fmt_timeduration);

        // The format resource takes hours, minutes and seconds in that order. Hours are not
        // wrapped at 24. For example, 3,725,000 ms gives (1, 2, 5).
        long second = ms / 1000;
        long minute = second / 60;
        long hour = minute / 60;

        return String.format(srcString, hour, minute % 60, second % 60);
    }

    /**
     * Format ms with the given pattern
     */
    @SuppressLint("SimpleDateFormat")
    public static String getHourFormat(long ms, String inFormat) {
        // A new formatter is made on each call, using the default locale and time zone. The long
        // is boxed to a Long, which SimpleDateFormat.format(Object) accepts as milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat(inFormat);
        return formatter.format(ms);
    }

    /**
     * Get day format by ms
     */
    public static String getDayFormat(long ms) {
        String inFormat = new String("dd/MM/yy");
        return (String) DateFormat.format(inFormat, ms);
    }

    /**
     * Get time format by ms
     */
    public static String getTimeFormat(long ms) {
        // "hh" is the 12-hour field and this pattern has no AM/PM marker, so 01:00 and 13:00
        // render alike.
        String inFormat = new String("hh:mm:ss");
        return (String) DateFormat.format(inFormat, ms);
    }

    /**
     * Get date format by ms
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDateFormat(long ms, String inFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(inFormat);
        return formatter.format(ms);
    }

    /**
     * Get time and date format by ms
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimeDateFormat(long ms) {
        // "HH" is the 24-hour field. The time comes before the date here, unlike
        // getDateTimeFormat.
        SimpleDateFormat simpleDateTime = new SimpleDateFormat("HH:mm:ss-dd/MM/yyyy");
        return simpleDateTime.format(ms);
    }

    /**
     * Get date and time format by ms
     */
    public static String getDateTimeFormat(long ms) {
        SimpleDateFormat simpleDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return simpleDateTime.format(ms);
    }

    /**
     * Get total memory
     */
    public static double getTotalMemory(String path) {
        double value = 0;
        try {
            StatFs statFs = new StatFs(path);
            // The cast to double happens before multiplying the two int counts. For example,
            // 1,000,000 blocks of 4096 bytes is 4,096,000,000, which would overflow an int
            // product.
            value = (double) statFs.getBlockCount() * statFs.getBlockSize();
        } catch (Exception e) {
        }
        // Stays 0 if StatFs throws, such as for a path that doesn't exist, so callers can't tell 0
        // from failure.
        return value;
    }

    /**
     * Get free memory
     */
    public static double getFreeMemory(String path) {
        double value = 0;
        try {
            StatFs statFs = new StatFs(path);
            value = (double) statFs.getFreeBlocks() * statFs.getBlockSize();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Get all external partitions from the output of "mount".
     *
     * @return the mount points of writable vfat/fuse partitions
     */
    @SuppressLint("DefaultLocale")
    public static List<String> getExternalPartitions() {
        List<String> includeList = new ArrayList<String>();

        // Run "mount" and get the included partitions
        String line;
        Process proc;
        InputStream is;
        InputStreamReader isReader;
        BufferedReader br;
        try {
            proc = Runtime.getRuntime().exec("mount");
            proc.waitFor();
            is = proc.getInputStream();
            isReader = new InputStreamReader(is);
            br = new BufferedReader(isReader);
        } catch (Exception e) {
            return new ArrayList<String>();
        }

        try {
            while ((line = br.readLine()) != null) {
                // "rw" is matched anywhere in the line, not only in the options field.
                if (line.length() >= 1 && (line.contains("vfat") || line.contains("fuse")) && line.contains("rw")) {
                    try {
                        String[] args = line.split(" ");
                        // In a "mount" line, field 1 (space-separated) is the mount point. A
                        // length of 1 or less excludes "/".
                        if (args[1].length() > 1) {
                            includeList.add(args[1]);
                        }
                    } catch (NullPointerException ex) {
                        // Any NullPointerException empties the whole result, not just this line.
                        return new ArrayList<String>();
                    }
                }
            }
        } catch (IOException e) {
            includeList = new ArrayList<String>();
        }

        return includeList;
    }

    /**
     * Get all system partitions from the output of "mount".
     *
     * @return the mount points of the remaining partitions, without "/" and without nested ones
     */
    @SuppressLint("DefaultLocale")
    public static List<String> getSystemPartitions() {
        List<String> includeList = new ArrayList<String>();
        Process proc;
        InputStream is;
        InputStreamReader isReader;
        BufferedReader br;

        // Run "mount" and get the included partitions
        String line;
        try {
            proc = Runtime.getRuntime().exec("mount");
            proc.waitFor();
            is = proc.getInputStream();
            isReader = new InputStreamReader(is);
            br = new BufferedReader(isReader);
        } catch (Exception e) {
            return new ArrayList<String>();
        }

        try {
            while ((line = br.readLine()) != null) {
                // This keeps exactly the lines that getExternalPartitions rejects, so the two
                // lists split the "mount" output between them.
                if (line.length() >= 1 && !((line.contains("vfat") || line.contains("fuse")) && line.contains("rw"))) {
                    try {
                        String[] args = line.split(" ");
                        if (args[1].length() > 1) {
                            includeList.add(args[1]);
                        }
                    } catch (NullPointerException ex) {
                        return new ArrayList<String>();
                    }
                }
            }

        } catch (IOException e) {
            return new ArrayList<String>();
        }

        // Sort
        if (includeList.size() > 1) {
            int len = includeList.size();
            for (int i = 0; i < len; i++) {
                String iString = includeList.get(i);

                // Delete "/" and check the same index again
                if (iString.equals("/")) {
                    includeList.remove(i);
                    len--;
                    i--;
                    continue;
                }

                // Moves the shortest remaining string into slot i, which sorts the list by
                // ascending length. The swap happens only when strictly shorter, so equal lengths
                // do not swap.
                for (int j = i + 1; j < len; j++) {
                    String jString = includeList.get(j);
                    // Find the shortest string at i to swap
                    if (jString.length() < iString.length()) {
                        includeList.set(i, jString);
                        includeList.set(j, iString);
                        iString = jString;
                    }
                }
            }

            // Relies on the length sort above: a parent mount point always sits before the paths
            // under it. For example, "/system/vendor" is dropped when "/system" is earlier, while
            // "/system" stays beside "/sys". The j decrement re-checks the entry shifted into slot j.
            for (int i = 0; i < len; i++) {
                String iString = includeList.get(i);
                for (int j = i + 1; j < len; j++) {
                    String jString = includeList.get(j);
                    // jString include iString
                    if (isSubOf(jString, iString)) {
                        includeList.remove(j);
                        len--;
                        j--;
                    }
                }
            }

            return includeList;
        }

        return includeList;
    }

    /**
     * Get storage info of the given partitions
     *
     * @return storage information
     */
    public static String getStorageInfo(Context context, List<String> partitionList) {
        double totalValue = 0;
        double freeValue = 0;
        // A null or empty list gives the "not available" string and never a zero total.
        if (partitionList != null && partitionList.size() >= 1) {

            for (String path : partitionList) {
                // Get total and free memory
                totalValue += getTotalMemory(path);
                freeValue += getFreeMemory(path);
            }

            int totalUnit = 0;

            // Scales down by 1024 until the value drops below 100, so it prints with one decimal
            // in the largest fitting unit. For example, 2,000,000,000 bytes becomes 1953125, then
            // 1907.3, then 1.86, which is unit 3 and prints as "1.9GB". A value from 100 to 1023
            // already moves up a unit, so 500 bytes shows as "0.5KB".
            while (totalValue >= 100) {
                totalValue /= 1024;
                totalUnit++;
            }

            StringBuffer totalUnitString = new StringBuffer();
            switch (totalUnit) {
                case 0:
                    totalUnitString.append("B");
                    break;
                case 1:
                    totalUnitString.append("KB");
                    break;
                case 2:
                    totalUnitString.append("MB");
                    break;

                case 3:
                    totalUnitString.append("GB");
                    break;
                case 4:
                    totalUnitString.append("TB");
                    break;
                // Only reached at 1024^5 bytes or more, beyond the listed units.
                default:
                    totalUnitString.append("err");
            }

            int freeUnit = 0;

            while (freeValue >= 100) {
                freeValue /= 1024;
                freeUnit++;
            }

            StringBuffer freeUnitString = new StringBuffer();
            switch (freeUnit) {
                case 0:
                    freeUnitString.append("B");
                    break;
                case 1:
                    freeUnitString.append("KB");
                    break;
                case 2:
                    freeUnitString.append("MB");
                    break;
                case 3:
                    freeUnitString.append("GB");
                    break;
                case 4:
                    freeUnitString.append("TB");
                    break;
                default:
                    freeUnitString.append("err");
            }

            DecimalFormat decFormat = new DecimalFormat("0.0");

            StringBuffer buffer = new StringBuffer();
            buffer.append("free ");
            String doubleString = decFormat.format(freeValue);
            buffer.append(doubleString);
            buffer.append(freeUnitString);
            buffer.append(" / ");
            buffer.append("total ");
            doubleString = decFormat.format(totalValue);
            buffer.append(doubleString);
            buffer.append(totalUnitString);

            return buffer.toString();
        } else {
            return context.getString(R.string.firstpage_scanfile_info_notavail);
        }
    }

    /**
     * Tests whether the file in question is a symbolic link.
     *
     * @param file to be checked for symbolic link. Must not be {@code null}.
     * @return {@code true} if the file passed in is a symbolic link, {@code false} otherwise.
     * @throws NullPointerException if file is {@code null}.
     */
    public static boolean isSymlink(File file) {
        try {
            // This is thrown inside the try, but only IOException is caught, so the
            // NullPointerException reaches the caller as documented.
            if (file == null) {
                throw new NullPointerException("File must not be null");
            }
            File fileInCanonicalDir;
            if (file.getParent() == null) {
                fileInCanonicalDir = file;
            } else {
                File canonicalDir = file.getParentFile().getCanonicalFile();
                fileInCanonicalDir = new File(canonicalDir, file.getName());
            }

            // The parent was made canonical first, so only a link in the last path component
            // changes the canonical form. A symlinked parent directory alone does not make this
            // return true.
            return !fileInCanonicalDir.getCanonicalFile().equals(
                    fileInCanonicalDir.getAbsoluteFile());
        } catch (IOException e) {
        }

        // An IOException from resolving the path is reported as "not a symlink".
        return false;
    }

    /**
     * Check if a is sub path of b
     */
    public static boolean isSubOf(String a, String b) {
        // Equal paths count as sub paths of each other.
        if (a.equals(b)) {
            return true;
        }
        if (!a.startsWith(b)) {
            return false;
        }
        if (a.length() <= b.length()) {
            return false;
        }
        // The separator check stops "/sdcard2" from counting as under "/sdcard". If b itself ends
        // with "/", a longer a never passes this check.
        if (a.charAt(b.length()) != '/') {
            return false;
        }
        return true;
    }

    /**
     * Calculate md5 of a file in internal storage
     */
    public static String getMd5(Context context, String fileName) {
        byte[] content = null;

        // Read the content of the file
        byte[] baData = FileHelper.readByteFromInternal(context, fileName);
        // When the file can't be read, content stays null and is passed to HashHelper.md5 as is.
        if (null != baData) {
            content = baData;
        }

        // Get md5 by byte[]
        return HashHelper.md5(content);
    }

    /**
     * Create a new empty file
     */
    public static boolean createEmptyFile(String path) {
        boolean result = false;
        try {
            File file = new File(path);
            // Returns false both when the file already exists and when creation throws.
            result = file.createNewFile();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Get the File object corresponding to a file in the internal storage
     *
     * @param context  {@link Context}
     * @param filename filename
     * @return File object corresponding to the filename
     */
    public static File getInternalFile(Context context, String filename) {
        // The name is appended after "/" as is, so a name containing "/" points into a
        // subdirectory of the files dir.
        return new File(context.getFilesDir() + "/" + filename);
    }

    /**
     * Try to get a non-existing File in internal storage with as-close-as possible to the given filename
     *
     * @param context  {@link Context}
     * @param filename filename
     * @return A non-existing File in the internal storage
     */
    public static File getInternalUniqueFile(Context context, String filename) {
        Integer suffix = 0;
        File f;
        do {
            // Suffix 0 adds nothing, so "log" is tried first, then "log1", "log2", and so on, with
            // no separator before the number.
            String postFix = suffix == 0 ? "" : suffix.toString();
            f = new File(context.getFilesDir() + "/" + filename + postFix);
            suffix++;
        } while (f.exists());
        return f;
    }

    /**
     * Copy file from assets to internal storage with the same file
     *
     * @param context  {@link Context}
     * @param file     The destination file in internal storage
     * @return the result of the copying
     */
    public static boolean copyFileFromAssetsToInternal(Context context, File file) {
        return copyFileFromAssetsToInternal(context, file.getName(), file.getName());
    }

    /**
     * Copy file from assets to internal storage, supposing that there is enough storage
     *
     * @param context  {@link Context}
     * @param filename the file in assets which is to be copied
     * @param name     the name of file in internal storage
     * @return the result of the copying
     */
    public static boolean copyFileFromAssetsToInternal(Context context, String filename, String name) {
        try {
            InputStream inputStream = context.getAssets().open(filename);
            // MODE_PRIVATE replaces any existing internal file of this name.
            OutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read() returns -1 only at end of stream, so a 0-byte read keeps looping.
            while ((len = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();

            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Copy file from external storage to internal storage, supposing that there is enough storage
     *
     * @param context  {@link Context}
     * @param filename the file in external storage which is to be copied
     * @param name     the name of file in internal storage
     * @return the result of the copying
     */
    public static boolean copyFromExternalToInternal(Context context, String filename, String name) {
        try {
            InputStream inputStream = new FileInputStream(filename);
            OutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();

            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Copy file from internal storage to external storage, supposing that there is enough storage
     *
     * @param context  {@link Context}
     * @param filename the file in internal storage which is to be copied
     * @param name     the path of the file in external storage
     * @return the result of the copying
     */
    public static boolean copyFromInternalToExternal(Context context, String filename, String name) {
        try {
            InputStream inputStream = context.openFileInput(filename);
            // FileOutputStream replaces an existing file at this path.
            OutputStream outputStream = new FileOutputStream(name);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();

            return true;
        } catch (IOException e) {
            Log.e("copyFromInternalToExternal", "exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Copy a file
     *
     * @param filename     the path of the file which is to be copied
     * @param newPathname  the path of the copy
     * @return the result of the copying
     */
    public static boolean copyFile(String filename, String newPathname) {
        try {
            File file = new File(filename);
            InputStream inputStream = new FileInputStream(file);
            // The destination is opened, and so created or truncated, before the source is read.
            // On a short read it is left empty while false is returned.
            OutputStream outputStream = new FileOutputStream(newPathname);

            // Transfer bytes from in to out
            int fileSize = (int) file.length();
            // The whole file is read into one buffer sized from length(), and the copy succeeds
            // only if a single read() returns all of it. An empty source reads 0 of 0 bytes and
            // yields an empty copy and true.
            byte[] buf = new byte[fileSize];
            if (fileSize != inputStream.read(buf)) {
                inputStream.close();
                outputStream.close();
                return false;
            }
            inputStream.close();
            outputStream.write(buf, 0, fileSize);
            outputStream.close();

            return true;
        } catch (IOException e) {
            Log.e("copyFile", "exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Read content of a file from internal storage
     *
     * @param context  {@link Context}
     * @param fileName The filename of the file in internal storage
     * @return The lines of the file
     * @throws IOException If an I/O error occours while reading the file
     */
    public static List<String> readFromInternal(Context context, String fileName) throws IOException {
        List<String> result = new ArrayList<String>();

        // Open file
        BufferedReader in = null;

        // Add each line to the list
        try {
            in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)));
            String s;
            // readLine() strips the line terminators, and a trailing line without one is still
            // returned.
            while ((s = in.readLine()) != null) {
                result.add(s);
            }

            return result;
        } finally {

            // Close file
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Write new content to a file in internal storage with override mode
     *
     * @param context  {@link Context}
     * @param fileName The filename of the file in internal storage
     * @param content The files whose absolute paths are written, one per line
     * @throws IOException If an I/O error occours while writing the file
     */
    public static void writeToInternal(Context context, String fileName, ArrayList<File> content) throws IOException {
        // Open file
        BufferedWriter out = null;

        // Write each path as a line
        try {
            // MODE_PRIVATE replaces the file, and each absolute path ends with a line break, so
            // readFromInternal gives back one path per element.
            out = new BufferedWriter(
                    new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            for (File s : content) {
                out.write(s.getAbsolutePath());
                out.newLine();
            }
        } finally {
            // Close file
            if (out != null) {
                out.close();
            }

        }
    }

    /**
     * Read byte[] from a internal file
     *
     * @param context          {@link Context}
     * @param fileName The name of the internal file
     * @return the content of the file, or null if it cannot be read
     */
    public static byte[] readByte(Context context, String fileName) {
        byte[] resource = null;
        File file = context.getFileStreamPath(fileName);
        if (file.exists() && file.canRead()) {
            DataInputStream mInput = null;
            try {
                mInput = new DataInputStream(context.openFileInput(fileName));
                // The array is allocated before reading, so it is returned even if the read below
                // throws. It stays null only when the file is missing, unreadable or can't be
                // opened.
                resource = new byte[(int) file.length()];
                try {
                    mInput.read(resource, 0, (int) file.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (mInput != null) {
                    try {
                        mInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return resource;
    }

    /**
     * Read byte[] from a external file
     *
     * @param filePath The path of the file
     * @return the content of the file, or null if it cannot be read
     */
    public static byte[] readByte(String filePath) {
        byte[] resource = null;
        File file = new File(filePath);
        if (file.exists() && file.canRead()) {
            DataInputStream mInput = null;
            try {
                mInput = new DataInputStream(new FileInputStream(file));
                resource = new byte[(int) file.length()];
                try {
                    mInput.read(resource, 0, (int) file.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (mInput != null) {
                    try {
                        mInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return resource;
    }

    /**
     * Write byte[] to a file in the external storage, replacing an existing one
     *
     * @param content      the bytes to write
     * @param externalFile the path of the file
     * @return the result of the writing
     */
    public static boolean writeByte(byte[] content, String externalFile) {
        boolean result = false;
        // Null content or path returns false before any file is touched.
        if (content == null || externalFile == null) {
            return result;
        }
        File file = new File(externalFile);
        // An existing file is deleted first, and an existing file that isn't writable makes this
        // return false without touching it.
        if (file != null && file.exists()) {
            if (!file.canWrite()) {
                return result;
            } else {
                file.delete();
            }
        }
        try {
            InputStream inputStream = new ByteArrayInputStream(content);
            OutputStream outputStream = new FileOutputStream(externalFile);

            // Transfer bytes from in to out
            int fileSize = content.length;
            byte[] buf = new byte[fileSize];
            // For a byte array source one read() returns the whole array. An empty array reads 0
            // and still writes an empty file and returns true.
            if (fileSize != inputStream.read(buf)) {
                inputStream.close();
                outputStream.close();
            } else {
                inputStream.close();
                outputStream.write(buf, 0, fileSize);
                outputStream.close();
                result = true;
            }
        } catch (IOException e) {
            Log.e("writeByte", "exception: " + e.getMessage());
        }

        return result;
    }

    /**
     * Check if the path can scan
     *
     * @param path {@link String}
     */
    @SuppressLint("DefaultLocale")
    public static boolean canScan(String path) {
        Process proc;
        InputStream is;
        InputStreamReader isReader;
        BufferedReader br;
        String line;
        try {
            // Passing an argument array keeps a path containing spaces as one argument to ls.
            proc = Runtime.getRuntime().exec(new String[]{"ls", "-l", path});
            proc.waitFor();
            is = proc.getInputStream();
            isReader = new InputStreamReader(is);
            br = new BufferedReader(isReader);
        } catch (Exception e) {
            Log.e("canScan", "exception: " + e.getMessage());
            return false;
        }

        try {
            if ((line = br.readLine()) != null) {
                int nCount = 0;
                line.toLowerCase();
                String rootString = "root";
                // Count the occurrences of "root" in the listing
                int index = line.indexOf(rootString);
                // Counts non-overlapping "root" matches in the first output line only. Two or more
                // (owner and group both root, as in "drwx------ root root ...") means the path
                // can't be scanned. No output at all also gives false.
                while (-1 != index) {
                    nCount++;
                    index = line.indexOf(rootString, index + rootString.length());
                }
                if (nCount < 2) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("canScan", "exception: " + e.getMessage());
            return false;
        }

        return false;

    }
}
