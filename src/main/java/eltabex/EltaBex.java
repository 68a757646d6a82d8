/*
 * Runs the desktop application: it builds the main window with a model tree on the left and a
 * tabbed 3D, 2D and record view on the right, plus the menus and toolbar. It owns the model
 * mediator (PyroMod), the current file name and the preference-backed settings, and it saves
 * models, writes FDS input files and drives license checks, update checks and autosave backup.
 * main constructs the application, then on the event thread applies command-line arguments, calls
 * showApp to build and show the UI, and finally opens any model file named on the command line.
 * Event observers registered on the mediator keep the title, modified flag, active view, export
 * actions and backup settings in step with the model.
 */
package eltabex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.domain.Composite;
import eltabex.domain.FDSRun;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.event.EventUtil;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PromptingFDSRenderProps;
import eltabex.gui.PyroCheckForUpdatesDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.SnapshotDialog;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.io.IOUtil;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MRUListener;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.ResourcePaths;
import thunderheadeng.gui.SelectableActionListener;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.MRUFileList;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.license3.ActivationDlg;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.util.Disposable;
import thunderheadeng.util.DisposableCounter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * Application subclass that also acts as a Disposable: acquire and release delegate to a
 * DisposableCounter, and dispose releases the mediator and the model view.
 */
public class EltaBex extends thunderheadeng.gui.Application
                     implements Disposable{
   
   // enabled by setting the FDS7 system property
   public static final boolean FDS7 = System.getProperty ("FDS7") != null;
   
   // Documentation Paths
   private final ResourcePaths d_docPaths;

   // license
   private EltaBexLM d_licenseMgr;

   // main mediator object
   private PyroMod   d_mediator;

   // file information
   private String    d_filename;
   /**
    * When true, the next save asks for a file even if a file name is known (see
    * getPromptOnNextSave). ModifiedDomainListener.reset also starts the modified flag from this
    * value, so a model opened with it set still counts as unsaved. setFilename sets it and a
    * successful doSave(File) clears it.
    */
   private boolean   d_forceSavePrompt;
   private MRUFileList d_mruModelFiles; // MRU list of last opened files
   private MRUMenu     d_mruModelMenu; // MRU menu of last opened files
   /**
    * Loaded from the same props as the model list; the constructor gives it the "MRU_FDS." entry
    * prefix before loading so the two lists do not share keys.
    */
   private MRUFileList d_mruFDSFiles; // MRU list of last imported files
   private MRUMenu     d_mruFDSMenu; // MRU menu of last imported files

   // current color scheme information
   private EltaBexColors d_colorManager;
   /**
    * Rebuilt each time updateViewMenu runs for a model view, so this holds only the menu of the
    * latest rebuild.
    */
   private ColorMgrMenu  d_colorMenu;
   /**
    * Decides whether the model has unsaved changes; its answer drives the title asterisk, the save
    * prompts and the modified flag of the backup.
    */
   private ModifiedDomainListener     d_modifiedTracker;

   // GUI
   private PyroTreeView       d_treeView;
   /**
    * A single ModelView serves both the 3D and 2D tabs; setMode switches it between the two modes.
    */
   private ModelView          d_3dView;
   private RecordView         d_recordView;

   /**
    * Tab order must match the VIEW_ constants below, since ViewChangeListener maps selected
    * indices to modes with them.
    */
   private JTabbedPane        d_mainView;
   /**
    * Tab indices in the order createViewModes adds the tabs: 3D first, 2D second, record third.
    */
   private static final int VIEW_3D = 0;
   private static final int VIEW_2D = 1;
   private static final int VIEW_RECORD = 2;
   /**
    * Component of d_3dView placed in the 3D tab; the 2D tab has no component of its own and shows
    * the same view after a mode switch.
    */
   private JPanel             d_3DPanel;
   private JPanel             d_recordPanel;
   /**
    * Listens both to tab selection and to mediator events, keeping the selected tab, the view menu
    * and the model view mode consistent.
    */
   private ViewChangeListener d_viewChangeListener;

   // actions
   private NewAction                     d_newAction;
   private OpenAction                    d_openAction;
   private SaveAction                    d_saveAction;
   private SaveAsAction                  d_saveAsAction;
   private PreferencesAction             d_prefsAction;
   private ScreenShotAction              d_screenShotAction;
   private ExortFDSFileAction            d_writeFDSFileAction;
   private ExportSmokeINIFileAction      d_writeSmokeviewINIFileAction;
   private ExportPyroViewsAction         d_exportPyroViewsAction;
   private ExportPyroFloorsAction        d_exportPyroFloorsAction;
   private ExportSurfaceDatabaseFileAction d_exportMatDBFileAction;
   private ExportReactionDatabaseFileAction d_exportReacDBFileAction;
   /**
    * Left null until the first updateToolbar call loads the plugin scripts; later rebuilds reuse
    * this collection instead of rescanning the plugins folder.
    */
   private Collection<Action>            d_customActions;

   // menu items
   private JMenuBar    d_mainMenuBar;
   private JMenu       d_fileMenu;
   private JMenu       d_editMenu;
   private JMenu       d_modelMenu;
   private JMenu       d_deviceMenu;
   private JMenu       d_outputMenu;
   private JMenu       d_fdsMenu;
   private JMenu       d_viewMenu;
   private JMenu       d_helpMenu;

   private JToolBar    d_mainToolbar;
   /**
    * Recreated on every updateToolbar call, so setFDSRunMode always acts on the button currently
    * in the toolbar.
    */
   private DropDownButton d_fdsRunDropdown;

   // window size information
   private Pair<Integer,Integer> size = null;
   /**
    * Window size and location parsed by procArgs from "-sz" and "-loc" arguments and applied in
    * showApp; only the first occurrence of each is parsed, because parsing requires the field to
    * still be null.
    */
   private Pair<Integer,Integer> location = null;
   /**
    * Static so main's event-thread code can read it; holds the first non-option argument that
    * named an existing file.
    */
   private static String file = null; // model file given on the command line


   private static final int TRIAL_VER = 8;
   private static final int DATE_LEVEL = 24;

   // unit system currently used
   private UnitSystem d_unitSystem;

   /**
    * Final static assigned once in the static block below, after the translation lookup.
    */
   public static final String SKETCH_GRID_NAME;

   /**
    * Counts acquire and release calls made on this object.
    */
   private DisposableCounter d_dc = new DisposableCounter();
   static{
      // The output log is started before the logging handlers are set up, so everything written
      // later goes through it.
      OutputLog.begin ("EltaBex");

      // Routes root logger output to System.out and System.err, with CONFIG and WARNING passed as
      // the two level bounds and the default log format.
      TeciLogging.initToSplitHandler
           (Logger.getLogger(""), Level.CONFIG, Level.WARNING,
            TeciLogging.getDefaultLogFormat(), System.out, System.err);

      SKETCH_GRID_NAME = Intl.intl("Sketch Grid");
   }

   /**
    * Entry point: constructs the application with autosave enabled, then does every other step on
    * the Swing event thread so the UI is built and changed only there.
    */
   public static void main (String[] args) {
      EltaBex imAPyro = new EltaBex (args, true);

      SwingUtilities.invokeLater (new Runnable() {
         public void run() {
            // Each argument is processed on its own; an exception from one argument is shown in a
            // dialog and printed, and the remaining arguments are still processed.
            for (int i = 0; i < args.length; ++i) {
               try {
                  imAPyro.procArgs (args[i]);
               }
               catch (Throwable t) {
                  // The message ends with the exception's simple class name plus "- message" when
                  // a message exists, for example "NumberFormatException- For input string:
                  // \"abc\"" for "-szabc,600".
                  String msg = Intl.intl ("Error processing command line parameter:\n") +
                               args[i] + "\n" + String.format ("%s%s",
                                                               t.getClass().getSimpleName(),
                                                               t.getMessage() == null ?
                                                                  "" :
                                                                  ("- " + t.getMessage()));
                  JOptionPane.showMessageDialog (null, msg);
                  t.printStackTrace();
               }
            }
            // Shown only after all arguments are parsed, so showApp can apply the size and
            // location they set.
            imAPyro.showApp();
            if(file != null){
               // Opening is posted as a further event so it runs after the events queued while the
               // UI was built; the model is opened as a task through the mediator's task manager.
               final Runnable openArgFile = new Runnable() {
                  public void run() {
                     PyroMod pyMod = imAPyro.getMediator();
                     Task tsk = new OpenModelTask (imAPyro, pyMod, file);
                     pyMod.getTaskManager().exec (tsk, Intl.intl ("Open EltaBex File"), 10);
                  }
               };
               SwingUtilities.invokeLater (openArgFile);
            }
            // Queued last; the warning gets a callback that opens the preferences dialog on its
            // rendering tab.
            EventQueue.invokeLater (
               () -> imAPyro.d_3dView.showIntelWarning(
                  () -> imAPyro.editPreferences (PreferencesDialog.Tabs.RENDERING)));
         }
      });
   }



   /**
    * Builds the application without autosave.
    */
   public EltaBex() {
      this( false );
   }

   /**
    * Passes "-DShowSplash=false" as the only command-line argument to the main constructor.
    */
   public EltaBex( boolean autosave ) {
      this( new String[]{ "-DShowSplash=false" }, autosave );
   }



   /**
    * Minimal constructor: it sets only a FilenameManager with no working directory and default
    * documentation paths, and does none of the model, action, preference or crash-handler setup of
    * the main constructor.
    */
   public EltaBex(String appName, String installDir, JFrame mainFrame) {
      super(appName, installDir, mainFrame);
      d_filenames = new FilenameManager();
      d_docPaths = new ResourcePaths(this);
   }



   /**
    * Counts entries named "eltabex.exe", "lib" and "fds" (names compared ignoring case) and
    * accepts the folder only when the count is exactly 3.
    */
   @Override // super
   public boolean isInstallFolder(File folder) {
      int found = 0; // number of required files
      for (File f : IOUtil.listFiles (folder)) {
         if (f.getName().equalsIgnoreCase ("eltabex.exe"))
            ++found;
         if (f.getName().equalsIgnoreCase ("lib"))
            ++found;
         if (f.getName().equalsIgnoreCase ("fds"))
            ++found;
      }
      return (found == 3);
   }

   /**
    * Native methods; as with any JNI method, the native library that implements them must be
    * loaded before the first call.
    */
   private static native void setNativeInstallDir (String installDir);
   private static native void addNativeResourceDir (String dir);

   /**
    * Does nothing when the new value equals the stored one (Objects.equals, so two nulls count as
    * equal); otherwise stores it through PyroPrefs and fires EVT_PREFS_CHANGED on the mediator so
    * observers such as the backup listener react. Needs a running application, since it reads
    * getApp().
    */
   public static <T> void setPref(TypedProp<T> prop, T val,  boolean saveFile ){
      TeciProps  prefs = getApp().getPrefs();
      T existing = prefs.get( prop );
      if( Objects.equals( val, existing ) ) {
         return;
      }
      PyroPrefs.set( prop, val, saveFile );
      PyroMod  mod = getApp().getMediator();
      mod.getEvents().changed( mod, PyroMod.EVT_PREFS_CHANGED );
   }



   /**
    * Copies every entry into the shared PyroPrefs instance and fires EVT_PREFS_CHANGED at most
    * once, only when at least one stored value changed.
    */
   public static <T> void setPrefs(TeciProps prefs, boolean saveFile){
      boolean modified = false;
      for(Map.Entry<Object,Object> entry : prefs.entrySet()){
         Object oldVal = PyroPrefs.instance().put(entry.getKey(), entry.getValue());
         // put runs for every entry before the comparison, so all entries are copied; once
         // modified is true it stays true.
         modified = modified || !Objects.equals( oldVal, entry.getValue() );

      }

      EltaBex  imPyro = getApp();
      if( modified ){
         PyroMod  mod = imPyro.getMediator();
         mod.getEvents().changed( mod, PyroMod.EVT_PREFS_CHANGED );
      }
      

      // Goes through superSavePreferences, so the MRU lists, colors, unit system and view settings
      // are not re-stored into props here, unlike savePreferences.
      if(saveFile)
         imPyro.superSavePreferences();
      
   }

   /**
    * Overridden only to make the base-class install directory available as a public method.
    */
   @Override // super
   public String getInstallDir() {
      return super.getInstallDir();
   }

   public ResourcePaths getDocPaths() {
      return d_docPaths;
   }

   // getFrameTitleBase()
   // base of the main frame title
   private static String getFrameTitleBase() {
      // For example, on a 64-bit VM this gives "EltaBex x64 Edition" and otherwise plain
      // "EltaBex".
      boolean is64Bit = is64Bit();
      return ("EltaBex" + (is64Bit ? " x64 Edition" : ""));  
   }

   /**
    * Main constructor. The order matters: resource paths and native directories first, then unit
    * system, MRU lists, working directory and colors from props, then the modification tracker and
    * actions (which need the mediator), and finally autosave and crash handling. d_mediator must
    * already be non-null here; createDocument is the only shown method that assigns it.
    */
   public EltaBex( String[] cmdLineArgs, boolean autosave ) {
      // Passes the application name, the raw arguments and the splash image resource to the base
      // class.
      super("EltaBex", cmdLineArgs, EltaBex.class.getResource ("EltaBexSplash.png"));
      setNativeInstallDir (getInstallDir());
      
      // Documentation is looked up relative to the install dir, under "doc/en", and under a
      // relative results folder.
      d_docPaths = new ResourcePaths ( this, "", "doc/en",
                                       "../Results/doc/EltaBex");
      
      // Each relative library folder is added both to the Java resource search paths and to the
      // native resource directories.
      Stream.of (new String[] {"../Results/lib", "../thunderheadeng/lib"})
            .forEach (d -> {
               getResourcePaths().addDir (d);
               addNativeResourceDir (d);
            });

      getMainFrame().setTitle (getFrameTitleBase());
      // Only an exact match with the English system's name selects it; any other stored value
      // falls back to SI.
      String unitSystemPref = PyroPrefs.getString( PyroPrefs.UnitSystemProp );
      if( unitSystemPref.equals( EnglishUS.getInstance().getSystemName() ) ) {
          d_unitSystem = EnglishUS.getInstance();
      } else {
          d_unitSystem = SIUS.getInstance();
      }

      // now that application has started running... load props
      d_mruModelFiles = new MRUFileList();
      // Reads the model MRU list from the application props; savePreferences writes it back.
      d_mruModelFiles.load (d_props);
      d_mruFDSFiles = new MRUFileList();
      // The prefix is set before load so the list reads its own keys.
      d_mruFDSFiles.setEntryPrefix ("MRU_FDS.");
      d_mruFDSFiles.load (d_props);
      
      // If the stored working directory is gone, the loop climbs to the nearest existing ancestor;
      // for example, a missing C:\a\b\c with an existing C:\a gives C:\a. If no ancestor exists,
      // workingDir ends up null.
      String strWorkingDir = getWorkingDir(); 
      File workingDir = (strWorkingDir != null ? new File (strWorkingDir)
                                               : null);
      // Backup directory structure if working directory does not exist.
      //
      while (workingDir != null && !workingDir.exists())
         workingDir = workingDir.getParentFile();
      
      d_filenames = new FilenameManager (workingDir);
      // Color schemes are loaded from props here and stored back in savePreferences.
      d_colorManager = new EltaBexColors();
      d_colorManager.load (d_props);

      // track modifications of the mediator
      d_modifiedTracker = new ModifiedDomainListener();
      // Every mediator event batch now passes through the tracker, which sets or resets the
      // modified state.
      d_mediator.getEvents().addObserver(d_modifiedTracker); //add to the mediator

      //create all composite actions & menu items
      Actions.init(d_mediator);
      // The actions are created after Actions.init; the two database export actions below also
      // register themselves on the mediator in their constructors.
      d_newAction = new NewAction();
      d_openAction = new OpenAction();
      d_saveAction = new SaveAction();
      d_saveAsAction = new SaveAsAction();
      d_prefsAction = new PreferencesAction();
      d_screenShotAction = new ScreenShotAction();

      d_writeFDSFileAction = new ExortFDSFileAction();
      d_exportPyroViewsAction = new ExportPyroViewsAction();
      d_exportPyroFloorsAction = new ExportPyroFloorsAction();
      d_writeSmokeviewINIFileAction = new ExportSmokeINIFileAction();
      d_exportMatDBFileAction = new ExportSurfaceDatabaseFileAction();
      d_exportReacDBFileAction = new ExportReactionDatabaseFileAction();
      // Left null so the first updateToolbar call loads the plugin script actions.
      d_customActions = null;
      // The number format for FDS output is rebuilt from preferences; setFormatterToProps writes
      // it back on save.
      d_fdsRenderProps.setDecimalFormatter( getFormatterFromProps() );

      // Called now and again each time the main window is activated.
      Actions.applicationActivated (this);

      getMainFrame().addWindowListener (new WindowAdapter() {
         public void windowActivated (WindowEvent e) {
            EltaBex.this.windowActivated(e);
         }
      });

      // With autosave, the backup listener refreshes the backup settings whenever the model, file
      // name or preferences change, and updateBackup applies the current preferences straight
      // away.
      if( autosave ) {
         d_autosaveListener = new BackupEvtListener();
         d_mediator.getEvents().addObserver( d_autosaveListener );
         updateBackup();
      }

      final String RELEASE_VERSION = "2019.1.0501";
      // The crash catcher is installed only when no "debug" system property is set.
      if(System.getProperty ("debug") == null){
         // The version passed to the crash catcher is the release string plus "x64" or "x86".
         String version = String.format ("%s %s", RELEASE_VERSION,
                                         is64Bit() ? "x64" : "x86");
         CrashCatcher.install ("EltaBex", version,
            CrashHandler.INSTANCE, 2);
      }
   }

   /**
    * Builds the FDS number formatter from preferences. Aligned requires at least 1 decimal and a
    * width of at least decimals + 3: width 10 with 4 decimals is accepted, width 6 with 4 decimals
    * (minimum 7) is not. General requires a precision above 2, so 3 is accepted and 2 is not.
    * Every rejected or unknown setting gives the scientific formatter.
    */
   private static FDSRenderProps.IDecimalFormatter getFormatterFromProps(){
      int formatterType = PyroPrefs.getInt( PyroPrefs.FDSFormatProp );

      if( formatterType == PyroPrefs.FDSFORMAT_ALIGNED ){
         int width = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedWidth);
         int decs = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedDec);
         int minDecs = 1;
         int minWidth = decs + 3;
         if( width >= minWidth && decs >= minDecs ){
            return new FDSRenderProps.AlignedFormatter( width, decs );
         }
      }else if( formatterType == PyroPrefs.FDSFORMAT_GENERAL ){

         int precision = PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision);
         if( precision > 2)
            return new FDSRenderProps.GeneralFormatter( precision );
      }
      return new FDSRenderProps.ScientificFormatter();
   }

   /**
    * Inverse of getFormatterFromProps: it records the formatter type and its parameters without
    * saving the file, leaving that to the caller. Any formatter that is neither aligned nor
    * general is stored as scientific.
    */
   private static void setFormatterToProps( FDSRenderProps.IDecimalFormatter formatter ){

      if( formatter instanceof FDSRenderProps.AlignedFormatter ){
         FDSRenderProps.AlignedFormatter aligned = (FDSRenderProps.AlignedFormatter) formatter;

         PyroPrefs.set( PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_ALIGNED, false );
         PyroPrefs.set( PyroPrefs.FDSFormatAlignedWidth, aligned.width, false);
         PyroPrefs.set( PyroPrefs.FDSFormatAlignedDec,   aligned.numDecimals, false );

      }else if( formatter instanceof FDSRenderProps.GeneralFormatter ){
         FDSRenderProps.GeneralFormatter general = (FDSRenderProps.GeneralFormatter) formatter;

         PyroPrefs.set( PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_GENERAL, false);
         PyroPrefs.set( PyroPrefs.FDSFormatGenPrecision, general.precision, false);
      }else{
         PyroPrefs.set( PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_SCIENTIFIC, false );
      }
   }

   /**
    * After the base safe-mode defaults, each safe-mode preference is overwritten with its safe
    * value and printed to stdout.
    */
   @Override // super
   protected void loadSafeModeProps (TeciProps props) {
      super.loadSafeModeProps (props);

      for (PyroPrefs.SafeModeProp prop : PyroPrefs.getSafeModeProps()) {
         System.out.printf ("Setting preference \"%s\"=%s%n", prop.key, prop.safeVal);
         props.set (prop, prop.safeVal);
      }
   }



   ///////////////////// Filename Manager ////////////////////


   private final FilenameManager d_filenames;



   public FilenameManager getFilenameManager() {
      return d_filenames;
   }



   /**
    * Static shortcut; needs a running application, since it goes through getApp().
    */
   public static FilenameManager getFilenames() {
      return getApp().getFilenameManager();
   }



   /**
    * Checks run in a fixed order. "-sz1024,768" becomes size (1024,768) from the text after "-sz",
    * and "-loc10,20" becomes location (10,20) from the text after "-loc". A second "-sz" skips the
    * first branch, fails the file branch because it starts with "-", and is reported as "Unused
    * Parameter". Malformed numbers or a missing comma throw to the caller, leaving the field null.
    */
   public void procArgs(String arg) {
      if(arg.startsWith("-sz") && size == null) {
         StringTokenizer st = new StringTokenizer(arg.substring(3,arg.length()),",");
         size = new Pair<Integer,Integer> (
            Integer.parseInt(st.nextToken()),
            Integer.parseInt(st.nextToken())
         );
      } else if (arg.startsWith("-loc") && location == null) {
         StringTokenizer st = new StringTokenizer(arg.substring(4,arg.length()),",");
         location = new Pair<Integer,Integer> (
            Integer.parseInt(st.nextToken()),
            Integer.parseInt(st.nextToken())
         );
      } else if(file == null && !arg.startsWith("-")) {
         File f = new File(arg);
         // The file must exist while the arguments are parsed; a bad name is only printed, so a
         // later argument can still set the file.
         if(f.exists()) {
            file = arg;
         } else {
            System.out.println("Invalid File Name: " + arg);
         }
      }
      else if(arg.startsWith("-D")) {
         // system properties are handled elsewhere
      } else {
         System.out.println("Unused Parameter: " + arg);
      }
   }



   /////////////////////////////////////////////////////////////////////////////


   public void acquire() {
      d_dc.acquire(this);
   }



   public void release() {
      d_dc.release(this);
   }



   /**
    * Releases the mediator and the model view through theUtil.release.
    */
   public void dispose() {
      theUtil.release(d_mediator);
      theUtil.release(d_3dView);
   }



   /**
    * Casts the base-class application singleton; this throws ClassCastException if the running
    * application is of another class.
    */
   public static EltaBex getApp() {
      return (EltaBex)Application.getApp();
   }



   /**
    * Stored as the version's string form; getFDSCompability parses it back.
    */
   public void setFDSCompability( FDSVersion comp ){
      getPrefs().set(PyroPrefs.PREF_FDSCOMPABILITY, comp.toString());
   }



   /**
    * Any exception while parsing the stored value falls back to Version.FDS_DESIGN.
    */
   public FDSVersion getFDSCompability(){
      String comp = getPrefs().getString (PyroPrefs.PREF_FDSCOMPABILITY);
      try{
         return FDSVersion.parse( comp );      
      }catch( Exception e ){
         return Version.FDS_DESIGN;
      }
   }



   /**
    * Uses the "fds" folder of the install directory; if it is missing, a warning is printed and
    * the system temp directory is returned instead, so the result is never null.
    */
   public File getDatabaseDir() {
      // get the default directory, /fds
      String fdsPath = getInstallDir() + "\\fds";
      File fdsFolder = new File(fdsPath);
      if(!fdsFolder.exists()) {
         System.err.println ("PyroMod Warning: unable to loacate DB directory: /fds");
         String tempPath = System.getProperty ("java.io.tmpdir");
         fdsFolder = new File(tempPath);
      }
      return fdsFolder;
   }

   
   
   /**
    * The "texture.dir" preference overrides the database directory only when it names a readable
    * directory; otherwise the rejection is printed and getDatabaseDir is used.
    */
   public File getTextureDBDir() {
      String dir = getPreference ("texture.dir");
      if (dir != null) {
         File altDir = new File (dir);
         if (altDir.isDirectory () && altDir.canRead())
            return altDir;
         else
            System.err.println ("rejecting invalid texture dir: " + dir);
      }
      return getDatabaseDir();
   }



   /**
    * Field initializers such as this one and d_fdsRenderProps run after the base constructor
    * returns but before the constructor body, so both exist by the time the constructor uses them.
    */
   private final ModelBackup d_backup = new ModelBackup("EltaBex", "psm", new PSMBackupHandler());
   /**
    * Set only when the application is built with autosave enabled; otherwise it stays null.
    */
   private BackupEvtListener d_autosaveListener;
   public ModelBackup getBackup(){
      return d_backup;
   }



   // FDSRenderProps are used to render data files, can be configuration dependent
   private final FDSRenderProps d_fdsRenderProps = new FDSRenderProps();
   /**
    * Shared instance; writeFDSFile uses it directly for silent writes and wraps it for prompting
    * writes.
    */
   public FDSRenderProps getFDSRenderProps(){
      return d_fdsRenderProps;
   }


   // showApp()
   // called to show EltaBex from main
   //
   public void showApp() {
      // Tooltips and popup menus are made heavyweight here, and nowCreateMenuBar repeats the popup
      // setting.
      ToolTipManager.sharedInstance().setLightWeightPopupEnabled( false );
      JPopupMenu.setDefaultLightWeightPopupEnabled( false );
      JFrame frame = getMainFrame();
      // Size and location come only from the "-sz" and "-loc" arguments; without them the frame
      // keeps the base class's geometry.
      if(size != null) {
         Dimension dimension = new Dimension (size.v1,size.v2);
         frame.setSize(dimension);
      }
      if(location != null) {
         Point point = new Point (location.v1,location.v2);
         frame.setLocation(point);
      }


      // Two icon sizes, 16 and 32 pixels, let the platform pick one; a read failure is only
      // printed.
      try {
         frame.setIconImages (Arrays.asList(
             ImageIO.read (getClass().getResource ("/eltabex/icons/EltaBexIcon16.png")),
             ImageIO.read (getClass().getResource ("/eltabex/icons/EltaBexIcon32.png"))));
      }
      catch (IOException e) {
         e.printStackTrace();
      }

      // The listener's constructor sets the title at once, so the tracker and mediator must
      // already exist.
      d_mediator.getEvents().addObserver (new FrameDomainListener (frame));
      // The tree is created before the view modes; createViewModes creates d_3dView, which the
      // next line and the view menu depend on.
      Component leftView = createTreeView();
      Component rightView = createViewModes();

      // Geometry searches in the mediator follow the model view's hole-cutting setting.
      d_mediator.updateGeomSearchesEnabled(d_3dView.isHoleCuttingEnabled());

      Container framePane = frame.getContentPane();
      framePane.setLayout ( new BorderLayout());
      // The split pane lays out continuously while dragging; the divider starts 250 pixels from
      // the left and is 9 pixels wide.
      JSplitPane sp = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true,
                                      leftView, rightView);
      framePane.add (sp, BorderLayout.CENTER);
      sp.setDividerLocation (250);
      sp.setDividerSize (9);

      // At this point the View menu is still an empty placeholder; initActiveView below builds the
      // real one and reinstalls the menu bar.
      nowCreateMenuBar();

      framePane.add (createToolbar(), BorderLayout.NORTH);
      frame.setVisible (true);

      // Picks the view mode stored in the model (or the default) and selects the matching tab and
      // menu.
      initActiveView();


      Calendar cal = Calendar.getInstance();
      cal.set( 2005, Calendar.NOVEMBER, 1 );
      // License startup: if starting from the stored license settings fails, the activation dialog
      // is shown; if the license manager reports a queue, a modal wait dialog blocks until it is
      // done. Any Throwable here prints its trace and exits with status -1.
      try {
         d_licenseMgr = EltaBexLM.getInstance();
         boolean status;
         status = d_licenseMgr.startFromPrefs (
                                            getPrefs(),
                                             PyroPrefs.LicenseDirProp,
                                             PyroPrefs.LicenseServerProp);
         if (! status) {
            showActivationDialog();
         }
         if (d_licenseMgr.inQueue()) {
            FloatingWaitDlg queueDlg
               = new FloatingWaitDlg (getMainFrame(), d_licenseMgr);
            queueDlg.doModal();
         }
      }
      catch (Throwable e) {
         e.printStackTrace();
         System.exit(-1);
      }
      // Without authorization, the application quits with no cancel option, so any save prompt
      // offers only yes or no.
      if (! d_licenseMgr.isAuthorized()) {
         quit (false);
      }


      // prompt for license renewal
      LicensePrompt.checkRenewPrompt(
         getMainFrame(), d_licenseMgr,
         "EltaBex", "www.product.example",
         PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"),
         new RegisterAction(),
         30, getSplash()
      );

      //auto check for newer version
      if (PyroPrefs.getBoolean (PyroPrefs.PREF_CHECKLATEST)) {
         // The update check runs on its own thread so that network access does not block the event
         // thread. Only when the dialog reports an update and a connection is it shown, modally
         // and back on the event thread; OK stores and saves the check-on-start choice.
         new Thread (
            new Runnable() {
               public void run() {
                  PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg (
                     EltaBex.getApp().getMainFrame(), true);
                  // switch to modal/synchronous display if connected and update available
                  if ( ! dlg.isUpToDate() && dlg.isConnected()) {
                     EventQueue.invokeLater (
                        new Runnable() {
                           public void run() {
                              if (dlg.doModal() == guiDialog.OK)
                                 PyroPrefs.set (PyroPrefs.PREF_CHECKLATEST,
                                                dlg.isCheckOnStart(), true);
                           }
                        }
                     );
                  }
               }
            }
         ).start();
      }

      // Both are rebuilt after license startup, as showActivationDialog also does after its dialog
      // closes.
      updateFDSMenu();
      updateToolbar();

      checkFDSVersions();


   }

   //warns user if custom FDS paths were used in the last version.
   private void checkFDSVersions(){
      // Runs only when the last recorded version differs from the current release string. It
      // collects the custom FDS and Smokeview executable paths stored for that version and, if
      // there are any, lists each on its own tab-indented line and asks whether to keep using
      // them; Yes copies them to the current settings.
      String lastVersion = PyroPrefs.getLastVersion();
      if(!lastVersion.equals ("2019.1.0501")){
         String[] fdsLocKeys = new String[]{
            PyroPrefs.FDS_SINGLE, PyroPrefs.FDS_SMOKEVIEW
         };

         ArrayList<Pair<String, String>> customExes = new ArrayList<>();

         for (String fdsLocKey : fdsLocKeys) {
            // A null result means no custom location was stored for this key under the previous
            // version.
            String lastLoc = PyroPrefs.getFDSLoc (lastVersion, fdsLocKey, false);
            if(lastLoc != null){
               customExes.add (new Pair<>(fdsLocKey, lastLoc));
            }
         }

         if(!customExes.isEmpty()){
            String msg = String.format(
               Intl.intl ("Your previous EltaBex installation (%s) used custom FDS executables.%nWould you like to continue using these?"),
               lastVersion);
            for (Pair<String,String> customExe : customExes) {
               msg += "\n\t" + customExe.v2;
            }

            int option = JOptionPane.showConfirmDialog (
               getActiveFrame(),
               msg,
               Intl.intl ("Use Custom FDS Executables?"),
               JOptionPane.YES_NO_OPTION);
            if(option == JOptionPane.YES_OPTION){
               for (Pair<String,String> customExe : customExes) {
                  PyroPrefs.setFDSLoc( customExe.v1, customExe.v2 );
               }
            }         
         }
      }
      // Always records the current version, so the question is asked at most once after a version
      // change.
      PyroPrefs.updateLastVersion();
   }


   // getLastDir(prefName)
   //
   public File getLastDir (String prefName) {
      // Returns null when the preference is missing; the directory is not checked for existence.
      String pref = getPreference (prefName);
      if (pref == null)
         return null;
      else
         return new File (pref);
   }



   // setLastDir (prefName, file)
   // called to set the directory preference from the last save file
   //
   public void setLastDir (String prefName, File childFile) {
      // Stores the parent directory's absolute path; nothing is stored when the file is null or
      // has no parent, as for new File("model.psm").
      if (childFile != null) {
         File parentFile = childFile.getParentFile();
         if (parentFile != null) {
             setPreference (prefName, parentFile.getAbsolutePath());
         }
      }
   }



   /**
    * A directory is used as it is; any other path is replaced by its parent, so C:\m\a.psm sets
    * C:\m. A path that does not exist is not a directory, so its parent is used even if it was
    * meant as a directory.
    */
   public void setCurrentDir(File file){
      //file  can be a directory or a file
      if(file != null ){
         if(!file.isDirectory()){
            file = file.getParentFile();
         }

         if(file != null ){
            getFilenameManager().getFileChooser().setCurrentDirectory(file);
         }
      }
   }



   private void windowActivated(WindowEvent e) {
      // Runs on every activation of the main window, not only the first one.
      Actions.applicationActivated (this);
   }



   // createToolbar()
   //
   private JToolBar createToolbar() {
      // A minimum size of zero lets the layout shrink the toolbar completely; it is kept in
      // d_mainToolbar so updateToolbar can rebuild it.
      JToolBar tb = new JToolBar();
      tb.setMinimumSize (new Dimension(0, 0)); // allow to be crushed!
      tb.setFloatable (false);
      d_mainToolbar = tb;
      updateToolbar();
      return tb;
   }



   // updateToolbar()
   // rebuilds the toolbar from the current actions
   //
   private void updateToolbar() {
      // Clears the toolbar and adds everything again in a fixed order; it runs when the toolbar is
      // created, after license startup and after the activation dialog.
      JToolBar tb = d_mainToolbar;
      tb.removeAll();
      tb.add (getNewAction());
      tb.add (getOpenAction());
      tb.add (getSaveAction());
      tb.addSeparator();
      tb.add (Actions.IMPORT_ACTION);
      tb.add (getWriteFDSFileAction());
      tb.addSeparator();
      tb.add (Actions.getUndoAction());
      tb.add (Actions.getRedoAction());
      tb.add (Actions.getCutAction());
      tb.add (Actions.getCopyAction());
      tb.add (Actions.getPasteAction());
      tb.add (Actions.getDeleteAction());
      tb.addSeparator();
      tb.add (Actions.getEditNodeAction());
      tb.addSeparator();
      tb.add (Actions.getAddWallAction());
      tb.add (Actions.getAddHoleAction());
      tb.add (Actions.getAddVentAction());
      tb.add (Actions.getAddSlabAction());
      tb.add (Actions.getAddPartCloudAction());
      tb.add (Actions.ADD_PART_LOC_ACTION);
      tb.add (Actions.ADD_INIT_REGION_ACTION);
      tb.add (Actions.GLOBAL_ADD_GROUP_ACTION);
      tb.addSeparator();
      // A new dropdown is made on each rebuild with serial, MPI and cluster runs; setFDSRunMode
      // then selects its default action.
      d_fdsRunDropdown = new DropDownButton (
                             Actions.getRunFDSAction(),
                             Actions.getRunFDSmpiAction(),
                             Actions.getRunFDSClusterAction()
                          );
      d_fdsRunDropdown.setHideActionText (true);
      tb.add (d_fdsRunDropdown);

      // Groups the time-history result views behind one dropdown button with hidden action text.
      DropDownButton timeHistoryBtn = new DropDownButton (
         Actions.VIEW_HRR_RESULTS_ACTION,
         Actions.VIEW_DEVC_RESULTS_ACTION,
         Actions.VIEW_CTRL_RESULTS_ACTION,
         Actions.TC_PLOTS_ACTION
      );

      timeHistoryBtn.setHideActionText (true);
      tb.add (timeHistoryBtn);
      tb.add (Actions.VIEW_RESULTS_ACTION);

      // Plugin actions are loaded once and reused on later rebuilds; the separator is added only
      // when at least one exists.
      if(d_customActions == null) d_customActions = getCustomActions();
      if(!d_customActions.isEmpty()){
         tb.addSeparator();
         for(Action custom : d_customActions){
            tb.add(custom);
         }
      }

      // No toolbar button takes keyboard focus, so clicking one leaves focus where it was.
      Component[] c = tb.getComponents();
      for (int i = 0; i < c.length; i++)
         c[i].setFocusable (false);
   }

   /**
    * Each "*.js" file in the install directory's "plugins" folder becomes a ScriptAction. A
    * missing folder makes listFiles return null, giving an empty list; a script that fails to load
    * is printed and skipped. Order follows listFiles, which is not sorted.
    */
   private Collection<Action> getCustomActions(){
      File installDir = new File( getInstallDir() );
      File plugins = new File( installDir, "plugins" );
      
      FilenameFilter js = new FilenameFilter(){
         @Override public boolean accept(File dir, String name) {
            return name.endsWith(".js");
         }
      };

      Collection<Action> actions = new ArrayList<Action>();
      File[] files = plugins.listFiles (js);
      if (files == null)
         return Collections.EMPTY_LIST;
      for (File f : files) {
         try {
            Action action = new ScriptAction (f);
            actions.add (action);
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }
      return actions;
   }

   /**
    * Posted to the event thread; clearing the tracker first means quit(false) shows no save
    * prompt.
    */
   public void quitScriptSafe(){
      EventQueue.invokeLater (() -> {
         d_modifiedTracker.reset();// script already prompts the user  about unsaved changes
         quit( false );
      });
   }

   // quit()
   // called at quit of EltaBex to prompt to save any modifications
   //
   public void quit(boolean allowCancel) {
      // && binds tighter than ||, so the check reads (save prompt ok && run prompt ok) ||
      // !allowCancel. With allowCancel false both prompts are still shown, and the application
      // quits whatever they return. With true, a cancel in either prompt stops the quit, and a
      // cancelled save prompt skips the run prompt.
      if (promptSaveIfModified (allowCancel) && promptComfirmIfRunning (allowCancel)
            || !allowCancel) {
         // The license is closed and the output log ended before the base class quits.
         d_licenseMgr.closeLM();

         OutputLog.end();
         super.quit (allowCancel);
      }
   }
   
   /**
    * Saves through the base class only, without the extra stores done in savePreferences.
    */
   public void superSavePreferences(){
      super.savePreferences();
   }

   /**
    * Everything kept in fields (MRU lists, colors, unit system, view settings, number formatter)
    * is copied into props before the base class writes them. d_3dView must exist, so this works
    * only after showApp.
    */
   @Override // super
   public void savePreferences() {
      d_mruModelFiles.store( d_props );
      d_mruFDSFiles.store( d_props );
      d_colorManager.store( d_props );
      PyroPrefs.set( PyroPrefs.UnitSystemProp, d_unitSystem.getSystemName(), false);
      d_3dView.savePreferences();
      setFormatterToProps( d_fdsRenderProps.getDecimalFormatter() );
      superSavePreferences();
   }



   // promptSaveIfModified (allowCancel)
   // if the model is modified, prompts the user to see if
   //  they would like to save the file
   // returns true if further processing (quit, exit, open, etc)
   //  should continue, or false if the user selected cancel.
   //
   public boolean promptSaveIfModified (boolean allowCancel) {
      // Yes saves with doSave(!allowCancel), so when cancel is not allowed the file dialog is
      // always shown; a failed or cancelled save returns false. No returns true. Cancel, or
      // closing the dialog, returns false. An unmodified model returns true without asking.
      if (d_modifiedTracker.isModified()) {
         int availOptions = allowCancel
               ? JOptionPane.YES_NO_CANCEL_OPTION
               : JOptionPane.YES_NO_OPTION;
         int opt = JOptionPane.showConfirmDialog (
                     getMainFrame(), Intl.intl("Save file now") + "?",
                     Intl.intl ("File Modified"), availOptions);
         if (opt == JOptionPane.YES_OPTION)
            return doSave (! allowCancel);
         else if (opt == JOptionPane.NO_OPTION)
            return true;
         else
            return false;
      }
      return true;
   }


   // promptComfirmIfRunning()
   // if an FDS simulation is in progress, prompts the user to see if
   //  they would like to terminate the simulations.
   // returns true if further processing (quit, exit)
   //  should continue, or false if the user selected cancel.
   private boolean promptComfirmIfRunning(boolean allowCancel) {
      // With cancel allowed, OK continues and anything else stops; without it, the user is only
      // warned and true is returned.
      if (FDSRunMonitor.isFDSRunning()) {
         String title = Intl.intl ("Simulation in Progress");
         if(allowCancel){
            String msg = Intl.intl ("Exit and terminate FDS simulation?");
            int options = JOptionPane.OK_CANCEL_OPTION;
            if(JOptionPane.showConfirmDialog(getMainFrame(), msg, title, options) == JOptionPane.OK_OPTION){
               return true;
            }
            return false;
         }
         else{
            String msg = Intl.intl ("FDS Simulation will be terminated.");
            JOptionPane.showMessageDialog(getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
            return true;
         }
      }
      return true;
   }


   // createDocument() - implemented from super
   //
   // creates a new PyroMod and initializes its databases; returns null
   //
   public Document createDocument() {
      // The old mediator is released before being replaced; the new one gets its databases from
      // the texture directory. Callers get null, since the mediator is held in d_mediator.
      theUtil.release (d_mediator);
      d_mediator = new PyroMod (true);
      File texDBDir = getTextureDBDir();
      d_mediator.initializeDatabases (texDBDir);
      return null;
   }



   //  getMediator()
   // called to get the Mediator (model)
   //
   public PyroMod getMediator() {
      return d_mediator;
   }



   // get3DView()
   // called to get the 3dView (3D)
   //
   public ModelView get3DView() {
      return d_3dView;
   }

   public PyroTreeView getTreeView(){
      return d_treeView;
   }

   public ColorScheme getColorScheme() {
      return d_colorManager.getCurrentColorScheme();
   }



   public EltaBexColors getColorManager() {
      return d_colorManager;
   }



   // createMenuBar() - implemented from super
   //
   // called by super to create the menu bar for the app
   //
   public JMenuBar createMenuBar() {
      // Returns an empty placeholder to the base class; showApp installs the real bar through
      // nowCreateMenuBar once the views exist.
      return new JMenuBar(); // the real menu bar is built by nowCreateMenuBar()
   }

   public JMenuBar nowCreateMenuBar() {
      // Builds the menus in display order; the View menu starts empty because updateViewMenu needs
      // the current view mode.
      JPopupMenu.setDefaultLightWeightPopupEnabled( false );

      createFileMenu();
      createEditMenu();
      createModelMenu();
      createDeviceMenu();
      createOutputMenu();
      updateFDSMenu();
      d_viewMenu = new JMenu();
      createHelpMenu();

      updateMainMenuBar();
      return d_mainMenuBar;
   }



   // updateMainMenuBar()
   //
   // added so that the main menu could be updated when an
   //   dynamic submenu (like d_viewMenu) was updated
   //
   private JMenuBar updateMainMenuBar() {
      // A new bar is built on each call from the current menu objects, because updateViewMenu
      // replaces d_viewMenu with a new instance that the old bar would not show. The crash
      // accelerator is bound through the root pane's input and action maps, so it works whenever
      // focus is anywhere in the frame.
      d_mainMenuBar = new JMenuBar();
      d_mainMenuBar.add (d_fileMenu);
      d_mainMenuBar.add (d_editMenu);
      d_mainMenuBar.add (d_modelMenu);
      d_mainMenuBar.add (d_deviceMenu);
      d_mainMenuBar.add (d_outputMenu);
      d_mainMenuBar.add (d_fdsMenu);
      d_mainMenuBar.add (d_viewMenu);
      d_mainMenuBar.add (d_helpMenu);
      JFrame frame = getMainFrame();
      frame.setJMenuBar (d_mainMenuBar);
      frame.getRootPane().getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put (Accelerators.CRASH, Actions.CRASH_ELTABEX);
      frame.getRootPane().getActionMap().put (Actions.CRASH_ELTABEX,
                                              Actions.CRASH_ELTABEX);
      frame.setVisible (true);
      return d_mainMenuBar;
   }



   // createFileMenu()
   // called to create the FileMenu, used by createMenuBar
   //
   public JMenu createFileMenu() {
      // Holds the file actions, the export submenu, the two recent-file menus and Exit.
      d_fileMenu = new guiMenu(Intl.intl("&File"));
      d_fileMenu.add (d_newAction);
      d_fileMenu.add (d_openAction);
      d_fileMenu.add (d_saveAction);
      d_fileMenu.add (d_saveAsAction);
      d_fileMenu.addSeparator();
      d_fileMenu.add (Actions.getProtectAction());
      d_fileMenu.add (d_prefsAction);
      d_fileMenu.addSeparator();
      d_fileMenu.add (Actions.IMPORT_ACTION);
      JMenu exportMenu = new guiMenu(Intl.intl("Export"));
      exportMenu.add(d_writeFDSFileAction);
      exportMenu.add(d_exportPyroViewsAction);
      exportMenu.add(d_exportPyroFloorsAction);
      exportMenu.add(d_writeSmokeviewINIFileAction);
      exportMenu.add(d_exportMatDBFileAction);
      exportMenu.add(d_exportReacDBFileAction);
      d_fileMenu.add(exportMenu);
      d_fileMenu.add (d_screenShotAction);

      // recent file menus
      d_fileMenu.addSeparator();
      // A cancelled save prompt returns true without opening anything; otherwise the model is
      // opened as a task and the task's success is returned.
      d_mruModelMenu = new MRUMenu (Intl.intl("Recent EltaBex Files"),
                               d_mruModelFiles, new MRUListener() {
         public boolean itemSelected (int index, String name) {
            if (! promptSaveIfModified (true)) // true --> allow cancel
               return true;
            PyroMod pyMod = getMediator();
            OpenModelTask tsk = new OpenModelTask (EltaBex.this, pyMod, name);
            pyMod.getTaskManager().exec (tsk,
                                         Intl.intl ("Open EltaBex File"),
                                         10);
            return tsk.success();
         }
      });
      d_fileMenu.add (d_mruModelMenu);

      // Same flow as the model list, but the file is imported as FDS input through ImportFDSFile.
      d_mruFDSMenu = new MRUMenu (Intl.intl("Recent FDS Files"),
                               d_mruFDSFiles, new MRUListener() {
         public boolean itemSelected (int index, String name) {
            if (! promptSaveIfModified (true)) // true --> allow cancel
               return true;
            PyroMod pyMod = getMediator();
            ImportFDSFile tsk = new ImportFDSFile (EltaBex.this, pyMod, name);
            pyMod.getTaskManager().exec (tsk,
                                         Intl.intl ("Import FDS File"),
                                         2);
            return tsk.getSuccess();
         }
      });
      d_fileMenu.add (d_mruFDSMenu);
      d_fileMenu.addSeparator();
      d_fileMenu.add (new ExitAction());

      return d_fileMenu;
   }




   // createEditMenu()
   //
   public JMenu createEditMenu() {
      // Delete is attached through its own addToMenu method rather than JMenu.add.
      d_editMenu = new guiMenu(Intl.intl("&Edit"));
      d_editMenu.add (Actions.getUndoAction());
      d_editMenu.add (Actions.getRedoAction());
      d_editMenu.addSeparator();
      d_editMenu.add (Actions.getCutAction());
      d_editMenu.add (Actions.getCopyAction());
      d_editMenu.add (Actions.getCopyFDSAction());
      d_editMenu.add (Actions.getPasteAction());
      Actions.getDeleteAction().addToMenu (d_editMenu);
      d_editMenu.add (Actions.getFindAction());
      return d_editMenu;
   }



   // createModelMenu()
   //
   public JMenu createModelMenu() {
      // Library, manager, creation and transform actions, grouped by separators.
      d_modelMenu = new guiMenu(Intl.intl("&Model"));
      d_modelMenu.add (Actions.EDIT_LIBRARIES_ACTION);
      d_modelMenu.add(Actions.APPEARANCE_MANAGER_ACTION);
      d_modelMenu.addSeparator();
      d_modelMenu.add(Actions.getGridAction());
      d_modelMenu.add( Actions.ZONES_ACTION);
      d_modelMenu.add(Actions.getExSpecListAction());
      d_modelMenu.add(Actions.getReactionManagerAction());
      d_modelMenu.add(Actions.getMaterialManagerAction());
      d_modelMenu.add(Actions.getSurfaceManagerAction());
      d_modelMenu.add(Actions.getParticleAction());
      d_modelMenu.add (Actions.getHvacListAction());
      d_modelMenu.addSeparator();
      d_modelMenu.add(Actions.getAddWallAction());
      d_modelMenu.add(Actions.getAddHoleAction());
      d_modelMenu.add(Actions.getAddVentAction());
      d_modelMenu.add(Actions.getAddSlabAction());
      d_modelMenu.add(Actions.getAddPartCloudAction());
      d_modelMenu.add(Actions.ADD_PART_LOC_ACTION);
      d_modelMenu.add(Actions.ADD_INIT_REGION_ACTION);
      d_modelMenu.add (Actions.ADD_HVAC_NODE_ACTION);
      d_modelMenu.add (Actions.ADD_HVAC_DUCT_ACTION);
      d_modelMenu.add(Actions.GLOBAL_ADD_GROUP_ACTION);
      d_modelMenu.addSeparator();
      d_modelMenu.add (Actions.CHANGE_GROUP);
      d_modelMenu.add(Actions.getTranslateAction());
      d_modelMenu.add(Actions.getMirrorAction());
      d_modelMenu.add(Actions.getScaleAction());
      d_modelMenu.add(Actions.getRotateAction());
      d_modelMenu.add(Actions.getRasterizeAction());
      d_modelMenu.addSeparator();
      d_modelMenu.add(Actions.getEditNodeAction());
      return d_modelMenu;
   }



   // createDeviceMenu()
   //
   public JMenu createDeviceMenu() {
      // Device creation actions and their model managers, grouped by device kind.
      d_deviceMenu = new guiMenu(Intl.intl("&Devices"));
      d_deviceMenu.add (Actions.CONTROLS_ACTION);
      d_deviceMenu.addSeparator();
      d_deviceMenu.add (Actions.NEW_SIMCTRL_ACTION);
      d_deviceMenu.add (Actions.NEW_TIME_DEVC_ACTION);
      d_deviceMenu.addSeparator();
      d_deviceMenu.add (Actions.NEW_ASPIRATOR_SAMPLER_ACTION);
      d_deviceMenu.add (Actions.NEW_ASPIRATOR_ACTION);
      d_deviceMenu.addSeparator();
      d_deviceMenu.add (Actions.NEW_GAS_POINT_DEVICES_ACTION);
      d_deviceMenu.add (Actions.NEW_SOLID_POINT_DEVICES_ACTION);
      d_deviceMenu.addSeparator();
      d_deviceMenu.add (Actions.NEW_THERMOCOUPLE_ACTION);
      d_deviceMenu.add (Actions.NEW_FLOW_MEASURER_ACTION);
      d_deviceMenu.add (Actions.NEW_HEAT_RELEASE_RATE_MEASURER_ACTION);
      d_deviceMenu.add(Actions.NEW_LAYER_INFORMATION_MEASURER_ACTION);
      d_deviceMenu.add(Actions.NEW_PATH_OBSCURATION_MEASURER_ACTION);
      d_deviceMenu.addSeparator();
      d_deviceMenu.add (Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION);
      d_deviceMenu.add(Actions.getHeatLinkModelManagerAction());
      d_deviceMenu.add (Actions.NEW_SMOKE_DETECTOR_ACTION);
      d_deviceMenu.add(Actions.getSmokeDetectorModelsAction());
      d_deviceMenu.addSeparator();
      d_deviceMenu.add(Actions.NEW_HVAC_DUCT_DEVICE_ACTION);
      d_deviceMenu.add(Actions.NEW_HVAC_NODE_DEVICE_ACTION);
      d_deviceMenu.addSeparator();
      d_deviceMenu.add(Actions.NEW_SPRINKLER_DEVICE_ACTION);
      d_deviceMenu.add(Actions.NEW_NOZZLE_ACTION);
      d_deviceMenu.add(Actions.NEW_SPRINKLER_LINK_ACTION);
      d_deviceMenu.add(Actions.getSprayModelManagerAction());
      d_deviceMenu.add(Actions.getSprinklerLinkModelManagerAction());
      d_deviceMenu.add(Actions.NEW_DRY_PIPE_ACTION);
      return d_deviceMenu;
   }



   public JMenu createOutputMenu() {
      d_outputMenu = new guiMenu(Intl.intl("&Output"));
      d_outputMenu.add(Actions.getProfListAction());
      d_outputMenu.add (Actions.getSliceAction());
      d_outputMenu.add (Actions.getSlice3DAction());
      d_outputMenu.add (Actions.getBoundaryConditionAction());
      d_outputMenu.add(Actions.getIsosurfaceAction());
      d_outputMenu.add(Actions.getPlot3DAction());
      d_outputMenu.add(Actions.MSR_STATS_ACTION);
      return d_outputMenu;
   }




   /**
    * The menu is created once and later cleared and refilled, so the same JMenu object stays in
    * the menu bar across rebuilds. The recorded count includes separators: 14 actions and 4
    * separators give 18.
    */
   public JMenu updateFDSMenu() {
      if(d_fdsMenu == null){
         d_fdsMenu = new guiMenu(Intl.intl("&Analysis"));
      }else{
         d_fdsMenu.removeAll();
      }

      d_fdsMenu.add( Actions.getEditSimulationPropertiesAction() );
      d_fdsMenu.add( Actions.getEditOpenMpAction() );
      d_fdsMenu.addSeparator();
      d_fdsMenu.add(Actions.getRunFDSAction());
      d_fdsMenu.add(Actions.getResumeFDSAction());
      d_fdsMenu.add(Actions.getRunFDSmpiAction());
      d_fdsMenu.add(Actions.getResumeFDSmpiAction());
      d_fdsMenu.add(new JPopupMenu.Separator());
      d_fdsMenu.add(Actions.getRunFDSClusterAction());
      d_fdsMenu.add(Actions.getResumeFDSClusterAction());
      d_fdsMenu.addSeparator();
      d_fdsMenu.add(Actions.getResultsPreviewAction());
      d_fdsMenu.add(Actions.RUN_RESULTS_ACTION);
      d_fdsMenu.add(Actions.RUN_SMOKEVIEW_ACTION);
      d_fdsMenu.add (Actions.getTCPlotsAction());
      d_fdsMenu.addSeparator();
      d_fdsMenu.add(Actions.ARCHIVE_RESULTS);
      d_fdsMenu.add(Actions.RESTORE_RESULTS);

      d_fdsFullLength = d_fdsMenu.getItemCount();
      return d_fdsMenu;
   }


   /**
    * Item count of the FDS menu after its last rebuild, 18 with the current entries.
    */
   private int d_fdsFullLength;



   // updateViewMenu(curView)
   // updates and returns the view menu, using the selected mode
   //
   public JMenu updateViewMenu(ViewMode selectedView) {
      // Builds a new View menu every call; callers must then call updateMainMenuBar to show it.
      // The three mode items share a button group, and the rest of the menu depends on the mode:
      // model-view items for 3D and 2D, navigation style only for 3D, grid and snapping only for
      // 2D.
      d_viewMenu = new guiMenu( Intl.intl( "&View" ));
      JRadioButtonMenuItem show3DViewItem =
         new JRadioButtonMenuItem(
               new SelectViewModeAction( Intl.intl( "Show 3D View" ), ViewMode.MV_3D ));
      JRadioButtonMenuItem show2DViewItem =
         new JRadioButtonMenuItem(
               new SelectViewModeAction( Intl.intl( "Show 2D View" ), ViewMode.MV_2D ));
      JRadioButtonMenuItem showRecordViewItem =
         new JRadioButtonMenuItem(
               new SelectViewModeAction( Intl.intl( "Show Record View" ), ViewMode.RECORD ));
      ButtonGroup viewGroup = new ButtonGroup();
      viewGroup.add(show3DViewItem);
      viewGroup.add(show2DViewItem);
      viewGroup.add(showRecordViewItem);
      d_viewMenu.add( show3DViewItem );
      d_viewMenu.add( show2DViewItem );
      d_viewMenu.add( showRecordViewItem );
      switch (selectedView) {
         case MV_2D: show2DViewItem.setSelected(true); break;
         case MV_3D: show3DViewItem.setSelected(true); break;
         case RECORD: showRecordViewItem.setSelected(true); break;
         default:
            break;
      }
      
      d_viewMenu.addSeparator();

      if(selectedView.isModelView) {
         d_viewMenu.add(Actions.GLOBAL_ADD_VIEW);
         d_viewMenu.add(Actions.GLOBAL_ADD_SECTION_BOX);
         d_viewMenu.add(Actions.GLOBAL_RESET_SECTION_BOX);
         d_viewMenu.add(Actions.GLOBAL_SAVE_VIEW_CAMERA);
         d_viewMenu.add(Actions.GLOBAL_SHOW_VIEW_CAMERA);
         d_viewMenu.addSeparator();

         // One checkbox item per clip filter action of the model view.
         for( BooleanAction action : d_3dView.getClipFilterActions() ) {
            d_viewMenu.add(new JCheckBoxMenuItem(action));
         }
         d_viewMenu.addSeparator();
      }

      // Smokeview-style navigation only in the 3D view
      if(selectedView == ViewMode.MV_3D){
         BooleanAction  useSVNavAction = d_3dView.getUseSVNavAction();
         JCheckBoxMenuItem smokeViewNavItem = new JCheckBoxMenuItem( useSVNavAction );
         // The SelectableActionListener built from the item and the action is attached to the
         // action's property changes.
         useSVNavAction.addPropertyChangeListener( new SelectableActionListener( smokeViewNavItem, useSVNavAction) );
         d_viewMenu.add( smokeViewNavItem );
         d_viewMenu.addSeparator();

      }
      if(selectedView.isModelView){
         BooleanAction cutAction = d_3dView.getCutHolesAction();
         JCheckBoxMenuItem cutItem = new JCheckBoxMenuItem( cutAction );
         cutAction.addPropertyChangeListener( new SelectableActionListener( cutItem, cutAction) );
         d_viewMenu.add( cutItem );
         d_viewMenu.addSeparator();
      }
      
      // grid and snapping options only in the 2D view
      if(selectedView == ViewMode.MV_2D) {
         // Each grid choice registers its MutuallyExclusiveAction as the item listener of its
         // radio item; no ButtonGroup is created for them here.
         MutuallyExclusiveAction noGridAction = d_3dView.getNoGridAction();
         JRadioButtonMenuItem noGridBtn = new JRadioButtonMenuItem(noGridAction);
         noGridBtn.addItemListener(noGridAction);

         MutuallyExclusiveAction sketchAction = d_3dView.getSketchGridAction();
         JRadioButtonMenuItem sketchBtn = new JRadioButtonMenuItem(sketchAction);
         sketchBtn.addItemListener(sketchAction);

         MutuallyExclusiveAction modelGridAction = d_3dView.getModelGridsAction();
         JRadioButtonMenuItem modelGridsBtn = new JRadioButtonMenuItem(modelGridAction);
         modelGridsBtn.addItemListener(modelGridAction);

         d_viewMenu.add(sketchBtn);
         d_viewMenu.add(modelGridsBtn);
         d_viewMenu.add(noGridBtn);
         d_viewMenu.add(d_3dView.getEditSnapSizeAction());

         JCheckBoxMenuItem showOrigin = new JCheckBoxMenuItem (d_3dView.getShowOriginAction());
         d_3dView.getShowOriginAction().addPropertyChangeListener (
            new SelectableActionListener (showOrigin, d_3dView.getShowOriginAction()));
         d_viewMenu.add (showOrigin);
         
         d_viewMenu.addSeparator();
      }
      if(selectedView.isModelView){
         JCheckBoxMenuItem showGuides = new JCheckBoxMenuItem(d_3dView.getShowGuidesAction());
         d_3dView.getShowGuidesAction().addPropertyChangeListener(
                           new SelectableActionListener(showGuides, d_3dView.getShowGuidesAction()));
         d_viewMenu.add(showGuides);

         JCheckBoxMenuItem showPointer = new JCheckBoxMenuItem(d_3dView.getShowPointerAction());
         d_3dView.getShowPointerAction().addPropertyChangeListener(
                           new SelectableActionListener(showPointer, d_3dView.getShowPointerAction()));
         d_viewMenu.add(showPointer);        
         
         d_viewMenu.addSeparator();
      }

      if(selectedView == ViewMode.RECORD ){
      }
      
      // Add ColorManager Menu item
      if(selectedView.isModelView){
         // A new color scheme menu bound to the shared color manager is created on each rebuild.
         d_colorMenu = new ColorMgrMenu(Intl.intl("&Color Scheme"), d_colorManager);
         d_viewMenu.add (d_colorMenu);
      }
      // The radio item matching the current unit system's class is preselected; choosing one runs
      // UnitsAction.
      JMenu unitsMenu = new guiMenu( Intl.intl("&Units"));
      JRadioButtonMenuItem siItem = new JRadioButtonMenuItem(new UnitsAction(SIUS.getInstance()));
      JRadioButtonMenuItem nonSIItem = new JRadioButtonMenuItem(new UnitsAction(EnglishUS.getInstance()));
      ButtonGroup  g = new ButtonGroup();
      g.add( siItem );
      g.add( nonSIItem );
      if(getUnitSystem() instanceof SIUS)
             siItem.setSelected(true);
      else if(getUnitSystem() instanceof EnglishUS)
             nonSIItem.setSelected(true);
      unitsMenu.add( siItem );
      unitsMenu.add( nonSIItem );

      d_viewMenu.add(unitsMenu);
      d_viewMenu.addSeparator();
      d_viewMenu.add (Actions.getHideNodeAction());
      d_viewMenu.add (Actions.getShowNodeAction());
      d_viewMenu.add (Actions.getHideUnselectedNodeAction());
      d_viewMenu.add (Actions.getShowAllNodesAction());

      if(selectedView.isModelView){
         d_viewMenu.addSeparator();
         d_viewMenu.add(d_3dView.getResetToAllAction());
         d_viewMenu.add(d_3dView.getResetToSelectedAction());
         d_viewMenu.add(d_3dView.getFillViewAction());
      }

      return d_viewMenu;
   }

   /**
    * Help menu item that reopens the activation dialog, or only prints an error if no license
    * manager exists yet.
    */
   private class RegisterAction extends guiAction {
  	  private static final long serialVersionUID = -223740323501920782L;

      public RegisterAction() {
         super (Intl.intl("&License") + "...");
      }

      public void actionPerformed (ActionEvent e) {
         if (d_licenseMgr == null) {
            System.err.println ("null license manager");
            return;
         }
         showActivationDialog();
      }
   }



   /**
    * After the modal dialog closes, the FDS menu and toolbar are rebuilt and preferences saved,
    * since the dialog works on the stored license settings.
    */
   public void showActivationDialog(){
      ActivationDlg dlg = new ActivationDlg (getMainFrame(), d_licenseMgr, "EltaBex", null, getPrefs(),
                                             PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp,
                                             new Color(0.61f, 0.76f, 0.93f));
      dlg.doModal();
      updateFDSMenu();
      updateToolbar();
      savePreferences();
   }


   // createHelpMenu()
   //
   public JMenu createHelpMenu() {
      // Local guides are PDFs under the install directory's "fds" folder; web links open in the
      // system browser.
      d_helpMenu = new guiMenu(Intl.intl("&Help"));

      String fdsTechRef = String.format( "%s/%s",
                                         getInstallDir(),
                                         "fds/FDS_Technical_Reference_Guide.pdf"
                                          );
      String fdsUserGuide = String.format( "%s/%s",
                                         getInstallDir(),
                                         "fds/FDS_User_Guide.pdf"
                                          );
      String smvUserGuide = String.format( "%s/%s",
                                           getInstallDir(),
                                           "fds/SMV_User_Guide.pdf"
                                          );


      String urlPyroDocs = "http://www.vendor.example/eltabex/support/";
      String urlPyroForum = "http://forum.vendor.example/index.php/board,1.0.html";
      String urlFdsForum = "http://groups.google.com/group/fds-smv";
      String urlFdsDev   = "https://github.com/firemodels/fds";

      ResourcePaths dpaths = getDocPaths();
      // The three manual files are tried in the listed order, and the first one that exists is
      // opened.
      Action openManualAction = new OpenExternalFileAction(
         Intl.intl ("Eltabex &Manual"), null,
         dpaths.get( "EltaBexManualPl.pdf" ),
         dpaths.get( "EltaBexManualJP.pdf" ),
         dpaths.get( "EltaBexManual.pdf" )
      );
      Action openResultsManual = new OpenExternalFileAction(
         Intl.intl ("EltaBex &Results Manual"), null,
         dpaths.get( "results_users_guide.pdf" )
      );
      Action openWebDocsAction = new OpenExternalUrlAction(
         Intl.intl ("&Online Help"), null, urlPyroDocs);

      guiMenu moreHelp = new guiMenu (Intl.intl ("More &Help"));
      moreHelp.add (new OpenExternalFileAction (
         Intl.intl ("&FDS User Guide"), null, fdsUserGuide
      ));
      moreHelp.add (new OpenExternalFileAction (
         Intl.intl ("FDS &Technical Reference"), null, fdsTechRef
      ));
      moreHelp.add (new OpenExternalFileAction (
         Intl.intl ("&Smokeview User Guide"), null, smvUserGuide
      ));
      moreHelp.addSeparator();
      moreHelp.add (new OpenExternalUrlAction (
            Intl.intl ("P&yroSim Forum"), null, urlPyroForum
      ));
      moreHelp.add (new OpenExternalUrlAction (
         Intl.intl ("FDS-SMV Discussion &Group"), null, urlFdsForum
      ));
      moreHelp.add (new OpenExternalUrlAction (
         Intl.intl ("FDS-SMV &Development Home"), null, urlFdsDev
      ));

      d_helpMenu.add (openManualAction);
      d_helpMenu.add (openResultsManual);
      d_helpMenu.add(openWebDocsAction);
      d_helpMenu.add (moreHelp);
      d_helpMenu.addSeparator();


      Action registerItem = new RegisterAction();
      d_helpMenu.add(registerItem);
      d_helpMenu.add (new RemoveLicenseAction());

      // The garbage collector item appears only when the "debug" system property is set.
      if (System.getProperty ("debug") != null) {
         Action runGC = new guiAction (Intl.intl("Run Java Garbage Collector")) {
            private static final long serialVersionUID = 4614702983731840826L;

            public void actionPerformed (ActionEvent e) {
               System.gc();
            }
         };
         runGC.putValue (Action.ACCELERATOR_KEY, Accelerators.GARBAGE_COLLECTOR);
         d_helpMenu.addSeparator();
         d_helpMenu.add (runGC);
      }

      d_helpMenu.addSeparator();
      d_helpMenu.add (new SaveOutputLogAction());
      d_helpMenu.add (new  CheckForUpdatesAction());
      d_helpMenu.add(new HelpAboutAction());
      return d_helpMenu;
   }



   /**
    * Record mode only updates the UI; the 3D and 2D modes also switch the model view's own mode.
    */
   private void setMode( ViewMode newMode ) {
      if(newMode == ViewMode.RECORD ) {
         d_viewChangeListener.updateActiveView(newMode);
      }else{
         d_viewChangeListener.updateActiveView(newMode);
         d_3dView.setMode( newMode );
      }
   }

   /**
    * Keeps tabs and view mode in step without feedback loops. Whichever side starts a change holds
    * the single semaphore permit. When updateActiveView sets the tab index, the stateChanged call
    * that follows fails tryAcquire and returns. When a tab click enters stateChanged, the nested
    * updateActiveView cannot set the tab again.
    */
   class ViewChangeListener implements ChangeListener, IEventObserver{
      private final Semaphore d_tabLock;

      public ViewChangeListener(){
         // One permit, so only one of the two entry points can act at a time.
         d_tabLock = new Semaphore(1);
      }

      // Called when View<?> tab is changed.
      @Override
      public void stateChanged(ChangeEvent changeEvent) {
         if( !d_tabLock.tryAcquire() )
            return;

         // Any index other than the 3D or 2D tab is treated as the record tab.
         switch( d_mainView.getSelectedIndex() ){
            case VIEW_3D:
               setMode( ViewMode.MV_3D );
               break;
            case VIEW_2D:
               setMode( ViewMode.MV_2D );
               break;
            default: //VIEW_RECORD
               setMode( ViewMode.RECORD );
               break;
         }
         d_tabLock.release();  // from tabLock
      }

         // update()
         // called when the PyroMod is updated---reinitializes the active view
         // when the model changes, or updates it when the camera changes
         // @param PyroMod Event.
         //
      public void update( Events events  ){
         // A model change rebuilds everything for the stored or default mode; a camera change
         // updates only when the active view has a mode.
         if( events.getEvents( PyroMod.class ).hasChangedObjs( PyroMod.EVT_MODEL_CHANGED ) ){
             initActiveView();
         }else if( View.isCamChanged( d_mediator, events ) ) {
             EltaBex.this.updateActiveView();
         }
      }

      /**
       * Rebuilds the View menu, installs it in a new menu bar and sets panel visibility, then
       * selects the matching tab unless a tab change is already in progress.
       */
      public void updateActiveView( final ViewMode mode ){
         // Update menu items, and toolbar
         updateViewMenu( mode );
         updateMainMenuBar();
         updateViewLayout( mode );

         if( d_tabLock.tryAcquire() ) {
            switch ( mode ) {
               case MV_2D:
                  d_mainView.setSelectedIndex( VIEW_2D );
                  break;
               case MV_3D:
                  d_mainView.setSelectedIndex( VIEW_3D );
                  break;
               case RECORD:
                  d_mainView.setSelectedIndex( VIEW_RECORD );
                  break;
               default:
                  break;
            }
            d_tabLock.release();  // from tabLock
         }
      }


   }

   private void initActiveView(){
      // Falls back to the default mode when the active view stores none.
      ViewMode vm = d_mediator.getViews().getActiveView().getViewMode().orElse( ViewMode.getDefault() );
      d_viewChangeListener.updateActiveView( vm );
   }

   private void updateActiveView(){
      // Does nothing when the active view has no stored mode.
      d_mediator.getViews().getActiveView().getViewMode().ifPresent(
         (vm) -> d_viewChangeListener.updateActiveView( vm )
      );
   }

   /**
    * The UI switches to the camera's mode first, then the camera and navigation tool are applied
    * to the model view.
    */
   public void setView( CameraState cstate, View.NavTool ntool ){
      d_viewChangeListener.updateActiveView( cstate.getViewMode() );
      d_3dView.setView( cstate, ntool );
   }

   /**
    * The tree sits in a scroll pane whose horizontal scroll bar is always shown, under a fixed
    * toolbar with the auto-expand, collapse-all and expand-all buttons.
    */
   public Component createTreeView() {
      d_treeView = new PyroTreeView( getMediator() );
      JScrollPane pane = new JScrollPane( d_treeView );
      pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      guiPanel panel = new guiPanel();

      JToolBar tb = new JToolBar();
      JToolBar tbTree = new JToolBar( JToolBar.HORIZONTAL );
      tbTree.add(d_treeView.getAutoExpandButton());
      tbTree.addSeparator();
      tbTree.add(d_treeView.getCollapseAllButton());
      tbTree.add(d_treeView.getExpandAllButton());
      tbTree.setFloatable(false);
      Utils.noToolBarFocus( tbTree );
      tb.add(tbTree);
      tb.setFloatable(false);
      
      panel.add (tb, BorderLayout.NORTH);
      panel.add (pane, BorderLayout.CENTER);
      return panel;
   }

   /**
    * The model view takes the shared color manager; its sketch grid and the record view are
    * registered with the tracker so their own modified flags count as unsaved changes, and the
    * record view follows color scheme changes.
    */
   public Component createViewModes() {
      // Create Mode View Initialize for current document, setting default view
      d_3dView = new ModelView( d_mediator, d_colorManager );
      d_3dView.reset();
      d_modifiedTracker.addTarget (d_3dView.getSketchGrid());
      d_3DPanel = d_3dView.getViewComponent();   // put d_3dView in d_3DPanel
      d_recordView = new RecordView( d_mediator);
      d_colorManager.addColorChangedListener( d_recordView );
      d_modifiedTracker.addTarget( d_recordView );


      //create tabs
      d_mainView = new JTabbedPane( JTabbedPane.BOTTOM );
      
      // Negative insets pull the tabbed pane slightly past its edges.
      d_mainView.setBorder( BorderFactory.createEmptyBorder
         (-2, -2, -1, -4));
      d_mainView.add( Intl.intl("3D View"), d_3DPanel );
      // The 2D tab has no component; selecting it switches the shared 3D panel to 2D mode through
      // the listener.
      d_mainView.add( Intl.intl("2D View"), null );
      d_mainView.add( Intl.intl("Record View"), d_recordView );
      d_viewChangeListener = new ViewChangeListener();
      d_mainView.addChangeListener( d_viewChangeListener );
      // The same listener also watches the mediator for model and camera changes.
      d_mediator.getEvents().addObserver( d_viewChangeListener );
      return d_mainView;
   }



   public RecordView getRecordView() {
      return d_recordView;
   }

   /**
    * Only assigns the system; unlike UnitsAction, it fires no EVT_UNITSYSTEM_CHANGED event.
    */
   public void setUnitSystem( UnitSystem system ){
      d_unitSystem = system;
   }



   public UnitSystem getUnitSystem(){
      return d_unitSystem;
   }



   /**
    * Null until showApp has started the license manager.
    */
   public static EltaBexLM getLicenseManager() {
      return ((EltaBex)Application.getApp()).d_licenseMgr;
   }

   /**
    * Uses "sun.arch.data.model" when present ("64" means true, "32" means false); otherwise looks
    * for "64" in the lowercased "java.vm.name".
    */
   public static boolean is64Bit(){
      String bits = System.getProperty ("sun.arch.data.model", null);
      if(bits == null){
        return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
      }else{
        return bits.equals ("64");
      }
   }

   /**
    * Loads FreeImage before the application's own native library.
    */
   @Override protected void loadLibraries () {
      loadLib ("FreeImage");
      loadLib ("EltaBex");
   }



   ///////////////////////////////////////////////////////////////////////////
   // INNER CLASSES - useful classes for listening to changes


   class FrameDomainListener
     implements IEventObserver
   {

      /**
       * Frame whose title this listener refreshes.
       */
      private JFrame      d_frame;

      public FrameDomainListener (JFrame frame) {
         d_frame = frame;
         updateTitle();
      }

      /**
       * Refreshes the title once per batch, on the first affected channel that carries a file name
       * change.
       */
      public void update (Events events) {
         for (EventChannel channel : events.getAffectedChannels (PyroMod.class))
            if (channel.containsChange (PyroMod.EVT_FILENAME_CHANGED)) {
               updateTitle();
               break;
            }
      }

   }



   /**
    * For example, a modified, write-protected model saved as C:\m\a.psm on a 64-bit VM gives
    * "EltaBex x64 Edition - *C:\m\a.psm (write-protected)", and a new clean model gives "... -
    * Untitled".
    */
   private void updateTitle() {
      String title = getFrameTitleBase() + " - ";
      if (d_modifiedTracker.isModified())
         title += "*";
      if (d_filename == null)
         title += "Untitled";
      else
         title += d_filename;
      if (d_mediator.isWriteProtected()) {
         title += " " + Intl.intl("(write-protected)");
      }
      getMainFrame().setTitle (title);

   }



   /**
    * Combines its own flag with registered Modifiable targets, so edits kept outside the mediator,
    * such as the sketch grid and record view, also count as unsaved.
    */
   private class ModifiedDomainListener
           implements IEventObserver {

      private boolean d_modified = false;
      private Vector<Modifiable> d_targets;

      public ModifiedDomainListener() {
         d_targets = new Vector<Modifiable>();
      }


      /**
       * Added or removed objects always count; changed objects count only if every change passes
       * EventUtil.acceptOnlyModifying.
       */
      private boolean isModifiedEvt(IEventRecord<?> oevts){
         return oevts.hasAddedObjs() ||
                oevts.hasRemovedObjs() ||
                (oevts.hasChangedObjs() && oevts.areChangesExclusiveTo(EventUtil.acceptOnlyModifying()));
      }

         
      /**
       * A batch with a file name change resets the state even if it also modified objects, since
       * reset is checked first. A second event record, gathered with Object,
       * FDSObjectRasterization and PyroMod classes, is tested the same way for modifications.
       */
      public void update (Events events) {
         boolean reset = false, modified = false;
         //check pyromod events
         IEventRecord<PyroMod> pyromodEvts = events.getEvents( PyroMod.class);
         
         reset = reset || pyromodEvts.containsChange(PyroMod.EVT_FILENAME_CHANGED);
         modified = modified || isModifiedEvt(pyromodEvts);

         if(pyromodEvts.containsChange(PyroMod.EVT_FDS_RUN_CHANGED) ||
            pyromodEvts.containsChange(PyroMod.EVT_MODEL_CHANGED))
         {
            // The run dropdown follows the mode of the model's last FDS run whenever runs or the
            // whole model change.
            setFDSRunMode( d_mediator.getLastFDSRun().mode );
         }
        
         IEventRecord otherEvts =
            events.getEvents( Object.class, FDSObjectRasterization.class, PyroMod.class );
         modified = modified || isModifiedEvt( otherEvts );

         if (reset) {
            reset();
         }
         else if (modified)
            setModified();
      }



      /**
       * After a reset the flag equals d_forceSavePrompt, so a model opened with a forced save
       * prompt still shows as modified. All targets are cleared, and the title and backup are
       * updated.
       */
      private void reset() {
         d_modified = d_forceSavePrompt;
         for(Modifiable t : d_targets) {
            t.setModified(false);
         }

         updateTitle(); // update title(prompt to save)
         d_backup.setModified(false);
      }



      /**
       * Marks the backup modified too, so autosave knows there is something to save.
       */
      private void setModified() {
         d_modified = true;
         d_backup.setModified(d_modified);
         updateTitle();
      }



      public void addTarget(Modifiable target) {
         d_targets.add(target);
      }



      /**
       * True if the own flag is set or any registered target reports itself modified.
       */
      public boolean isModified() {
         if(d_modified)
            return true;
         for(Modifiable t : d_targets) {
            if(t.isModified()) {
               return true;
            }
         }
         return false;
      }

   } // END CLASS ModifiedDomainListener
   
   
   
   private class NewAction extends guiAction {
  	   private static final long serialVersionUID = -1379000806342902795L;

      public NewAction() {
         super (Intl.intl("&New"), PyroGuiUtil.loadTeciIcon ("New16.gif"));
         putValue (Action.ACCELERATOR_KEY, Accelerators.NEW);
         putValue (Action.SHORT_DESCRIPTION, Intl.intl("New"));
      }



      /**
       * After a confirmed or unneeded save prompt, the view is reset (which clears the file name)
       * and the reset task runs with updates paused. The final event marks both model and file
       * name as changed, so the tracker resets, the title refreshes and the active view is
       * rebuilt.
       */
      public void actionPerformed (ActionEvent e) {
         if (promptSaveIfModified (true)) {   // true --> allow cancel
            getMediator().pauseUpdates (false);
            resetView();
            PyroMod pyMod = getMediator();
            Task tsk = new ResetModelTask (pyMod);
            pyMod.getTaskManager().exec (tsk, Intl.intl ("New Model"),
                                         6);
            getMediator().resumeUpdates();


            getMediator().getEvents().changed (getMediator(),
                                               PyroMod.EVT_MODEL_CHANGED,
                                               PyroMod.EVT_FILENAME_CHANGED);
         }
      }

   }

   /**
    * PARALLEL selects the MPI run, CLUSTER the cluster run, and every other mode the serial run;
    * the dropdown must already exist, since updateToolbar creates it.
    */
   public void setFDSRunMode(FDSRun.Mode type){

      Action defAction;
      switch( type ){
         case PARALLEL: defAction = Actions.getRunFDSmpiAction(); break;
         case CLUSTER: defAction = Actions.getRunFDSClusterAction(); break;
         default: defAction = Actions.getRunFDSAction(); break;
      }

      d_fdsRunDropdown.setSelectedAction( defAction );
   }

   public DropDownButton getFDSRunDropdown(){
      return d_fdsRunDropdown;
   }

   /**
    * Restores the snap spacing from preferences, shows background images, picks snapper 1 and
    * clears the file name for a new model.
    */
   private void resetView() {
      double spacing = PyroPrefs.getDouble (PyroPrefs.DefaultSnapSpacing);
      d_3dView.setSketchGridSpacing (spacing);
      d_3dView.getShowBGImagesAction().setSelected(true);
      d_3dView.setActiveSnapper(1);
      setFilename( null, false);
   }



   /**
    * Fires no event; callers fire EVT_FILENAME_CHANGED when needed. A non-null name also points
    * the file chooser at that file's directory.
    */
   public void setFilename( String fn , boolean scheduleSave ) {
      d_filename = fn;
      d_forceSavePrompt = scheduleSave;

      if( d_filename != null )
         setCurrentDir( new File( fn ) );
   }
   
   public void setSnapToSpacing(double spacing){
      d_3dView.setSketchGridSpacing(spacing);
   }


   public ModelView getModelView() {
      return d_3dView;
   }



   public MRUMenu getMRUMenu() {
      return d_mruModelMenu;
   }

   public MRUMenu getFDSMRUMenu() {
      return d_mruFDSMenu;
   }



   public String getFilename() {
      return d_filename;
   }



   /**
    * True for a model never saved or when a save prompt was scheduled.
    */
   public boolean getPromptOnNextSave() {
      return d_filename == null || d_forceSavePrompt;
   }
   

   public class ScreenShotAction extends guiAction {
      
      private static final long serialVersionUID = -4214631769979609605L;

      public ScreenShotAction(){
         super (Intl.intl("Snapshot") + "...", (Icon)null);
      }

      /**
       * Cancelling the file chooser does nothing; otherwise SnapshotDialog takes the chosen file
       * and the model view. The suggested name is the model name with "png".
       */
      public void actionPerformed(ActionEvent e) {
         File file = EltaBex.getFilenames().getSaveFile (
                        EltaBex.this.getActiveFrame(),
                        EltaBex.getApp().suggestFile ("png"),
                        "jpg", Intl.intl("JPEG Files"),
                        "bmp", Intl.intl("BMP Files"),
                        "png", "Portable Network Graphics",
                        "tif", Intl.intl("TIFF Files"),
                        "tga", Intl.intl("TARGA Files"),
                        "gif", "Graphics Interchange Format",
                        "ppm", Intl.intl("PPM Files"));
         if(file == null) return;

         SnapshotDialog dlg = new SnapshotDialog(EltaBex.this.getActiveFrame(),
                                                 EltaBex.getApp(),
                                                 d_3dView,
                                                 file);
         dlg.doModal();
      }
   } // END CLASS ScreenShotAction



   /**
    * Suggests a file named after the current model with the given extension.
    * @return the suggested file, "untitled" if the model has no file name.
    */
   public File suggestFile( String ext ){
      // With no file name the localized "untitled.%s" pattern is used, giving "untitled.png" for
      // "png" in English; otherwise the model path is passed to FilenameManager.changeExtension
      // with the extension.
      String fn = d_filename;
      return fn == null ? new File( String.format( Intl.intl( "untitled.%s" ), ext ) )
                        : new File( FilenameManager.changeExtension( fn ,ext) );
   }

   /**
    * Returns null when the user cancels.
    */
   public File getFDSSaveFile(){
      File  file =
         getFilenames().getSaveFile(
            getApp().getMainFrame(),
            Intl.intl( "Choose a Location to Save the FDS Data File" ),
            suggestFile( "fds" ),
            "fds", Intl.intl( "FDS 6 Input Files" )
         );
      return file;
   }

   /**
    *
    * @param file
    * @param silent <code>true</code> for no prompt; <code>false</code> prompts for unhandled compatibility issues.
    * @return <code>true</code> if the file was written.
    */
   public boolean writeFDSFile(File file, boolean silent) {
      // Creates the file if it is missing; a non-silent write wraps the shared render props in
      // PromptingFDSRenderProps so compatibility issues can be asked about. The wait cursor is
      // ended in finally even if rendering throws. An IOException, including failing to create the
      // file, is shown in a dialog and gives false; other exceptions are not caught here.
      try {
         if ( file.exists() || file.createNewFile()) {
            beginWaitCursor();

            FDSRenderer writer = FDS.newRenderer(
                                    getMediator(),
                                    silent ? d_fdsRenderProps : new PromptingFDSRenderProps( d_mediator, d_fdsRenderProps )
            );
            try {
               writer.renderFile(file);
            }
            finally {
               endWaitCursor();
            }
         } else {
            throw new IOException(Intl.intl ("Unable to create new file"));
         }
         return true;
      }
      catch (IOException e) {
         e.printStackTrace();
         JOptionPane.showMessageDialog(
                        getMainFrame(),
                        Intl.intl ("An error occurred creating the file")
                                         + ":\n" + e.getMessage(),
                        Intl.intl ("File Error"),
                        JOptionPane.ERROR_MESSAGE
         );
      }
      return false;
   }


   private class OpenAction extends guiAction {
  	 private static final long serialVersionUID = -314777515582078033L;

      public OpenAction() {
         super (Intl.intl("&Open") + "...",
                Actions.createIcon ("thunderheadeng/gui/graphics/Open16.gif"));
         putValue (Action.ACCELERATOR_KEY, Accelerators.OPEN);
         putValue (Action.SHORT_DESCRIPTION, Intl.intl("Open"));
      }



      /**
       * Cancelling either the save prompt or the file chooser aborts the open; otherwise the
       * chosen file is opened as a task.
       */
      public void actionPerformed (ActionEvent e) {
         if (! promptSaveIfModified (true)) // true --> allow cancel
            return;
         File file = EltaBex.getFilenames().getOpenFile (
                     EltaBex.getApp().getMainFrame(),
                     "psm", Intl.intl("EltaBex Model Files"));
         if(file == null) return;
         PyroMod pyMod = getMediator();

         Task tsk = new OpenModelTask (EltaBex.this, pyMod, file.getAbsolutePath());
         pyMod.getTaskManager().exec (tsk, Intl.intl ("Open Model"),
                                      14);

      }

   } // END CLASS OpenAction



   class SaveAction extends guiAction {
  	  private static final long serialVersionUID = -3394671309391787050L;

      public SaveAction() {
         super (Intl.intl("&Save"), PyroGuiUtil.loadTeciIcon ("Save16.gif"));
         putValue (Action.ACCELERATOR_KEY, Accelerators.SAVE );
         putValue (Action.SHORT_DESCRIPTION, Intl.intl("Save"));
      }



      public void actionPerformed (ActionEvent e) {
         // Prompts for a file only when there is no file name or a prompt was scheduled.
         doSave (false);   // false --> don't force prompt
      }

   }



   class SaveAsAction extends guiAction {
  	  private static final long serialVersionUID = -5573502808869847714L;

      public SaveAsAction() {
         super (Intl.intl("S&ave As") + "...",
                PyroGuiUtil.loadTeciIcon ("SaveAs16.gif"));
         putValue (Action.SHORT_DESCRIPTION, Intl.intl("Save As"));
      }



      public void actionPerformed (ActionEvent e) {
         // Always asks for a file, even for a model already saved.
         doSave (true);   // true --> force prompt
      }

   }



   /**
    * Returns true without saving when nothing changed.
    */
   public boolean saveIfModified() {
      if (d_modifiedTracker.isModified()) {
         return doSave (false);  // false == don't force save prompt
      }
      return true;
   }



    /** 
     * Allows user to select a file using prompt
     * @return file for the EltaBex model (psm)
     */  
   public File promptSaveFile(){
      // Returns null when cancelled; the suggestion is the model name with "psm".
      return getFilenames().getSaveFile (
         getApp().getMainFrame(), suggestFile ("psm"),
         "psm", Intl.intl("EltaBex Model Files"));
   }

   public boolean doSave (boolean bForcePrompt) {
      File saveFile;
      // A prompt is needed when forced, when there is no file name yet, or when one was scheduled;
      // cancelling it returns false.
      if (bForcePrompt || getPromptOnNextSave()) {
         saveFile = promptSaveFile();
         if(saveFile == null) return false;
      }else{
         saveFile = new File(d_filename);
      }
      return doSave( saveFile );
   }

   /**
    * Pending record view edits are applied first so they are written. On success the forced prompt
    * is cleared, the file is added to the MRU list, and EVT_FILENAME_CHANGED resets the modified
    * state and title. If closing the stream fails, the finally block returns false even after a
    * successful write.
    */
   public boolean doSave(File saveFile) {
      beginWaitCursor();
      d_recordView.applyChanges();
      ObjectOutputStream oos = null;
      try {
         oos = new EltaBexObjectOutputStream(
            new BufferedOutputStream(new FileOutputStream(saveFile)));
         writeModel (d_mediator, oos);
         oos.flush();
         d_forceSavePrompt = false;   // reset to don't force
         d_mruModelMenu.usedFile(saveFile.getAbsolutePath());
         d_filename = saveFile.getAbsolutePath();
         d_mediator.getEvents().changed(d_mediator, PyroMod.EVT_FILENAME_CHANGED);
         return true;
      }
      catch (IOException ex) {
         ex.printStackTrace();
         error (new guiExceptionError (ex));
         return false;
      }
      finally {
         if (oos != null)
            try {
               oos.close();
            }
            catch (IOException ex) {
               ex.printStackTrace();
               error (ex.getMessage());
               endWaitCursor();
               return false;
            }
         endWaitCursor();
      }
   }



   /**
    * Saves the model followed by the sketch grid, background image,
    * snapper and filter settings of the model view.
    */
   public void writeModel (PyroMod pyMod, ObjectOutputStream oos)
                                                          throws IOException {
      // The model is written first, then the sketch grid spacing (double), background image
      // visibility (boolean), current snapper (int) and the filter props object; reading must
      // follow the same order and types.
      if (d_3dView == null)
         throw new IOException ("ModelView required for saving model.");
      pyMod.saveModel(oos);
      oos.writeDouble(d_3dView.getSketchGridSpacing());
      oos.writeBoolean (d_3dView.getShowBGImagesAction().isSelected());
      int snapper = d_3dView.getCurrentSnapper();
      oos.writeInt (snapper);
      oos.writeObject(d_3dView.getFilterProps());
   }





   class ExortFDSFileAction extends guiAction {
  	  private static final long serialVersionUID = -9165823869304520671L;

   	public ExortFDSFileAction(){
	       super (Intl.intl("FDS File") + "...",
	              PyroGuiUtil.loadTeciIcon ("Export16.gif"));
	       putValue (Action.SHORT_DESCRIPTION, Intl.intl("Write FDS File"));
	   }



      /**
       * Nothing is written if the model fails validation or the user cancels the file choice; the
       * write uses the prompting render props.
       */
      public void actionPerformed (ActionEvent e) {
         EltaBex  app = EltaBex.getApp();
         PyroMod  pyMod = app.getMediator();
         if(!Actions.validateModel( app, pyMod )){
            return;
         }

         File  outFile = app.getFDSSaveFile();
         if(outFile == null) return;

         EltaBex.this.writeFDSFile(outFile, false);
      }
   } // END CLASS ExortFDSFileAction

	// ////////////////////////////////////////////////
	//
	// ExportSurfaceDatabaseFileAction action
	//
	// ////////////////////////////////////////////////
   class ExportSurfaceDatabaseFileAction extends guiAction implements IEventObserver {
      private static final long serialVersionUID = 8282010341995972716L;
      public ExportSurfaceDatabaseFileAction() {
         super( Intl.intl("Surface Database")+"...", PyroGuiUtil.loadEltaBexIcon("surf2.gif") );
         putValue( Action.SHORT_DESCRIPTION, Intl.intl("Export Surface Database") );
         // The action is enabled only while the flattened surface manager holds at least one
         // surface; registering on the mediator lets surface events re-evaluate this.
         this.setEnabledUpdator(
            () -> !EltaBex.this.d_mediator.getSurfaceMgr().flatten().isEmpty()
         );

         EltaBex.this.d_mediator.getEvents().addObserver( this );
      }
      
      @Override
		public void actionPerformed( ActionEvent evt ) {
			PyroMod mod = EltaBex.this.getMediator();
			Composite<Surface> man = mod.getSurfaceMgr();
			// Exports all flattened surfaces; the last-used directory is kept under the given
			// preference key.
			Actions.exportToFile( EltaBex.this.getMainFrame(), null, mod,
			                     man.flatten(), PyroPrefs.LastFDSDatabaseDirProp.key.toString());
		}
      
      public void update( Events events ) {
         if( events.getAffectedChannels( Surface.class ).isEmpty() == false ){
            updateEnabled();
         }
      }
   } // END CLASS ExportSurfaceDatabaseFileAction
   
   class ExportReactionDatabaseFileAction extends guiAction implements IEventObserver {
      private static final long serialVersionUID = -3794092544985096221L;
      public ExportReactionDatabaseFileAction() {
         super( Intl.intl("Reaction Database")+"...",
                PyroGuiUtil.loadEltaBexIcon("reaction16.gif") );
         putValue( Action.SHORT_DESCRIPTION, Intl.intl("Export Reaction Database") );
         // Enabled only while at least one reaction exists; reaction events trigger a new check
         // through update.
         this.setEnabledUpdator(
            () -> !EltaBex.this.d_mediator.getReactions().flatten().isEmpty()
         );
         EltaBex.this.d_mediator.getEvents().addObserver( this );
      }
      
      @Override
		public void actionPerformed( ActionEvent evt ) {
			PyroMod mod = EltaBex.this.getMediator();
			Composite<Reaction> man = mod.getReactions();
			Actions.exportToFile( EltaBex.this.getMainFrame(), null, mod,
			                      man.flatten(), PyroPrefs.LastFDSDatabaseDirProp.key.toString());
		}
      
      public void update( Events events ) {
         if( events.getAffectedChannels( Reaction.class ).isEmpty() == false ){
            updateEnabled();
         }
      }
   } // END CLASS ExportReactionDatabaseFileAction
   
   
   private void editPreferences( PreferencesDialog.Tabs tab ){
     // The dialog gets suppliers for the model view's default and compatibility preferences and
     // opens on the given tab; its data are saved only on OK.
     PreferencesDialog dlg =
        new PreferencesDialog( d_3dView::getDefaultPrefs, d_3dView::getCompatibilityPrefs, tab );
     if (dlg.doModal() == guiDialog.OK)
        dlg.saveData();
   }



   class PreferencesAction extends guiAction {
  	 
      private static final long serialVersionUID = -4195888250080653592L;

      public PreferencesAction() {
         super (Intl.intl("&Preferences") + "...");
      }

      public void actionPerformed (ActionEvent e) {
         editPreferences(PreferencesDialog.Tabs.ELTABEX);
      }

   } // END CLASS PreferencesAction



   private class RemoveLicenseAction extends guiAction{

   	  private static final long serialVersionUID = 3921008626534333576L;

      public RemoveLicenseAction() {
         super(Intl.intl("&Remove License..."), Actions.createIcon("eltabex/icons/blank16.gif"));
      }


      /**
       * A non-directory ".lic" file qualifies when its lines, joined without separators, contain
       * the marker text; read errors are printed and give false.
       */
      public boolean isEltaBexLicenseFile(File f){
         if( !f.isDirectory() && f.getPath().endsWith(".lic")){
            try{
               BufferedReader bread = new BufferedReader(new FileReader(f));
               StringBuffer sb = new StringBuffer();
               while(bread.ready())
                  sb.append( bread.readLine() );
               bread.close();

               return sb.toString().contains("LICENSE theng eltabex");
            }catch(Exception e){
               e.printStackTrace();
            }
         }
         return false;
      }

      /**
       * Each stream is copied on its own thread so the child process's output and error pipes are
       * drained while waitFor blocks.
       */
      private void redirectStream(final InputStream in, final OutputStream out){
         new Thread(){
            public void run(){
               FDSRunMonitor.redirectStream(out,in);
            }
         }.start();

      }

      public void actionPerformed(ActionEvent evt) {
         String strFiles = d_licenseMgr.getLicenseLocation();
         // A location containing "@" is treated as a floating license and is not removed.
         if(strFiles.contains("@")){
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getMainFrame(),
               Intl.intl("Unable to remove floating license."),
               Intl.intl("Invalid License Type"),
               JOptionPane.ERROR_MESSAGE);
         }else{


            int result = JOptionPane.showConfirmDialog(
               EltaBex.getApp().getMainFrame(),
               Intl.intl("Permenantly remove license?"),
               Intl.intl("Remove License"),
               JOptionPane.OK_CANCEL_OPTION);

            if(result == JOptionPane.OK_OPTION){

               try{
                  // Locations are separated by ";", and the helper program gets each path as its
                  // own argument: "a.lic;b.lic" becomes [install dir + helper, "a.lic", "b.lic"].
                  String[] files = strFiles.split(";");
                  String[] procArgs = new String[files.length + 1];
                  procArgs[0] = String.format("%s",
                                              EltaBex.getApp().getInstallDir()+
                                              File.separator + "uacAwareDelete.exe" );

                  System.arraycopy(files, 0, procArgs, 1, files.length);
                  Process p = Runtime.getRuntime().exec(procArgs, null, null);

                  // redirect the process output to the console
                  redirectStream(p.getInputStream(), System.out);
                  redirectStream(p.getErrorStream(), System.err);

                  // The exit code is only printed; success is judged afterwards by whether the
                  // files still exist.
                  int code = p.waitFor();
                  System.out.printf("uacAwareDelete.exe returned with exit code: %s%n",code);

                  // Stays true only if every listed path is gone after the helper has run.
                  boolean deleted = true;
                  for(String fn : files){
                     File f = new File(fn);
                     deleted &= !f.exists();
                  }



                  if( deleted ){
                     String[] ccCodes = {"4180 0800 79", "F702 9441 09", "0596 6901 89", "6397 3748 90", "0862 9511 36", "7803 8309 91",
                                         "E728 9052 64", "4941 0445 46", "D956 2798 04","D469 5095 05"};
                     // Math.random() is below 1, so the index is 0 to 9 for the 10 entries; the
                     // modulo keeps it in range in every case.
                     int i = (int) (ccCodes.length * Math.random());
                     i = i % ccCodes.length;
                     JOptionPane.showMessageDialog(
                        EltaBex.getApp().getMainFrame(),
                        Intl.intl("License successfully removed.\n\nConfirmation code:  " + ccCodes[i]),
                        Intl.intl("Remove License"),
                        JOptionPane.WARNING_MESSAGE);
                     // The license manager is restarted from the stored settings; if that leaves
                     // it unauthorized, the user is told and the application quits and exits with
                     // status 0.
                     d_licenseMgr.closeLM();
                     d_licenseMgr.startFromPrefs (
                                             getPrefs(),
                                             PyroPrefs.LicenseDirProp,
                                             PyroPrefs.LicenseServerProp);

                     if(!d_licenseMgr.isAuthorized()){
                        JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("EltaBex is not Licensed and will close."),
                                                      Intl.intl("EltaBex (Unlicensed)"), JOptionPane.ERROR_MESSAGE);
                        EltaBex.getApp().quit();
                        System.exit (0);
                     }

                  }else{

                     JOptionPane.showMessageDialog(
                        EltaBex.getApp().getMainFrame(),
                        Intl.intl("Unable to remove license."),
                        Intl.intl("Operation Failed"),
                        JOptionPane.ERROR_MESSAGE);

                  }
               }catch(Exception e){
                  // Any failure while running the helper is only printed.
                  e.printStackTrace();
               }

            }
         }
      }
   }


   private class ExitAction extends guiAction {
  	 private static final long serialVersionUID = 1505224990952234402L;

      public ExitAction() {
         super (Intl.intl("E&xit"));
      }

      public void actionPerformed (ActionEvent e) {
         // Cancel is allowed, so either prompt can stop the exit.
         quit(true);
      }
   }



   class UnitsAction extends guiAction{
  	 private static final long serialVersionUID = 4087419751549900242L;

      public UnitSystem d_unitSys;

      public UnitsAction(UnitSystem unitSystem){
	     super( unitSystem.getSystemName() );
         putValue( Action.SHORT_DESCRIPTION, Intl.intl("Show values in")+" "+unitSystem+" "+Intl.intl("units") );
         d_unitSys = unitSystem;
      }


      /**
       * Swaps the unit system and fires EVT_UNITSYSTEM_CHANGED so views can reformat values.
       */
      public void actionPerformed(ActionEvent e){
          EltaBex.this.d_unitSystem = d_unitSys;
          EltaBex.this.d_mediator.getEvents().changed( EltaBex.this.d_mediator, PyroMod.EVT_UNITSYSTEM_CHANGED );
      }
   }



   private void updateViewLayout( ViewMode mode ) {
      // Record mode hides the 3D panel; the other modes hide the record view and show the 3D
      // panel.
      if( mode == ViewMode.RECORD ) {
         d_3DPanel.setVisible( false );
      } else {
         d_recordView.setVisible( false );
         d_3DPanel.setVisible( true );
      }
   }



   class SelectViewModeAction extends guiAction {
  	  private static final long serialVersionUID = 490338083450292036L;

      private final ViewMode d_mode;

      public SelectViewModeAction( String name, ViewMode mode ) {
         super( name );
         d_mode = mode;
      }

      // d_mode
      public void actionPerformed( ActionEvent e ) {
         // Goes through setMode, so the tab, menu and model view follow the menu choice.
         setMode( d_mode );
      }

   } // END CLASS SelectViewModeAction

   private static class OpenExternalUrlAction extends guiAction {
  	 private static final long serialVersionUID = 5010076194463905665L;

      private String d_target;

      public OpenExternalUrlAction (String name, Icon icon, String target) {
         super (name, icon);
         d_target = target;
      }

      /**
       * Any failure, including a bad URI or an unsupported desktop, is printed and shown in a
       * dialog, parented to the main frame when an application exists.
       */
      public void actionPerformed (ActionEvent evt) {
        try {
           Desktop.getDesktop().browse (URI.create (d_target));
        }
        catch (Exception e) {
           JFrame mainFrame = null;
           if (EltaBex.getApp() != null)
              mainFrame = EltaBex.getApp().getMainFrame();
           e.printStackTrace();
           JOptionPane.showMessageDialog (
              mainFrame, e.getLocalizedMessage(), 
              Intl.intl ("Error Opening URL"), JOptionPane.ERROR_MESSAGE);
        }             
      }
   } // END CLASS OpenExternalUrlAction
   
   private static class OpenExternalFileAction extends guiAction {
  	 private static final long serialVersionUID = 4531052540220155597L;

      private Collection<String> d_targets;

      public OpenExternalFileAction (String name, Icon icon, String...target) {
         super (name, icon);
         d_targets = Arrays.asList (target);
      }

      /**
       * Opens the first listed path that exists, in list order; if none exists, an error dialog is
       * shown instead.
       */
      public void actionPerformed (ActionEvent evt) {
         File firstExisting = null;
         for(String fn : d_targets){
            File f = new File(fn);
            if(f.exists()){
               firstExisting = f;
               break;
            }
         }

         System.out.println("Opening " + firstExisting);


        if(firstExisting == null){
           JFrame mainFrame = null;
           if (EltaBex.getApp() != null)
              mainFrame = EltaBex.getApp().getMainFrame();

           JOptionPane.showMessageDialog (
              mainFrame,
              Intl.intl ("Unable to open file. File not found."),
              Intl.intl ("Error Opening File"), JOptionPane.ERROR_MESSAGE);

           return;
        }

           try {
              Desktop.getDesktop().open (firstExisting);
           }
           catch (Exception e) {
              JFrame mainFrame = null;
              if (EltaBex.getApp() != null)
                 mainFrame = EltaBex.getApp().getMainFrame();
              e.printStackTrace();
              JOptionPane.showMessageDialog (
                 mainFrame, e.getLocalizedMessage(),
                 Intl.intl ("Error Opening File"), JOptionPane.ERROR_MESSAGE);
           }
      }
   } // END CLASS OpenExternalFileAction

   private static class SaveOutputLogAction extends guiAction {
     private static final long serialVersionUID = 8839198657863594353L;

      public SaveOutputLogAction(){
         super (Intl.intl ("Save Output Log..."));
      }

      /**
       * Copies the current output log file to a file chosen through a text-file chooser; a null
       * selection or cancel does nothing, and a copy failure is shown in a dialog.
       */
      public void actionPerformed (ActionEvent evt) {
         if( EltaBex.getApp() == null ) {
            return;
         }

         EltaBex pySim = EltaBex.getApp();
         FilenameManager fman = pySim.getFilenameManager();
         guiFileChooser gfc = fman.getFileChooser ("TXT", "Text Document");
         if (gfc.showSaveDialog (pySim.getMainFrame()) ==
               JFileChooser.APPROVE_OPTION) {
            File f = gfc.getSelectedFile();
            if (f == null)
               return;
            try {
               System.out.printf ("Copying log file to: %s%n", f);
               CopyFile.copy (OutputLog.logFile, f);
            }
            catch (IOException e) {
               e.printStackTrace();
               JOptionPane.showMessageDialog (pySim.getMainFrame(),
                                              e.getLocalizedMessage());
            }
         }
      }
   } // END CLASS SaveOutputLogAction


   private static class CheckForUpdatesAction extends guiAction {
  	 private static final long serialVersionUID = -7743518332575962275L;

      public CheckForUpdatesAction(){
         super( Intl.intl ("Check for Updates...") );
      }

      /**
       * The dialog starts from the stored check-on-start setting; OK stores and saves the user's
       * choice.
       */
      public void actionPerformed (ActionEvent e) {
         EltaBex pySim = EltaBex.getApp();
         PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg (
            pySim.getMainFrame(), PyroPrefs.getBoolean (PyroPrefs.PREF_CHECKLATEST));
         if (dlg.doModal() == guiDialog.OK)
            PyroPrefs.set (PyroPrefs.PREF_CHECKLATEST, dlg.isCheckOnStart(), true);
      }

   } // END CLASS CheckForUpdatesAction

   private static class HelpAboutAction extends guiAction {
  	 private static final long serialVersionUID = 7878803891449394855L;

      public HelpAboutAction() {
         super (Intl.intl ("About..."));
      }

      private static void addEmptyRow (GridBagHelper gb) {
         gb.addRow (Box.createVerticalStrut (12), 0);
      }

      private static JComponent lbl (String msg) {
         // Turns plain text into an HTML label, replacing each newline with "<br>": "a\nb" becomes
         // "<html>a<br>b".
         msg = "<html>" + msg.replaceAll ("[\n]", "<br>");
         return new guiLabel (msg);
      }

      private static <T extends Component> T init (T comp) {
         // Alpha 0 makes the component's background fully transparent over the white canvas.
         comp.setBackground (new Color (1f, 1f, 1f, 0f));
         return comp;
      }

      /**
       * White panel with a black line border, plus a 6-pixel inner margin when indentBorder is
       * true.
       */
      private static guiPanel newCanvas (boolean indentBorder) {
         guiPanel overlay = new guiPanel();
         overlay.setBackground (Color.white);
         Border border = BorderFactory.createLineBorder (Color.black);
         if (indentBorder)
            border = BorderFactory.createCompoundBorder (border,
                               BorderFactory.createEmptyBorder(6, 6, 6, 6));
         overlay.setBorder (border);
         return overlay;
      }

      public void actionPerformed (ActionEvent e) {
         final EltaBex pySim = EltaBex.getApp();
         String app_version = "2019.1.0501";
   
         guiDialog dlg = new guiDialog (pySim.getMainFrame(),
                                        "EltaBex - Version " + app_version,
                                        guiDialog.OK);

         guiPanel overlay = newCanvas (false);

         guiPanel contentPnl = new guiPanel();
         contentPnl.setBackground (new Color (0,0,0,0));
         overlay.add (contentPnl);
         GridBagHelper gb = new GridBagHelper (contentPnl, true);
         gb.d_rowSpace = 0;
         gb.addRow (Intl.intl("Revision:  ")+app_version, 0);
         addEmptyRow (gb);
         JLabel bgImage = new JLabel( PyroGuiUtil.loadEltaBexIcon("EltaBexLogo60.png") );
         gb.addRow (bgImage, 0);
         addEmptyRow (gb);
         gb.addRow (String.format(
                       Intl.intl ("EltaBex is a preprocessor for FDS %s and later."), Version.FDS_DESIGN),
                       0);

         addEmptyRow (gb);
         gb.addRow (Intl.intl ("Developed by Thunderhead Engineering Consultants, Inc."),
                    0);
         gb.addRow (init (new guiURLLabel ("http://www.vendor.example")),
                    0);
         addEmptyRow (gb);
         String localizationCredit = Intl.intl ("Localization Credit");
         // The credit row is shown only when a translation replaced the key text.
         if (! localizationCredit.equals ("Localization Credit")) {
            gb.addFilledRow (lbl(localizationCredit));
            addEmptyRow (gb);
         }
         int thisYear = Calendar.getInstance().get (Calendar.YEAR);
         gb.addRow (String.format (
                       Intl.intl ("Copyright (c) 2002-%d All Rights Reserved."),
                       thisYear),
                    0);
         gb.addFilledRow (lbl (EltaBex.getLicenseManager().getDescription()));
         addEmptyRow (gb);

         Runtime rt = Runtime.getRuntime();
         // Byte counts are divided twice by 1024 with integer division, so 536870912 bytes shows
         // as 512 MB; the "limit" line shows totalMemory.
         String rtLbl = String.format (
            Intl.intl ("Free Java Memory:  %d MB\nJava Memory Limit: %d MB\n"
                       + "Java Max Memory:   %d MB"),
            rt.freeMemory()/1024/1024,
            rt.totalMemory()/1024/1024,
            rt.maxMemory()/1024/1024
         );
         gb.addFilledRow (lbl (rtLbl));
         addEmptyRow (gb);

         gb.addTitle( Intl.intl( "GPU Information" ) );
         addEmptyRow( gb );

         // The supplier lets the GPU panel query the 3D view's OpenGL info when it needs it.
         Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> EltaBex.getApp().get3DView().
                                                          getRenderComp().getOpenGLInfo();
         GPUInfoPnl gpuPnl = new GPUInfoPnl( getRenderInfo, true );
         gb.addIdentRow( gpuPnl, 0, 1.0D );
         addEmptyRow( gb );

         gb.addRow (new guiLabel (guiUtil.loadTeciIcon ("teci_logo.png")),
                    0);

         dlg.getDialogPane().add (overlay, BorderLayout.CENTER);

         JButton ok = dlg.getButton (guiDialog.OK);
         JButton legal = new JButton (Intl.intl ("Disclaimer"));
         legal.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                  String msg = "Example Software Co. makes no warranty, expressed or implied, to \n"
                          + "users of EltaBex, and accepts no responsibility for its use. Users of EltaBex\n"
                          + "assume sole responsibility under Federal law for determining the appropriateness\n"
                          + "of its use in any particular application, for any conclusions drawn from the\n"
                          + "results of its use, and for any actions taken or not taken as a result of\n"
                          + "analyses performed using these tools.\n"
                          + "\n"
                          + "The US Department of Commerce makes no warranty, expressed or \n"
                          + "implied, to users of the Fire Dynamics Simulator (FDS), and accepts no \n"
                          + "responsibility for its use. Users of FDS assume sole responsibility under\n"
                          + "Federal law for determining the appropriateness of its use in any \n"
                          + "particular application; for any conclusions drawn from the results of \n"
                          + "its use; and for any actions taken or not taken as a result of analyses \n"
                          + "performed using these tools.";
                  JOptionPane.showMessageDialog(
                                dlg,
                                msg,
                                Intl.intl("Disclaimer"),
                                JOptionPane.INFORMATION_MESSAGE);
            }});

         JButton credits = new JButton (Intl.intl ("Credits"));
         credits.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
               String[] libs = new String[] {
                  "FreeImage v3.11.0",
                  "FreeType v2.2.1",
                  "FTGL v2.15",
                  "JSON.simple v1.1.1"
            };
            StringBuilder libStr = new StringBuilder (
               Intl.intl ("EltaBex uses the following open source libraries:\n"));
            for (String lib : libs) {
               libStr.append ('\n');
               libStr.append ("        ");
               libStr.append (lib);
            }
            JOptionPane.showMessageDialog (dlg, libStr.toString(),
                                           Intl.intl ("Credits"),
                                           JOptionPane.INFORMATION_MESSAGE);
            }
         });

         // Disclaimer and Credits appear before OK, and OK is the default button.
         dlg.setButtons (legal, credits, ok);
         dlg.getRootPane().setDefaultButton (ok);
         dlg.pack();
         dlg.doModal();
      }
   } // END CLASS HelpAboutAction


   public NewAction getNewAction() { return d_newAction; }
   public OpenAction getOpenAction() { return d_openAction; }
   public SaveAction getSaveAction() { return d_saveAction; }
   public ScreenShotAction getScreenShotAction() { return d_screenShotAction; }

   public SaveAsAction getSaveAsAction() { return d_saveAsAction; }
   public ExortFDSFileAction getWriteFDSFileAction() {return d_writeFDSFileAction;}


   private class BackupEvtListener implements IEventObserver{
      @Override
      public void update( Events evts ){
         // Backup settings are refreshed on model, file name or preference changes.
         if( evts.getEvents( PyroMod.class ).hasChangedObjs( PyroMod.EVT_MODEL_CHANGED,
                                                             PyroMod.EVT_FILENAME_CHANGED,
                                                             PyroMod.EVT_PREFS_CHANGED   )){
            updateBackup();
         }
      }
   }

   /**
    * Copies the current file name and the autosave, autosave interval and backup-on-open
    * preferences into the backup manager.
    */
   private void updateBackup(){
      TeciProps prefs = getPrefs();
      d_backup.setFilename( d_filename );
      d_backup.setAutosaveEnabled( prefs.getBoolean( PyroPrefs.PREF_USEAUTOSAVE ) );
      d_backup.setAutosavePeriod( PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL) );
      d_backup.setBackupEnabled( PyroPrefs.getBoolean( PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN ) );
   }


}
