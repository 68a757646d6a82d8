/*
 * Launches a simulation or a results viewer as a child process, shows its standard output and
 * error in a text area, and tracks progress by parsing the solver's output. The start methods and
 * showResults build a command line, start the process, wrap it in a MonitoredProcess that has two
 * reader threads, and then block in waitFor until it exits, so they hold up the thread that calls
 * them. A loopback ServerSocket shared by the whole class accepts connections from launched
 * results viewers and matches each one by the integer comm id passed on its command line. After a
 * match, the class can send refresh, load and process-id commands to that viewer. Static
 * collections record which windows have a simulation running and which results file already has a
 * viewer open, so a repeat request refreshes the open viewer instead of starting another.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.UncUtil;
import thunderheadeng.util.Win32Native;
import thunderheadeng.util.theUtil;

/**
 * Window that owns the processes it launches; d_mode decides how the run methods build their
 * command line and whether the window hides itself after a results viewer exits.
 */
public class FDSRunMonitor extends guiFrame
{
    private static final long serialVersionUID = 5227479430480854756L;
    /**
     * Windows whose simulation is currently running; membership compares by reference and is read
     * and written only through the synchronized static methods below.
     */
    private static final Set<FDSRunMonitor> s_fdsRunningMonitors;
    
    static {
    	s_fdsRunningMonitors = new IdentityHashSet<>();
    }
    
	/**
	 * Called with true just before a simulation process starts and with false once it exits or
	 * fails to start; close() and both isFDSRunning overloads read the result.
	 */
	private static synchronized void setFDSRunning(FDSRunMonitor monitor, boolean running) {
		if (running) s_fdsRunningMonitors.add(monitor);
		else s_fdsRunningMonitors.remove(monitor);
	}
    
    /**
     * True while any window anywhere in the application has a simulation running.
     */
    public static synchronized boolean isFDSRunning() { return !s_fdsRunningMonitors.isEmpty(); }
    /**
     * Lets close() ask whether this particular window still has a live simulation before it
     * disposes of the window.
     */
    protected static synchronized boolean isFDSRunning(FDSRunMonitor monitor) { return s_fdsRunningMonitors.contains(monitor); }
    
    /**
     * Maps a results file's absolute path to the window whose viewer has that file open; an entry
     * lives from launch until that viewer exits. Callers also lock the map itself for
     * check-then-put and for iteration, and they always take it before a window's process set,
     * which keeps the two locks in one order.
     */
    static private final Map<String, FDSRunMonitor> s_runningResultsMonitors;
    /**
     * Port of the loopback listener, or -1 when its ServerSocket could not be created; -1 turns
     * off the listener thread and every socket-based exchange with results viewers.
     */
    private static final int s_commPort;
    
    /**
     * Text area showing the output of the monitored processes
     */
    private javax.swing.JTextArea d_textArea;
    private javax.swing.JScrollPane d_textScrollPane;
    private java.awt.Rectangle d_viewport = new java.awt.Rectangle();
    
    private javax.swing.JButton d_kill = new javax.swing.JButton(Intl.intl("Kill"));
    private javax.swing.JButton d_stop = new javax.swing.JButton(Intl.intl("Stop"));
    private guiCheckBox d_cbRunResults = new guiCheckBox(Intl.intl("Show results when finished"));
    private javax.swing.JButton d_bRunResults = new javax.swing.JButton(Intl.intl("Show Results"));
    private javax.swing.JButton d_bSaveLog = new javax.swing.JButton(Intl.intl("Save Log"));
    
    private String d_progressStr = Intl.intl("Progress") + ": ";
    private String d_timeRemStr = Intl.intl("Time Remaining") + ": ";
    /**
     * Holds "<current>s / <end>s"; the constructor builds it and the progress parser rebuilds it,
     * and it is pushed into d_ammtProgLbl.
     */
    private String d_ammtProgStr;
    
    private guiLabel d_progressLbl = new guiLabel(d_progressStr);
    private guiLabel d_timeRemLbl = new guiLabel(d_timeRemStr);
    private guiLabel d_timeElapsedLbl = new guiLabel(Intl.intl("Time Elapsed") + ": ");
    private guiLabel d_ammtRemLbl;
    private guiLabel d_ammtElapsedLbl;
    private guiLabel d_ammtProgLbl;

    /**
     * Every process this window is watching; the set is synchronized, but the code that walks it
     * also locks it explicitly, because iteration is not covered by the wrapper.
     */
    private Set<MonitoredProcess> d_monitoredProcesses = Collections.synchronizedSet(new HashSet<MonitoredProcess>());
    /**
     * Non-null only while a simulation process runs; the start methods return early when it is
     * set, and both the kill path and the gentle stop act on it.
     */
    private java.lang.Process d_fdsProcess = null;
    private boolean d_monitoring = true;

    /**
     * Set when a monitor stops or a STOP line is parsed; from then on the timer stops advancing
     * the elapsed-time label.
     */
    private boolean d_endTime = false;
    /**
     * First process attached to this window; only that process's streams are echoed into the text
     * area, and later processes run silently until it is released.
     */
    private MonitoredProcess d_process = null;
    
    /**
     * Platform line separator, assigned in the second static block and used for every line this
     * class appends.
     */
    private static final String nl;
    
    private PyroMod d_mediator;
    /**
     * The simulated time window is kept in milliseconds so the progress estimate can divide it
     * directly by wall-clock milliseconds.
     */
    private double d_startSimTime; // in milliseconds
    private double d_endSimTime; // in milliseconds
    
    private final String d_chid;
    private final File d_datafile;
    private final File d_smvFile;
    
    /**
     * Results modes hide the Show Results button and let the window hide itself after a clean
     * exit; FDS_RUN_MODE and FDS_MPI_RUN_MODE pick the single-process or mpiexec command line in
     * runFDS.
     */
    public static final int RESULTS_PREVIEW_MODE = 0;
    public static final int RESULTS_RUN_MODE = 1;
    public static final int FDS_RUN_MODE = 2;
    public static final int FDS_MPI_RUN_MODE = 3;
    
    private int d_mode = FDS_RUN_MODE;

    static
    {
        // Static initializers run in textual order, so the running-set block above is done before
        // this one creates the results map and starts the listener.
        s_runningResultsMonitors = Collections.synchronizedMap(new HashMap<String, FDSRunMonitor>());
    	
        // Binding happens in the ClientListener constructor, so by the next line the port is
        // either a live loopback port or -1.
        final ClientListener clientListener = new ClientListener();
        s_commPort = clientListener.getCommPort();
        // The accept loop runs only when binding succeeded; with -1 no viewer is ever given
        // -commport, so no viewer tries to connect.
        if (s_commPort != -1)
            new Thread(clientListener).start();
        
        nl = System.getProperty("line.separator");
    }

    /**
     * Constructs a FDSRunMonitor object
     */
    public FDSRunMonitor(String title, String dataFilename)
    {
        // construct the dialog
        super(title);
        d_textArea = new JTextArea();
        d_textScrollPane = new JScrollPane(d_textArea);
        // The mediator supplies the simulation parameters read below for the start and stop times.
        d_mediator = EltaBex.getApp().getMediator();

		// APPLICATION_EXCLUDE keeps this window usable while an application-modal dialog is open
		// elsewhere.
		this.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        
        // auto-scroll the document window
        Document doc = d_textArea.getDocument(); 
        // Keeps the view on the newest output: after each insert the caret moves to the start of
        // the last line, which makes the enclosing scroll pane follow it. Only the last 100
        // characters are searched for the newline, so long logs stay cheap to scan.
        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e){}
            public void removeUpdate(DocumentEvent e){}
            public void insertUpdate(DocumentEvent e)
            {
                // Post the operation on the Event Dispatch Thread
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Runs later on the event dispatch thread, because inserts arrive from the
                        // reader threads and the document may still be changing while the listener
                        // runs.
                        int len = doc.getLength();
                        try {
	                        int tailLen = Math.min(100, len);
	                        String tail = doc.getText(len - tailLen, tailLen);
	                        
	                        int lastNewLine = tail.lastIndexOf('\n');
	                        if (lastNewLine == -1)
	                        	lastNewLine = 0;
	                        
	                        // Example: len 250 gives a tail from 150 to 249; a newline at tail
	                        // index 90 gives nlPos = 250 - (100 - 90) = 240, so the caret lands at
	                        // 241, the first character of the last line. With no newline, nlPos is
	                        // len - tailLen.
	                        int nlPos = len - (tailLen - lastNewLine);
	                        
	                        d_textArea.setCaretPosition(nlPos + 1);
                        }
                        catch (Throwable t) {
                        		t.printStackTrace();
                        		// If the offset arithmetic fails for any reason, the caret is put
                        		// at the end of the document instead.
                        		d_textArea.setCaretPosition(doc.getLength());
                        }
                    }
                });
            }
                });
        
        // Defaults of 0 s to 1 s (in milliseconds) stay in place when the parameters leave a start
        // or stop time null.
        d_startSimTime = 0.0;
        d_endSimTime = 1000.0;
       
		UnitDouble currentStartTime = d_mediator.getSimParams().getTime().getStartTime();
		UnitDouble currentStopTime = d_mediator.getSimParams().getTime().getStopTime();
		
		// these are a default anyway
		if (currentStartTime != null) {
			// Example: a start time of 2.5 s becomes 2500.0 ms.
			d_startSimTime = currentStartTime.getValue(SI.SECOND) * 1000.0d;
		}
		if (currentStopTime != null) {
			d_endSimTime = currentStopTime.getValue(SI.SECOND) * 1000.0d;
		}
        
        // With a stop time of 600 s this reads "0.0s / 600.0s" before any progress line has
        // arrived.
        d_ammtProgStr = 0.0 + "s / " + d_endSimTime / 1000.0 + "s";
        d_ammtRemLbl = new guiLabel("");
        d_ammtElapsedLbl = new guiLabel("0:00:00");
        d_ammtProgLbl = new guiLabel(d_ammtProgStr);

		ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("run16.png");
		setIconImage(ico.getImage());
        
        Container mainPanel = this.getContentPane();

        mainPanel.setLayout(new GridBagLayout());

        // Kill sends an interrupt and waits; Stop asks for a controlled stop through the stop
        // file. Both stay disabled until a simulation process is actually running.
        d_kill.addActionListener(evt -> { killFDS(); });
        d_stop.addActionListener(evt -> { gentleStop(); });

        d_kill.setEnabled(false);
        d_stop.setEnabled(false);
        
        d_textArea.setEditable(false);
        
        d_textScrollPane.setAutoscrolls(true);
        
        // Each toggle is written straight to the preferences, so the choice carries over to the
        // next window; loadValues reads it back.
        d_cbRunResults.addActionListener(evt -> {
        	PyroPrefs.set(PyroPrefs.PREF_RUNSV, d_cbRunResults.isSelected(), true);
        });
        
        // regardless of whether we are doing an FDS run or results run, we always have a results smv file
        d_datafile = new File(dataFilename);
        // The results file is always <chid>.smv in the data file's folder, whether this window
        // runs the simulation or only shows results.
        d_chid = FDS6Renderer.getProperCHID(dataFilename);
        d_smvFile = new File(d_datafile.getParent(), d_chid + ".smv");
        
        d_bRunResults.addActionListener(evt ->
    	{
    		// Runs on a separate thread because showResults blocks until the viewer exits, and
    		// doing that on the event thread would freeze the UI.
    		Thread t = new Thread(() ->
    		{
    			showResults(ResultsApp.RESULTS, this, d_smvFile);
    		});
    		t.start();
    	});

        d_bSaveLog.addActionListener(evt -> saveLog());

        setSize(500, 500);
        setResizable(true);
        // Each row++ moves to the next grid row: header, log, progress, elapsed, remaining, the
        // checkbox and then the button bar.
        int row = 0;
        
        GridBagUtil.add(mainPanel, new FlashyHeader(), 0, row++, 6, 1, 12, 12, 0, 12, GridBagConstraints.NONE, 1.0, 0.0);
        GridBagUtil.add(mainPanel, d_textScrollPane, 0, row++, 6, 1, 12, 12, 0, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);

        GridBagUtil.add(mainPanel, d_progressLbl, 0, row, 1, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(mainPanel, d_ammtProgLbl, 1, row++, 1, 1, 12, 6, 0, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.add(mainPanel, d_timeElapsedLbl, 0, row, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(mainPanel, d_ammtElapsedLbl, 1, row++, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.add(mainPanel, d_timeRemLbl, 0, row, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(mainPanel, d_ammtRemLbl, 1, row++, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.add(mainPanel, d_cbRunResults, 0, row++, 6, 1, 12, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.CENTER);
        
        guiPanel bp = new guiPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 6, 0));
        bp.add(d_kill);
        bp.add(d_stop);
        bp.add(d_bRunResults);
        bp.add(d_bSaveLog);
        GridBagUtil.add(mainPanel, bp, 0, row++, 6, 1, 12, 0, 12, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.CENTER);
    }
    
    /**
     * Results windows disable Show Results, since the window itself is already showing the
     * results.
     */
    private void setMode(int mode)
    {
    	d_mode = mode;
    	
    	if (d_mode == RESULTS_PREVIEW_MODE || d_mode == RESULTS_RUN_MODE)
        	d_bRunResults.setEnabled(false);
    }
    
    /**
     * Viewers that can open a results file; name is the label shown in the log banner, and
     * getExePath reads the executable location from the preferences.
     */
    public static enum ResultsApp
    {
    	SMOKEVIEW("Smokeview"),
    	RESULTS("Results");
    	
    	public final String name;

		private ResultsApp(String name)
    	{
    		this.name = name;
		}
    	
    	/**
    	 * Returns null when the preference is unset; the private showResults turns that into an
    	 * early -1.
    	 */
    	public String getExePath()
    	{
    		switch(this)
    		{
    		case SMOKEVIEW:
    			return PyroPrefs.getSmokeviewLocation();
    		case RESULTS:
    			return PyroPrefs.getResultsLocation();
    		default:
    			assert(false);
    			return null;
    		}
    	}
    }
    
    /**
     * Public wrapper that turns failures into dialogs; a missing or invalid executable becomes the
     * preferences hint, and anything else becomes a generic error with the throwable attached. It
     * blocks until the viewer exits.
     */
    public static void showResults(ResultsApp app, FDSRunMonitor monitor, File resultsFile)
    {
    	try
    	{
    		showResults(app, resultsFile, monitor);
    	}
    	catch(java.io.FileNotFoundException e)
    	{
    		javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location specified for the Results executable is invalid.\nPlease specify a valid file by going to \"File->Preferences.\""), Intl.intl("Invalid Results Executable Specified"), javax.swing.JOptionPane.ERROR_MESSAGE);
		}
    	catch(Throwable t)
        {
        	guiUtil.showError(Application.getApp().getActiveFrame(), Intl.intl("Error While Showing Results"), Intl.intl("An error ocurred while attempting to show the results."), t);
        }
    }
    
	/**
	 * Returns the viewer's exit code, -1 when no executable is configured, or 0 when a RESULTS
	 * viewer for the same file was already open and was only refreshed. Setup and registration
	 * happen under the map lock, but the wait does not, so other callers and the listener can use
	 * the map while a viewer runs.
	 */
	private static int showResults(ResultsApp app, File resultsFile, FDSRunMonitor existingMonitor) throws FileNotFoundException, Exception
    {
        String resultsExePath = app.getExePath();
        
        if (resultsExePath == null) return -1;

        String smvPath = resultsFile.getAbsolutePath();
        // The absolute path is captured before any UNC conversion, so the map key stays stable
        // even when smvPath is later swapped for a local path.
        String key = smvPath;
        
        MonitoredProcess process;
        FDSRunMonitor runner;
        
        synchronized(s_runningResultsMonitors) {
	    		// Only RESULTS viewers are shared per file; other viewers always start a new
	    		// process.
	    		if (app == ResultsApp.RESULTS && s_runningResultsMonitors.containsKey(key)) {
		        FDSRunMonitor monitor = s_runningResultsMonitors.get(key);
		        
		        // get the process if we have already started results for this .smv file
		        MonitoredProcess mp = null;
		
		        // Lock order matches ClientListener.connectToProcess: map first, then the window's
		        // process set.
		        synchronized(monitor.d_monitoredProcesses) {
		        	// get the first process that is connected
		            for(MonitoredProcess proc : monitor.d_monitoredProcesses)
		            {
		                if (proc.isConnected())
		                {
		                	mp = proc;
		                	break;
		                }
		            }
		        }
		        
		        // When no process has connected yet, nothing is sent, but the call still returns 0
		        // without launching a second viewer.
		        if (mp != null) {
		        	EventQueue.invokeLater(() -> {
		        		monitor.toFront();
		        	});
		        	// The process id is fetched over the socket before REFRESH, so that the viewer
		        	// may take the foreground.
		        	mp.allowSetForegroundWindow();
		            mp.run(ClientCommand.REFRESH);
		        }
		        
		        return 0;
	    		}
	    		
	    	// An existing window keeps its own mode and layout; a new window is created in
	    	// RESULTS_RUN_MODE, loaded from the preferences and shown.
	    	if (existingMonitor != null)
	    	{
	    		runner = existingMonitor;
	    	}
	    	else
	    	{
	    		runner = new FDSRunMonitor(Intl.intl("Results") + " - " + resultsFile.getName(), resultsFile.getAbsolutePath());
	    		runner.setMode(RESULTS_RUN_MODE);
	    		runner.loadValues();
	    		runner.setVisible(true);
	    		runner.setLocationRelativeTo(runner.getParentFrame());
	    	}
	        
	    		// Setting the unc_disable property skips the conversion; otherwise the converted
	    		// path is used only if it names an existing file, and any failure leaves the
	    		// original path in place.
	    		if (System.getProperty("unc_disable") == null)
	    		{
		        try
		        {
		            final String smvFilenameLocal = UncUtil.convertToLocal(smvPath);
		            final File fSmvFilenameLocal = new File(smvFilenameLocal);
		            if (fSmvFilenameLocal.isFile())
		            {
		                smvPath = smvFilenameLocal;
		            }
		            else
		            {
		                System.err.printf("Error converting SMV filename: %s -> %s%n", smvPath, smvFilenameLocal);
		                System.err.printf("Error converting SMV filename: Using original filename.%n");
		            }
		        }
		        catch (Throwable t)
		        {
		            t.printStackTrace();
		        }
	    		}
	    	
	        String resultsLoc = app.getExePath();
	
	        // A null location gives a FileNotFoundException without a message, and a missing file
	        // gives one that carries the path; the public wrapper reports both the same way.
	        if (resultsLoc == null) { throw new FileNotFoundException(); }
	
	        if (!new File(resultsLoc).exists()) { throw new FileNotFoundException(resultsLoc); }
	
	        File tempFile = new File(smvPath);
	        
	        // The id travels on the viewer's command line and comes back as the first int on its
	        // socket, which is how the listener pairs the connection with this process.
	        final int commId = newCommId();
	
	        boolean isResults = (app == ResultsApp.RESULTS);
	        // Opening through the socket needs a RESULTS viewer, a bound listener and the
	        // preference set; in that case -r is left out and the file is sent as LOAD_RESULTS
	        // once the viewer connects.
	        boolean openThroughSocket = isResults && s_commPort != -1 && PyroPrefs.getBoolean(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET);
	        
	        List<String> args = new ArrayList<>();
	        
	        args.add(resultsLoc);
	        // Viewers other than RESULTS get only the executable and the file path.
	        if (!isResults)
	        {
		        args.add(smvPath);
	        }
	        else
	        {
	        	if (!openThroughSocket)
	        	{
	        		args.add("-r");
	        		args.add(smvPath);
	        	}
	        	
		        // locale ID	        
		        args.add("-locale");
		        // The default locale is passed as text, for example en_US.
		        args.add(Locale.getDefault().toString());
		        
		        // window size and position
		        JFrame mainFrame = EltaBex.getApp().getMainFrame();
		        
		        Point loc = mainFrame.getLocationOnScreen();
		        Dimension size;
		        // A maximized main frame is passed as Integer.MAX_VALUE for width and height
		        // instead of its actual size.
		        if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
			        size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		        }
		        else {
			        size = mainFrame.getSize();
		        }
		        // Example: a main frame at (100, 50) sized 1200 by 800 adds -x 100 -y 50 -w 1200
		        // -h 800.
		        args.add("-x");
		        args.add(Integer.toString(loc.x));
		        args.add("-y");
		        args.add(Integer.toString(loc.y));
		        args.add("-w");
		        args.add(Integer.toString(size.width));
		        args.add("-h");
		        args.add(Integer.toString(size.height));
		        
		        // Results communication port
		        if (s_commPort != -1) {
		        	args.add("-commport");
		        	args.add(Integer.toString(s_commPort));
		        	args.add("-commid");
		        	args.add(Integer.toString(commId));
		        }
	        }
	
	        // The viewer runs in the results file's folder and inherits this process's
	        // environment, since a null environment array is passed.
	        final java.lang.Process p = Runtime.getRuntime().exec(theUtil.toArray(args, String.class), null, tempFile.getParentFile());
	        
	        // Plain TextMonitor readers are used here, so the viewer's output is echoed without
	        // any progress parsing.
	        process = runner.monitorProcess(p, commId, app.name, resultsLoc, TextMonitor.class);
	        
	        // The callback runs at once if the socket is already connected, or else later on the
	        // listener thread inside connect.
	        if (app == ResultsApp.RESULTS)
	        {
	        	// connect to our results.exe if appropriate
	        	if (openThroughSocket)
	        		process.onConnect((MonitoredProcess connected) -> {
	        			connected.allowSetForegroundWindow();
	        			connected.openFile(tempFile);
	        		});
	
	        	// removed again in the finally block below
	        	s_runningResultsMonitors.put(key, runner);
	        }
        }
        
        try
        {
	        // Blocks the calling thread until the viewer exits; the readers are then joined and
	        // the process is closed.
	        int exitCode = process.d_process.waitFor();
	        
	        // A results window with a zero exit code is hidden afterwards; a simulation window
	        // that reused itself for results stays visible.
	        runner.stopMonitoring(process);
	        
	        // auto hide if everything is fine
	        if ((runner.d_mode == RESULTS_PREVIEW_MODE || runner.d_mode == RESULTS_RUN_MODE) && exitCode == 0)
	        {
	        	runner.setVisible(false);
	        }
	        
	        return exitCode;
        }
        finally
        {
	        // The key is removed on every path, including an interrupted wait, so the next request
	        // for this file launches a fresh viewer.
	        if (app == ResultsApp.RESULTS)
	        {
	        	s_runningResultsMonitors.remove(key);
                System.out.println("done showing results");
	        }
        }
    }

	/**
	 * Same flow as startFDS but in RESULTS_PREVIEW_MODE, which forces the results checkbox on, and
	 * without the running-process guard.
	 */
	public void previewResults(SimParams.OpenMp omp)
    {
        this.setMode(RESULTS_PREVIEW_MODE);
        loadValues();
        this.setVisible(true);
        this.setLocationRelativeTo(getParentFrame());
        startFDSExecution(d_datafile.getAbsolutePath(), 1, omp);
    }
    
	/**
	 * Ignored while a simulation from this window is still running; otherwise this blocks through
	 * the whole run and any results viewing that follows.
	 */
	public void startFDS(SimParams.OpenMp omp)
    {
        if (d_fdsProcess != null)
        {
            return;
        }
        this.setMode(FDS_RUN_MODE);
        loadValues();
        this.setVisible(true);
        this.setLocationRelativeTo(getParentFrame());
        startFDSExecution(d_datafile.getAbsolutePath(), 1, omp);
    }
    
    /**
     * Gets this classes parent window
     */
    private java.awt.Component getParentFrame()
    {
        // Null when no application instance exists; setLocationRelativeTo then centres the window
        // on the screen.
        return Application.getApp() != null ? Application.getApp().getMainFrame() : null;
    }

    /**
     * Prepare the window and start FDS with MPI
     */
	public void startFDSmpi(final int numGrids, SimParams.OpenMp omp)
    {
        // A second launch in the same window is ignored while the first one still owns
        // d_fdsProcess.
        if (d_fdsProcess != null)
        {
            return;

        }
        // MPI mode makes runFDS wrap the solver in mpiexec with -n set to the grid count.
        this.setMode(FDS_MPI_RUN_MODE);

		ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("runparallel16.png");
		setIconImage(ico.getImage());
        
        loadValues();
        this.setVisible(true);
        this.setLocationRelativeTo(getParentFrame());

        System.out.println("Starting fds_mpi for " + numGrids + " grids.");

        String fdsInputFile = d_datafile.getAbsolutePath();
        // numGrids becomes the process count passed to mpiexec.
        startFDSExecution(fdsInputFile, numGrids, omp);
    }

    /**
     * Prepare the window and start FDS on a cluster
     */
	public void startClusterFDS(final Map<String, Integer> hostMap, final int numGrids, final File simulatorExe, SimParams.OpenMp omp)
    {
        // The mode is left as set before; the cluster path builds its own command in runClusterFDS
        // and does not consult d_mode.
        if (d_fdsProcess != null) { return; }

		ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("runcluster.png");
		setIconImage(ico.getImage());
        
        loadValues();
        this.setVisible(true);
        this.setLocationRelativeTo(getParentFrame());

        System.out.println("Starting " + simulatorExe + " for " + numGrids + " grids.");

        // Blocks until the cluster run finishes and any results viewer that follows exits.
        startClusterFDSExecution(hostMap, d_datafile.getAbsolutePath(), simulatorExe, omp);
    }

    /**
     * Embedded in the top of the run dialog,
     * it shows the FDS logo
     */
    private class FlashyHeader extends javax.swing.JPanel
    {
        private static final long serialVersionUID = -4104573031898867922L;

        /**
         * Glue added above and below the three text labels takes up the spare vertical space in
         * the label column next to the logo.
         */
        public FlashyHeader()
        {
            super(new GridBagLayout());

            ImageIcon fdsLogo = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/fds_dlg_logo.gif"));
            JLabel logo = new JLabel(fdsLogo);

            logo.setBorder(BorderFactory.createRaisedBevelBorder());

            guiLabel header = new guiLabel("<html><b>Fire Dynamics Simulator (FDS)</b>");
            guiLabel middle = new guiLabel("NIST Engineering Laboratory");
            guiLabel under = new guiLabel("National Institute of Standards and Technology (NIST)");

            GridBagUtil.add(this, logo, 0, 0, 1, 5, 0, 0, 0, 0);
            GridBagUtil.add(this, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);

            GridBagUtil.add(this, header, 1, 1, 1, 1, 0, 12, 0, 0);

            GridBagUtil.add(this, middle, 1, 2, 1, 1, 0, 12, 0, 0);

            GridBagUtil.add(this, under, 1, 3, 1, 1, 0, 12, 0, 0);

            GridBagUtil.add(this, Box.createGlue(), 1, 4, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);

        }

    }

    /**
     * This is the textarea for the FDS window it
     * creates a customized watermark display by
     * overriding the paintComponent so we can
     * print the nist logo in the background
     *
     */
    private class CustomTextArea extends javax.swing.JTextArea
    {
        private static final long serialVersionUID = 8424144956866515136L;
        private java.awt.image.BufferedImage nistLogo;
        private final java.awt.Composite alpha;

        public CustomTextArea()
        {
            try
            {
                nistLogo = javax.imageio.ImageIO.read(ClassLoader.getSystemResource("eltabex/icons/nist_logo.gif"));

            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
            }

            alpha = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.1f);

        }

        @Override
        public void paintComponent(java.awt.Graphics g)
        {
            super.paintComponent(g);

            if (nistLogo == null) { return; }

            java.awt.Rectangle r = this.getBounds();
            int x = 0, y = 0;
            java.awt.Graphics2D g2d = (java.awt.Graphics2D) g;
            java.awt.Composite oldComp = g2d.getComposite();
            g2d.setComposite(alpha);
            for (; x < r.width; x += nistLogo.getWidth())
            {
                for (; y < r.height; y += nistLogo.getHeight())
                {
                    g.drawImage(nistLogo, x, y, nistLogo.getWidth(), nistLogo.getHeight(), this);

                }
                y = 0;

            }
            g2d.setComposite(oldComp);
            
        }

    }

    /**
     * Bundles a child process with its two reader threads, its shutdown hook and, for results
     * viewers, the socket streams; every method that touches the socket is synchronized on this
     * object.
     */
    private static class MonitoredProcess
    {
        public final java.lang.Process d_process;
        public final Thread destroyer;
        public final TextMonitor d_outputMonitor;
        public final TextMonitor d_errorMonitor;
        public final String exePath;
        public final int commId;
        /**
         * Null until the listener matches a client to this process, and null again after close.
         */
        public Socket resultsSocket;
        public DataOutputStream out;
        public DataInputStream in;
        
        /**
         * Callbacks queued before a connection; connect runs them once and clears the list.
         */
        public List<Consumer<MonitoredProcess>> onConnect;
        
        public MonitoredProcess(String exePath, java.lang.Process p, int commId, TextMonitor outputMonitor, TextMonitor errorMonitor, Thread destroyer)
        {
            this.exePath = exePath;
            d_process = p;
            d_outputMonitor = outputMonitor;
            d_errorMonitor = errorMonitor;
            this.commId = commId;
            this.destroyer = destroyer;
            onConnect = new ArrayList<Consumer<MonitoredProcess>>();
            
            // The destroyer is registered as a JVM shutdown hook so that exiting the application
            // also stops this child; close unregisters it.
            Runtime.getRuntime().addShutdownHook(destroyer);
        }
        
        /**
         * A process counts as connected once connect has stored a socket.
         */
        public synchronized boolean isConnected()
        {
        		return resultsSocket != null;
        }
        
        /**
         * Runs f immediately when already connected, or else queues it for connect; both paths
         * hold this object's lock.
         */
        public synchronized void onConnect(Consumer<MonitoredProcess> f)
        {
        		if (resultsSocket != null) f.accept(this);
        		else onConnect.add(f);
        }
        
        public synchronized boolean connect(Socket resultsSocket)
        {
            // Only the first client for a process is accepted; a false result makes the listener
            // close the extra socket.
            if (this.resultsSocket != null) return false;
            
            try {
                // Output is buffered, so every command must end with flush before the viewer sees
                // it.
                out = new DataOutputStream(new BufferedOutputStream(resultsSocket.getOutputStream()));
                in = new DataInputStream(resultsSocket.getInputStream());
            
                // The socket is stored only after both streams exist, so isConnected never reports
                // a half-built connection.
                this.resultsSocket = resultsSocket;
                
                for(final Consumer<MonitoredProcess> proc : onConnect) proc.accept(this);
                onConnect.clear();
                
                return true;
            }
            catch(IOException e) {
                // On failure the partially built streams are cleared and the socket stays
                // unstored, so a later client with the same id can still connect.
                e.printStackTrace();
                out = null;
                in = null;
                return false;
            }
        }
        
        /**
         * The monitors are stopped before the socket is closed; it is safe to call again, since a
         * null socket is skipped.
         */
        public synchronized void close()
        {
            // Removal is attempted only while the hook thread is still NEW; once shutdown has
            // started that hook, removing it is no longer allowed.
            if (destroyer.getState() == Thread.State.NEW) Runtime.getRuntime().removeShutdownHook(destroyer);
            if (d_errorMonitor != null) d_errorMonitor.stopMonitoring();
            if (d_outputMonitor != null) d_outputMonitor.stopMonitoring();
        
            if (resultsSocket != null)
            {
        	        try{resultsSocket.close();}catch(IOException e) { e.printStackTrace(); }
                resultsSocket = null;
                out = null;
                in = null;
            }
        }
        
        /**
         * Fire-and-forget: writes the command id and flushes without reading a reply; it does
         * nothing when not connected.
         */
        public synchronized void run(ClientCommand method)
        {
            if (resultsSocket == null) return;
            
            try {
                out.writeInt(method.id);
                out.flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        
        public synchronized void openFile(File file)
        {
            if (resultsSocket == null) return;
            if (!file.exists()) return;
            
            try {
                // Wire format: the int LOAD_RESULTS id, then the path in modified UTF-8 as written
                // by writeUTF; a file that does not exist is never sent.
                out.writeInt(ClientCommand.LOAD_RESULTS.id);
                out.writeUTF(file.getPath());
                out.flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Request-reply: writes the id, then reads one int only when Integer is asked for; any
         * other type, no connection or an I/O error gives null.
         */
        @SuppressWarnings("unchecked")
		public synchronized <T> T call(ClientCommand method, Class<T> returnType)
        {
            if (resultsSocket == null) return null;
            
            try {
                out.writeInt(method.id);
                out.flush();
                
                if (returnType.equals(Integer.class)) return (T)(Integer)in.readInt();
                else return null;
            }
            catch(IOException e) {
                return null;
            }
        }
        
        public void allowSetForegroundWindow() {
        		// Null means no connection or a failed reply, and in that case no foreground
        		// permission is granted.
        		Integer pid = call(ClientCommand.GET_PID, Integer.class);
        		if (pid != null) Win32Native.allowSetForegroundWindow(pid);
        }
    }
    
    /**
     * The ids are the int values written to the viewer's socket, so they have to stay in step with
     * the receiving side.
     */
    private static enum ClientCommand
    {
        REFRESH(0),
        GET_PID(1),
        LOAD_RESULTS(2)
        ;
        public final int id;
        
        private ClientCommand(int i)
        {
            id = i;
        }
    }

    /**
     * This saves the log
     */
    public void saveLog()
    {
        // A null file means the user cancelled the chooser; the whole text area is written in the
        // platform's default charset.
        File saveFile = EltaBex.getFilenames().getSaveFile(this, "log", Intl.intl("Log Files"));
        if (saveFile == null) { return; }
        
        try
        {
            java.io.PrintWriter writer = new java.io.PrintWriter(new java.io.FileOutputStream(saveFile));
            writer.print(d_textArea.getText());
            writer.close();
        }
        catch (Exception e)
        {
            javax.swing.JOptionPane.showMessageDialog(this, Intl.intl("An unknown error occurred trying to write the file."), Intl.intl("Error Writing File"), javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * A window with a live simulation asks first: OK kills the simulation and goes on closing,
     * Cancel returns false and leaves the window open.
     */
    public boolean close()
    {
        if (isFDSRunning(this))
        {
            String msg = Intl.intl("Close and terminate FDS simulation?");
            String title = Intl.intl("Simulation in Progress");
            int options = javax.swing.JOptionPane.OK_CANCEL_OPTION;
            
            if (javax.swing.JOptionPane.showConfirmDialog(this, msg, title, options) == javax.swing.JOptionPane.OK_OPTION)
            {
                killFDS();
            }
            else
            {
                return false;
            }
        }
        
        return super.close();
    }
    
    /**
     * Preview mode always selects the checkbox; the other modes read the saved preference, so it
     * has to be called after setMode.
     */
    public void loadValues()
    {
    	if (d_mode == RESULTS_PREVIEW_MODE)
    	{
    		d_cbRunResults.setSelected(true);
    		return;
    	}
    	
    	boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
    	
    	d_cbRunResults.setSelected(runSV);
    }
    
    private void startFDSExecution(String dataFilename, int numGrids, SimParams.OpenMp omp)
    {
        java.io.File stop = getStopFile();
        // A stop file left over from an earlier gentle stop is deleted first, so that it does not
        // carry over to the new run.
        if (stop.exists()) { stop.delete(); }
        int exitCode = runFDS(dataFilename, numGrids, omp);
        System.out.println("FDS Exit Code: " + exitCode);
        // Results open only after a zero exit code with the checkbox selected, and they reuse this
        // window as the runner.
        if (exitCode == 0 && d_cbRunResults.isSelected())
        {
        	// show the results in fdsrunmonitor
        	showResults(ResultsApp.RESULTS, this, d_smvFile);
        }
    }

    private void startClusterFDSExecution(Map<String, Integer> hostMap, String dataFilename, File simulatorExe, SimParams.OpenMp omp)
    {
        java.io.File stop = getStopFile();

        if (stop.exists()) { stop.delete(); }

        int exitCode = runClusterFDS(hostMap, dataFilename, simulatorExe, omp);
        
        System.out.println("FDS Exit Code: " + exitCode);
        
        if (exitCode == 0 && d_cbRunResults.isSelected()) showResults(ResultsApp.RESULTS, this, d_smvFile);
    }

    /**
     * Runs FDS through the runfds launcher, sends its output
     * to this window and waits for it to finish
     */
    private int runFDS(String dataFilename, int numGrids, SimParams.OpenMp omp)
    {
        // All locations come from the preferences; the working directory is the data file's
        // folder.
        String fdsLocation = PyroPrefs.getFDSLocation();
        String runfdsLocation = PyroPrefs.getRunFDSLocation();
        String mpiexecLocation = PyroPrefs.getMPIExecLocation();
        File workingDir = new File(dataFilename).getParentFile();
        
        // check to make sure fds file has been specified and is a valid filename
        
        String location = null;

        // Only these three modes pick a location; RESULTS_RUN_MODE falls to the assert, which
        // leaves location null and ends at the dialog below.
        switch (d_mode)
        {
        case RESULTS_PREVIEW_MODE: 
        case FDS_RUN_MODE:
        case FDS_MPI_RUN_MODE:
        	location = fdsLocation;
            break;
        default:
            assert(false);
        }        
        
        if (location == null)
        {
            javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location for FDS has not yet been specified.  Please do so by") +
                    nl + Intl.intl("going to \"File->Preferences.\""), Intl.intl("Invalid FDS File Specified"), javax.swing.JOptionPane.ERROR_MESSAGE);
            return -1;

        }
        
        Map<String, String> params = new HashMap<>();
        
        String[] args = null;
        
        // Single-process command, for example: <runfds> /belownormal <fds> <input>.
        if (d_mode == FDS_RUN_MODE || d_mode == RESULTS_PREVIEW_MODE)
        {
            File fdsFile = new File(location);
            if (!fdsFile.exists())
            {
                javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location specified for FDS is invalid.  Please specify a valid file by") +
                        nl + Intl.intl("going to \"File->Preferences.\""), Intl.intl("Invalid FDS File Specified"), javax.swing.JOptionPane.ERROR_MESSAGE);
                return -1;
            }
            
            File runfdsFile = new File(runfdsLocation);
            if (!runfdsFile.exists())
            {
            		javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (runfds.exe)."), Intl.intl("Error Launching FDS"), javax.swing.JOptionPane.ERROR_MESSAGE);
            		return -1;
            }
            
            List<String> argsList = new ArrayList<>();
            argsList.add(runfdsLocation);
            argsList.add("/belownormal");
            argsList.add(location);
            argsList.add(dataFilename);
            
            args = argsList.toArray(new String[argsList.size()]);
            
            // OMP_NUM_THREADS is set only when its flag is on; OMP_STACKSIZE is handled later for
            // every mode.
            if (omp.getOmpNumThreadsFlag())
            	params.put("OMP_NUM_THREADS", omp.getOmpNumThreads());
        }
        else if (d_mode == FDS_MPI_RUN_MODE)
        {
            // MPI mode checks the solver, runfds and mpiexec in that order, and the first one
            // missing ends the run with -1.
            File fdsmpiFile = new File(location);
            if (!fdsmpiFile.exists())
            {
                javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location for FDS_MPI has not yet been specified.  Please do so by") +
                        nl + Intl.intl("going to \"File->Preferences.\""), Intl.intl("Invalid FDS_MPI File Specified"), javax.swing.JOptionPane.ERROR_MESSAGE);
                return -1;

            }
            
            File runfdsFile = new File(runfdsLocation);
            if (!runfdsFile.exists())
            {
                javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (runfds.exe)."), Intl.intl("Error Launching FDS"), javax.swing.JOptionPane.ERROR_MESSAGE);
                return -1;

            }
            
            File mpiexecFile = new File(mpiexecLocation);
            if (!mpiexecFile.exists())
            {
                javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (mpiexec.exe)."), Intl.intl("Error Launching FDS"), javax.swing.JOptionPane.ERROR_MESSAGE);
                return -1;
            }
            
            // Example with 4 grids: <runfds> <mpiexec> -n 4 -localonly <fds> <input>.
            List<String> argsList = new ArrayList<>();
            argsList.add(runfdsLocation);
            argsList.add(mpiexecLocation);
            argsList.add("-n");
            argsList.add(Integer.toString(numGrids));
            argsList.add("-localonly");
            argsList.add(location);
            argsList.add(dataFilename);
            
            args = argsList.toArray(new String[argsList.size()]);
            
            if (omp.getOmpNumThreadsMPIFlag())
            	params.put("OMP_NUM_THREADS", omp.getOmpNumThreadsMPI());
        }
        else
        {
            // The remaining branch leaves args empty, and the ProcessBuilder start then fails into
            // the catch below.
            args = new String[] {};
        }
        
        try
        {
            System.out.println();
            // The window is marked as running before the process starts; every exit path,
            // including the catch, clears it again.
            setFDSRunning(this, true);
            
            System.out.println("Command: " + String.join(" ", args));
            System.out.println("CWD:     " + workingDir.getPath());

            ProcessBuilder pBuilder = new ProcessBuilder(args);
            // Scrubbing runs first on the inherited environment; the OpenMP values are added
            // afterwards, so they are set on top of whatever scrubEnvMpi left.
            MpiUtil.scrubEnvMpi(pBuilder.environment());
            pBuilder.directory(workingDir);
            Map<String, String> env = pBuilder.environment();
            env.putAll(params);
            
            if (omp.getOmpStacksizeFlag())
                env.put("OMP_STACKSIZE", omp.getOmpStacksize());
            
            // start the process
            Process p = pBuilder.start();
            // Set up our stream monitor
            
            MonitoredProcess mp = monitorProcess(p, newCommId(), "FDS", location, FDSTextMonitor.class);
            
            // Storing the process and enabling Kill and Stop happen only after the readers are
            // attached.
            d_fdsProcess = p;
            d_kill.setEnabled(true);
            d_stop.setEnabled(true);
            
            // Blocks until the solver exits; Kill and Stop run on other threads and act through
            // d_fdsProcess meanwhile.
            int code = p.waitFor();
            
            d_kill.setEnabled(false);
            d_stop.setEnabled(false);
            setFDSRunning(this, false);
            
            // Joins the readers so the last output lines reach the log before the exit code is
            // returned.
            stopMonitoring(mp);
            
            d_fdsProcess = null;
            return code;
        }
        
        catch (Exception e)
        {
            // Any launch or wait failure gives -1 after a generic dialog.
            e.printStackTrace();
            setFDSRunning(this, false);
            javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("An unknown error ocurred while attempting to run FDS."), Intl.intl("Error While Executing FDS"), javax.swing.JOptionPane.ERROR_MESSAGE);
            return -1;

        }
    }

    /**
     * Runs FDS on the given hosts through mpiexec, sends its output
     * to this window and waits for it to finish
     */
    private int runClusterFDS(Map<String, Integer> hostMap, String dataFilename, File simulatorExe, SimParams.OpenMp omp)
    {

        File mpiexecLocation = new File(PyroPrefs.getMPIExecLocation());
        // The cluster_mpiexec system property overrides the mpiexec location from the preferences.
        if (System.getProperties().containsKey("cluster_mpiexec"))
        {
        	mpiexecLocation = new File(System.getProperty("cluster_mpiexec"));
        }

        String runfdsLocation = PyroPrefs.getRunFDSLocation();
        
        // check to make sure fds file has been specified and is a valid filename

        if (simulatorExe == null)
        {
            javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location for FDS has not yet been specified.  Please do so by") +
                    nl + Intl.intl("going to \"File->Preferences.\""), Intl.intl("Invalid FDS File Specified"), javax.swing.JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        // test that the hydra service is running
        int hydraRunning = MpiUtil.testHydraServiceReady(this, mpiexecLocation);
        // Any non-zero result from the service check ends the run with -1.
        if (hydraRunning != 0)
        {
        	return -1;
        }
        
        // mpiauth
        if (!MpiUtil.mpiAuth(this, mpiexecLocation))
        {
        	javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cluster FDS was unable to start processes on this computer."), Intl.intl("MPI Error"), javax.swing.JOptionPane.ERROR_MESSAGE);
			return -1;
        }
        
        // Order of checks: simulator set, service ready, authentication, simulator exists, mpiexec
        // exists; each failure returns -1.
        if (!simulatorExe.exists())
        {
            javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location for FDS_MPI has not yet been specified.  Please do so by") +
                    nl + Intl.intl("going to \"File->Preferences.\""), Intl.intl("Invalid FDS_MPI File Specified"), javax.swing.JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        if (!mpiexecLocation.exists())
        {
            javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (mpiexec.exe)."), Intl.intl("Error Launching FDS"), javax.swing.JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        String uncWorkingFolder = d_datafile.getParent();

        // Unless unc_disable is set, the working folder is converted to UNC form, and a failed
        // conversion ends the run with -1.
        if (System.getProperty("unc_disable") == null)
        {
        	try
        	{
        		uncWorkingFolder = UncUtil.convertToUnc(uncWorkingFolder);
        	}
        	catch (Throwable t)
        	{
        		t.printStackTrace();
        		javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Unable to convert FDS file to UNC format."));
        		return -1;
        	}
        }

        List<String> args = new ArrayList<>();
        args.add(runfdsLocation);
        // Only the file names of mpiexec and the simulator are passed; the process runs in
        // mpiexec's folder with PATH set to "." below, and -gpath names that folder.
        args.add(mpiexecLocation.getName());
        
        // The debugcluster and cluster_delegate system properties add -v and -delegate to the
        // mpiexec arguments.
        if (System.getProperties().containsKey("debugcluster"))
        {
        	System.out.println("[debugcluster] Adding -v arg to mpiexec.");
        	args.add("-v");
        }

        if (System.getProperties().containsKey("cluster_delegate"))
        {
        	System.out.println("[cluster_delegate] Adding -delegate arg to mpiexec.");
        	args.add("-delegate");
        }

        // OpenMP settings go to the ranks through -genv, not through the launcher's own
        // environment.
        args.add("-genvnone");
        args.add("-gwdir");
        args.add(uncWorkingFolder);
        args.add("-gpath");
        args.add(mpiexecLocation.getParentFile().getPath());

        if (omp.getOmpNumThreadsMPIFlag())
        {
            args.add("-genv");
            args.add("OMP_NUM_THREADS");
            args.add(omp.getOmpNumThreadsMPI());

        }
        
        if (omp.getOmpStacksizeFlag())
        {
            args.add("-genv");
            args.add("OMP_STACKSIZE");
            args.add(omp.getOmpStacksize());
            
        }

        Set<String> hostSet = hostMap.keySet();
        Iterator<String> iter = hostSet.iterator();
        
        while (iter.hasNext())
        {
            String host = iter.next();
            // one "-host <host> -n <count> <exe> <input>" group per host, groups separated by ":"
            args.add("-host");
            args.add(host);
            args.add("-n");
            args.add(hostMap.get(host).toString());
            
            args.add(simulatorExe.getName());
            args.add(d_datafile.getName());
            
            // Example for hosts a=2 and b=4: -host a -n 2 <fds> <input> : -host b -n 4 <fds>
            // <input>; host order follows the map's key iteration.
            if (iter.hasNext()) args.add(":");
        }
        
        try
        {
            File dir = new File(mpiexecLocation.getParent());
            setFDSRunning(this, true);
            
            System.out.println("Command: " + String.join(" ", args));
            System.out.println("CWD:     " + dir.getPath());
            
            ProcessBuilder pBuilder = new ProcessBuilder(args);
            MpiUtil.scrubEnvMpi(pBuilder.environment());
            pBuilder.directory(dir);
            Map<String, String> env = pBuilder.environment();
            // PATH is replaced by "." after scrubbing, so name lookups for the child happen from
            // its working directory.
            env.put("PATH", ".");
            
            Process p = pBuilder.start();
            
            // The same progress-parsing reader is used as for a local run.
            MonitoredProcess mp = monitorProcess(p, newCommId(), "FDS", simulatorExe.getName(), FDSTextMonitor.class);
            
            d_fdsProcess = p;
            d_kill.setEnabled(true);
            d_stop.setEnabled(true);
            
            // Blocks until mpiexec exits; the cleanup order matches runFDS.
            int code = p.waitFor();
            
            d_kill.setEnabled(false);
            d_stop.setEnabled(false);
            setFDSRunning(this, false);
            
            stopMonitoring(mp);
            
            d_fdsProcess = null;
            return code;
        }
        
        catch (Exception e)
        {
            e.printStackTrace();
            setFDSRunning(this, false);
            javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("An unknown error ocurred while attempting to run FDS."), Intl.intl("Error While Executing FDS"), javax.swing.JOptionPane.ERROR_MESSAGE);
            return -1;

        }
    }

    /**
     * Attaches two reader threads of the given type to the process's stdout (blue) and stderr
     * (red), registers the process with this window and returns its wrapper. The first process
     * attached to a window is echoed and announced; later ones are read without printing.
     */
    private MonitoredProcess monitorProcess(final java.lang.Process runningProcess, int commId, String name, String location, Class<? extends TextMonitor> monitorType)
    {
    	TextMonitor outputMonitor;
    	TextMonitor errorMonitor;
    	
    	try
    	{
    		// Both reader classes are inner classes, so their reflective constructors take the
    		// enclosing FDSRunMonitor as the first parameter.
    		Constructor<? extends TextMonitor> constructor = monitorType.getConstructor(FDSRunMonitor.class, InputStream.class, Color.class, boolean.class);
	        // Only the first process attached to this window has its output printed.
	        boolean print = d_process == null;
	        
        	outputMonitor = constructor.newInstance(this, runningProcess.getInputStream(), Color.BLUE, print);
	        errorMonitor = constructor.newInstance(this, runningProcess.getErrorStream(), Color.RED, print);
	                
	        // Start both monitor threads
	        outputMonitor.startMonitoring();
	        errorMonitor.startMonitoring();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		assert(false);
    		outputMonitor = null;
    		errorMonitor = null;
    	}
        
        // The destroyer becomes the shutdown hook inside the MonitoredProcess constructor.
        Thread destroyer = new ProcessDestroyer(runningProcess);
        
        MonitoredProcess mp = new MonitoredProcess(location, runningProcess, commId, outputMonitor, errorMonitor, destroyer);
        d_monitoredProcesses.add(mp);
        
        // Announce
        if (d_process == null)
        {
        	// The banner is written only for the first process, with blank lines before and after
        	// it.
        	print(nl + "Starting " + name + ": " + location + "..." + nl + "" + nl);
	        d_process = mp;
        }
        
        return mp;
    }
    
    /**
     * Returns a random value from 0 up to, but not including, Integer.MAX_VALUE; matching depends
     * on this id, and a clash is not checked for.
     */
    private static int newCommId()
    {
    	return (int) (Math.random() * Integer.MAX_VALUE);
    }
    
    /**
     * Reader that also parses progress lines and drives a one-second Swing timer which updates the
     * elapsed-time and remaining-time labels.
     */
    public class FDSTextMonitor extends TextMonitor implements ActionListener
    {

        /**
         * Whole seconds left, counted down by one each timer tick and reset from each parsed line;
         * starts at 0.
         */
        private long d_remainingTime;

        /**
         * Counts timer ticks, so the elapsed label shows seconds since this monitor was
         * constructed.
         */
        private int d_timeElapsed;

        private java.util.StringTokenizer d_token;

        private long d_startTime = System.currentTimeMillis();

        /**
         * Wall-clock time of the latest parsed line, in milliseconds.
         */
        private long d_checkTime;

        private long d_prevTime = d_startTime;

        /**
         * Latest estimate of the total wall time for the run, in milliseconds.
         */
        private double d_requiredTotal = 0.0;

        private double d_required;

        private double d_count = 0.0;

        /**
         * Simulated time at the previous parsed line, in milliseconds, used to get the rate over
         * the last interval.
         */
        private double d_prevSimTime = 0.0;

        private double d_currentSimTime;

        private double d_e;

        /**
         * Fires on the event dispatch thread every 1000 ms, calling actionPerformed.
         */
        private final javax.swing.Timer d_timer = new javax.swing.Timer(1000, this);

        public FDSTextMonitor(java.io.InputStream stream, java.awt.Color textColor, boolean print)
        {
            super(stream, textColor, print);
            d_timeElapsed = 0;

            // The timer starts at construction, before startMonitoring, so both clocks start
            // running as soon as the reader exists.
            d_timer.start();

        }

        // update the displayed remaining and elapsed time
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
            // Example: 3725 s left gives hrs 1, remainder 125, mins 2, secs 5, shown as "1:02:05";
            // the post-decrement leaves 3724 for the next tick. A value of 0 shows "0:00:00" once
            // and then drops to -1, which stops the updates.
            if (d_remainingTime >= 0)
            {
                long tempTime = d_remainingTime--;
                long hrs = tempTime / 3600;
                tempTime = tempTime - 3600 * hrs;

                long mins = tempTime / 60;
                tempTime = tempTime - 60 * mins;

                // Clamps a negative seconds part to 0.
                if (tempTime < 0)
                {
                    tempTime = 0;
                }
                String displayText = hrs + ":";

                if (mins >= 10)
                {
                    displayText = displayText + mins + ":";

                }
                else
                {
                    displayText = displayText + "0" + mins + ":";

                }
                if (tempTime >= 10)
                {
                    displayText = displayText + tempTime;

                }
                else
                {
                    displayText = displayText + "0" + tempTime;

                }

                d_ammtRemLbl.setText(displayText);
            }

            // The elapsed clock uses the same H:MM:SS formatting and freezes once d_endTime is
            // set.
            if (!d_endTime)
            {
                long tempTime = d_timeElapsed++;
                long hrs = tempTime / 3600;
                tempTime = tempTime - 3600 * hrs;

                long mins = tempTime / 60;
                tempTime = tempTime - 60 * mins;

                String displayText = hrs + ":";

                if (mins >= 10)
                {
                    displayText = displayText + mins + ":";

                }
                else
                {
                    displayText = displayText + "0" + mins + ":";

                }
                if (tempTime >= 10)
                {
                    displayText = displayText + tempTime;

                }
                else
                {
                    displayText = displayText + "0" + tempTime;

                }

                d_ammtElapsedLbl.setText(displayText);
            }

        }

        /**
         * Also ends the outer window's elapsed clock and zeroes the remaining time, so the final
         * tick shows 0:00:00.
         */
        public void stopMonitoring()
        {
            d_running = false;
            d_endTime = true;
            d_remainingTime = 0;
            d_timer.setRepeats(false); // stops after showing the end

        }

        // update the displayed completed ammount
        protected void parseLine(String line)
        {
            // Delimiters are comma, tab, space, 's' and ':', so a value written as 12.5s parses as
            // 12.5, and a word containing s splits into several tokens.
            d_token = new java.util.StringTokenizer(line, ",\t s:");

            if (d_token.hasMoreTokens())
            {
                String check = d_token.nextToken();

                // A line whose first token is Time is a progress line; STOP marks the end, and any
                // other line is ignored.
                if (check.equals("Time"))
                {

                    try
                    {
                        // Four tokens are skipped and the fifth is read as the simulated time in
                        // seconds; too few tokens or a non-number fall to the catch below.
                        d_token.nextToken();
                        d_token.nextToken();
                        d_token.nextToken();
                        d_token.nextToken();

                        d_checkTime = System.currentTimeMillis();

                        // Converted to milliseconds to match d_startSimTime and d_endSimTime.
                        d_currentSimTime = Double.parseDouble(d_token.nextToken()) * 1000.0;

                        long clockTime = d_checkTime - d_prevTime;

                        // Span of the whole run in simulated ms; the estimate below scales it by
                        // the wall-per-simulated rate of the last interval only.
                        double simTimeLength = d_endSimTime - d_startSimTime;

                        d_ammtProgStr = d_currentSimTime / 1000.0 + "s / " + d_endSimTime / 1000.0 + "s";

                        d_ammtProgLbl.setText(d_ammtProgStr);

                        // estimated total wall time in milliseconds
                        d_required = simTimeLength * clockTime / (d_currentSimTime - d_prevSimTime);
                        d_requiredTotal = d_required;

                        // Example: a 1,000,000 ms span where the last 2000 ms of wall time
                        // advanced the simulation by 500 ms gives an estimated total of 4,000,000
                        // ms; with 60,000 ms elapsed that leaves (4,000,000 - 60,000) / 1000 =
                        // 3940 s.
                        d_remainingTime = (long) ((d_requiredTotal - (d_checkTime - d_startTime)) / 1000.0);

                        // The current values become the baseline for the next progress line.
                        d_prevSimTime = d_currentSimTime;
                        d_prevTime = d_checkTime;

                    }
                    catch (Exception e)
                    {
                        // Bad progress lines are logged and skipped; the previous estimate stays
                        // as it was.
                        System.out.println("Line in incorrect format\n" + line);

                    }

                }
                else if (check.equals("STOP"))
                {
                    // Stops the elapsed clock at once, but the remaining-time countdown keeps
                    // running until stopMonitoring.
                    d_endTime = true;
                }
            }
        }
    }

    /**
     * This class monitors the output stream and prints it to the
     * FDSRunMonitor
     */
    public class TextMonitor extends Thread
    {
        private java.io.InputStream d_stream;

        private java.awt.Color d_textColor;

        /**
         * Volatile so that the owning thread's stop flag is seen by the reader loop, which tests
         * it before every line.
         */
        protected volatile boolean d_running = true;
        
        private boolean d_print;

        /**
         * creates a TextMonitor object for printing to the FDSRunMonitor
         * window
         */
        public TextMonitor(java.io.InputStream stream, java.awt.Color textColor, boolean print)
        {
            d_stream = stream;

            d_textColor = textColor;
            
            d_print = print;

        }

        /**
         * Starts this thread; it may be called only once, as Thread.start does not allow a
         * restart.
         */
        public void startMonitoring()
        {
            d_running = true;

            start();

        }

        /**
         * No-op in the base reader; it ends on its own at end of stream, and FDSTextMonitor
         * overrides this.
         */
        public void stopMonitoring()
        {
        };
        
        public boolean isRunning()
        {
            return d_running;
        }
        
        /**
         * Hook called once per line after printing; the base class ignores the line.
         */
        @SuppressWarnings("unused")
        protected void parseLine(String line) {}

        // the main loop
        public void run()
        {
            String line;

            try
            {
                java.io.InputStreamReader inputReader = new java.io.InputStreamReader(d_stream);

                java.io.BufferedReader bufferedInput = new java.io.BufferedReader(inputReader);

                // The loop ends at end of stream or when stopped; a blocked readLine returns only
                // once a line arrives or the stream closes.
                while (d_running && (line = bufferedInput.readLine()) != null)
                {
                    // Each line goes through the synchronized println, so stdout and stderr lines
                    // from the two threads do not interleave mid-line.
                    if (d_print) FDSRunMonitor.this.println(line);
                    parseLine(line);
                }
                
                // A trailing separator marks the end of this stream in the log.
                if (d_print) FDSRunMonitor.this.print(nl);

                d_running = false;

            }
            catch (Exception e)
            {
                e.printStackTrace();
                d_running = false;
            }
        }

    }

    
    /**
     * Copies the lines read from inStream to outStream
     */
    public static boolean redirectStream(java.io.OutputStream outStream, java.io.InputStream inStream)
    {
        // Copies inStream to outStream line by line with platform line endings, then flushes and
        // closes the writer, which also closes outStream; any exception returns false after a
        // partial copy.
        try
        {
            java.io.InputStreamReader readStream = new java.io.InputStreamReader(inStream);
            java.io.BufferedReader reader = new java.io.BufferedReader(readStream);
            java.io.PrintWriter writer = new java.io.PrintWriter(outStream);
            String line = null;

            while ((line = reader.readLine()) != null)
            {
                writer.println(line);
            }
            writer.flush();
            writer.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }

    }

    /**
     * Synchronized with println so that one caller's text never lands inside another caller's
     * line.
     */
    public synchronized void print(String text)
    {
        d_textArea.append(text);
    }

    public synchronized void println(String text)
    {
        // The text and the separator are appended under one lock, so they stay together.
        d_textArea.append(text);
        d_textArea.append(nl);
    }

    /**
     * Does nothing when no simulation is running; otherwise it writes byte 3 to the process's
     * stdin and blocks until the process exits.
     */
    public void killFDS()
    {
        if (d_fdsProcess == null) { return; }

        try
        {
            // Send ^C to process
            d_fdsProcess.getOutputStream().write(3);
            // Flush is needed so the byte reaches the process before waiting, since the stream may
            // buffer it.
            d_fdsProcess.getOutputStream().flush();
            d_fdsProcess.waitFor();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns <chid>.stop in the data file's folder; creating this file is how gentleStop asks for
     * a stop, and each new run deletes it first.
     */
    private File getStopFile()
    {
    	File dir = d_datafile.getParentFile();
    	String stopFn = d_chid + ".stop";
    	return new File(dir, stopFn);
    }

    /**
     * Requests a controlled stop by creating the stop file, then waits for the process to exit on
     * a SwingWorker while a progress dialog shows steps 0 to 2. Cancelling the dialog deletes the
     * stop file again.
     */
    public void gentleStop()
    {
        final javax.swing.ProgressMonitor pm;
        beginWaitCursor();
        try
        {
            // The range 0 to 2 matches the two setProgress steps: file created, then process
            // exited.
            pm = new javax.swing.ProgressMonitor(this, "Stopping FDS Run", "", 0, 2);
            
            pm.setProgress(0);
            // Both popup delays are 0 so the dialog appears at once instead of after the default
            // wait.
            pm.setMillisToDecideToPopup(0);
            pm.setMillisToPopup(0);
            
            final javax.swing.SwingWorker worker = new javax.swing.SwingWorker<Void, Void>() {

                public Void doInBackground() throws java.lang.Exception
                {
                    // Progress 1 once the file exists; the worker then blocks until the simulation
                    // exits.
                    getStopFile().createNewFile();
                    setProgress(1);
                    d_fdsProcess.waitFor();
                    setProgress(2);
                    return null;
                }

                public void done()
                {
                    // The dialog is reset and closed when the worker ends, whether it succeeded,
                    // failed or was cancelled.
                    pm.setProgress(0);
                    pm.close();
                }
            };

            // listen for progress events setting the progress monitor when
            // they are received
            worker.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
                public void propertyChange(java.beans.PropertyChangeEvent evt)
                {
                    if ("progress" == evt.getPropertyName())
                    {
                        // Cancel is checked on each progress event, so it takes effect at the next
                        // step; it interrupts the wait and deletes the stop file.
                        if (pm.isCanceled())
                        {
                            worker.cancel(true);
                            getStopFile().delete();
                        }
                        else
                        {
                            int progress = ((Integer) evt.getNewValue()).intValue();
                            pm.setProgress(progress);

                        }

                    }

                }

            });

            // execute returns at once, so the wait cursor below covers only the setup, not the
            // stop itself.
            worker.execute();

        }

        catch (Exception e)
        {
            endWaitCursor();
            return;

        }

        endWaitCursor();
        return;

    }
    
    /**
     * Disables the root pane while the wait cursor shows, blocking input to the window;
     * endWaitCursor turns it back on.
     */
    public void beginWaitCursor()
    {   
        getRootPane().setEnabled(false);
        super.beginWaitCursor();
    }
    
    public void endWaitCursor()
    {
        super.endWaitCursor();
        getRootPane().setEnabled(true);
    }
    
    /**
     * Shutdown hook for one process: it first sends the interrupt byte through killFDS and waits,
     * then destroys the process it was given.
     */
    private class ProcessDestroyer extends Thread
    {
        private final java.lang.Process d_runningProcess;

        public ProcessDestroyer(java.lang.Process p)
        {
            d_runningProcess = p;

        }

        public void run()
        {
            // killFDS acts on the window's current simulation and returns at once when there is
            // none, so for results viewers only destroy takes effect.
            killFDS();
            d_runningProcess.destroy();
        }
    }
    
    /**
     * Releases a finished process: waits up to 5 s for each reader to drain, removes it from this
     * window, frees the print slot if it held it, and closes its hooks, monitors and socket.
     */
    private void stopMonitoring(MonitoredProcess mp)
    {
        // let the monitors read what the process printed last
        for (TextMonitor monitor : new TextMonitor[] {mp.d_outputMonitor, mp.d_errorMonitor})
            try { if (monitor != null) monitor.join(5000); } catch (InterruptedException e) {}
        
        // Once the first process is removed, the next process attached to this window is printed
        // and announced again.
        d_monitoredProcesses.remove(mp);
        if (d_process == mp)
            d_process = null;
        
        mp.close();
    }
    
    /**
     * Accepts viewer connections on a loopback port chosen by the system, reads the first int as a
     * comm id and hands the socket to the matching process.
     */
    private static class ClientListener implements Runnable
    {
        private final int d_commPort;
        private final ServerSocket d_serverSkt;
        
        public ClientListener()
        {
            ServerSocket serverSkt = null;
            int commPort = -1;
            
            try
            {
                // Port 0 takes any free port, backlog 0 means the default queue length, and a null
                // host name resolves to the loopback address, so only local clients can connect.
                serverSkt = new ServerSocket(0, 0, InetAddress.getByName(null));
                commPort = serverSkt.getLocalPort();
            }
            catch (IOException e)
            {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
                e.printStackTrace();
            }
            
            d_serverSkt = serverSkt;
            d_commPort = commPort;
        }
        
        public int getCommPort()
        {
            return d_commPort;
        }

        /**
         * Searches every registered results window under the same lock order as showResults; only
         * windows in the results map are searched, so a viewer is matched only while its key is
         * registered.
         */
        private boolean connectToProcess(int commId, Socket clientSkt) throws Exception
        {
        		synchronized(s_runningResultsMonitors) {
            for(FDSRunMonitor monitor : s_runningResultsMonitors.values())
            {
            		synchronized(monitor.d_monitoredProcesses) {
			            for(MonitoredProcess proc : monitor.d_monitoredProcesses)
			            {
			                // connect refuses a process that already has a socket, so the search
			                // goes on to any other process with the same id.
			                if (proc.commId == commId && proc.connect(clientSkt))
			                    return true;
			            }
		        }
            }

            return false;
        }
        }
        
        /**
         * Loops for the life of the JVM, serving one client at a time; a failure closes that
         * client, logs it and waits one second before accepting again.
         */
        public void run()
        {
            while(true)
            {
                Socket clientSkt = null;
                try
                {
	                clientSkt = d_serverSkt.accept();
	                DataInputStream din = new DataInputStream(clientSkt.getInputStream());
	                // The first four bytes from a client must be its comm id as a big-endian int.
	                int commId = din.readInt();
	                // Unmatched clients are closed at once; matched sockets now belong to their
	                // MonitoredProcess, which closes them.
	                if (!connectToProcess(commId, clientSkt)) clientSkt.close();
                }
                catch(Exception e)
                {
                    if (clientSkt != null) try { clientSkt.close(); } catch (IOException e2) {}
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    e.printStackTrace();
                    
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

}
