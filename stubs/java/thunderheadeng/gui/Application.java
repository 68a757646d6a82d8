// Stand-in for the maker's thunderheadeng.gui framework class Application: the application base that reads -D
// arguments, finds the install folder, loads/saves the preferences file, loads native libraries, shows the
// splash and creates the main frame, document and menu bar.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public abstract class Application {
    /** Whether the splash shows at start; the system property of the same name (-DShowSplash=false) overrides it. */
    public static final TypedProp<Boolean> PROP_SHOWSPLASH = new TypedProp<>("ShowSplash", true);
    /** Set this system property (-DSafeMode=true) to start with the safe-mode preferences (loadSafeModeProps). */
    public static final String SAFE_MODE_PROPERTY = "SafeMode";

    private static Application s_app;

    protected TeciProps d_props = new TeciProps();
    private final String d_appName;
    private String d_installDir;
    private File d_prefsFile;
    private JFrame d_mainFrame;
    private JWindow d_splash;
    private ResourcePaths d_resPaths;
    private int d_waitCount;

    protected Application(String appName, String[] args, URL splash) {
        s_app = this;
        d_appName = appName;
        for (String a : args) {
            if (a.startsWith("-D")) {
                int eq = a.indexOf('=');
                System.setProperty(eq < 0 ? a.substring(2) : a.substring(2, eq), eq < 0 ? "true" : a.substring(eq + 1));
            }
        }
        d_installDir = findInstallDir();
        loadPrefs();
        loadLibraries();
        if (splash != null && !"false".equalsIgnoreCase(System.getProperty(PROP_SHOWSPLASH.key))
                && d_props.getBoolean(PROP_SHOWSPLASH))
            showSplash(splash);
        createDocument();
        JMenuBar mb = createMenuBar();
        d_mainFrame = new JFrame(appName);
        d_mainFrame.setJMenuBar(mb);
        d_mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        d_mainFrame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { quit(true); }
            @Override public void windowOpened(WindowEvent e) { closeSplash(); }
        });
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        d_mainFrame.setSize(Math.min(1200, scr.width), Math.min(850, scr.height - 40));
        d_mainFrame.setLocationRelativeTo(null);
    }

    protected Application(String appName, String installDir, JFrame mainFrame) {
        s_app = this;
        d_appName = appName;
        d_installDir = installDir != null ? installDir : findInstallDir();
        loadPrefs();
        loadLibraries();
        d_mainFrame = mainFrame != null ? mainFrame : new JFrame(appName);
        createDocument();
    }

    public static Application getApp() { return s_app; }

    public abstract Document createDocument();

    public abstract JMenuBar createMenuBar();

    /** @return whether folder is the install folder; the search walks up from where the application classes lie. */
    public boolean isInstallFolder(File folder) {
        return new File(folder, "lib").isDirectory();
    }

    private String findInstallDir() {
        String prop = System.getProperty("installDir");
        if (prop != null)
            return new File(prop).getAbsolutePath();
        try {
            File f = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile();
            for (; f != null; f = f.getParentFile())
                if (f.isDirectory() && isInstallFolder(f))
                    return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String wd = System.getProperty("user.dir");
        System.err.println(d_appName + ": install folder not found, using " + wd);
        return wd;
    }

    private void loadPrefs() {
        String def = System.getProperty("user.home") + File.separator + "." + d_appName.toLowerCase()
                + File.separator + d_appName + ".properties";
        d_prefsFile = new File(System.getProperty(d_appName.toLowerCase() + ".prefs", def));
        if (d_prefsFile.isFile()) {
            try (InputStream in = new FileInputStream(d_prefsFile)) {
                d_props.load(in);
            } catch (IOException e) {
                System.err.println("Unable to read preferences " + d_prefsFile + ": " + e);
            }
        }
        if (Boolean.getBoolean(SAFE_MODE_PROPERTY))
            loadSafeModeProps(d_props);
    }

    /** Sets the preferences a safe (minimal) start uses; subclasses add theirs. */
    protected void loadSafeModeProps(TeciProps props) {
    }

    protected void loadLibraries() {
    }

    /** Loads lib/(mapped name) of the install folder; a missing library is reported and skipped. */
    protected void loadLib(String name) {
        File lib = new File(new File(d_installDir, "lib"), System.mapLibraryName(name));
        if (!lib.isFile()) {
            System.err.println("Native library " + name + " not found (" + lib + "), going on without it");
            return;
        }
        try {
            System.load(lib.getAbsolutePath());
        } catch (Throwable t) {
            System.err.println("Unable to load native library " + lib + ": " + t);
        }
    }

    private void showSplash(URL url) {
        try {
            d_splash = new JWindow();
            d_splash.getContentPane().add(new JLabel(new ImageIcon(url)));
            d_splash.pack();
            d_splash.setLocationRelativeTo(null);
            d_splash.setVisible(true);
        } catch (Exception e) { // e.g. headless
            d_splash = null;
        }
    }

    private void closeSplash() {
        if (d_splash != null)
            d_splash.dispose();
    }

    public Window getSplash() { return d_splash; }

    public TeciProps getPrefs() { return d_props; }

    public void savePreferences() {
        File dir = d_prefsFile.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try (OutputStream out = new FileOutputStream(d_prefsFile)) {
            d_props.store(out, d_appName + " preferences");
        } catch (IOException e) {
            System.err.println("Unable to save preferences " + d_prefsFile + ": " + e);
        }
    }

    public String getPreference(String key) { return d_props.getProperty(key); }

    public void setPreference(String key, String value) { d_props.set(key, value); }

    public String getInstallDir() { return d_installDir; }

    public String getWorkingDir() { return System.getProperty("user.dir"); }

    public ResourcePaths getResourcePaths() {
        if (d_resPaths == null)
            d_resPaths = new ResourcePaths(this, "");
        return d_resPaths;
    }

    public JFrame getMainFrame() { return d_mainFrame; }

    /** @return the frame of the active window, else the main frame. */
    public JFrame getActiveFrame() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (w != null && !(w instanceof JFrame))
            w = w.getOwner();
        return w != null ? (JFrame) w : d_mainFrame;
    }

    public void beginWaitCursor() {
        if (d_waitCount++ == 0 && d_mainFrame != null)
            d_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endWaitCursor() {
        if (d_waitCount > 0 && --d_waitCount == 0 && d_mainFrame != null)
            d_mainFrame.setCursor(Cursor.getDefaultCursor());
    }

    public void error(String msg) {
        JOptionPane.showMessageDialog(getActiveFrame(), msg, d_appName, JOptionPane.ERROR_MESSAGE);
    }

    public void error(guiExceptionError err) { error(err.getMessage()); }

    /** Saves the preferences, closes the main frame and ends the program. */
    public void quit(boolean allowCancel) {
        savePreferences();
        closeSplash();
        if (d_mainFrame != null)
            d_mainFrame.dispose();
        System.exit(0);
    }

    public void quit() { quit(true); }
}
