/*
 * Asks the user for an Android SDK directory and a project directory through an SWT window, then
 * publishes the choices as the Ant properties sdk.dir and project.path. execute builds the widgets
 * with initGUI, pre-fills the SDK field from sdk.dir or sdk.dir.guess, and runs the SWT event loop
 * until the shell is gone. widgetSelected drives the window: OK ends the loop only when both paths
 * are chosen, and Cancel tears the GUI down and aborts the build. The two path fields are the
 * shared state: they are filled from properties or directory dialogs, checked by validToContinue
 * and copied into the project at the end.
 */
package com.couchbase;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * One instance serves as the Ant task and as the selection listener for all four buttons, so
 * widgetSelected tells them apart by comparing the event source with the button fields.
 */
public class ShowForm extends Task implements SelectionListener {


    public static String TITLE = "Add Couchbase to your project";
    public static String LOGO = "couchbase-mobile-icon-128.png";
    public static String DIRECTORY_DIALOG_TITLE = "Select";
    public static String OK_BUTTON = "OK";
    public static String CANCEL_BUTTON = "Cancel";
    public static String CANCEL_BUILD_EXCEPTION = "User cancelled";
    public static String SELECT_BUTTON = "...";
    public static String VALIDATION_MESSAGE = "Both Android SDK and Project Path must be specified";

    /**
     * sdk.dir is both read and written, sdk.dir.guess is only read, and project.path is only
     * written.
     */
    public static String PROPERTY_NAME_ANDROID_SDK = "sdk.dir";
    public static String PROPERTY_NAME_PROJECT_PATH = "project.path";
    public static String PROPERTY_NAME_ANDROID_SDK_GUESS = "sdk.dir.guess";

    private Display display;
    private Image logo;

    private Shell shell;

    private Label logoLabel;
    private Label titleLabel;

    private Label androidSdkLabel;
    private Label projectPathLabel;

    private Text androidSdkPath;
    private Text projectPath;

    private Button androidSdkPathButton;
    private Button projectPathButton;

    private Button cancelButton;
    private Button okButton;

    /**
     * A null value means no directory has been chosen yet, which is what validToContinue checks.
     */
    private String androidSdkPathValue;
    private String projectPathValue;

    /**
     * Lays out a three-column grid: the logo beside a title spanning two columns, then label, path
     * text and select button for each path, then a button row spanning all three. execute assigns
     * the path values only after this runs, so it fills the text fields itself.
     */
    protected void initGUI() {

        display = new Display ();
        shell = new Shell(display);
        shell.setText(TITLE);
        shell.setMinimumSize(600, 300);

        GridLayout layout = new GridLayout(3, false);
        shell.setLayout(layout);

        // The image comes from the class's package resources and stays alive until cleanupGUI
        // disposes it.
        logo = new Image(display, new ImageData(ShowForm.class.getResourceAsStream(LOGO)));
        logoLabel = new Label(shell, SWT.BORDER);
        logoLabel.setImage(logo);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessHorizontalSpace = false;
        logoLabel.setLayoutData(gridData);
        logoLabel.pack();


        titleLabel = new Label(shell, SWT.BORDER);
        titleLabel.setText(TITLE);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 2;
        titleLabel.setLayoutData(gridData);
        titleLabel.pack();

        androidSdkLabel = new Label(shell, SWT.BORDER);
        androidSdkLabel.setText("Android SDK");
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.RIGHT;
        gridData.grabExcessHorizontalSpace = false;
        androidSdkLabel.setLayoutData(gridData);
        androidSdkLabel.pack();

        androidSdkPath = new Text(shell, SWT.SINGLE);
        if (androidSdkPathValue != null) {
            androidSdkPath.setText(androidSdkPathValue);
        }
        // Read-only, so the text can change only through the select button or a property, keeping
        // it equal to androidSdkPathValue.
        androidSdkPath.setEditable(false);
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        androidSdkPath.setLayoutData(gridData);
        androidSdkPath.pack();

        androidSdkPathButton = new Button(shell, SWT.PUSH);
        androidSdkPathButton.setText(SELECT_BUTTON);
        androidSdkPathButton.addSelectionListener(this);

        projectPathLabel = new Label(shell, SWT.BORDER);
        projectPathLabel.setText("Project Path");
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.RIGHT;
        gridData.grabExcessHorizontalSpace = false;
        projectPathLabel.setLayoutData(gridData);
        projectPathLabel.pack();

        projectPath = new Text(shell, SWT.SINGLE);
        if (projectPathValue != null) {
            projectPath.setText(projectPathValue);
        }
        projectPath.setEditable(false);
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        projectPath.setLayoutData(gridData);
        projectPath.pack();

        projectPathButton = new Button(shell, SWT.PUSH);
        projectPathButton.setText(SELECT_BUTTON);
        projectPathButton.addSelectionListener(this);

        // Cancel and OK share a FillLayout so they get equal widths and sit together at the right
        // of the bottom row.
        Composite compositeButtons = new Composite(shell, SWT.NO_BACKGROUND);
        compositeButtons.setLayout(new FillLayout());

        cancelButton = new Button(compositeButtons, SWT.PUSH);
        cancelButton.setText(CANCEL_BUTTON);
        cancelButton.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.RIGHT;
        gridData.horizontalSpan = 3;
        gridData.grabExcessHorizontalSpace = false;
        compositeButtons.setLayoutData(gridData);
        cancelButton.pack();

        okButton = new Button(compositeButtons, SWT.PUSH);
        okButton.setText(OK_BUTTON);
        okButton.addSelectionListener(this);
        okButton.pack();

        compositeButtons.pack();

        // Sizes the shell to its preferred size, but never below the 600 by 300 minimum set
        // earlier.
        shell.pack();

    }

    /**
     * Disposing the display also disposes the shell and every widget on it.
     */
    protected void cleanupGUI() {
        logo.dispose();
        display.dispose();
    }

    /**
     * Only checks for null, so an empty path would pass. Example: SDK taken from sdk.dir.guess and
     * no project chosen gives false.
     */
    protected boolean validToContinue() {
        if (androidSdkPathValue== null) {
            return false;
        }
        if (projectPathValue == null) {
            return false;
        }
        return true;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {

        // Disposing the display disposes the shell too, which ends the loop in execute. On failure
        // the window stays open.
        if (event.getSource() == okButton) {
            if (validToContinue()) {
                display.dispose();
            } else {
                MessageBox errorBox = new MessageBox(shell, SWT.ICON_ERROR);
                errorBox.setMessage(VALIDATION_MESSAGE);
                errorBox.open();
            }
        } else if (event.getSource() == cancelButton) {
            // The exception is thrown inside readAndDispatch and leaves execute through the event
            // loop, so the cleanupGUI at the end of execute never runs; that is why cleanup
            // happens here first.
            cleanupGUI();
            throw new BuildException(CANCEL_BUILD_EXCEPTION);
        } else if (event.getSource() == androidSdkPathButton) {
            DirectoryDialog dd = new DirectoryDialog (shell);
            dd.setText (DIRECTORY_DIALOG_TITLE);
            String selectedValue = dd.open ();
            // DirectoryDialog.open returns null when the user cancels it, and then the earlier
            // value is kept.
            if (selectedValue != null) {
                androidSdkPathValue = selectedValue;
                androidSdkPath.setText(androidSdkPathValue);
            }
        } else if (event.getSource() == projectPathButton) {
            DirectoryDialog dd = new DirectoryDialog (shell);
            dd.setText (DIRECTORY_DIALOG_TITLE);
            String selectedValue = dd.open();
            if (selectedValue != null) {
                projectPathValue = selectedValue;
                projectPath.setText(projectPathValue);
            }
        } else {
            log("Unexpected event item");
        }

    }

    @Override
    public void widgetDefaultSelected(SelectionEvent event) {
        // do nothing
    }

    /**
     * Must call initGUI before touching the widgets, because the property handling below writes
     * into the text fields and buttons it creates.
     */
    @Override
    public void execute() throws BuildException {

        Project p = getProject();

        initGUI();

        // populate the text fields if the properties are already set
        if (p != null) {
            String propertyValue = p.getProperty(PROPERTY_NAME_ANDROID_SDK);
            if (propertyValue != null) {
                androidSdkPathValue = propertyValue;
                androidSdkPath.setText(androidSdkPathValue);
                // An SDK path already given by sdk.dir is locked: both the field and its button
                // are disabled. A guessed path can still be replaced through the button.
                androidSdkPath.setEnabled(false);
                androidSdkPathButton.setEnabled(false);
            } else {
                String guessAndroidSdkPath = p.getProperty(PROPERTY_NAME_ANDROID_SDK_GUESS);
                if (guessAndroidSdkPath != null) {
                    androidSdkPathValue = guessAndroidSdkPath;
                    androidSdkPath.setText(androidSdkPathValue);
                }
            }
        }

        shell.open();

        // Runs the standard SWT loop. It ends when OK disposes the display or when the user closes
        // the window.
        while(!shell.isDisposed()) {
            if( !display.readAndDispatch() ) {
                display.sleep();
            }
        }

        // Both values are written even if the window was closed without choosing a path.
        if (p != null) {
            p.setProperty(PROPERTY_NAME_ANDROID_SDK, androidSdkPathValue);
            p.setProperty(PROPERTY_NAME_PROJECT_PATH, projectPathValue);
        }

        cleanupGUI();

    }

    /**
     * Runs the task outside Ant with no project set, so no properties are read or written.
     */
    public static void main(String[] args) {
        ShowForm sf = new ShowForm();
        sf.execute();
    }


}
