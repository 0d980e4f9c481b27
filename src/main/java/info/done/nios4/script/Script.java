/*
 * Runs one Lua chunk with LuaJ and reports its start, an error or its completion to the listeners.
 * The UI-thread part of start tells listeners the script has started before it creates the worker
 * thread. After the chunk returns, run reads the errorn table in the globals to tell an error the
 * script reported apart from a normal end. Lua errors, runtime exceptions and stack overflows all
 * become the generic error code. The custom flags are a set guarded by the Script's lock.
 */
package info.done.nios4.script;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A Lua program. start() runs the chunk on its own thread; the library functions hand work to
 * the UI thread with runOnUiThread and wait for it with yield(), until resume() is called.
 * Listeners are called on the UI thread, in the order they were added.
 */
public class Script {

    public interface Listener {
        void onScriptStarted(Script script);

        void onScriptError(Script script, String code, String message);

        void onScriptCompleted(Script script);
    }

    public static class SimpleListener implements Listener {
        @Override
        public void onScriptStarted(Script script) { }

        @Override
        public void onScriptError(Script script, String code, String message) { }

        @Override
        public void onScriptCompleted(Script script) { }
    }

    /**
     * One main-looper Handler is shared by every script.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final String code;
    private final String name;
    /**
     * Each Script gets its own standard globals, so values one script sets are not seen by
     * another.
     */
    private final Globals globals = JsePlatform.standardGlobals();
    /**
     * Copy-on-write, so adding a listener while the list is being walked does not break the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> customFlags = new HashSet<>();
    // A resume that comes before its yield waits here
    private final BlockingQueue<Varargs> resumes = new LinkedBlockingQueue<>();
    /**
     * When this is set, run skips loading the code and only reports what errorn already holds.
     */
    private boolean cannotLoadCode = false;
    /**
     * Written by run on the script thread and read through isErrorCustom. It is true only for an
     * error the script itself put in errorn.
     */
    private boolean errorCustom = false;

    public Script(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Globals getGlobals() {
        return globals;
    }

    public void setGlobal(String key, LuaValue value) {
        globals.set(key, value);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The code is not run: the error already written in errorn is reported.
     */
    public void setErrorCannotLoadCode() {
        cannotLoadCode = true;
    }

    public boolean isErrorCustom() {
        return errorCustom;
    }

    /**
     * Both flag methods lock the Script, so the set stays consistent when they are called from
     * different threads.
     */
    public synchronized void setCustomFlag(String flag, boolean value) {
        if (value) customFlags.add(flag);
        else customFlags.remove(flag);
    }

    public synchronized boolean hasCustomFlag(String flag) {
        return customFlags.contains(flag);
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns; on any other thread
        // it is queued and this returns straight away.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else uiHandler.post(runnable);
    }

    /**
     * Called on the script thread: waits for the next resume() and returns its values.
     */
    public Varargs yield() {
        try {
            // Blocks the script thread until a value arrives; a resume sent earlier is taken at
            // once.
            return resumes.take();
        } catch (InterruptedException e) {
            // An interruption becomes a LuaError, which run reports as a generic error.
            throw new LuaError("interrupted");
        }
    }

    public void resume() {
        resume(LuaValue.NONE);
    }

    public void resume(Varargs values) {
        // null is replaced with NONE because the queue refuses null elements.
        resumes.add(values == null ? LuaValue.NONE : values);
    }

    public void start() {
        // Listeners hear onScriptStarted before the worker thread exists, so they never get an
        // error or completion before the start.
        runOnUiThread(() -> {
            for (Listener l : listeners) l.onScriptStarted(this);
            new Thread(this::run, "Script " + name).start();
        });
    }

    private void run() {
        // Drops resumes left over from an earlier run, so they cannot answer this run's first
        // yield.
        resumes.clear();
        errorCustom = false;
        String errorCode = null, errorMessage = null;
        try {
            // The chunk name falls back to "script" when no name was given.
            if (!cannotLoadCode) globals.load(code, name == null ? "script" : name).call();
            LuaValue errorn = globals.get(ScriptUtils.SCRIPT_ERROR_KEY);
            // A missing errorn, or one that is not a table, means no error was reported.
            LuaValue c = errorn.istable() ? errorn.get(ScriptUtils.SCRIPT_ERROR_CODE_KEY) : LuaValue.NIL;
            // Any code other than the none code counts as an error. Its message comes from errorn,
            // or is empty when errorn has none.
            if (!c.isnil() && !ScriptUtils.SCRIPT_ERROR_CODE_NONE.equals(c.tojstring())) {
                // With cannotLoadCode the error was written before run started, so it is not
                // counted as the script's own.
                errorCustom = !cannotLoadCode;
                errorCode = c.tojstring();
                LuaValue m = errorn.get(ScriptUtils.SCRIPT_ERROR_MESSAGE_KEY);
                errorMessage = m.isnil() ? "" : m.tojstring();
            }
        } catch (LuaError e) {
            errorCode = ScriptUtils.SCRIPT_ERROR_CODE_GENERIC;
            errorMessage = e.getMessage();
        } catch (RuntimeException | StackOverflowError e) {
            // StackOverflowError is caught too, so deep Lua recursion ends as a generic error
            // instead of ending the thread.
            errorCode = ScriptUtils.SCRIPT_ERROR_CODE_GENERIC;
            errorMessage = e.toString();
        }
        final String code = errorCode, message = errorMessage;
        // The outcome reaches every listener on the UI thread after the chunk has finished;
        // exactly one of onScriptError or onScriptCompleted is called per listener.
        uiHandler.post(() -> {
            for (Listener l : listeners) {
                if (code != null) l.onScriptError(this, code, message);
                else l.onScriptCompleted(this);
            }
        });
    }
}
