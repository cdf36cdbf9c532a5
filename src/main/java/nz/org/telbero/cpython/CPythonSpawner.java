package nz.org.telbero.cpython;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.org.telbero.engine.OsUtils;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.types.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for spawning CPython processes
 * 
 */
public class CPythonSpawner {
    private final static Logger log = LoggerFactory.getLogger(CPythonSpawner.class);

    /**
     * How long the reaper thread sleeps when polling processes for output when there was no output
     */
    private static final int REAPER_SLEEP_TIME_MILLIS = 100;

    /** Configuration that controls everything about the cpython subprocess. For example
     * path to python3, path to the wrapper python file that helps wrap and talks to the actual user script */
    private final CPythonSettings settings;

    // Reaper thread support - passes process output up to the user

    private final Thread reaperThread = new Thread(this::reaperLoop, "cpython-reaper");

    /** List of the processes started by this spawner that are still being watched */
    private final LinkedList<CPythonProcess> processes = new LinkedList<>();
    private final ProblemSink problemSink;

    private final Object reaperWaiters = new Object();
    private final Object reaperWakeup = new Object();
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public CPythonSpawner(CPythonSettings settings, ProblemSink problemSink) {
        this.settings = settings;
        this.problemSink = problemSink;
        // Daemon, so a reaper that is never stopped does not keep the JVM running.
        reaperThread.setDaemon(true);
    }

    /** Starts the TelbeRo CPython Wrapper script, which in turn will execute the given user script
     * and allow Java and CPython to communicate via the wrapper script's standard in/out.
     * 
     * @param userScript the path to the user script to set up to run in CPython
     * @return a handle to the process that is running the user script - this also gives you the
     *         IO streams you talk to the process on.
     */
    public CPythonProcess startWrapperScript(Object errorContext, Resource userScript, String... scriptArgs) {
        // The list is added to below, so newPython3Command must hand back a mutable list.
        List<String> commandParts = settings.newPython3Command();
        commandParts.add(settings.getAdaptorPath().toString());
        commandParts.add(pathToExecute(userScript.getSource()));
        commandParts.addAll(Arrays.asList(scriptArgs));

        CPythonProcess process = null;
        try {
            process = spawn(userScript, commandParts);

            // Handshake: the wrapper writes a boolean on stdout once it has set up. This read
            // blocks until it arrives, and anything other than TRUE, including false or null,
            // counts as a failed start.
            Object result = Types.BOOLEAN.fromBytes(process.childStdOut);
            if (!Boolean.TRUE.equals(result)) {
                // wrapper didn't do its initialisation successfully
                String errorText = process.getErrorText();
                process.destroy();
                throw new TelberoException(CPythonProblems.get().failedToStartScript(errorContext, errorText));
            }
        }
        catch (IOException e) {
            String errorText;
            // A null process means exec itself threw, so there is no stderr to read.
            if (process == null) {
                // probably the exec call failed
                errorText = e.getMessage();
            }
            else {
                // if we failed to read the protocol response then we might have some 
                // useful info on stderr
                errorText = process.getErrorText();
                process.destroy();
            }

            throw new TelberoException(CPythonProblems.get().failedToStartScript(
                    errorContext, errorText), e);
        }

        // now that we successfully spawned the child process, add process to our list and make sure reaper is running
        synchronized (processes) {
            // lazy start the reaper, as it'll want to wake up periodically to 
            // check for output
            if (!reaperThread.isAlive()) {
                reaperThread.start();
            }
            processes.add(process);
        }
        return process;
    }

    CPythonProcess spawn(Resource scriptDescription, List<String> commandParts) throws IOException {

        // exec with an array passes each part as its own argument, with no shell and no quoting.
        String[] command = commandParts.toArray(new String[commandParts.size()]);
        log.info("Launching command {}", commandParts);

        Process child = Runtime.getRuntime().exec(command);
        return new CPythonProcess(child, scriptDescription);
    }

    private void reaperLoop() {
        log.info("CPython process reaper thread starting");
        while (true) {
            try {
                if (stopped.get()) {
                    log.info("Reaper thread stopping");
                    return;
                }
                // Get a snapshot of the current process
                LinkedList<CPythonProcess> snapshot;
                synchronized (processes) {
                    // Copy under the lock so reading stderr and logging happen without holding it.
                    // Dead processes are then removed from the real list, not the copy.
                    snapshot = new LinkedList<>(processes);
                }
                // now check those processes for output on stderr
                boolean noOutputCaptured = checkProcesses(snapshot);

                // at this point have gone through all the processes in the snapshot
                // (outside the processes lock), checking for output. So we wake up any
                // caller threads waiting for output
                synchronized (reaperWaiters) {
                    // Woken after every pass, so checkForOutputAndWait callers return once a full
                    // pass has finished.
                    reaperWaiters.notifyAll();
                }

                // After a pass that captured output, the loop goes straight round again. Otherwise
                // it sleeps up to 100 ms, or less if checkForOutput or destroy notifies
                // reaperWakeup.
                if (noOutputCaptured) {
                    // if we got no output, then wait nicely               
                    synchronized (reaperWakeup) {
                        reaperWakeup.wait(REAPER_SLEEP_TIME_MILLIS);
                    }
                }
            }
            catch (Throwable t) {
                // catch & log everything because we don't want our reaper dying
                log.error("Error during reaper loop - {}", t);
            }
        }
    }

    /** Returns true if all CPython processes had no errout output for us to process*/
    private boolean checkProcesses(LinkedList<CPythonProcess> processSnapshot) {
        ListIterator<CPythonProcess> iter = processSnapshot.listIterator();
        boolean noOutputCaptured = true;
        while (iter.hasNext()) {
            CPythonProcess toCheck = iter.next();
            if (toCheck.hasErrorText()) {
                String errorText = toCheck.getErrorText();
                // handle each line separately in our output
                List<String> lines = Arrays.asList(errorText.split(OsUtils.LINE_SEPARATOR));
                for (String line : lines) {
                    problemSink.log(CPythonProblems.get().functionOutput(toCheck.getUserScript(), line.trim()));
                }
                noOutputCaptured = false;
            }
            if (!toCheck.isAlive()) {
                // Destroyed processes are skipped because a forced kill gives a non-zero status.
                // The short-circuit also means exitValue is only called once the OS process has
                // ended.
                if (!toCheck.wasDestroyed() && toCheck.child.exitValue() != 0) {
                    // log something to alert the user - any error output has been captured from stderr above
                    log.warn("Non-zero exit status ({}) from Cpython process {}", toCheck.child.exitValue(), toCheck);
                }

                // remove it from the list of processes
                synchronized (processes) {
                    log.info("Removing dead cpython process {}", toCheck);
                    processes.remove(toCheck);
                }
            }

        }
        return noOutputCaptured;
    }

    /** Wakes up the reaper thread and then doesn't return until the reaper has had a chance to check
     * for output*/
    public void checkForOutputAndWait() {
        synchronized (reaperWakeup) {
            // signal reaper thread to finish or begin its next loop
            reaperWakeup.notifyAll();
        }

        // wait for a loop cycle to complete (at most 1s)
        synchronized (reaperWaiters) {
            try {
                // Waits at most 100 * 10 = 1000 ms. If the reaper's notify came before this wait
                // began, it returns after the next pass or at the timeout.
                reaperWaiters.wait(REAPER_SLEEP_TIME_MILLIS * 10);
            }
            catch (InterruptedException e) {

            }
        }
    }

    public void checkForOutput() {
        synchronized (reaperWakeup) {
            // signal reaper thread to finish or begin its next loop
            reaperWakeup.notifyAll();
        }
    }

    public void killAll() {
        synchronized (processes) {
            for (CPythonProcess cPythonProcess : processes) {
                log.info("forcibly destroying {}", cPythonProcess);
                cPythonProcess.destroy();
            }
            // Cleared here, so the reaper no longer sees them. The destroyed flag makes their
            // stderr read as empty.
            processes.clear();
        }
    }

    private String pathToExecute(URI uri) {
        // Works only for URIs whose scheme has an installed file system provider, such as file:.
        // Otherwise Paths.get throws.
        return Paths.get(uri).toFile().toString();
    }

    public void destroy() {
        // Set before the wakeup so the reaper sees it at the top of its next loop and returns.
        this.stopped.set(true);
        killAll();
        if (reaperThread.isAlive()) {
            synchronized (reaperWakeup) {
                // signal reaper thread to finish or begin its next loop
                reaperWakeup.notify();
            }
        }
    }

    public CPythonSettings getSettings() {
        return settings;
    }

    /**
     * Handle to a spawned CPython process
     * Wraps the underlying OS level process, with comms channels, any error text, 
     * IO and useful access
     */
    public class CPythonProcess {
        private final Process child;
        private final Resource userScript;

        private final DataOutputStream childStdIn;
        private final DataInputStream childStdOut;

        volatile String lastErrorText;
        volatile boolean destroyed;

        public CPythonProcess(Process proc, Resource script) {
            this.child = proc;
            this.userScript = script;
            this.childStdIn = new DataOutputStream(proc.getOutputStream());
            this.childStdOut = new DataInputStream(proc.getInputStream());
        }

        /** Reads any pending error text from the subprocess's err stream */
        public String getErrorText() {
            // be careful of the race with the reaper thread
            if (destroyed) {
                // After destroy, error text is always empty, so the reaper logs nothing more for
                // this process.
                return "";
            }
            StringBuilder builder = new StringBuilder();
            InputStream is = child.getErrorStream();
            byte[] buf = new byte[1024];
            try {
                // available() only counts bytes already buffered, so this never blocks. It returns
                // whatever has arrived so far, which may end mid-line.
                while (is.available() > 0) {
                    int bytesRead = is.read(buf);
                    builder.append(new String(buf, 0, bytesRead));
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            lastErrorText = builder.toString();
            return lastErrorText;
        }

        /**
         * Returns true if the process has some new errout text
         */
        public boolean hasErrorText() {
            // be careful of the race with the reaper thread
            if (destroyed) {
                return false;
            }
            try {
                // A dead process can close its stderr. That failure is only tolerated once the
                // child has exited.
                return child.getErrorStream().available() > 0;
            }
            catch (IOException e) {
                if (child.isAlive()) {
                    throw new UncheckedIOException(e);
                }
                log.warn("Failed to read stderr from dead process {} - we may have missed output", this);
                return false;
            }
        }

        /**
         * Blocks for up to a minute. An interrupt is treated like a process that never exited: it
         * is killed and false is returned.
         */
        public boolean exittedOK() {
            // it might not have fully terminated yet
            try {
                // wait up to a minute for the process to exit, then either destroy it or check its exit code
                child.waitFor(1, TimeUnit.MINUTES);
            }
            catch (InterruptedException e) {
                // allow calls to this to be interrupted and treat it as a stuck process, keeping the interrupt
                Thread.currentThread().interrupt();
            }
            if (child.isAlive()) {
                // oops
                child.destroyForcibly();
                // note that we're no longer alive..
                return false;
            }
            else {
                return child.exitValue() == 0;
            }
        }

        /** Assume that child CPython can be harmlessly terminated forcibly */
        public void destroy() {
            // Flag set first so the reaper, racing on another thread, stops reading stderr before
            // the pipe is torn down.
            this.destroyed = true;
            child.destroyForcibly();
        }

        @Override
        public String toString() {
            return String.format("CPythonProcess(script=%s alive?=%s)", this.userScript.getSource(),
                    this.child.isAlive());
        }

        public boolean isAlive() {
            // A destroyed process reports not alive even while the OS process is still shutting
            // down.
            return !destroyed && child.isAlive();
        }

        public boolean wasDestroyed() {
            return destroyed;
        }

        // Getters 

        public Process getChild() {
            return child;
        }

        public Resource getUserScript() {
            return userScript;
        }

        public DataOutputStream getChildStdIn() {
            return childStdIn;
        }

        public DataInputStream getChildStdOut() {
            return childStdOut;
        }

    }
}
