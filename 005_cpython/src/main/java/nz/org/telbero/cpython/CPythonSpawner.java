package nz.org.telbero.cpython;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import nz.org.telbero.engine.OsUtils;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spawns a new CPython process that can be directly fed input and receive output from. When the process is
 * started we "handshake" with it, and CPythonProcess lets us send or receive data from the created process.
 *
 * Maintains a register of spawned processes so that we can check them for terminations/output/errors and take
 * appropriate action.
 */
public class CPythonSpawner {

    private final static Logger log = LoggerFactory.getLogger(CPythonSpawner.class);

    private final CPythonSettings settings;

    /**
     * A list of running processes. Need to synchronize around this as we periodically test in the Reaper thread
     * if they're still alive, and therefore need to remove them from this.
     */
    private final LinkedList<CPythonProcess> processes = new LinkedList<>();

    /**
     * Used to log output and errors streams from CPython
     */
    private final ProblemSink problemSink;

    /**
     * Monitor for test whether things have finished or terminated.
     */
    private final Reaper reaper;

    public CPythonSpawner(CPythonSettings settings, ProblemSink problemSink) {
        this.settings = settings;
        this.problemSink = problemSink;
        reaper = new Reaper(this);
    }

    /**
     * Takes a Resource pointing to the user's script and runs it through the wrapper script with the given
     * arguments. Assumes that in addition there is some form of serialised data that will be loaded over the
     * pipe in {@link CPythonProcess#getChildStdIn()}
     *
     * @param errorContext Context used by Problems logged in the event of errors.
     * @param userScript Script to execute.
     * @param scriptArgs Arguments to pass to the wrapper script that loads the user's script
     * @return A CPythonProcess that wraps the loaded script.
     * @throws TelberoException if the user's script cannot be loaded, or no successful status message is received
     * over STDOUT from the child process.
     */
    public CPythonProcess startWrapperScript(Object errorContext, Resource userScript, String... scriptArgs) {

        List<String> commandParts = settings.newPython3Command();
        // The command is built as the python command, the adaptor script, the local script path
        // and then scriptArgs. The adaptor relies on this order to find the user's script.
        commandParts.add(settings.getAdaptorPath().toString());

        // need to make sure that the script has been fully dereferenced in order for python to be able to load it
        // without fussing about protocols etc.
        try {
            // Python can only open a plain file path, so the resource is made local first. Any
            // problems from that step are rethrown as a load failure.
            Path localPath = userScript
                .ensureLocal(Resource.SECURE_OPTIONS)
                .orElseThrow(problems -> new TelberoException(Problems.toSingleProblem(problems)));
            commandParts.add(localPath.toFile().toString());

        } catch (TelberoException e) {
            throw new TelberoException(CPythonProblems.get().failedToLoadScript(errorContext)
                .withChildren(Problems.caught(e)));
        }

        commandParts.addAll(Arrays.asList(scriptArgs));

        CPythonProcess process = null;

        try {
            // start the wrapper script.
            process = spawn(userScript, commandParts);

            // Handshake with the wrapper script to make sure it loaded the file.
            Object result = Types.BOOLEAN.fromBytes(process.childStdOut);
            // The wrapper script must write a serialized boolean true to stdout once the user's
            // script has loaded. This read blocks until that value arrives, and any other value
            // fails the start.
            if (!Boolean.TRUE.equals(result)) {
                String errorText = process.getErrorText();
                process.destroy();
                throw new TelberoException(CPythonProblems.get().failedToStartScript(errorContext, errorText));
            }
        } catch (IOException e) {
            String errorText;
            // A null process means exec itself threw, so there is no child stderr to read and the
            // exception message is the only detail.
            if (process == null) {
                errorText = e.getMessage();
            } else {
                errorText = process.getErrorText();
                process.destroy();
            }
            throw new TelberoException(CPythonProblems.get().failedToStartScript(errorContext, errorText), e);
        }

        // the process list is shared with the reaper thread
        synchronized (this.processes) {
            // Only processes that pass the handshake are registered, so the reaper never checks a
            // process that failed to start.
            processes.add(process);
        }

        return process;
    }

    CPythonProcess spawn(Resource scriptDescription, List<String> commandParts) throws IOException {
        String[] command = commandParts.toArray(new String[commandParts.size()]);
        log.info("Launching command {}", commandParts);
        // The command is passed as an array, so each part is one argument and no shell splitting
        // or quoting applies.
        Process child = Runtime.getRuntime().exec(command);
        return new CPythonProcess(child, scriptDescription);
    }

    /**
     * Checks all processes and collects/reports any outputs received from CPython. Also removes any processes that
     * have finished and returned successfully or not.
     *
     * @returns true if no output was received across all processes. False if some output was emitted.
     */
    synchronized boolean checkProcesses() {
        // take a snapshot of the process so that we don't get concurrent updates from running scripts.
        LinkedList<CPythonProcess> snapshot;
        // Taking a copy means the lock is not held while reading stderr and logging. A process
        // added during a pass is picked up on the next pass.
        synchronized(this.processes) {
            snapshot = new LinkedList<>(this.processes);
        }

        ListIterator<CPythonProcess> iter = snapshot.listIterator();
        boolean noOutputCaptured = true;


        while (iter.hasNext()) {
            CPythonProcess toCheck = iter.next();

            // Report anything written to stderr through the problem sink, a line at a time.
            if (toCheck.hasErrorText()) {

                String errorText = toCheck.getErrorText();
                // Each stderr line is trimmed and logged as its own problem. Because String.split
                // drops trailing empty strings, a final newline does not produce an empty problem.
                List<String> lines = Arrays.asList(errorText.split(OsUtils.LINE_SEPARATOR));
                for (String line : lines) {
                    problemSink.log(CPythonProblems.get().functionOutput(toCheck.getUserScript(), line.trim()));
                }


                noOutputCaptured = false;
            }

            if (!toCheck.isAlive()) {
                // exitValue throws while the child is still running. A destroyed process can
                // report not alive before the OS has ended it, so it is skipped here, and killed
                // processes are never warned about.
                if (!toCheck.wasDestroyed() && toCheck.child.exitValue() != 0) {
                    log.warn("Non-zero exit status ({}) from Cpython process {}", toCheck.child.exitValue(), toCheck);
                }
                synchronized(this.processes) {
                    log.info("Removing dead cpython process {}", toCheck);
                    this.processes.remove(toCheck);
                }

            }
        }

        return noOutputCaptured;
    }

    /**
     * Test all CPython process for outputs, and reports them through the ProblemSink. Keeps checking until a
     * pass over the processes finds no output.
     */
    public void checkForOutputAndWait() {
        // it's possible that CPython has emitted more output while we were reporting, so we have to loop
        // and keep checking for output until there is none.
        boolean finished = false;
        // This loop only ends on a pass with no stderr output. A process that keeps writing to
        // stderr keeps the caller here.
        while (!finished) {
            finished = checkProcesses();
        }
    }

    /**
     * Fetches any outputs that may have been emitted by CPython processes and logs them. Does not block
     * until output is *actually* received.
     */
    public void checkForOutput() {
        // The reaper thread does the check, so this returns immediately.
        reaper.wakeup();
    }

    /**
     * Destroys all processes that the spawner owns.
     */
    public void killAll() {
        synchronized(this.processes) {
            for (CPythonProcess cPythonProcess : processes) {
                log.info("forcibly destroying {}", cPythonProcess);
                cPythonProcess.destroy();
            }

            // Clearing the list stops the reaper from checking or warning about processes that
            // were killed on purpose.
            processes.clear();
        }
    }

    private String pathToExecute(URI uri) {
        return Paths.get(uri).toFile().toString();
    }

    public void destroy() {
        reaper.stopReaping();
    }

    public CPythonSettings getSettings() {
        return settings;
    }

    /**
     * Wraps a native process to provide communication functions.
     */
    public class CPythonProcess {

        private final Process child;
        /**
         * Actual script being executed.
         */
        private final Resource userScript;
        private final DataOutputStream childStdIn;

        private final DataInputStream childStdOut;

        /**
         * Error text most recently read from stderr.
         */
        volatile String lastErrorText;

        volatile boolean destroyed;

        public CPythonProcess(Process proc, Resource script) {
            this.child = proc;
            this.userScript = script;
            this.childStdIn = new DataOutputStream(child.getOutputStream());
            this.childStdOut = new DataInputStream(child.getInputStream());
        }

        /**
         * Fetches the python process' STDERR if there is anything in there.
         */
        public String getErrorText(){
            // A destroyed process returns empty text, so its streams are never read after a kill.
            if (this.destroyed){
                return "";
            }

            StringBuilder builder = new StringBuilder();
            InputStream is = child.getErrorStream();
            byte[] buf = new byte[1024];
            try {
                // available() only counts bytes already buffered, so this never blocks. For
                // example, 2500 pending bytes are read in chunks of at most 1024.
                while(is.available() > 0) {
                    int bytesRead = is.read(buf);
                    builder.append(new String(buf, 0, bytesRead));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            this.lastErrorText = builder.toString();
            return this.lastErrorText;
        }

        /**
         * Whether the child process has any error text waiting to be read from its stderr.
         *
         * This is useful for knowing a function has failed.
         */
        public boolean hasErrorText(){
            if (this.destroyed){
                return false;
            }

            try {
                return child.getErrorStream().available() > 0;
            } catch (IOException e) {
                // A stream error from a dead process is reported as no output rather than an
                // exception, so the reaper can still remove that process.
                if (this.child.isAlive()){
                    throw new UncheckedIOException(e);
                }

                log.warn("Failed to read stderr from dead process {} - we may have missed output", this);
                return false;
            }
        }

        /**
         * Waits up to a minute for the process to exit. Returns true if it exited with a status of 0. A process
         * that is still running after that is forcibly destroyed and false is returned.
         */
        public boolean exittedOK(){
            try {
                // If the wait is interrupted, control falls through to the alive check, the interrupt kept. The
                // process is then forcibly destroyed if it is still running.
                child.waitFor(1,TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (child.isAlive()){
                this.child.destroyForcibly();
                return false;
            }
            return child.exitValue() == 0;
        }

        public void destroy() {
            // The flag is set before the kill, so concurrent stderr checks stop touching the
            // streams straight away.
            this.destroyed = true;
           this.child.destroyForcibly();
        }

        @Override
        public String toString() {
            return String.format("CPythonProcess(script=%s alive?=%s)", this.userScript.getLocation(), this.child.isAlive());
        }

        public boolean isAlive() {
            // A destroyed process counts as dead even if the OS has not yet ended it.
            return !this.destroyed && this.child.isAlive();
        }

        public boolean wasDestroyed() {
            return this.destroyed;
        }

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
