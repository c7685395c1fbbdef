package com.bravitra.data7.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app (files and folders, bitmaps, dialogs and snackbars,
 * numbers, formulas, CSV and multi-value text, dates). No instances.
 */
public class Utils {

    private static final String TAG = "Utils";

    private Utils() {
    }

    /*
     * =============== DIRECTORIES / FILES ===============
     * Paths are returned without a trailing separator.
     */

    /**
     * Private store of the dataset and item images: dbfiles/<datasetUid>/<image> and
     * dbfiles/<datasetUid>/<fieldUid>/<image>.
     */
    public static String getDirInternalAppDBFiles(Context context) {
        return context.getFilesDir().getPath() + File.separator + Globals.DIR_INTERNAL_APP_DBFILES;
    }

    /**
     * The app root "NextGen31/Data7". Up to Android 9 it is on the public external storage
     * (WRITE_EXTERNAL_STORAGE is asked by MainActivity); from Android 10 on, scoped storage allows
     * no such folder without permission, so it is under the app's external files directory.
     */
    public static String getDirExternalApp(Context context) {
        File root;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) // no external storage mounted
            root = context.getFilesDir();
        return root.getPath() + File.separator + Globals.DIR_EXTERNAL_APP;
    }

    public static String getDirExternalAppExport(Context context) {
        return getDirExternalApp(context) + File.separator + Globals.DIR_EXTERNAL_APP_EXPORT;
    }

    public static String getDirExternalAppCache(Context context) {
        return getDirExternalApp(context) + File.separator + Globals.DIR_EXTERNAL_APP_CACHE;
    }

    /**
     * Creates the parent folders and an empty file (an existing file is replaced). Returns true
     * when the file exists and is writable afterwards. Never throws.
     */
    public static boolean createFile(Context context, String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            if (file.exists())
                file.delete();
            file.createNewFile();
            return file.exists() && file.canWrite();
        } catch (Exception e) {
            Log.e(TAG, "[ERROR] createFile " + path + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the content of src (content:// or file://) into destPath, creating its parent
     * folders. Returns false for a null Uri or on any error. Never throws.
     */
    public static boolean createFileFromUri(Context context, Uri src, String destPath) {
        if (src == null || destPath == null)
            return false;
        if (context == null)
            context = MainStatic.context;

        InputStream in = null;
        OutputStream out = null;
        try {
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            in = context.getContentResolver().openInputStream(src);
            if (in == null)
                return false;
            out = new FileOutputStream(dest);
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "[ERROR] createFileFromUri " + src + ": " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Byte copy, dst is overwritten.
     */
    public static void fileCopy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the file, or the folder with all its content (the folder itself included).
     */
    public static boolean fileDeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return false;
        boolean bReturn = true;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    bReturn = fileDeleteRecursive(child) && bReturn;
        }
        return fileOrDirectory.delete() && bReturn;
    }

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public static boolean directoryContentCleanRecursive(File directory) {
        if (directory == null || !directory.isDirectory())
            return false;
        boolean bReturn = true;
        File[] children = directory.listFiles();
        if (children != null)
            for (File child : children)
                bReturn = fileDeleteRecursive(child) && bReturn;
        return bReturn;
    }

    /**
     * Sum of the file lengths under the folder; 0 when it does not exist.
     */
    public static long getDirectorySize(File directory) {
        if (directory == null || !directory.exists())
            return 0;
        if (directory.isFile())
            return directory.length();
        long size = 0;
        File[] children = directory.listFiles();
        if (children != null)
            for (File child : children)
                size += getDirectorySize(child);
        return size;
    }

    /**
     * e.g. "512 B", "48 KB", "1.2 MB".
     */
    public static String formatBytesSize(long size) {
        if (size < 1024)
            return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(getLocale()));
        return decimalFormat.format(value) + " " + units[unit];
    }

    /**
     * Removes the characters not allowed in a file name (\ / : * ? " < > | and control
     * characters) and the surrounding spaces. null gives null.
     */
    public static String escapeStringAsFilename(String name) {
        if (name == null)
            return null;
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    /*
     * =============== BITMAPS ===============
     */

    /**
     * Decodes the image scaled down by a power of 2 so that it is still at least reqWidth x
     * reqHeight. null when the file is not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(Context context, File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Same as decodeSampledBitmapFromFile, read through the ContentResolver.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        closeQuietly(in);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        closeQuietly(in);
        return bitmap;
    }

    /**
     * Full-size decode. A null context falls back to MainStatic.context.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        if (context == null)
            context = MainStatic.context;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new FileNotFoundException(String.valueOf(uri));
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Cannot decode image " + uri);
            return bitmap;
        } finally {
            in.close();
        }
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;

        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /*
     * =============== SCREEN / DIALOGS / UI ===============
     */

    public static Point getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * "full_size": the whole screen; "wrap_size": as small as the content; "default_size" (and
     * any other value): 90% of the screen width, content height.
     */
    public static void setDialogSizeFromScreen(Dialog dialog, String style) {
        if (dialog == null)
            return;
        Window window = dialog.getWindow();
        if (window == null)
            return;

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        switch (style == null ? "" : style) {
            case "full_size":
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case "wrap_size":
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                window.setLayout((int) (metrics.widthPixels * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
        }
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE)
            return orientation;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Grid span count: 3 on phones, 4 on 7" tablets, 5 on larger ones.
     */
    public static int getTotalColumnsForScreenSize(Context context) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (smallestWidthDp >= 720)
            return 5;
        if (smallestWidthDp >= 600)
            return 4;
        return 3;
    }

    /**
     * Error-styled snackbar. Safe from any thread; a null view only logs the message.
     */
    public static void showSnackbarError(View view, String message) {
        showSnackbar(view, message, Snackbar.LENGTH_LONG, true);
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    public static void showSnackbarException(View view, Exception e) {
        String message = (e == null) ? "" : e.getMessage();
        if (message == null)
            message = e.getClass().getSimpleName();
        showSnackbar(view, message, Snackbar.LENGTH_LONG, true);
    }

    /**
     * Stays until its OK action is tapped.
     */
    public static void showSnackbarIndefinite(View view, String message) {
        showSnackbar(view, message, Snackbar.LENGTH_INDEFINITE, false);
    }

    public static void showSnackbarLong(View view, String message) {
        showSnackbar(view, message, Snackbar.LENGTH_LONG, false);
    }

    public static void showSnackbarShort(View view, String message) {
        showSnackbar(view, message, Snackbar.LENGTH_SHORT, false);
    }

    private static void showSnackbar(final View view, final String message, final int duration, final boolean isError) {
        if (view == null) {
            Log.e(TAG, "[SNACKBAR] " + message);
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                try {
                    Snackbar snackbar = Snackbar.make(view, message == null ? "" : message, duration);
                    TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                    if (textView != null)
                        textView.setMaxLines(8);
                    if (isError) {
                        snackbar.setBackgroundTint(Color.rgb(0xB0, 0x00, 0x20));
                        snackbar.setTextColor(Color.WHITE);
                    }
                    if (duration == Snackbar.LENGTH_INDEFINITE) {
                        snackbar.setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the snackbar is dismissed by the action itself
                            }
                        });
                    }
                    snackbar.show();
                } catch (Exception e) {
                    // no suitable parent for the view
                    Log.e(TAG, "[SNACKBAR] " + message + " (" + e.getMessage() + ")");
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }

    /**
     * Thread.sleep that ignores interruptions.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Starts the launcher activity in a new task, then kills the process; it does not return.
     * Used when the process was recreated without MainActivity (MainStatic is empty) or the
     * database could not be loaded.
     */
    public static void restartApplication() {
        Context context = MainStatic.context;
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                Log.e(TAG, "[ERROR] restartApplication: " + e.getMessage());
            }
        }
        if (context != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Opens this app's page in the store app, or in the browser when there is no store app.
     */
    public static void openGoogleStore(Context appContext) {
        String packageName = appContext.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                appContext.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "[ERROR] openGoogleStore: " + e2.getMessage());
            }
        }
    }

    public static String getStringStackTraceFromException(Exception e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /*
     * =============== IDS / NUMBERS / FORMULAS ===============
     */

    /**
     * Time-based id: the current time in milliseconds, moved forward by 1 when needed so that
     * every call returns a larger value than the previous one (unique and positive).
     */
    public static synchronized long createUUID() {
        long uuid = System.currentTimeMillis();
        if (uuid <= MainStatic.timeStamp)
            uuid = MainStatic.timeStamp + 1;
        MainStatic.timeStamp = uuid;
        return uuid;
    }

    /**
     * Storage text of a number: '.' decimal, no grouping, no exponent, up to 9 decimals, e.g.
     * 1234.5 gives "1234.5" and 3.0 gives "3". Infinity and NaN give "Infinity"/"NaN".
     */
    public static String decimalFormatLocaleUS(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value))
            return String.valueOf(value);
        DecimalFormat decimalFormat = new DecimalFormat("0.#########", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        String result = decimalFormat.format(value);
        if (result.equals("-0"))
            result = "0";
        return result;
    }

    /**
     * Sort key whose text order is the numeric order: "1" + 20 integer digits + "." + 9 decimals
     * for positive numbers; for negatives "0" followed by the 9's complement of the digits of the
     * absolute value, so -2 sorts before -1 and every negative before 0.
     */
    public static String decimalFormatLocaleUSSort(double value) {
        BigDecimal abs = BigDecimal.valueOf(Math.abs(value)).setScale(9, RoundingMode.HALF_UP);
        String plain = abs.toPlainString();
        int dot = plain.indexOf('.');
        StringBuilder digits = new StringBuilder();
        for (int i = dot; i < 20; i++)
            digits.append('0');
        digits.append(plain);

        if (value >= 0 || abs.signum() == 0)
            return "1" + digits;

        StringBuilder complement = new StringBuilder("0");
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            complement.append(Character.isDigit(c) ? (char) ('9' - c + '0') : c);
        }
        return complement.toString();
    }

    /**
     * Evaluates numbers with '.' decimals, + - * / (with precedence), unary minus/plus and
     * parentheses, written without spaces, e.g. "3--2" gives 5. Any invalid text (empty, "null",
     * "1.02.0", unbalanced parentheses) throws a RuntimeException. Division by zero gives an
     * infinity.
     */
    public static double eval(final String expression) {
        if (expression == null)
            throw new RuntimeException("Empty expression");

        return new Object() {
            int pos = -1;
            int ch;

            void nextChar() {
                ch = (++pos < expression.length()) ? expression.charAt(pos) : -1;
            }

            boolean eat(int charToEat) {
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                if (pos < expression.length())
                    throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            // expression = term | expression `+` term | expression `-` term
            double parseExpression() {
                double x = parseTerm();
                for (;;) {
                    if (eat('+')) x += parseTerm();
                    else if (eat('-')) x -= parseTerm();
                    else return x;
                }
            }

            // term = factor | term `*` factor | term `/` factor
            double parseTerm() {
                double x = parseFactor();
                for (;;) {
                    if (eat('*')) x *= parseFactor();
                    else if (eat('/')) x /= parseFactor();
                    else return x;
                }
            }

            // factor = `+` factor | `-` factor | `(` expression `)` | number
            double parseFactor() {
                if (eat('+')) return parseFactor();
                if (eat('-')) return -parseFactor();

                if (eat('(')) {
                    double x = parseExpression();
                    if (!eat(')'))
                        throw new RuntimeException("Missing ')'");
                    return x;
                }

                int startPos = pos;
                while ((ch >= '0' && ch <= '9') || ch == '.')
                    nextChar();
                if (startPos == pos)
                    throw new RuntimeException(ch == -1 ? "Unexpected end" : "Unexpected: " + (char) ch);
                // "1.02.0" throws NumberFormatException, a RuntimeException
                return Double.parseDouble(expression.substring(startPos, pos));
            }
        }.parse();
    }

    /**
     * Display text of a stored number, with the grouping and decimal separator of the locale
     * (null: MainStatic.locale, else US), e.g. "1234567.5" gives "1,234,567.5" in US and
     * "1 234 567,5" in France. With a pattern (DecimalFormat syntax) that pattern is used instead.
     * Non-numeric text is returned unchanged; null gives null.
     */
    public static String formatNumericString(String value, Locale locale, String pattern) {
        if (value == null)
            return null;
        if (locale == null)
            locale = getLocale();
        if (pattern == null)
            return NumberSeparator.getInstance().doSeparate(value, locale);

        try {
            DecimalFormat decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
            return decimalFormat.format(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Inverse of formatNumericString: removes the grouping characters of the locale (and spaces)
     * and turns its decimal separator into '.'. null gives null.
     */
    public static String unformatNumericString(String value, Locale locale) {
        if (value == null)
            return null;
        if (locale == null)
            locale = getLocale();

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        char grouping = symbols.getGroupingSeparator();
        char decimal = symbols.getDecimalSeparator();

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == grouping || Character.isSpaceChar(c) || Character.isWhitespace(c))
                continue;
            result.append(c == decimal ? '.' : c);
        }
        return result.toString();
    }

    /*
     * =============== STRINGS / DATES ===============
     */

    /**
     * Normalizes a typed or imported value: removes the spaces and control characters at both
     * ends, and with cleanControlChars also the control characters inside (line breaks and tabs
     * are kept). Returns null for null or blank text.
     */
    public static String formatStringForValue(String value, boolean cleanControlChars) {
        if (value == null)
            return null;

        String result = value;
        if (cleanControlChars)
            result = result.replaceAll("[\\p{Cntrl}&&[^\\n\\r\\t]]", "");

        int start = 0;
        int end = result.length();
        while (start < end && isBlankChar(result.charAt(start)))
            start++;
        while (end > start && isBlankChar(result.charAt(end - 1)))
            end--;
        result = result.substring(start, end);

        return result.isEmpty() ? null : result;
    }

    private static boolean isBlankChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c);
    }

    /**
     * One CSV cell. Backslashes and line breaks are escaped (\\, \n) so that a row stays on one
     * line; a cell holding the separator, a quote or leading/trailing spaces is quoted with its
     * quotes doubled. null gives "".
     */
    public static String stringForCSV(String value, String separator) {
        if (value == null)
            return "";

        String result = value.replace("\\", "\\\\")
                .replace("\r\n", "\\n")
                .replace("\r", "\\n")
                .replace("\n", "\\n");

        if ((separator != null && !separator.isEmpty() && result.contains(separator))
                || result.contains("\"")
                || (!result.isEmpty() && (result.charAt(0) == ' ' || result.charAt(result.length() - 1) == ' '))) {
            result = "\"" + result.replace("\"", "\"\"") + "\"";
        }
        return result;
    }

    /**
     * Splits a CSV row into its still encoded cells (decode each with stringFromCSV). The
     * separator inside quotes does not split; empty cells, trailing ones included, are kept.
     * null or "" gives an empty array.
     */
    public static String[] getArrayStringsFromCSV(String line, String separator) {
        if (line == null || line.isEmpty())
            return new String[0];
        return splitOutsideQuotes(line, separator);
    }

    /**
     * Decodes one cell of getArrayStringsFromCSV: removes the quotes, un-doubles "" and undoes
     * the escapes of stringForCSV. An empty cell gives null.
     */
    public static String stringFromCSV(String value, String separator) {
        if (value == null)
            return null;

        String result = value;
        String trimmed = result.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\""))
            result = trimmed.substring(1, trimmed.length() - 1).replace("\"\"", "\"");

        StringBuilder unescaped = new StringBuilder();
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '\\' && i + 1 < result.length()) {
                char next = result.charAt(i + 1);
                if (next == 'n') {
                    unescaped.append('\n');
                    i++;
                    continue;
                }
                if (next == '\\') {
                    unescaped.append('\\');
                    i++;
                    continue;
                }
            }
            unescaped.append(c);
        }

        return unescaped.length() == 0 ? null : unescaped.toString();
    }

    /**
     * A value about to be joined with separator. With rollbackSpaces it is made recoverable by
     * getArrayStringsFromMultivalue/stringFromMultivalue: it is wrapped in quotes (inner quotes
     * doubled) when it holds the separator (or the separator without its spaces), starts or ends
     * with a space, or starts with a quote. Otherwise it is returned as is. null gives "".
     */
    public static String stringForMultivalue(String value, String separator, boolean rollbackSpaces) {
        if (value == null)
            return "";
        if (!rollbackSpaces)
            return value;

        boolean isEncapsulated = false;
        if (separator != null && !separator.isEmpty()) {
            if (value.contains(separator))
                isEncapsulated = true;
            String separatorTrim = separator.trim();
            if (!separatorTrim.isEmpty() && value.contains(separatorTrim))
                isEncapsulated = true;
        }
        if (!value.isEmpty() && (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' '))
            isEncapsulated = true;
        if (value.startsWith(Globals.FIELD_MULTI_DISPLAY_ENCAPSULATING_START))
            isEncapsulated = true;

        if (!isEncapsulated)
            return value;

        return Globals.FIELD_MULTI_DISPLAY_ENCAPSULATING_START
                + value.replace("\"", "\"\"")
                + Globals.FIELD_MULTI_DISPLAY_ENCAPSULATING_END;
    }

    /**
     * Splits on separator outside quoted parts; the parts keep their quotes and spaces (callers
     * trim them, then call stringFromMultivalue). null gives an empty array.
     */
    public static String[] getArrayStringsFromMultivalue(String value, String separator) {
        if (value == null)
            return new String[0];
        return splitOutsideQuotes(value, separator);
    }

    /**
     * With restoreTextSpaces, a part wrapped in quotes gives its inner text (spaces kept, ""
     * un-doubled). Otherwise the part is returned as is.
     */
    public static String stringFromMultivalue(String value, String separator, boolean restoreTextSpaces) {
        if (value == null || !restoreTextSpaces)
            return value;

        String start = Globals.FIELD_MULTI_DISPLAY_ENCAPSULATING_START;
        String end = Globals.FIELD_MULTI_DISPLAY_ENCAPSULATING_END;
        if (value.length() >= start.length() + end.length() && value.startsWith(start) && value.endsWith(end))
            return value.substring(start.length(), value.length() - end.length()).replace("\"\"", "\"");
        return value;
    }

    /**
     * Shared by the CSV and multi-value splits. A part is quoted when its first non-space
     * character is '"'; inside, "" is a quote and a single '"' closes it.
     */
    private static String[] splitOutsideQuotes(String value, String separator) {
        if (separator == null || separator.isEmpty())
            return new String[]{value};

        ArrayList<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < value.length() && value.charAt(i + 1) == '"') {
                        current.append("\"\"");
                        i += 2;
                        continue;
                    }
                    inQuotes = false;
                }
                current.append(c);
                i++;
                continue;
            }
            if (value.startsWith(separator, i)) {
                parts.add(current.toString());
                current.setLength(0);
                i += separator.length();
                continue;
            }
            if (c == '"' && current.toString().trim().isEmpty())
                inQuotes = true;
            current.append(c);
            i++;
        }
        parts.add(current.toString());
        return parts.toArray(new String[0]);
    }

    /**
     * A null date gives "".
     */
    public static String getStringFromDate(Date date, String pattern) {
        if (date == null)
            return "";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * null for null, blank or unparseable text. Never throws.
     */
    public static Date getDateFromString(String value, String pattern) {
        if (value == null || value.trim().isEmpty())
            return null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            simpleDateFormat.setLenient(false);
            return simpleDateFormat.parse(value.trim());
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads SQLite CURRENT_TIMESTAMP text (UTC, Globals.SQLITE_TIMESTAMP_DATE_FORMAT) and formats
     * it in local time with pattern. null gives null; unparseable text is returned as is. Never
     * throws.
     */
    public static String getStringLocalDateTimeFromUTCTimestamp(String utcTimestamp, String pattern) {
        if (utcTimestamp == null)
            return null;
        try {
            SimpleDateFormat utcFormat = new SimpleDateFormat(Globals.SQLITE_TIMESTAMP_DATE_FORMAT, Locale.US);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcFormat.parse(utcTimestamp);

            SimpleDateFormat localFormat = new SimpleDateFormat(pattern, Locale.US);
            localFormat.setTimeZone(TimeZone.getDefault());
            return localFormat.format(date);
        } catch (ParseException | RuntimeException e) {
            return utcTimestamp;
        }
    }

    /*
     * =============== PRIVATE ===============
     */

    private static Locale getLocale() {
        return MainStatic.locale != null ? MainStatic.locale : Locale.US;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
