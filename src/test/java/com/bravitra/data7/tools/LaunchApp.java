package com.bravitra.data7.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.bravitra.data7.utils.DBHelper;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app's launcher activity (as declared in AndroidManifest.xml) under Robolectric and
 * prints what the screen shows. Not a test (surefire's default includes don't match the name).
 * Commands (from -Dapp.actions="a;b;c" then, with -Dapp.interactive=true, from stdin):
 *   dump | click ID_NAME | clicktext TEXT | longclick ID_NAME|TEXT | type ID_NAME TEXT | select ID_NAME N
 *   | check ID_NAME | set ID_NAME N | scroll ID_NAME N | menu ID_NAME | pick FILE | back | turn | wait MILLIS
 *   | shot FILE.png | sql QUERY | files | quit
 * (click, clicktext and check refuse a disabled view; set moves a SeekBar to N, or a RatingBar to N
 * stars, by a tap; scroll brings a RecyclerView's row N on screen, as a swipe would.)
 * (sql prints the rows of a query on the app's database; files lists the app's files with their sizes.)
 * (ID_NAME may be android:NAME for a framework id, e.g. android:button1 of an AlertDialog.)
 * (back closes the dialog on top, if any, else the screen; turn recreates the screen, as a rotation does.)
 * pick FILE plays the other app for the last external intent: a picker gets FILE's content Uri, the camera
 * gets FILE copied to its EXTRA_OUTPUT; both answer RESULT_OK. An activity of the app started for a
 * result hands its result to the one below when it finishes.
 * Run: scripts/run-app.sh   or   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> forResult = new HashMap<>();
    private Intent external;
    private Activity externalFrom;

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        ResolveInfo camera = new ResolveInfo();                 // a camera app, so that resolveActivity finds one
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(PickProvider.class, "pick");
        start(main, false);
        run("dump");
        for (String a : System.getProperty("app.actions", "").split(";")) if (!a.isBlank()) run(a.trim());
        if (Boolean.getBoolean("app.interactive")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.print("> "); System.out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().equals("quit")) break;
                if (!line.isBlank()) { try { run(line.trim()); } catch (Exception e) { System.out.println("! " + e); } }
                System.out.print("> "); System.out.flush();
            }
        }
        String shot = System.getProperty("app.screenshot", "target/app-screen.png");
        if (!shot.isEmpty()) run("shot " + shot);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, boolean wantsResult) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        if (wantsResult) forResult.put(top(), intent);
        settle();
        System.out.println("== started " + cls.getSimpleName());
    }

    private Activity top() { return stack.peek().get(); }

    private void settle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void run(String cmd) throws Exception {
        String[] p = cmd.split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        Activity a = top();
        switch (p[0]) {
            case "dump": dump(); return;
            case "click": enabled(view(arg)).performClick(); break;
            case "clicktext": tap(findText(rootView(), arg)); break;
            case "longclick": longTap(arg.matches("[A-Za-z_0-9:]+") && idOrZero(arg) != 0 ? view(arg) : findText(rootView(), arg)); break;
            case "type": { String[] t = arg.split("\\s+", 2); ((EditText) view(t[0])).setText(t.length > 1 ? t[1] : ""); break; }
            case "select": { String[] t = arg.split("\\s+"); ((Spinner) view(t[0])).setSelection(Integer.parseInt(t[1])); break; }
            case "check": ((CompoundButton) enabled(view(arg))).performClick(); break;
            case "scroll": { String[] t = arg.split("\\s+"); ((RecyclerView) view(t[0])).scrollToPosition(Integer.parseInt(t[1])); break; }
            case "set": { String[] t = arg.split("\\s+"); slide((AbsSeekBar) enabled(view(t[0])), Float.parseFloat(t[1])); break; }
            case "pick": pick(new File(arg)); break;
            case "menu": {
                MenuItem item = toolbarMenuItem(a.getWindow().getDecorView(), id(arg));
                if (item != null && !(item.isVisible() && item.isEnabled())) throw new IllegalStateException("menu item " + arg + " is hidden or disabled");
                shadowOf(a).clickMenuItem(id(arg));
                break;
            }
            case "back": { Dialog d = topDialog(); if (d != null) d.onBackPressed(); else a.onBackPressed(); break; }
            case "turn": stack.peek().recreate(); break;
            case "wait": waitReal(Long.parseLong(arg)); break;
            case "shot": shot(new File(arg)); return;
            case "sql": sql(arg); return;
            case "files": files(a.getFilesDir().getParentFile()); files(a.getExternalFilesDir(null)); return;
            default: System.out.println("? dump | click ID | clicktext TEXT | longclick ID|TEXT | type ID TEXT | select ID N | check ID | set ID N | scroll ID N | menu ID | pick FILE | back | turn | wait MS | shot FILE | sql QUERY | files | quit"); return;
        }
        follow();
        dump();
    }

    /** Starts what the screens started, pops what finished (handing on results), notes an external intent. */
    private void follow() throws Exception {
        for (int step = 0; step < 20; step++) {
            settle();
            Activity a = top();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                boolean wantsResult = shadowOf(a).getNextStartedActivityForResult() != null;
                if (next.getComponent() != null && a.getPackageName().equals(next.getComponent().getPackageName())) start(next, wantsResult);
                else if (wantsResult) { external = next; externalFrom = a; System.out.println("== waiting for another app (pick FILE): " + next); }
                else System.out.println("== sent to another app: " + next + " " + next.getExtras());
                continue;
            }
            for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c != stack.peek() && c.get().isFinishing()) { c.destroy(); it.remove(); }
            }
            if (a.isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart();
                Intent request = forResult.remove(a);
                if (request != null) shadowOf(top()).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                stack.peek().resume();
                System.out.println("== back to " + top().getClass().getSimpleName());
                continue;
            }
            if (a.isFinishing()) System.out.println("== " + a.getClass().getSimpleName() + " finished: the app closed");
            return;
        }
    }

    /** Lets the time pass for real too, so that background work (AsyncTask) can end and post its result. */
    private void waitReal(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(Math.min(50, left));
            ShadowLooper.idleMainLooper(Math.min(50, left), TimeUnit.MILLISECONDS);
        }
    }

    private void sql(String query) {
        File file = top().getDatabasePath(DBHelper.DATABASE_NAME);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(query, null)) {
            System.out.println(String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
                System.out.println(String.join(" | ", row));
            }
        }
    }

    private void files(File dir) {
        if (dir == null) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) files(f);
            else System.out.println(f.getAbsolutePath() + " " + f.length());
        }
    }

    private void pick(File file) throws Exception {
        if (external == null) throw new IllegalStateException("no other app is waiting for an answer");
        Intent request = external, answer = new Intent();
        external = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream os = externalFrom.getContentResolver().openOutputStream(out)) { Files.copy(file.toPath(), os); }
        } else {
            answer.setData(Uri.parse("content://pick" + file.getAbsolutePath()));
        }
        shadowOf(externalFrom).receiveResult(request, Activity.RESULT_OK, answer);
    }
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && ownerIsTop(shown.get(i))) return shown.get(i);
        return null;
    }

    /** The item ID of the toolbar's menu (the screens' action bar), or null when no toolbar has it. */
    private MenuItem toolbarMenuItem(View v, int id) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(id) != null) return ((Toolbar) v).getMenu().findItem(id);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            MenuItem item = toolbarMenuItem(((ViewGroup) v).getChildAt(i), id);
            if (item != null) return item;
        }
        return null;
    }

    /** A long press on a text lands on the nearest long-clickable view holding it (a list row). */
    private void longTap(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.isLongClickable()) { p.performLongClick(); return; }
        v.performLongClick();
    }

    /** A dialog left showing by an activity that has finished is not on screen any more. */
    private boolean ownerIsTop(Dialog d) {
        for (Context c = d.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
            if (c instanceof Activity) return c == top();
        return true;
    }

    private View rootView() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private int idOrZero(String name) {
        boolean framework = name.startsWith("android:");
        return top().getResources().getIdentifier(framework ? name.substring(8) : name, "id", framework ? "android" : top().getPackageName());
    }

    private int id(String name) {
        int id = idOrZero(name);
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String idName) {
        View v = rootView().findViewById(id(idName));
        if (v == null) v = top().findViewById(id(idName));
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    private View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = findTextOrNull(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        throw new IllegalArgumentException("no text '" + text + "' on screen");
    }

    /** A tap on a text lands on the row of a ListView/Spinner list holding it, else on the nearest clickable view. */
    private void tap(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
            if (p.isClickable()) { enabled(p).performClick(); return; }
        }
        enabled(v).performClick();
    }

    /** A disabled view ignores a touch, as on a device. */
    private View enabled(View v) {
        if (!v.isEnabled()) throw new IllegalStateException("view " + v + " is disabled");
        return v;
    }

    /** A tap where a finger would set the bar to N (a RatingBar: N stars), so the listeners hear it from the user. */
    private void slide(AbsSeekBar bar, float n) {
        // a RatingBar fills up to the touched star: the finger goes to the middle of the last step
        float progress = bar instanceof RatingBar ? n * bar.getMax() / ((RatingBar) bar).getNumStars() - 0.5f : n;
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + (progress - bar.getMin()) / (bar.getMax() - bar.getMin()) * width;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private View findTextOrNull(View v, String text) {
        try { return findText(v, text); } catch (IllegalArgumentException e) { return null; }
    }

    private void dump() {
        Activity a = top();
        System.out.println("---- screen: " + a.getClass().getSimpleName() + " title=\"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView(), 0);
        Dialog d = topDialog();
        if (d != null) { System.out.println("---- dialog on top:"); dump(d.getWindow().getDecorView(), 0); }
        System.out.println("----");
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        List<String> bits = new ArrayList<>();
        if (v.getId() != View.NO_ID) {
            try { bits.add("#" + v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) bits.add("\"" + ((TextView) v).getText() + "\"");
        if (v instanceof AbsSeekBar) bits.add("value=" + (v instanceof RatingBar ? (Object) ((RatingBar) v).getRating() : ((AbsSeekBar) v).getProgress()));
        if (v.getContentDescription() != null) bits.add("desc=\"" + v.getContentDescription() + "\"");
        if (v.isClickable()) bits.add("clickable");
        boolean leaf = !(v instanceof ViewGroup);
        if (leaf || !bits.isEmpty())
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + " " + String.join(" ", bits));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            dump(((ViewGroup) v).getChildAt(i), leaf || !bits.isEmpty() ? depth + 1 : depth);
    }

    private void shot(File out) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = topDialog();
        if (d != null) {                                  // dim, then the dialog window centred on top
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("== screenshot " + out.getAbsolutePath());
    }
}
