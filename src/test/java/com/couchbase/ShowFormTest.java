/*
 * Tests the ShowForm task end to end on a live X display. Each test starts the task, or the
 * class's main, on its own thread through start(), which waits for the form's window and then
 * collects the form's input controls into widgets. The helpers then use xdotool to click buttons,
 * type into the native directory dialog and dismiss error boxes. All reads of SWT widgets go
 * through display.syncCall, because the widgets belong to the form's thread. The assertions check
 * the properties the task leaves on the shared Project, and how the task's run ends.
 */
package com.couchbase;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the task as Ant does, its form on a thread of its own, and works the form with real X input
 * (xdotool): its buttons, the native directory dialog and the error box.
 */
public class ShowFormTest {

    // The form's fields and buttons, in the order initGUI() makes them.
    private static final int SDK = 0, SDK_BUTTON = 1, PROJECT_BUTTON = 3, CANCEL = 4, OK = 5;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * waitFor polls without a limit, so this rule is what stops a test whose window never appears.
     */
    @Rule public Timeout timeout = Timeout.seconds(60);

    private final Project project = new Project();
    /**
     * The task's run; get() blocks until it ends and rethrows its failure wrapped in an
     * ExecutionException.
     */
    private FutureTask<Void> run;
    private Display display;
    /**
     * The form's non-Label leaf controls in depth-first order, so the indices in SDK, OK and the
     * other constants point into this list.
     */
    private List<Control> widgets;

    @Test
    public void okPublishesTheChosenPathsAndTheBuildGoesOn() throws Exception {
        File guess = tmp.newFolder("guess"), sdk = tmp.newFolder("sdk"), app = tmp.newFolder("app");
        project.init();
        project.setUserProperty("sdk.dir.guess", guess.getPath());
        project.setBasedir("example");
        // Reads example/build.xml relative to the working directory, then runs its run target so
        // the task is started as Ant starts it.
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        start(() -> project.executeTarget("run"));
        // Before anything is chosen, the SDK field shows the sdk.dir.guess value.
        assertEquals(guess.getPath(), text(SDK));
        choose(SDK_BUTTON, sdk);
        choose(PROJECT_BUTTON, app);
        press(OK);
        run.get();
        assertEquals(sdk.getPath(), project.getProperty("sdk.dir"));
        assertEquals(app.getPath(), project.getProperty("project.path"));
    }

    @Test
    public void presetSdkDirIsLockedAndKept() throws Exception {
        project.setProperty("sdk.dir", "/preset/sdk");
        project.setProperty("sdk.dir.guess", "/guessed/sdk");
        startTask();
        assertEquals("/preset/sdk", text(SDK));
        // Both the preset field and its button must be disabled for this to be false.
        assertFalse(display.syncCall(() -> widgets.get(SDK).getEnabled() || widgets.get(SDK_BUTTON).getEnabled()));
        close();
        assertEquals("/preset/sdk", project.getProperty("sdk.dir"));
    }

    @Test
    public void okWithTheProjectMissingShowsTheErrorAndKeepsTheForm() throws Exception {
        project.setProperty("sdk.dir.guess", "/guessed/sdk");
        startTask();
        press(OK);
        dismissErrorBox();
        // The error box leaves the form open, so the task is still running.
        assertFalse(run.isDone());
        close();
    }

    @Test
    public void cancelFailsTheBuildAndPublishesNothing() throws Exception {
        project.setProperty("sdk.dir.guess", "/guessed/sdk");
        startTask();
        press(CANCEL);
        // FutureTask wraps what the task threw, so the BuildException is the cause.
        Throwable cancelled = assertThrows(ExecutionException.class, run::get).getCause();
        assertTrue(cancelled instanceof BuildException);
        assertEquals("User cancelled", cancelled.getMessage());
        assertNull(project.getProperty("sdk.dir"));
    }

    @Test
    public void cancelledDialogKeepsTheChoiceAndClosingPublishesOnlyIt() throws Exception {
        project.setProperty("sdk.dir.guess", "/guessed/sdk");
        startTask();
        openDialog(SDK_BUTTON);
        // Escape cancels the native dialog, and the wait lasts until only the form's window is
        // left.
        xdo("key Escape");
        waitFor(() -> windows() == 1);
        assertEquals("/guessed/sdk", text(SDK));
        close();
        assertEquals("/guessed/sdk", project.getProperty("sdk.dir"));
        assertNull(project.getProperty("project.path"));
    }

    @Test
    public void mainOpensTheFormAloneWithNothingFilledIn() throws Exception {
        start(() -> ShowForm.main(new String[0]));
        assertEquals("", text(SDK));
        choose(PROJECT_BUTTON, tmp.getRoot());
        press(OK);
        dismissErrorBox();
        close();
    }

    private void startTask() throws Exception {
        ShowForm task = new ShowForm();
        task.setProject(project);
        start(task::execute);
    }

    /** Runs job on its own thread, as Ant's thread runs the task, and waits for the form. */
    private void start(Runnable job) throws Exception {
        run = new FutureTask<>(job, null);
        Thread thread = new Thread(run);
        thread.start();
        xdo("search --sync --onlyvisible --name Couchbase");
        display = Display.findDisplay(thread);
        // The first shell is taken to be the form.
        widgets = display.syncCall(() -> controls(display.getShells()[0], new ArrayList<>()));
    }

    /**
     * Recurses into each Composite without adding it, and skips Labels, so only input controls
     * such as fields and buttons are kept.
     */
    private static List<Control> controls(Composite parent, List<Control> found) {
        for (Control control : parent.getChildren()) {
            if (control instanceof Composite) {
                controls((Composite) control, found);
            } else if (!(control instanceof Label)) {
                found.add(control);
            }
        }
        return found;
    }

    /** Clicks a button of the form with the mouse. */
    private void press(int button) {
        Point middle = display.syncCall(() -> {
            Control pressed = widgets.get(button);
            // Converts the control's centre to screen coordinates; a 80x30 button gives the offset
            // (40, 15) before conversion.
            return pressed.toDisplay(pressed.getSize().x / 2, pressed.getSize().y / 2);
        });
        xdo("mousemove " + middle.x + " " + middle.y + " click 1");
    }

    private String text(int field) {
        return display.syncCall(() -> ((Text) widgets.get(field)).getText());
    }

    /** Closes the window as its close box does, then waits for the task to end. */
    private void close() throws Exception {
        // asyncExec runs the close on the form's thread without waiting for it; run.get() then
        // waits until the task has ended.
        display.asyncExec(() -> display.getShells()[0].close());
        run.get();
    }

    private void openDialog(int button) throws InterruptedException {
        press(button);
        // Anchored so that only a window titled exactly Select matches; --sync blocks until it is
        // visible.
        xdo("search --sync --onlyvisible --name ^Select$");
        // Gives the dialog time to take keyboard input before keys are sent.
        Thread.sleep(500);
    }

    /** Picks directory in the dialog of a "..." button, then waits for its field to show it. */
    private void choose(int button, File directory) throws Exception {
        openDialog(button);
        // The chooser opens on "Recent", where a typed path is not taken.
        xdo("key alt+Home ctrl+l");
        xdo("type " + directory + "/");
        xdo("key Return");
        // Each field sits just before its button, so SDK_BUTTON 1 is checked against field 0 and
        // PROJECT_BUTTON 3 against field 2.
        waitFor(() -> text(button - 1).equals(directory.getPath()));
    }

    private void dismissErrorBox() throws Exception {
        // Two windows means the form plus the error box, and Return answers the box.
        waitFor(() -> windows() == 2);
        xdo("key Return");
        waitFor(() -> windows() == 1);
    }

    /** The process's top-level windows on screen: the form, and a dialog or error box over it. */
    private static long windows() {
        // xdotool prints one window id per line, so the line count is the number of top-level SWT
        // windows.
        return xdo("search --onlyvisible --maxdepth 1 --class SWT").lines().count();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            // Checks again every 50 ms.
            Thread.sleep(50);
        }
    }

    private static String xdo(String command) {
        try {
            // The command is split at every space, so no single argument may contain a space.
            Process xdotool = new ProcessBuilder(("xdotool " + command).split(" ")).start();
            // readAllBytes returns only when xdotool closes its output, so each call waits for the
            // command's result.
            return new String(xdotool.getInputStream().readAllBytes());
        } catch (IOException e) {
            // Wrapped unchecked so the helpers can call xdo from lambdas and BooleanSuppliers.
            throw new IllegalStateException(e);
        }
    }
}
