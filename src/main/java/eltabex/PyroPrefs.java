package eltabex;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * A location to store preferences in.
*/
public class PyroPrefs
{

    /** If we should check for the latest version. */
    public static final TypedProp<Boolean> PREF_CHECKLATEST =
	new TypedProp<Boolean>("CheckLatest", true);

    /** The last property library used; defaults to the bundled library. */
    public static final TypedProp<String> PREF_LASTLIBRARY =
	new TypedProp<>("LastLib", defDatabase());

    /**
     * If we should use MPI for running FDS on this system.
     */
    public static final TypedProp<Boolean> PREF_FDSPARALLEL_USEMPI =
	new TypedProp<>("FDSParallelUseMpi", true);

    /**
     * The FDS version to be compatible with.
     */
    public static final TypedProp<String> PREF_FDSCOMPABILITY =
	new TypedProp<>("FDS.Compability", Version.FDS_DESIGN.toString());

    /**
     * The location of the megapov executible
     */
    public static final TypedProp<String> PREF_MPOVLOCATION =
	new TypedProp<>("MPOVLocation",
			"C:\\Documents and Settings\\jdoe\\" +
			"My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe");

    /**
     * The full path and name of the DXF2FDS executible.
     */
    public static final TypedProp<String> PREF_DXFLOCATION =
	new TypedProp<>("DXFLocation", Application.getApp().getInstallDir() + 
			File.separator + "dxf2fds" + File.separator + "DXF2FDS.exe");

    /** If we should run SmokeView with FDS. */
    public static final TypedProp<Boolean> PREF_RUNSV =
	new TypedProp<>("RunSV", true);

    /** If holes should be cut when displaying the model. */
    public static final TypedProp<Boolean> PREF_CUT_HOLES =
	new TypedProp<>("Display.cutHoles", true);

    /** If we should have autosave enabled. */
    public static final TypedProp<Boolean> PREF_USEAUTOSAVE =
	new TypedProp<>("UseAutosave", true);

    /** If we should create a backup on open. */
    public static final TypedProp<Boolean> PREF_CREATE_BACKUP_ON_OPEN =
	new TypedProp<>("CreateBackupOnOpen", true);

    /** The autosave interval. */
    public static final UDProp PREF_AUTOSAVE_INTERVAL =
	new UDProp("AutosaveInterval", ModelBackup.DEF_AUTOSAVE_PERIOD, 
		   NonSI.MINUTE);

    /** If we should autosave whenever the the FDS case is run */
    public static final TypedProp<Boolean> AUTOSAVE_ON_RUN_FDS = 
	new TypedProp<Boolean>("AutosaveOnRunFDS", false);

    /** If the record preview is enabled. */
    public static final TypedProp<Boolean> PREF_RECORD_PREVIEW =
	new TypedProp<Boolean>("EnableRecordPreview", true);

    /**
     * The number of cluster hosts to run on.
     */
    public static final TypedProp<Integer> PREF_CLUSTER_NUMHOSTS =
	new TypedProp<>("NumHosts", 0);

    // 3D Renderer Settings

    public static final TypedProp<Boolean> PREF_DRAWCOLORBUFFER = 
	new SafeModeProp<>("EnableColorBufferDrawing", false, false);

    /**
     * The third argument is the safe-mode value.
     */
    public static final TypedProp<Boolean> PREF_DRAWDEPTHBUFFER = 
	new SafeModeProp<>("EnableDepthBufferDrawing", false, false);

    /** If vertex buffers should be used. */
    public static final TypedProp<Boolean> PREF_USEVERTEXBUFFERS = 
	new SafeModeProp<>("UseVertexBuffers", false, false);
    /** If we should use scene shaders. */
    public static final TypedProp<Boolean> PREF_SCENESHADERS = 
	new SafeModeProp<>("UseSceneShaders", true, false);

    // 3D View Settings

    /**
     * If the grid should be shown.
     */
    public static final TypedProp<Boolean> ShowGridProp =
	new TypedProp<>("3D.showGrid", true);

    /**
     * If the boundary box should be shown.
     */
    public static final TypedProp<Boolean> ShowBoundaryProp =
	new TypedProp<>("3D.showBoundary", true);

    /**
     * If the boundary box lines should be shown.
     */
    public static final TypedProp<Boolean> ShowBoundaryLinesProp  =
	new TypedProp<>("3D.showBoundaryLines", false);

    /** If we should use SmokeView's navigation style. */
    public static final TypedProp<Boolean> UseSVNavProp =
	new TypedProp<>("3D.useSVNav", false);

    // 2D View Settings

    /** The default grid spacing for snapping. */
    public static final TypedProp<Double> DefaultSnapSpacing =
	new TypedProp<>("FPE.snap.defaultSpacing", 1.0);

    /** If the system mouse should be shown. */
    public static final TypedProp<Boolean> ShowSystemMouseProp =
	new TypedProp<>("FPE.mouse.showSystem", true);

    /** If the inference (guide) mouse should be shown. */
    public static final TypedProp<Boolean> ShowGuidesProp =
	new TypedProp<>("FPE.mouse.showGuides", true);

    /** If we should render the origin. */
    public static final TypedProp<Boolean> ShowOriginProp =
	new TypedProp<>("FPE.showOrigin", true);

    /**
     * If the appearances (textures) should be shown.
    */
    public static final TypedProp<Boolean> ShowAppearancesProp2D =
	new TypedProp<>("FPE.showTextures", true);
    public static final TypedProp<Boolean> ShowAppearancesProp3D =
	new TypedProp<>("3D.showTextures", true);

    /**
     * If the outlines should be shown.
    */
    public static final TypedProp<Boolean> ShowOutlinesProp2D =
	new TypedProp<>("FPE.showOutlines", true);
    public static final TypedProp<Boolean> ShowOutlinesProp3D =
	new TypedProp<>("3D.showOutlines", true);


    /**
     * If we render wireframe bodies in addition to the normal rendering.
    */
    public static final TypedProp<Boolean> DrawWireframeProp2D =
	new TypedProp<>("FPE.drawWireframe", false);
    public static final TypedProp<Boolean> DrawWireframeProp3D =
	new TypedProp<>("3D.drawWireframe", false);


    /**
     * If this is true we should render smooth lighting if we can.
     */ 
    public static final TypedProp<Boolean> UseSmoothLightingProp2D =
	new TypedProp<>("FPE.useSmoothLighting", false);
    public static final TypedProp<Boolean> UseSmoothLightingProp3D =
	new TypedProp<>("3D.useSmoothLighting", true);

    /**
     * The font size used in the record view.
     */
    public static final TypedProp<Float> RECORD_VIEW_FONTSIZE =
	new TypedProp<>("RecordViewFontsize", 12f);

    /** If syntax highlighting is enabled. */
    public static final TypedProp<Boolean> SYNTAX_HIGHLIGHT_ENABLE  =
	new TypedProp<>("SyntaxHighlightEnable", Boolean.TRUE);

    /**
     * The obstruction/hole count limit for syntax highlighting.
     */
    public static final TypedProp<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT  =
	new TypedProp<>("SyntaxHighlightObstHoleLimit", 4000);

    /**
     * If we should initialize the smoke view dialog by displaying the GE1.
     */
    public static final TypedProp<Boolean> RESULTS_DISPLAYGE1 =
	new TypedProp<>("InitSmokeViewGE1", false);

    /**
     * If we should write a GE1 file.
     */
    public static final TypedProp<Boolean> RESULTS_WRITEGE1 =
	new TypedProp<>("WriteGE1", false);

    /**
     * If mesh bounds should be written to the GE1 file.
     */
    public static final TypedProp<Boolean> RESULTS_MESHBOUNDS =
	new TypedProp<>("WriteGE1Meshes", true);

    /** 
     * If we should write a pyrogeom file.
     */
    public static final TypedProp<Boolean> RESULTS_WRITEPYROGEOM =
	new TypedProp<>("WritePyroGeom", true);

    /**
     * If we should write a SMOKEVIEW.INI file.
     */
    public static final TypedProp<Boolean> RESULTS_WRITESMVINI =
	new TypedProp<>("WriteINI", true);

    /**
     * If we should write views into the model file.
     */
    public static final TypedProp<Boolean> RESULTS_WRITEVIEWS =
	new TypedProp<>("WriteViews", true);

    /**
     * If we should write floors into the model file.
     */
    public static final TypedProp<Boolean> RESULTS_WRITEFLOORS =
	new TypedProp<>("WriteFloors", true);

    /**
     * The error used when faceting edges for display.
     */
    public static final TypedProp<Double> DISPLAY_EDGE_ERROR = 
	new TypedProp<>("Display.edgeError", 0.01);

    /** The error used when faceting faces for display. */
    public static final TypedProp<Double> DISPLAY_FACE_ERROR = 
	new TypedProp<>("Display.faceError", 0.1);

    /**
     * Last window size for dialogs.
     */
    public static final TypedProp<Integer> LastSlcfDlgSizeX =
	new TypedProp<>("Dialog.size.x.slcf", -1);
    /**
     * Defaults to -1, as do the other dialog size props.
     */
    public static final TypedProp<Integer> LastSlcfDlgSizeY =
	new TypedProp<>("Dialog.size.y.slcf", -1);
    public static final TypedProp<Integer> LastPl3dDlgSizeX =
	new TypedProp<>("Dialog.size.x.pl3d", -1);
    public static final TypedProp<Integer> LastPl3dDlgSizeY =
	new TypedProp<>("Dialog.size.y.pl3d", -1);
    public static final TypedProp<Integer> LastBndfDlgSizeX =
	new TypedProp<>("Dialog.size.x.bndf", -1);
    public static final TypedProp<Integer> LastBndfDlgSizeY =
	new TypedProp<>("Dialog.size.y.bndf", -1);
    public static final TypedProp<Integer> LastIsofDlgSizeX =
	new TypedProp<>("Dialog.size.x.isof", -1);
    public static final TypedProp<Integer> LastIsofDlgSizeY =
	new TypedProp<>("Dialog.size.y.isof", -1);
    public static final TypedProp<Integer> LastRampDlgSizeX =
	new TypedProp<>("Dialog.size.x.ramp", -1);
    public static final TypedProp<Integer> LastRampDlgSizeY =
	new TypedProp<>("Dialog.size.y.ramp", -1);

    // ManageFloors
    public static final TypedProp<Integer> LastManageFloorsDlgSizeX =
	new TypedProp<>("Dialog.size.x.manageFloors", -1);
    public static final TypedProp<Integer> LastManageFloorsDlgSizeY =
	new TypedProp<>("Dialog.size.y.manageFloors", -1);

    /**
     * Format for writing FDS numbers.
     */
    public static final int FDSFORMAT_SCIENTIFIC = 0;
    /**
     * Stored as integers in FDSFormatProp, so existing values must keep their meaning.
     */
    public static final int FDSFORMAT_ALIGNED = 1;
    public static final int FDSFORMAT_GENERAL = 2;

    /**
     * Holds one of the FDSFORMAT_ constants and defaults to GENERAL.
     */
    public static final TypedProp<Integer> FDSFormatProp =
	new TypedProp<>("FDS.format", FDSFORMAT_GENERAL);

    /** The precision used for GENERAL (2) formatting. */
    public static final TypedProp<Integer> FDSFormatGenPrecision =
	new TypedProp<>("FDS.format.general.precision", 6);

    /** The number of decimal places used when using ALIGNED (1) output. */
    public static final TypedProp<Integer> FDSFormatAlignedDec =
	new TypedProp<>("FDS.format.aligned.numDecimals", 2);

    /** The column length when using ALIGNED (1) output. */
    public static final TypedProp<Integer> FDSFormatAlignedWidth =
	new TypedProp<>("FDS.format.aligned.width", 10);

    // Unit System

    /**
     * The unit system.
     */
    public static final TypedProp<String> UnitSystemProp =
	new TypedProp<>("EltaBex.UnitSystem", SIUS.getInstance().getSystemName());

    // Licensing Keys

    /** The default location for licence files. */
    public static final TypedProp<String> LicenseDirProp =
	new TypedProp<>("EltaBex.licenseDir", defLicenseDir());

    /** The name of the machine that provides licenses. */
    public static final TypedProp<String> LicenseServerProp =
	new TypedProp<>("EltaBex.licenseServer", "");
    /**
     * The last directory used by the FDS Property database.
    */
    public static final TypedProp<String> LastFDSDatabaseDirProp =
	new TypedProp<>("File.lastDir.FDSDatabase", Application.getApp().getInstallDir()
			+ File.separator + "fds");
    /**
     * The width and height of the screenshot.
     */
    public static final TypedProp<Integer> LastScreenShotWidth  =
	new TypedProp<>("File.screenShot.width", 1024);
    public static final TypedProp<Integer> LastScreenShotHeight  =
	new TypedProp<>("File.screenShot.height", 768);

    /**
     * If the EltaBex button should be shown in screenshots.
     */
    public static final TypedProp<Boolean> LastScreenShotPyroButton  =
	new TypedProp<>("File.screenShot.pyroButton", true);

    /** Megapov preferences. */
    public static final TypedProp<Boolean> POVScreenShotAntiAlias   =
	new TypedProp<>("File.screenShot.AntiAlias", true);
    public static final TypedProp<Boolean> POVScreenShotShadows =
	new TypedProp<>("File.screenShot.Shadows", true);

    /**
     * Keep the POV File.
     */
    public static final TypedProp<Boolean> POVScreenShotPOVFile =
	new TypedProp<>("File.screenShot.POVFile", false);

    /**
     * The video adapter in use.
     */
    public static final TypedProp<String> VIDEO_ADAPTER =
	new TypedProp<>("System.videoAdapter", "");

    /**
     * The video adapter version. A value of -1 means it is unknown.
     */
    public static final TypedProp<Integer> ADAPTER_VERSION =
	new TypedProp<>("System.videoAdapter.version", -1);

    /**
     * If we have warned user they have an Intel chipset that might
     * not work.
     */
    public static final TypedProp<Boolean> INTEL_WARNING_SHOWN =
	new TypedProp<>("System.intelWarningShown", false);

    /**
     * These are suffixes passed to fdsKey, not complete preference keys.
     */
    public static final String FDS_SINGLE = "location";
    public static final String FDS_OPENMP = "openMPLocation";
    public static final String FDS_RUNFDS = "runFDSLocation";
    public static final String FDS_MPIEXEC = "mpiExecLocation";
    public static final String FDS_SMOKEVIEW = "sv.location";

    public static final String FDS_SMPDPORT = "SMPDPort";
    public static final String FDS_CLUSTERPORT = "clusterPort";

    /**
     * If results should be opened through a socket.
     */
    public static final TypedProp<Boolean> RESULTS_OPEN_THROUGH_SOCKET  =
	new TypedProp<>("Results.openThroughSocket", true);

    /*
     * Default locations
     */
    private static final Map<String, String> s_fdsLocPrefs = 
	new HashMap<>();

    /**
     * Default FDS tool paths, keyed exactly as fdsKey builds them for the fixed revision. Each
     * tool gets both a 32-bit and a 64-bit entry pointing at the same file, so the default lookup
     * succeeds on either runtime.
     */
    static
    {
	s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, false), fds("fds.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, true), fds("fds.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, false), fds("runfds.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, true), fds("runfds.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, false), fds("mpiexec.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, true), fds("mpiexec.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, false), fds("smokeview.exe"));
	s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, true), fds("smokeview.exe"));
    }

    private static String fds(String name) 
    {
	// All default tool paths live in the "fds" folder under the install dir and are made absolute.
	File parent = new File(Application.getApp().getInstallDir(), "fds");
	return new File(parent, name).getAbsolutePath();
    }

    private static String defDatabase()
    {
        // Bundled library file name, placed directly in the install dir.
        String defDatabaseFilename = "property_library.fds";
        String installDir = Application.getApp().getInstallDir();
        StringBuffer sb = new StringBuffer(installDir);
        sb.append(File.separator);
        sb.append(defDatabaseFilename);
        // Normalizes forward slashes in the install dir to the platform separator. On platforms
        // whose separator is "/" this changes nothing.
        return sb.toString().replace("/", File.separator);
    }

    /**
     * The default license dir. */
    private static String defLicenseDir()
    {
	String dirSep = File.separator;
	String programData = System.getenv("ALLUSERSPROFILE");
	return programData + dirSep + "Application Data" + dirSep +
		"EltaBex" + dirSep + "license";
    }
    
    /**
     * Looked up on every call, so it always reflects the application's current prefs object.
     */
    public static TeciProps instance() 
    { return EltaBex.getApp().getPrefs(); }

    public static double getDouble(TypedProp<Double> prop)
    {
	return instance().getDouble(prop);
    }

    public static UnitDouble getUnitDouble(UDProp prop)
    {
	// The raw stored number is re-tagged with the store unit. It is not converted to the current
	// unit system.
	return new UnitDouble(instance().getDouble(prop), prop.d_storeUnit);
    }

    public static float getFloat(TypedProp<Float> prop) 
    { return instance().getFloat(prop); }

    public static String getString(TypedProp<String> prop) 
    { return instance().getString(prop); }

    public static int getInt(TypedProp<Integer> prop) 
    { return instance().getInt(prop); }

    public static boolean getBoolean(TypedProp<Boolean> prop)
    { return instance().getBoolean(prop); }

    /**
     * With saveOnComplete false, the change stays in memory until some later save.
     */
    public static <T> void set(TypedProp<T> prop, T val, boolean saveOnComplete)
    {
	EltaBex psm = EltaBex.getApp();
	psm.getPrefs().set(prop, val);
	if (saveOnComplete)
	    psm.superSavePreferences();
    }
    
    /**
     * Converting to the store unit before storing keeps set and getUnitDouble symmetric, whatever
     * unit val carries.
     */
    public static void set(UDProp prop, UnitDouble val, boolean saveOnComplete)
    {
	set(prop, val.getValue(prop.d_storeUnit), saveOnComplete);
    }

    public static List<SafeModeProp> getSafeModeProps()
    {
	List<SafeModeProp> props = new ArrayList<>();
	try {
	    // getFields returns only public fields, so a SafeModeProp is found only if it is declared
	    // public. It must also be static, since the field is read with a null receiver.
	    for (Field field : PyroPrefs.class.getFields()) {
		Object val = field.get(null);
		if (val instanceof SafeModeProp)
		    props.add((SafeModeProp)val);
	    }
	} catch (Exception e) { e.printStackTrace(); }
	return props;
    }

    public static class UDProp extends TypedProp<Double>
    {
	/**
	 * Every stored double for this prop is in this unit, both on write and on read.
	 */
	public final Unit d_storeUnit;

	/**
	 * The default is converted into the store unit once, here. For example, a default of 0.5 hours
	 * with MINUTE is stored as 30.0.
	 */
	public UDProp(String key, UnitDouble defVal, Unit storeUnit)
	{
	    super(key, defVal.getValue(storeUnit));
	    d_storeUnit = storeUnit;
	}
    }

    public static class SafeModeProp<T> extends TypedProp<T>
    {
	/**
	 * The alternate value held beside the default. For example, UseSceneShaders defaults to true
	 * but its safe value is false.
	 */
	public final T safeVal;

	public SafeModeProp(String key, T defVal, T safeVal) 
	{ 
	    super(key, defVal); 
	    this.safeVal = safeVal;
	}
    }

    /**
     * Returns the last version stored for this runtime (32 or 64 bit).
     */
    public static  String getLastVersion() 
    {
        // The 32-bit and 64-bit runtimes keep separate last-version entries. The fallback equals
        // the value updateLastVersion writes, so a missing key reads as the current version.
        String key = EltaBex.is64Bit() ?  "LastVersion.64" : "LastVersion.32";
	return instance().getString(key, "2019.1.0501");
    }

    public static  void updateLastVersion() 
    {
        // Writes only the entry for the current runtime's bitness. The other runtime's entry is
        // left unchanged.
        String key = EltaBex.is64Bit() ?  "LastVersion.64" : "LastVersion.32";
	instance().set(key, "2019.1.0501");
    }

    /* -------------------------------------------------------------------.
    | **(FDS Files)**                                                     |
    `------------------------------------------------------------------- */

    /**
     * Given a version (32 or 64 bit depending on runtime env) return the tool
     * pref.
     */
    private static String getToolPref(TypedProp<String> key32, TypedProp<String> key64)
    {
	// Resolved by runtime bitness before the read.
	TypedProp<String> key = getToolPrefKey(key32, key64);
	return getString(key);
    }

    /**
     * Get the tool prefs key.
     */
    private static  <T> TypedProp<T> getToolPrefKey(TypedProp<T> key32, TypedProp<T> key64)
    {
	// Chosen from the running JVM's bitness, not from the bitness of the installed tools.
	return EltaBex.is64Bit() ?  key64 : key32;
    }

    /** Get the FDS executable location. */
    public static String getFDSLocation()
    { return getFDSLoc(FDS_SINGLE, true); }

    /**
     * Falls back to the bundled default when no location has been saved.
     */
    public static String getRunFDSLocation()
    { return getFDSLoc(FDS_RUNFDS, true); }

    public static String getMPIExecLocation()
    { return getFDSLoc(FDS_MPIEXEC, true); }

    public static String getSmokeviewLocation()
    { return getFDSLoc(FDS_SMOKEVIEW, true); }


    /*
     * Get the results location.
     */
    public static String getResultsLocation()
    {
	// A null install dir leaves resultsLoc empty. File then resolves each name against a
	// system-dependent default directory.
	String installDir = Application.getApp().getInstallDir();
        String resultsLoc = "";
        if (installDir != null) {
            resultsLoc = installDir;
        }

	// For the various builds...
	List<String> resultsNames = new ArrayList<>();
	// Only presence matters: any value of the "debug" system property, even empty, enables the
	// debug name.
	boolean debug = (System.getProperty("debug") != null);
	if (debug)
	    resultsNames.add("EltaBexResults64_d.exe");
	resultsNames.add("EltaBexResults64.exe");
	resultsNames.add("EltaBexResults.exe");

	// The first name that exists wins, so the order above sets preference: debug build, then
	// 64-bit, then the plain build.
	for (String behemothName : resultsNames) {
	    File f = new File(resultsLoc, behemothName);
	    if (f.exists()) {
		System.out.println("Results Loc: " + f.getAbsolutePath());
		return f.getAbsolutePath();
	    }
	}

	// We should never get here
	assert (false);
	// Reached when no candidate exists. Callers get null unless assertions are enabled, in which
	// case the assert fails first.
	return null;
    }


    /**
     * @param locKey One of the FDS_ location keys.
     */
    public static String getFDSLoc(String locKey, boolean getDefaultIfUnset)
    {
        // Uses the same fixed revision as fdsKey, so reads line up with s_fdsLocPrefs defaults.
        return getFDSLoc("2019.1.0501", locKey, getDefaultIfUnset);
    }

    public static String getFDSLoc(String pyroRevision, String locKey,
				   boolean getDefaultIfUnset)
    {
	// The stored key combines revision, bitness and location key, e.g.
	// "EltaBex_2019.1.0501.FDS.64.location" for FDS_SINGLE on a 64-bit runtime.
	String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
	String value = instance().getString(key, null);
	if (value == null && getDefaultIfUnset) {
	    // Only keys built with the fixed revision have an entry here. Any other revision yields
	    // null, which trips the assert when assertions are enabled.
	    value = s_fdsLocPrefs.get(key);
	    assert (value != null);
	}
	return value;
    }


    /**
     * Save the value through TeciProps.
     */
    public static void setFDSLoc(String locKey, String value)
    {
	// Writes under the fixed revision, matching what the one-argument getFDSLoc reads.
	setFDSLoc("2019.1.0501", locKey, value);
    }

    /**
     * @param locKey The runtime type.
     * @param value The absolute path to the location in question.
     */
    public static void setFDSLoc(String pyroRevision, String locKey, String value)
    {
	String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
	// A null value, or one equal to the built-in default, removes the key so later reads fall back
	// to the default. For a revision other than the fixed one there is no default, so any non-null
	// value is stored.
	if (value != null && !value.equals(s_fdsLocPrefs.get(key))) {
	    instance().set(key, value);
	} else {
	    // All we'd be doing is setting it to the default thing, let's not
	    // bother.
	    instance().remove(key);
	}
    }

    /**
     * Fixed revision, used when building the default-location map.
     */
    private static String fdsKey(String key, boolean is64Bit) 
    { return fdsKey("2019.1.0501", key, is64Bit); }

    private static String fdsKey(String pyroRevision, String fdsKey, boolean is64Bit) 
    {
	String bit = is64Bit ? "64" : "32";
	// Changing this format orphans every location already saved under the old keys and breaks the
	// match with s_fdsLocPrefs.
	String key = "EltaBex_" + pyroRevision + ".FDS." + bit + "." + fdsKey; 
	return key;
    }




}
