/*
 * Interprets automation scripts line by line: runScript loads settings and custom command classes,
 * and runScriptInternal picks a mode from its first argument (CSV data file, zip bundle, SQL
 * select, or plain scripts with an optional iteration count and key=value settings). Each script
 * then goes to processScript, which routes every line through processLine and processNonBlankLine.
 * Commands are dispatched by reflection to classes found in the custom folders, while Begin, Catch
 * and End are handled here through a stack of recovery states; lines can also be collected into a
 * block command or turned into manual test prompts shown in a shared dialog. Parameters live in a
 * Properties object, merges build a new one, and {Name} placeholders in each line are substituted
 * from it before the line runs. Reports go to the ScriptRunnerInterface given at construction, and
 * child runners for called scripts report through their parent, which adds its own line offset.
 */
package sytaro;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Implements ManualResponseInterface so the shared manual test dialog can send pass, fail and
 * fail-all answers back through the handle...Response methods, which set the static result that
 * manualTest polls.
 */
public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface {
	/**
	 * Values of manualTestResult; NONE means no answer yet and keeps manualTest polling.
	 */
	private static final int MANUAL_TEST_RESULT_NONE = 0;
	private static final int MANUAL_TEST_RESULT_PASSED = 1;
	private static final int MANUAL_TEST_RESULT_FAILED = 2;
	private static final int RUN_TIME_LIMIT = 10*60*1000; // 10 minutes
	private static String defaultImageFolder = "images";
	private static String licensePropertiesFile = "settings/license.properties";
	private static String parameterPropertiesFile = "settings/parameter.properties";
	private static String manualTestPropertiesFile = "settings/manualtest.properties";
	private static String lockFile = "lock";
	private static String customFolder = "custom";
	private static String seleniumFolder = "bin/selenium";
	private static List<String> customClasses = null;
	/**
	 * Comparator codes used by compare; the comparators array holds them in the same order as
	 * comparatorStrings.
	 */
	private static final int COMP_EQ = 0;
	private static final int COMP_NOT_EQ = 1;
	private static final int COMP_GREATER = 2;
	private static final int COMP_LESS = 3;
	private static final int COMP_GREATER_EQ = 4;
	private static final int COMP_LESS_EQ = 5;
	/**
	 * Two-character operators come first so that isValid splits "a>=3" on ">=" and not on "=",
	 * which would give the sides "a>" and "3".
	 */
	private static final String[] comparatorStrings = { "!=", ">=", "<=", "=", ">", "<" };
	private static final int[] comparators = { COMP_NOT_EQ, COMP_GREATER_EQ, COMP_LESS_EQ, COMP_EQ, COMP_GREATER,
		COMP_LESS };
	private static final String[] imageExtensionStrings = { ".png", ".gif", ".jpg" };
	private VizionEngine vizionEngine = new VizionEngine();
	/**
	 * These static fields are shared by every runner in the process, children included: the
	 * recognition engine, web driver, Robot and license state.
	 */
	private static Object recognitionEngine = null;
	private static Object webDriver = null;
	private static Robot robot = null;
	private static String licenseKey = null;
	private static boolean validLicense = false;
	private static long scriptStartTime = 0;
	private String workingDirectory = null;
	private Properties parameters = new Properties();
	private int stepDelay = 0;
	private boolean stopIfFailed = true;
	private ScriptRunnerInterface runner;
	private boolean stop = false;
	private boolean done = false;
	private int iterations = 100000;
	/**
	 * One dialog and one result serve all runners; manualTestFailAll, once set by a Fail All
	 * answer, makes every later manual test fail until runScript returns.
	 */
	private static ManualTestDialog manualTestDialog = null;
	private static int manualTestResult = MANUAL_TEST_RESULT_NONE;
	private static boolean manualTestFailAll = false;
	/**
	 * Text from the last manual test or command, appended in italics to the next step report and
	 * then cleared.
	 */
	private String commandResultText = null;
	private boolean manualRecovery = false;
	/**
	 * One entry per open Begin block; the top entry holds the recovery state read by processLine,
	 * processScript and the Catch and End handling.
	 */
	private Stack<BeginCommand> beginCommandStack = new Stack<BeginCommand>();
	/**
	 * While non-null, shouldProcessNextLine hands script lines to this command instead of running
	 * them; commandLevel counts the nesting of begin and end commands inside it.
	 */
	private Command blockCommand = null;
	private int commandLevel = 0;
	private boolean manualRun = false;
	/**
	 * Runners currently running called scripts; setStop forwards to them, and each caller removes
	 * its child once the run ends.
	 */
	private List<ScriptRunner> childScriptRunners = new ArrayList<ScriptRunner>();
	private int mouseClickDelay = 200;
	private int mouseDoubleClickDelay = 200;
	private int mousePressReleaseDelay = 50;
	private static String remoteReport = null;
	/**
	 * Script name whose start, completion, failure and stop events are swallowed while a child
	 * runs code under that same name.
	 */
	private String disableScriptStatus = null;
	private static Properties licenseProperties = null;
	private static Properties parameterProperties = null;
	/**
	 * Added to every non-negative line number reported, so a child started at a parent line
	 * reports positions in the parent's numbering.
	 */
	private int startLineNo = 0;
	private BufferedImage latestCapture = null;
	/**
	 * Command names that open and close custom blocks, collected from custom classes and handed on
	 * to children.
	 */
	private static CommandList beginCommands = null;
	private static CommandList endCommands = null;
	private String currentScriptFilename = null;
	private int currentLineNo = 0;
	private BufferedImage screenshot = null;
	private static Locations locations = new Locations();
	private static boolean lastScriptFailed = false;
	/**
	 * Files and custom class names met in executed lines, reported later by getUsedFilenames and
	 * getUsedClasspaths.
	 */
	private List<String> usedFilenames = new ArrayList<String>();
	private List<String> usedClasspaths = new ArrayList<String>();
	private List<File> loadedLibraries = new ArrayList<File>();

	public ScriptRunner() {
		initiateRunner(null);
	}

	public ScriptRunner(ScriptRunnerInterface runner) {
		initiateRunner(runner);
	}

	/**
	 * The runner is assigned first so that an error while creating the Robot can already be
	 * forwarded; on such an error the static robot keeps its previous value.
	 */
	private void initiateRunner(ScriptRunnerInterface runner) {
		this.runner = runner;
		try {
			robot = new Robot();
		} catch (Exception e) {
			errorLogMessage("", "Script runner failed: " + e.getMessage(), -1);
		}
	}

	public boolean runScript(String scriptFilepath) {
		String[] args = { scriptFilepath };
		return runScript(args);
	}

	public boolean runScript(String scriptFilepath, String parameters) {
		String[] args = { scriptFilepath, parameters };
		return runScript(args);
	}

	/**
	 * Entry point for command-line style arguments; manualTestFailAll is cleared afterwards so a
	 * Fail All answer only affects the run in which it was given.
	 */
	public boolean runScript(String[] args) {
		prepareRunScript();
		boolean status = runScriptInternal(args);
		manualTestFailAll = false;
		return status;
	}

	/**
	 * Order matters: properties are loaded before loadCustomClasses because addRootFolder and
	 * getCurrentDir read parameterProperties, and custom classes must be known before their
	 * startScript hooks are called. Since customClasses is static, classes are loaded once per
	 * process.
	 */
	private void prepareRunScript() {
		loadProperties();
		scriptStartTime = System.currentTimeMillis();
		if (customClasses == null)
			customClasses = loadCustomClasses();
		childScriptRunners = new ArrayList<ScriptRunner>();
		VizionEngine.resetLastPosition();
		callAllStartScript();
	}

	/**
	 * A key set through setLicenseKey wins over the license_key property; validLicense ends true
	 * only when the key parses and has not expired.
	 */
	private void validateLicenseKey() {
		validLicense = false;
		if (licenseKey == null) {
			licenseKey = licenseProperties.getProperty("license_key");
		}
		if (licenseKey != null) {
			validLicense = (checkLicenseKey(licenseKey) != null);
		}
	}

	/**
	 * Each Properties object is created before its file is opened, so a missing or unreadable file
	 * leaves an empty set rather than the previous contents, and later putAll calls still work.
	 */
	public void loadProperties() {
		// Load parameter properties
		try {
			parameterProperties = new Properties();
			FileInputStream in = new FileInputStream(parameterPropertiesFile);
			parameterProperties.load(in);
			in.close();
		} catch (Exception e) {
		}
		// Load license properties
		try {
			licenseProperties = new Properties();
			FileInputStream in = new FileInputStream(licensePropertiesFile);
			licenseProperties.load(in);
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the expiration date text for a key that parses and has not expired, and null in
	 * every other case.
	 */
	private String checkLicenseKey(String licenseKeyString) {
		LicenseKey licenseKey = new LicenseKey();
		if (licenseKey.parseLicenseKey(licenseKeyString)) {
			if (licenseKey.hasExipred()) {
				return null;
			} else {
				return licenseKey.getExpirationDate();
			}
		} else {
			return null;
		}
	}

	/**
	 * Chooses a mode from args[0]: a .csv data file, a .eye bundle, SQL text starting with "select
	 * ", or otherwise an optional iteration count followed by settings and script paths. Per-run
	 * state is reset first. Example: the arguments "3", "user=x", "login.txt" run login.txt three
	 * times with Iteration 1 to 3 and the parameter user=x.
	 */
	public boolean runScriptInternal(String[] args) {
		validateLicenseKey();
		beginCommandStack = new Stack<BeginCommand>();
		blockCommand = null;
		commandLevel = 0;
		usedFilenames = new ArrayList<String>();
		usedClasspaths = new ArrayList<String>();
		// ImageFolder only gets its default when nothing, such as a parent runner, has set it
		// already.
		if (getParameter("ImageFolder") == null) {
			setParameter("ImageFolder", defaultImageFolder);
		}
		try {
			// Handle script filename
			if (args.length == 0) {
				errorLogMessage("", "Missing script filename. "
						+ "Usage: JAutomate [NoIterations] [Parameters] [ParameterFile.csv] [BundleFile.zip] ScriptFilePath ScriptFilePath2 ...",
						-1);
				scriptFailed(null);
				return false;
			}
			// Defaults are one iteration and scripts starting at args[0]; an integer first
			// argument changes both.
			int noIterations = 1;
			int firstScriptNo = 0;
			// Data mode: each CSV row runs every script in args[1] onwards once, with Iteration
			// counting rows from 1.
			if (isData(args[0])) {
				executionLogMessage("", "Data file: " + args[0], -1);
				CSVReader csvReader = new CSVReader(addRootFolder(args[0]));
				int iteration = 0;
				while (csvReader.hasNext()) {
					setParameter("Iteration", "" + (++iteration));
					Properties csvParameters = null;
					try {
						csvParameters = csvReader.next();
					} catch (Exception ex) {
						executionLogMessage("", "Not the same number of columns as the header", -1);
						scriptFailed(null);
						return false;
					}
					// Merge parameters with the data row winning
					Properties newParameters = new Properties();
					// Precedence, lowest to highest: current parameters, the parameter properties
					// file, then the row; a new object is built so a Properties instance obtained
					// earlier is not changed.
					newParameters.putAll(parameters);
					newParameters.putAll(parameterProperties);
					newParameters.putAll(csvParameters);
					this.parameters = newParameters;
					// Loop through scripts
					for (int scriptNo = 1; scriptNo < args.length; scriptNo++) {
						String scriptFilename = addRootFolder(args[scriptNo]);
						setParameter("ScriptFolder", getPath(scriptFilename));
						// Open the file
						FileInputStream fstream = new FileInputStream(scriptFilename);
						// Convert our input stream to a BufferedReader
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						// The first failing script ends the whole data run with false; later rows
						// and scripts are not run.
						if (!processScript(br, scriptFilename)) {
							return false;
						}
					}
				}
				return true;
			} else if (isBundle(args[0])) {
				executionLogMessage("", "Bundle file: " + args[0], -1);
				String mainScript = importBundle(new File(args[0]));
				if (mainScript != null) {
					customClasses = loadCustomClasses();
					String scriptFilename = addRootFolder(mainScript);
					setParameter("ScriptFolder", getPath(scriptFilename));
					// Open the file
					FileInputStream fstream = new FileInputStream(scriptFilename);
					// Convert our input stream to a BufferedReader
					DataInputStream in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					if (!processScript(br, scriptFilename)) {
						return false;
					}
					return true;
				} else {
					executionLogMessage("", "No script to run in bundle file", -1);
					return true;
				}
			} else if (args[0].toLowerCase().startsWith("select ")) {
				executionLogMessage("", "SQL select: " + args[0], -1);
				String databaseDriverJar = parameters.getProperty("DatabaseDriverJar",
						"mysql-connector-java-5.1.23-bin.jar");
				String databaseDriverClass = parameters.getProperty("DatabaseDriverClass",
						"com.mysql.jdbc.Driver");
				String databaseConnection = parameters.getProperty("DatabaseConnection",
						"jdbc:mysql://localhost/sakila?user=root&password=password");
				String table = executeSql(databaseDriverJar, databaseDriverClass, databaseConnection,
						args[0], "", -1);
				if (table != null) {
					CSVReader csvReader = new CSVReader(new StringReader(table));
					int iteration = 0;
					while (csvReader.hasNext()) {
						setParameter("Iteration", "" + (++iteration));
						Properties csvParameters = csvReader.next();
						// Merge parameters with the data row winning
						Properties newParameters = new Properties();
						newParameters.putAll(parameters);
						newParameters.putAll(parameterProperties);
						newParameters.putAll(csvParameters);
						this.parameters = newParameters;
						// Loop through scripts
						for (int scriptNo = 1; scriptNo < args.length; scriptNo++) {
							String scriptFilename = addRootFolder(args[scriptNo]);
							setParameter("ScriptFolder", getPath(scriptFilename));
							// Open the file
							FileInputStream fstream = new FileInputStream(scriptFilename);
							// Convert our input stream to a BufferedReader
							DataInputStream in = new DataInputStream(fstream);
							BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
							if (!processScript(br, scriptFilename)) {
								return false;
							}
						}
					}
				}
				return true;
			} else {
				// A leading integer such as "5" sets the iteration count; a negative value makes
				// the loop run zero times and the method return true.
				if (isIntString(args[0])) {
					noIterations = string2Int(args[0]);
					executionLogMessage("", "No iterations: " + noIterations, -1);
					firstScriptNo = 1;
				}
				for (int iteration = 0; iteration < noIterations; iteration++) {
					// Set iteration parameter to 1 if only one iteration and iteration number if
					// multiple iterations
					setParameter("Iteration", "" + (iteration + 1));
					if (noIterations > 1) {
						executionLogMessage("", "Iteration: " + (iteration + 1), -1);
					}
					// Every argument containing '=' is parsed as settings such as "a=1&b=2" and
					// merged over the parameter file; all settings apply before any script runs,
					// whatever their position among the arguments.
					Properties newParameters = new Properties();
					newParameters.putAll(parameters);
					newParameters.putAll(parameterProperties);
					for (int scriptNo = firstScriptNo; scriptNo < args.length; scriptNo++) {
						String parameter = args[scriptNo];
						if (parameter.indexOf('=') >= 0) {
							executionLogMessage("", "Script parameters: " + parameter, -1);
							Properties settingParameters = parseSettings(parameter);
							newParameters.putAll(settingParameters);
						}
					}
					this.parameters = newParameters;
					for (int scriptNo = firstScriptNo; scriptNo < args.length; scriptNo++) {
						String parameter = args[scriptNo];
						// The remaining arguments are script paths; "-r" and "-l" are passed over
						// here.
						if (parameter.indexOf('=') < 0 && !parameter.equals("-r")
								&& !parameter.equals("-l")) {
							String scriptFilename = addRootFolder(parameter);
							setParameter("ScriptFolder", getPath(scriptFilename));
							try {
								// Open the file
								FileInputStream fstream = new FileInputStream(scriptFilename);
								// Convert our input stream to a BufferedReader
								DataInputStream in = new DataInputStream(fstream);
								BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
								if (!processScript(br, scriptFilename)) {
									return false;
								}
							} catch (Exception e) {
								errorLogMessage(scriptFilename, "Script failed: " + getStackTrace(e), 0);
								scriptFailed(null);
								return false;
							}
						}
					}
				}
				return true;
			}
		} catch (Exception e) {
			// Any other exception, such as a missing script file in data or SQL mode, is reported
			// only as a failure of an unnamed script.
			scriptFailed(null);
			return false;
		}
	}

	public boolean runScript(String scriptFilename, String script, String params) {
		prepareRunScript();
		boolean status = runScriptInternal(scriptFilename, script, params);
		manualTestFailAll = false;
		return status;
	}

	/**
	 * Runs script text held in memory under scriptFilename, as used by callChildScript. params is
	 * either a .csv path, whose rows each rerun the whole text, or a settings string for
	 * parseSettings, where null adds nothing. Unlike the argument form, usedFilenames and
	 * usedClasspaths are not reset, so they keep growing across calls.
	 */
	public boolean runScriptInternal(String scriptFilename, String script, String params) {
		validateLicenseKey();
		beginCommandStack = new Stack<BeginCommand>();
		blockCommand = null;
		commandLevel = 0;
		if (getParameter("ImageFolder") == null) {
			setParameter("ImageFolder", defaultImageFolder);
		}
		// ScriptFolder is taken from the script name even though the text comes from memory, so
		// {ScriptFolder} in the script refers to that script's folder.
		setParameter("ScriptFolder", getPath(addRootFolder(scriptFilename)));
		try {
			if (params != null && isData(params)) {
				CSVReader csvReader = new CSVReader(addRootFolder(params));
				int iteration = 0;
				while (csvReader.hasNext()) {
					setParameter("Iteration", "" + (++iteration));
					Properties csvParameters = null;
					try {
						csvParameters = csvReader.next();
					} catch (Exception ex) {
						executionLogMessage("", "Not the same number of columns as the header", -1);
						scriptFailed(null);
						return false;
					}
					// Merge parameters with the data row winning
					Properties newParameters = new Properties();
					newParameters.putAll(parameters);
					newParameters.putAll(parameterProperties);
					newParameters.putAll(csvParameters);
					this.parameters = newParameters;
					// The text is read again from its bytes for each row because processScript
					// closes the reader it was given.
					InputStreamReader in = new InputStreamReader(
							new ByteArrayInputStream(script.getBytes("UTF-8")), "UTF-8");
					BufferedReader br = new BufferedReader(in);
					if (!processScript(br, scriptFilename)) {
						return false;
					}
				}
				return true;
			} else {
				Properties settingParameters = parseSettings(params);
				Properties newParameters = new Properties();
				newParameters.putAll(parameters);
				newParameters.putAll(parameterProperties);
				newParameters.putAll(settingParameters);
				this.parameters = newParameters;
				InputStreamReader in = new InputStreamReader(
						new ByteArrayInputStream(script.getBytes("UTF-8")), "UTF-8");
				BufferedReader br = new BufferedReader(in);
				return processScript(br, scriptFilename);
			}
		} catch (Exception e) {
			errorLogMessage(scriptFilename, "Script failed: " + getStackTrace(e), 0);
			scriptFailed(null);
			return false;
		}
	}

	/**
	 * Runs lines until the end, a stop or done. A failing line ends the script only when
	 * stopIfFailed is set, no stop is pending and the top Begin block, if any, is not in recovery
	 * state 2. Line numbers count every physical line from 1, blank and comment lines included, so
	 * reports match the file.
	 */
	private boolean processScript(BufferedReader br, String scriptFilename) {
		String strLine;
		scriptStarted(scriptFilename);
		usedFilenames.add(scriptFilename);
		int lineNo = 1;
		try {
			// Read File Line By Line
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim();
				// Lines taken into a block command are not executed here and only advance the
				// numbering.
				if (shouldProcessNextLine(scriptFilename, strLine, lineNo)) {
					if (!processLine(strLine, parameters, scriptFilename, lineNo)) {
						// A line that failed because of a stop is reported below as stopped.
						if (stopIfFailed && !stop) {
							// A failure inside a Begin block that is being recovered does not stop the script
							if (beginCommandStack.size() > 0) {
								BeginCommand beginCommand = beginCommandStack.peek();
								// processLine has already moved a failing block from state 1 to 2,
								// so a first failure inside a Begin block lets the script carry on
								// to its Catch or End.
								if (beginCommand.getRecoveryState() != 2) {
									scriptFailed(scriptFilename);
									br.close();
									return false;
								}
							} else {
								scriptFailed(scriptFilename);
								br.close();
								return false;
							}
						}
					}
				}
				if (stop) {
					scriptStopped(scriptFilename);
					br.close();
					return false;
				}
				// done ends the script as passed without a scriptCompleted report.
				if (done) {
					br.close();
					return true;
				}
				lineNo++;
			}
			// Close the input stream
			scriptCompleted(scriptFilename);
			br.close();
		} catch (IOException e) {
			errorLogMessage(scriptFilename,
					"Failed to read \"" + scriptFilename + "\": " + e.toString(), 0);
			scriptFailed(scriptFilename);
			try {
				br.close();
			} catch (IOException e1) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns false and hands the line to blockCommand while one is active, counting nesting with
	 * the shared begin and end command lists. At level 1, a closing command of a CustomCommand
	 * block is returned for normal execution instead of being collected. Example: at level 1 a
	 * nested begin command is stored at level 2, and its matching end is stored at level 1 again.
	 */
	private boolean shouldProcessNextLine(String scriptFilename, String strLine, int lineNo) {
		if (blockCommand != null) {
			// Only the first space-separated token is compared with the command lists.
			List<String> params = splitString(strLine.trim(), ' ');
			String command = params.get(0);
			if (commandLevel == 1 && endCommands.containsCommand(command)
					&& blockCommand instanceof CustomCommand) {
				return true;
			}
			if (beginCommands.containsCommand(command)) {
				increaseCommandLevel();
			} else if (endCommands.containsCommand(command)) {
				commandLevel--;
				if (commandLevel <= 0) {
					commandLevel = 0;
				}
			}
			// The level stored with the line is the one after counting that line's own begin or
			// end.
			blockCommand.addScriptLine(strLine, commandLevel);
			return false;
		}
		return true;
	}

	/**
	 * Runs script text as a child of the given line, reporting under the script currently being
	 * executed.
	 */
	public boolean callChildScript(int lineNo, int iteration, String script, Properties parameters) {
		return callChildScript(currentScriptFilename, lineNo, iteration, script, parameters);
	}

	/**
	 * The child's events arrive at this runner, whose disableScriptStatus equals the same
	 * filename, so the called text does not show up as a separate script start or completion. The
	 * child's parameters are merged back afterwards, so values it sets are visible here.
	 */
	private boolean callChildScript(String scriptFilename, int lineNo, int iteration, String script,
			Properties parameters) {
		ScriptRunner sr = createChildScriptRunner(lineNo);
		sr.setStopIfFailed(isStopIfFailed());
		if (parameters != null) {
			sr.setParameters(parameters);
		}
		// A positive iteration overrides the inherited Iteration value; zero keeps it.
		if (iteration > 0) {
			sr.setParameter("Iteration", "" + iteration);
		}
		this.disableScriptStatus = scriptFilename;
		boolean status = sr.runScriptInternal(scriptFilename, script, "");
		setParameters(sr.getParameters());
		if (!status) {
			this.disableScriptStatus = null;
			childScriptRunners.remove(sr);
			return false;
		} else {
			this.disableScriptStatus = null;
			childScriptRunners.remove(sr);
			return true;
		}
	}

	public void removeChildScriptRunner(ScriptRunner sr) {
		childScriptRunners.remove(sr);
	}

	/**
	 * Substitutes {Name} placeholders, skips blank and // lines, applies Begin block skipping,
	 * records used files, runs the line and reports the step with a screenshot when it fails.
	 * Exceptions become a logged failure of this line.
	 */
	private boolean processLine(String strLine, Properties parameters, String scriptFilename, int lineNo) {
		try {
			String strReplacedLine = replaceParameters(strLine, parameters);
			// Checked after substitution, so a line holding only a parameter that expands to
			// nothing is skipped as passed.
			if (strReplacedLine.length() <= 0) {
				return true;
			}
			if (strReplacedLine.startsWith("//")) {
				return true;
			}
			// State 2 (failed, waiting for Catch) and state 3 (no failure, skipping the Catch
			// section) pass over everything but End and Catch. Example: Begin, a failing Click,
			// Type, Catch: Type is skipped because the Click moved the block to state 2.
			if (beginCommandStack.size() > 0) {
				BeginCommand beginCommand = beginCommandStack.peek();
				if (beginCommand.getRecoveryState() == 2 || beginCommand.getRecoveryState() == 3) {
					if (!strReplacedLine.trim().equalsIgnoreCase("end")
							&& !strReplacedLine.trim().equalsIgnoreCase("catch")) {
						return true;
					}
				}
			}
			List<String> params = splitString(strReplacedLine, ' ');
			String command = params.get(0);
			// Any real command marks every open Begin block as having run something; End uses this
			// to turn an empty block into a manual test.
			if (beginCommandStack.size() > 0) {
				if (!command.trim().equalsIgnoreCase("end")
						&& !command.trim().equalsIgnoreCase("catch")) {
					for (BeginCommand beginCom : beginCommandStack) {
						beginCom.setHasExecutedCommand(true);
					}
				}
			}
			addCommandParameterFilenames(strReplacedLine, usedFilenames, usedClasspaths);
			// Process line
			boolean passed = processNonBlankLine(strLine, strReplacedLine, parameters, scriptFilename,
					lineNo);
			// Inside a Begin block a failure only moves a running block (state 1) to state 2;
			// outside one, a failed line with an image may be retried by a person when manual
			// recovery is on and this is not a manual run.
			if (beginCommandStack.size() > 0) {
				if (!passed) {
					BeginCommand beginCommand = beginCommandStack.peek();
					if (beginCommand.getRecoveryState() == 1) {
						beginCommand.setRecoveryState(2);
					}
				}
			} else {
				if (!passed && manualRecovery && !stop && !manualRun && !isManualCommand(command)
						&& commandLineContainsImage(strLine)) {
					String htmlCommand = commandToHtml(strLine);
					if (htmlCommand != null) {
						passed = manualTest(htmlCommand, scriptFilename, lineNo);
						if (passed && runner != null) {
							runner.recover(scriptFilename);
						}
					}
				}
			}
			// A failure captures the screen, but a screenshot left by the command through
			// setScreenshot takes precedence and is consumed, so it is used for one step only.
			BufferedImage capture = null;
			if (!passed) {
				capture = vizionEngine.createScreenCapture();
			}
			if (getScreenshot() != null) {
				capture = getScreenshot();
				setScreenshot(null);
			}
			// CurrentX and CurrentY expose the last position found by the engine to later lines.
			setParameter("CurrentX", int2String(VizionEngine.getLastX()));
			setParameter("CurrentY", int2String(VizionEngine.getLastY()));
			// Without a runner nothing is reported, and commandResultText is kept for a later
			// step.
			if (this.runner != null) {
				if (commandResultText != null) {
					strReplacedLine = strReplacedLine + " <br><i> "
							+ link2Tag(convertLinefeedsToHtmlBreaks(this.commandResultText)) + " </i>";
					commandResultText = null;
				}
				stepExecutionStatus(scriptFilename, strReplacedLine, lineNo, passed, capture);
			}
			return passed;
		} catch (Exception e) {
			errorLogMessage(scriptFilename, "Script failed: " + getStackTrace(e), lineNo);
			return false;
		}
	}

	/**
	 * Builds the HTML for the manual test dialog, or null when the manual test properties file
	 * cannot be read or has no entry for the lowercased command. The translated name is bold and
	 * followed by the parameters with placeholders replaced. The first image parameter that loads
	 * is drawn with a circle, saved as manual_test_dialog.png under the root folder and ends the
	 * text, so parameters after it are left out.
	 */
	private String commandToHtml(String commandLineStr) {
		// Open commands properties
		Properties manualTestProperties = new Properties();
		try {
			FileInputStream in = new FileInputStream(manualTestPropertiesFile);
			manualTestProperties.load(in);
			in.close();
		} catch (Exception e) {
			return null;
		}
		// Tokens keep their quotes here and are unquoted one by one below, so a quoted parameter
		// containing spaces stays one token.
		List<String> commandLine = splitString(commandLineStr.trim(), ' ', '"', '"', false, true,
				true);
		if (commandLine.size() == 0) {
			return null;
		}
		String command = commandLine.get(0);
		String possibleCommand = command.trim();
		String translatedCommand = manualTestProperties.getProperty(possibleCommand.toLowerCase());
		if (translatedCommand == null) {
			return null;
		}
		String line = "<b>" + translatedCommand + "</b>";
		for (int parameterNo = 1; parameterNo < commandLine.size(); parameterNo++) {
			line += " ";
			String parameter = commandLine.get(parameterNo);
			String trimmedParameter = unquote(parameter.trim()).trim();
			if (isImage(trimmedParameter)) {
				String filepath = replaceParameters(trimmedParameter, parameters);
				String imageFilename = "manual_test_dialog.png";
				BufferedImage image = loadImage(filepath);
				if (image != null) {
					line += "<br/><img src=\"" + imageFilename + "\"/>";
					// The drawing receives the tokens without their quotes.
					List<String> trimmedCommandLine = splitString(commandLineStr.trim(), ' ', '"', '"',
							false, false, true);
					ScriptLogger.drawCircle(trimmedCommandLine, image);
					saveImage(image, addRootFolder(imageFilename));
					return line;
				}
			} else {
				String replacedTrimmedParameter = replaceParameters(trimmedParameter, parameters);
				line += replacedTrimmedParameter;
			}
		}
		return line;
	}

	/**
	 * True when any parameter after the command names an image file; the command token itself is
	 * not tested.
	 */
	private boolean commandLineContainsImage(String commandLineStr) {
		List<String> commandLine = splitString(commandLineStr.trim(), ' ', '"', '"', false, true,
				true);
		if (commandLine.size() == 0) {
			return false;
		}
		for (int parameterNo = 1; parameterNo < commandLine.size(); parameterNo++) {
			String parameter = commandLine.get(parameterNo);
			String trimmedParameter = unquote(parameter.trim()).trim();
			if (isImage(trimmedParameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test for widget files; such lines go straight to a custom class in processNonBlankLine.
	 */
	private boolean commandLineContainsWidget(String commandLineStr) {
		List<String> commandLine = splitString(commandLineStr.trim(), ' ', '"', '"', false, true,
				true);
		if (commandLine.size() == 0) {
			return false;
		}
		for (int parameterNo = 1; parameterNo < commandLine.size(); parameterNo++) {
			String parameter = commandLine.get(parameterNo);
			String trimmedParameter = unquote(parameter.trim()).trim();
			if (isWidget(trimmedParameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the custom class matching the command name and every parameter naming an image,
	 * widget, data or script file, as written in the substituted line. Entries may repeat; the
	 * getUsed methods remove duplicates.
	 */
	private void addCommandParameterFilenames(String commandLineStr, List<String> filenames,
			List<String> classpaths) {
		List<String> commandLine = splitString(commandLineStr.trim(), ' ', '"', '"', false, true,
				true);
		if (commandLine.size() == 0) {
			return;
		}
		for (int parameterNo = 0; parameterNo < commandLine.size(); parameterNo++) {
			if (parameterNo == 0) {
				String command = commandLine.get(0);
				for (String classPath : customClasses) {
					String className = classNameFromClassPath(classPath);
					if (className.equalsIgnoreCase(command)) {
						classpaths.add(classPath);
					}
				}
			} else {
				String parameter = commandLine.get(parameterNo);
				String trimmedParameter = unquote(parameter.trim()).trim();
				if (isImage(trimmedParameter) || isWidget(trimmedParameter) || isData(trimmedParameter)
						|| isScript(trimmedParameter)) {
					filenames.add(trimmedParameter);
				}
			}
		}
	}

	/**
	 * Strips any number of surrounding quote pairs, so a word wrapped in two layers of quotes
	 * comes back bare; a lone quote character stays because at least two characters are needed.
	 */
	private static String unquote(String text) {
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			return unquote(text.substring(1, text.length() - 1));
		} else {
			return text;
		}
	}

	/**
	 * Refuses to overwrite an existing read-only file and reports any write error as false.
	 */
	private boolean saveImage(BufferedImage image, String filepath) {
		try {
			File file = new File(filepath);
			if (file.exists() && !file.canWrite()) {
				return false;
			}
			ImageIO.write(image, "png", file);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Executes one non-blank line. Lines with a widget parameter go straight to the matching
	 * custom class, bypassing manual run and Begin handling, and fail without an error message
	 * when no class matches. Otherwise Begin, Catch and End are handled here and every other
	 * command is looked up among the custom classes by simple class name, ignoring case.
	 */
	private boolean processNonBlankLine(String strLine, String strReplacedLine, Properties parameters,
			String scriptFilename, int lineNo) {
		currentScriptFilename = scriptFilename;
		currentLineNo = lineNo;
		// stepDelay pauses before every line, slowing whole scripts evenly.
		if (stepDelay > 0) {
			robot.delay(stepDelay);
		}
		// Both the raw and the substituted line are split with quotes removed; custom commands
		// receive both, so they can see placeholders as written.
		List<String> commandNonReplacedLine = splitString(strLine, ' ', '"', '"', false, false,
				true);
		List<String> commandLine = splitString(strReplacedLine, ' ', '"', '"', false, false,
				true);
		if (commandLine.size() > 0) {
			String command = commandLine.get(0);
			if (commandLineContainsWidget(strReplacedLine)) {
				for (String classPath : customClasses) {
					String className = classNameFromClassPath(classPath);
					if (className.equalsIgnoreCase(command)) {
						// The arrays drop the command token, so "Click a.png" gives params
						// {"a.png"}. The raw and substituted arrays can differ in length when a
						// placeholder expands to several words.
						String[] params = new String[commandLine.size() - 1];
						String[] paramsNonReplaced = new String[commandNonReplacedLine.size() - 1];
						for (int i = 1; i < commandLine.size(); i++) {
							params[i - 1] = commandLine.get(i);
						}
						for (int i = 1; i < commandNonReplacedLine.size(); i++) {
							paramsNonReplaced[i - 1] = commandNonReplacedLine.get(i);
						}
						// The snapshot lets logPropertyDiffs log every key the command added or
						// changed, whether it passes or fails.
						Properties oldParameters = new Properties();
						copyProperties(parameters, oldParameters);
						if (callCommand(classPath, params, paramsNonReplaced, parameters)) {
							logPropertyDiffs(parameters, oldParameters, scriptFilename, lineNo);
							return true;
						} else {
							errorLogMessage(scriptFilename, className + " failed", lineNo);
							logPropertyDiffs(parameters, oldParameters, scriptFilename, lineNo);
							return false;
						}
					}
				}
				return false;
			} else {
				// End lines are logged after their block has been resolved, so they are not logged
				// here as well.
				if (!("end".equalsIgnoreCase(command) || endCommands.containsCommand(command))) {
					executionLogMessage(scriptFilename, strLine, lineNo);
				}
				// In a manual run nothing is automated: inside a Begin block commands pass
				// untouched, outside one they become manual test prompts when the command has a
				// translation, and lines without one pass. Call commands outside a block and the
				// manual commands reach the final return true.
				if (manualRun) {
					if (!isManualCommand(command)) {
						if (!isCallCommand(command)) {
							if (beginCommandStack.size() > 0) {
								return true;
							} else {
								String htmlCommand = commandToHtml(strLine);
								if (htmlCommand != null) {
									boolean passed = manualTest(htmlCommand, scriptFilename, lineNo);
									if (passed && runner != null) {
										runner.recover(scriptFilename);
									}
									return passed;
								} else {
									return true;
								}
							}
						} else {
							if (beginCommandStack.size() > 0) {
								return true;
							}
						}
					}
				} else {
					// Begin needs at least one parameter. Each parameter is stored as
					// StepParameterN and joined without separators into the dialog instruction,
					// images as img tags. Example: "Begin Check logo.png" gives
					// StepParameter1=Check, StepParameter2=logo.png and the instruction "Check<img
					// src='logo.png'/>". The block starts in state 1, running.
					if ("begin".equalsIgnoreCase(command)) {
						if (commandLine.size() < 2) {
							errorLogMessage(scriptFilename,
									"Missing parameter in Begin command. Usage: "
											+ "Begin Instruction [Instruction|Image]",
									lineNo);
							return false;
						}
						StringBuffer instruction = new StringBuffer();
						for (int i = 1; i < commandLine.size(); i++) {
							String param = commandLine.get(i);
							parameters.put("StepParameter" + i, param);
							if (isImage(param)) {
								instruction
										.append("<img src='" + param + "'/>");
							} else {
								instruction.append(param);
							}
						}
						BeginCommand beginCommand = new BeginCommand(strReplacedLine,
								instruction.toString(), 1);
						beginCommandStack.push(beginCommand);
						return true;
					} else if ("catch".equalsIgnoreCase(command)) {
						if (beginCommandStack.size() > 0) {
							BeginCommand beginCommand = beginCommandStack.peek();
							if (beginCommand.getRecoveryState() == 2) {
								beginCommand.setRecoveryState(1);
								if (this.runner != null) {
									runner.recover(scriptFilename);
								}
							} else {
								beginCommand.setRecoveryState(3);
							}
						}
					} else if ("end".equalsIgnoreCase(command)) {
						// End pops the block. A manual test with the block's instruction is shown,
						// and decides the result, when the block failed with manual recovery on or
						// when no command ran inside it. Otherwise a block still in state 2,
						// failed with no Catch, fails the End line; a block that reached Catch
						// after failing is back in state 1 and passes.
						if (beginCommandStack.size() > 0) {
							BeginCommand beginCommand = beginCommandStack.pop();
							if (beginCommand.getRecoveryState() == 2
									&& manualRecovery || manualRun
									|| !beginCommand.isHasExecutedCommand()) {
								if (beginCommand.getRecoveryState() == 2) {
									if (this.runner != null) {
										runner.recover(scriptFilename);
									}
								}
								boolean passed = manualTest(beginCommand.getBeginInstruction(),
										scriptFilename, lineNo);
								beginCommand.setRecoveryState(0);
								executionLogMessage(scriptFilename, strLine, lineNo);
								return passed;
							} else {
								if (beginCommand.getRecoveryState() == 2) {
									beginCommand.setRecoveryState(0);
									executionLogMessage(scriptFilename, strLine, lineNo);
									return false;
								} else {
									beginCommand.setRecoveryState(0);
									executionLogMessage(scriptFilename, strLine, lineNo);
									return true;
								}
							}
						} else {
							executionLogMessage(scriptFilename, strLine, lineNo);
						}
					} else {
						// Other commands
						for (String classPath : customClasses) {
							String className = classNameFromClassPath(classPath);
							if (className.equalsIgnoreCase(command)) {
								String[] params = new String[commandLine.size() - 1];
								String[] paramsNonReplaced = new String[commandNonReplacedLine.size() - 1];
								for (int i = 1; i < commandLine.size(); i++) {
									params[i - 1] = commandLine.get(i);
								}
								for (int i = 1; i < commandNonReplacedLine.size(); i++) {
									paramsNonReplaced[i - 1] = commandNonReplacedLine.get(i);
								}
								Properties oldParameters = new Properties();
								copyProperties(parameters, oldParameters);
								if (callCommand(classPath, params, paramsNonReplaced, parameters)) {
									// Closing commands of custom blocks are logged only after they
									// succeed, matching the skipped logging above.
									if (endCommands.containsCommand(command)) {
										executionLogMessage(scriptFilename, strLine, lineNo);
									}
									logPropertyDiffs(parameters, oldParameters, scriptFilename, lineNo);
									return true;
								} else {
									errorLogMessage(scriptFilename, className + " failed", lineNo);
									logPropertyDiffs(parameters, oldParameters, scriptFilename, lineNo);
									return false;
								}
							}
						}
						// Reached when no custom class name matches the command.
						errorLogMessage(scriptFilename, "Unknown command: " + command, lineNo);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Positive steps scroll toward the user and negative ones away, as Robot.mouseWheel defines.
	 */
	public void mouseScroll(int steps) {
		robot.mouseWheel(steps);
	}

	/**
	 * Simple class name after the last dot, e.g. custom.web.Open gives Open; a name without dots
	 * is returned whole.
	 */
	private static String classNameFromClassPath(String classPath) {
		int lastIndex = classPath.lastIndexOf('.');
		if (lastIndex < 0) {
			return classPath;
		} else {
			return classPath.substring(lastIndex + 1);
		}
	}

	/**
	 * Snapshot of keys and values taken before a custom command runs, compared afterwards by
	 * logPropertyDiffs.
	 */
	private static void copyProperties(Properties src_prop, Properties dest_prop) {
		Enumeration<?> propertyNames = src_prop.propertyNames();
		while (propertyNames.hasMoreElements()) {
			Object key = propertyNames.nextElement();
			dest_prop.put(key, src_prop.get(key));
		}
	}

	/**
	 * Logs key = "value" for each key that is new or whose value changed; removed keys are not
	 * reported. Example: old {A=1}, new {A=2, B=x} logs A = "2" and B = "x".
	 */
	private void logPropertyDiffs(Properties newProp, Properties oldProp, String scriptFilename,
			int lineNo) {
		Enumeration<?> propertyNames = newProp.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = (String) propertyNames.nextElement();
			if (!oldProp.containsKey(key)) {
				String value = newProp.getProperty(key);
				executionLogMessage(scriptFilename, key + " = \"" + value + "\"", lineNo);
			} else {
				String oldValue = oldProp.getProperty(key, "");
				String newValue = newProp.getProperty(key, "");
				if (!oldValue.equals(newValue)) {
					String value = newProp.getProperty(key);
					executionLogMessage(scriptFilename, key + " = \"" + value + "\"", lineNo);
				}
			}
		}
	}

	/**
	 * Text framed by the three-character markers tested below has them stripped and the middle
	 * passed to Crypto.decrypt; any other text is returned unchanged, so plain values work
	 * wherever encrypted ones are accepted.
	 */
	public String decrypt(String text) {
		if (text.startsWith("007") && text.endsWith("700")) {
			String encryptedText = text.substring(3, text.length() - 3);
			return Crypto.decrypt("verifyme", encryptedText);
		}
		return text;
	}

	/**
	 * Left click, a pause of the double-click delay, then a right click.
	 */
	public void mouseLeftRightClick() {
		mouseLeftClick();
		sleep(getMouseDoubleClickDelay());
		mouseRightClick();
	}

	/**
	 * BUTTON3 is the right button and BUTTON2 the middle one in AWT; each click holds the button
	 * for mousePressReleaseDelay milliseconds, 50 by default.
	 */
	public void mouseRightClick() {
		robot.mousePress(InputEvent.BUTTON3_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON3_MASK);
	}

	public void mouseMiddleClick() {
		robot.mousePress(InputEvent.BUTTON2_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON2_MASK);
	}

	/**
	 * Two left clicks separated by mouseDoubleClickDelay; with the defaults 50 + 200 + 50 the
	 * sequence takes about 300 ms.
	 */
	public void mouseDoubleClick() {
		robot.mousePress(InputEvent.BUTTON1_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
		sleep(getMouseDoubleClickDelay());
		robot.mousePress(InputEvent.BUTTON1_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
	}

	/**
	 * Three left clicks with the same timing, about 550 ms with the default delays.
	 */
	public void mouseTripleClick() {
		robot.mousePress(InputEvent.BUTTON1_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
		sleep(getMouseDoubleClickDelay());
		robot.mousePress(InputEvent.BUTTON1_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
		sleep(getMouseDoubleClickDelay());
		robot.mousePress(InputEvent.BUTTON1_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
	}

	public void mouseLeftClick() {
		robot.mousePress(InputEvent.BUTTON1_MASK);
		sleep(getMousePressReleaseDelay());
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
	}

	/**
	 * Press without release leaves the button held until mouseLeftRelease, for example around a
	 * pointer move.
	 */
	public void mouseLeftPress() {
		robot.mousePress(InputEvent.BUTTON1_MASK);
	}

	public void mouseLeftRelease() {
		robot.mouseRelease(InputEvent.BUTTON1_MASK);
	}

	public void mouseMiddlePress() {
		robot.mousePress(InputEvent.BUTTON2_MASK);
	}

	public void mouseMiddleRelease() {
		robot.mouseRelease(InputEvent.BUTTON2_MASK);
	}

	public void mouseRightPress() {
		robot.mousePress(InputEvent.BUTTON3_MASK);
	}

	public void mouseRightRelease() {
		robot.mouseRelease(InputEvent.BUTTON3_MASK);
	}

	@SuppressWarnings("unused")
	private String extractUrlFromLink(String link) {
		int start = link.indexOf("href='");
		int end = link.indexOf("'>");
		if (start >= 0 && end > 0) {
			return link.substring(start + 6, end);
		}
		return null;
	}

	/**
	 * Waits in one-second sleeps and checks stop between them, so a stop takes effect within about
	 * a second. The time is rounded up to whole seconds: 2500 ms sleeps 1000, 1000 and another
	 * 1000, 3000 ms in all. Zero or negative waits return at once, and a stop already set ends the
	 * wait before any sleep.
	 */
	public void wait(int noMilliSeconds) {
		if (noMilliSeconds > 0) {
			int remaining = noMilliSeconds;
			while (!stop) {
				try {
					if (remaining <= 1000) {
						sleep(1000);
						return;
					} else {
						remaining -= 1000;
						sleep(1000);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Plain split on one character that keeps empty pieces: "a&&b" gives "a", "" and "b", and an
	 * empty string gives one empty piece.
	 */
	private static List<String> splitString(String s, char delimiter) {
		List<String> v = new ArrayList<String>();
		StringBuffer b = new StringBuffer();
		char nextChar;
		for (int i = 0; i < s.length(); i++) {
			nextChar = s.charAt(i);
			if (nextChar == delimiter) {
				v.add(b.toString());
				b = new StringBuffer();
			} else {
				b.append(nextChar);
			}
		}
		// Upload last substring
		v.add(b.toString());
		return v;
	}

	private static int string2Int(String s) {
		return string2Int(s, 0);
	}

	/**
	 * A leading '+' is removed before parsing; text that still fails to parse gives otherwise, and
	 * an empty string gives 0.
	 */
	private static int string2Int(String s, int otherwise) {
		String text = s.trim();
		if (s.length() == 0) {
			return 0;
		}
		char c = text.charAt(0);
		if (c == '+') {
			text = text.substring(1);
		}
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return otherwise;
		}
	}

	/**
	 * Accepts an optional sign followed by digits: "12", "-3" and "+7" pass, "1.5" and "a1" fail.
	 * The empty string also passes because the loop never runs.
	 */
	private static boolean isIntString(String s) {
		char c;
		String text = s.trim();
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (i == 0) {
				if (!(Character.isDigit(c) || c == '-' || c == '+'))
					return false;
			} else {
				if (!Character.isDigit(c))
					return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private static boolean isRelativeIntString(String s) {
		char c;
		String text = s.trim();
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (i == 0) {
				if (!(c == '-' || c == '+'))
					return false;
			} else {
				if (!Character.isDigit(c))
					return false;
			}
		}
		return true;
	}

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed,
			BufferedImage capture) {
		int actualLineNo = lineNo;
		if (actualLineNo >= 0) {
			actualLineNo += startLineNo;
		}
		if (this.runner != null) {
			runner.stepExecutionStatus(scriptFilename, message, actualLineNo, passed, capture);
		}
	}

	public void recover(String scriptFilename) {
		if (this.runner != null) {
			runner.recover(scriptFilename);
		}
	}

	/**
	 * Same offset rule as stepExecutionStatus; without a runner the message is dropped.
	 */
	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		int actualLineNo = lineNo;
		if (actualLineNo >= 0) {
			actualLineNo += startLineNo;
		}
		if (this.runner != null) {
			runner.executionLogMessage(scriptFilename, message, actualLineNo);
		}
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		int actualLineNo = lineNo;
		if (actualLineNo >= 0) {
			actualLineNo += startLineNo;
		}
		if (this.runner != null) {
			runner.errorLogMessage(scriptFilename, message, actualLineNo);
		}
	}

	/**
	 * Events for disableScriptStatus are swallowed so a called script does not look like a new
	 * script run, and a null name is reported as a failure of an unnamed script. lastScriptFailed
	 * changes only when an event is passed on.
	 */
	public void scriptStarted(String scriptFilename) {
		if (this.runner != null) {
			if (scriptFilename == null) {
				runner.scriptFailed(null);
			} else {
				if (!scriptFilename.equals(disableScriptStatus)) {
					runner.scriptStarted(scriptFilename);
					lastScriptFailed = false;
				}
			}
		}
	}

	public void scriptCompleted(String scriptFilename) {
		if (this.runner != null) {
			if (scriptFilename == null) {
				runner.scriptFailed(null);
			} else {
				if (!scriptFilename.equals(disableScriptStatus)) {
					runner.scriptCompleted(scriptFilename);
					lastScriptFailed = false;
				}
			}
		}
	}

	/**
	 * Only this event sets lastScriptFailed to true; start, completion and stop clear it.
	 */
	public void scriptFailed(String scriptFilename) {
		if (this.runner != null) {
			if (scriptFilename == null) {
				runner.scriptFailed(null);
			} else {
				if (!scriptFilename.equals(disableScriptStatus)) {
					runner.scriptFailed(scriptFilename);
					lastScriptFailed = true;
				}
			}
		}
	}

	public void scriptStopped(String scriptFilename) {
		if (this.runner != null) {
			if (scriptFilename == null) {
				runner.scriptFailed(null);
			} else {
				if (!scriptFilename.equals(disableScriptStatus)) {
					runner.scriptStopped(scriptFilename);
					lastScriptFailed = false;
				}
			}
		}
	}

	/**
	 * Repeats replaceString until it returns the very same String object, which it does when
	 * nothing matched. At most 1000 rounds run, so a value that contains its own placeholder, such
	 * as A = "{A}x", stops after 1000 replacements instead of looping forever.
	 */
	private static String replaceAllStrings(String text, String from, String to) {
		String replaced;
		String notReplaced = text;
		for (int i = 0; i < 1000; i++) {
			replaced = replaceString(notReplaced, from, to);
			if (replaced == notReplaced) {
				return replaced;
			} else {
				notReplaced = replaced;
			}
		}
		return notReplaced;
	}

	/**
	 * Replaces the first occurrence only, passing the inclusive index of its last character.
	 * Example: "a{X}b" with from "{X}" gives fromPos 1 and toPos 3, so the result is a, then to,
	 * then b.
	 */
	private static String replaceString(String text, String from, String to) {
		int fromPos = text.indexOf(from);
		if (fromPos != -1) {
			int toPos;
			int len = from.length();
			toPos = fromPos + len - 1;
			return replaceString(text, to, fromPos, toPos);
		} else {
			return text;
		}
	}

	private static String replaceString(String text, String insert, int start, int end) {
		String firstPart = text.substring(0, start);
		String lastPart = "";
		if (text.length() > end + 1) {
			lastPart = text.substring(end + 1);
		}
		return firstPart + insert + lastPart;
	}

	/**
	 * The whole commandString is passed as a single program name, so it is not split into
	 * arguments; a working directory is used only when given and not blank. The process is started
	 * and not waited for.
	 */
	public static boolean start(String workingDirectory, String commandString) {
		try {
			ProcessBuilder pb = new ProcessBuilder(commandString);
			if (workingDirectory != null && !"".equals(workingDirectory.trim())) {
				pb.directory(new File(workingDirectory));
			}
			pb.start();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the file with the desktop's default application for its type.
	 */
	public static boolean startFile(String filename) {
		try {
			Desktop.getDesktop().open(new File(filename));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens the URL in the default browser; a malformed URI or missing desktop support returns
	 * false.
	 */
	public static boolean startWeb(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Overload that uses the protect characters also as the sub-protect pair.
	 */
	private static List<String> splitString(String s, char delimiter, char protectDelimiter,
			char endProtectDelimiter, boolean addEmpty, boolean addProtection) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection,
				protectDelimiter, endProtectDelimiter);
	}

	private static List<String> splitString(String s, char delimiter, char protectDelimiter,
			char endProtectDelimiter, boolean addEmpty, boolean addProtection, boolean escapeProtector) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection,
				protectDelimiter, endProtectDelimiter, escapeProtector);
	}

	private static List<String> splitString(String s, char delimiter, char protectDelimiter,
			char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter,
			char subEndProtectDelimiter) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection,
				subProtectDelimiter, subEndProtectDelimiter, false);
	}

	/**
	 * Delimiters split only outside protection. When the opening and closing protectors are equal,
	 * like quotes, each one toggles protection; otherwise they nest by counting, as parentheses
	 * do. The sub pair nests on its own and is always kept, while the main protectors are kept
	 * only with addProtection. Empty tokens from repeated delimiters are dropped unless addEmpty.
	 * Example with space and quotes: Type "a b" x gives Type, "a b", x with protection kept, or
	 * Type, a b, x without.
	 */
	private static List<String> splitString(String s, char delimiter, char protectDelimiter,
			char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter,
			char subEndProtectDelimiter, boolean escapeProtector) {
		List<String> v = new ArrayList<String>();
		StringBuffer b = new StringBuffer();
		int isProtected = 0;
		int isSubProtected = 0;
		boolean escapeProtectorActive = false;
		char nextChar;
		for (int i = 0; i < s.length(); i++) {
			nextChar = s.charAt(i);
			// With escapeProtector a backslash makes the next character literal; the backslash
			// itself is kept unless it escaped the delimiter or a protector. So an escaped quote
			// inside quotes becomes a plain quote that does not end protection, while backslash-n
			// stays two characters.
			if (escapeProtector) {
				if (escapeProtectorActive) {
					// Keep the backslash unless it escapes a delimiter
					if (nextChar != delimiter && nextChar != protectDelimiter
							&& nextChar != endProtectDelimiter) {
						b.append('\\');
					}
					b.append(nextChar);
					escapeProtectorActive = false;
					continue;
				}
				if (nextChar == '\\') {
					escapeProtectorActive = true;
					continue;
				}
			}
			if (isProtected == 0 && isSubProtected == 0 && nextChar == delimiter) {
				if (b.length() == 0) {
					if (addEmpty) {
						v.add(b.toString());
						b = new StringBuffer();
					}
				} else {
					v.add(b.toString());
					b = new StringBuffer();
				}
			} else if (protectDelimiter == endProtectDelimiter && nextChar == protectDelimiter
					&& isSubProtected == 0) {
				if (isProtected == 0) {
					isProtected = 1;
				} else {
					isProtected = 0;
				}
				if (addProtection) {
					b.append(nextChar);
				}
			} else if (nextChar == protectDelimiter && isSubProtected == 0) {
				isProtected++;
				if (addProtection) {
					b.append(nextChar);
				}
			} else if (nextChar == endProtectDelimiter && isSubProtected == 0) {
				if (isProtected > 0) {
					isProtected--;
				}
				if (addProtection) {
					b.append(nextChar);
				}
			} else if (nextChar == subProtectDelimiter) {
				isSubProtected++;
				b.append(nextChar);
			} else if (nextChar == subEndProtectDelimiter) {
				if (isSubProtected > 0) {
					isSubProtected--;
				}
				b.append(nextChar);
			} else {
				b.append(nextChar);
			}
		}
		// Upload last substring
		if (b.length() == 0) {
			if (addEmpty) {
				v.add(b.toString());
			}
		} else {
			v.add(b.toString());
		}
		return v;
	}

	/**
	 * Parses "a=1&b=2" into a=1 and b=2 with keys and values trimmed. Pieces without exactly one
	 * '=' are ignored, so "a=b=c" and "flag" add nothing; null gives an empty set.
	 */
	private static Properties parseSettings(String settings) {
		Properties p = new Properties();
		if (settings == null) {
			return p;
		}
		List<String> paramArray = splitString(settings, '&');
		for (int i = 0; i < paramArray.size(); i++) {
			List<String> propArray = splitString(paramArray.get(i), '=');
			if (propArray.size() == 2) {
				String key = propArray.get(0).trim();
				String value = propArray.get(1).trim();
				p.put(key, value);
			}
		}
		return p;
	}

	/**
	 * Replaces every {key} with its value. Two rounds resolve one level of indirection whatever
	 * the enumeration order: with A = "{B}" and B = "5", "{A}" becomes "5"; longer chains may stay
	 * partly unresolved. Keys and values are cast to String, so every parameter must be a String.
	 */
	public static String replaceParameters(String text, Properties parameters) {
		if (parameters == null) {
			return text;
		}
		// Two passes so parameters referring to other parameters are resolved
		for (int i = 0; i < 2; i++) {
			Enumeration<Object> keys = parameters.keys();
			Enumeration<Object> values = parameters.elements();
			while (keys.hasMoreElements() && values.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) values.nextElement();
				text = replaceAllStrings(text, "{" + key + "}", value);
			}
		}
		return text;
	}

	@SuppressWarnings("unused")
	private class RunThread extends Thread {
		private String[] params;

		public RunThread(String[] params) {
			this.params = params;
		}

		@Override
		public void run() {
			ScriptRunner sr = createChildScriptRunner();
			sr.runScriptInternal(params);
			childScriptRunners.remove(sr);
		}
	}

	/**
	 * Public form that logs without a script name or line.
	 */
	public String executeSql(String driverJarFilename, String driverClass, String connectionString,
			String sql) {
		return executeSql(driverJarFilename, driverClass, connectionString, sql, "", -1);
	}

	/**
	 * Loads the driver class from the given jar with its own class loader and registers it wrapped
	 * in DriverShim, since DriverManager only hands out drivers visible to the caller's loader;
	 * the registration is removed right after connecting. A statement that returns a result set
	 * becomes CSV text: a header of column names, then one CRLF-separated line per row. Statements
	 * without a result set, and failures, give null.
	 */
	private String executeSql(String driverJarFilename, String driverClass, String connectionString,
			String sql, String scriptFilename, int lineNo) {
		Connection databaseConnection = null;
		try {
			// A jar URL addressing the root of the file, e.g. driver.jar becomes
			// jar:file:driver.jar!/.
			String jarFilename = "jar:file:" + driverJarFilename + "!/";
			URLClassLoader ucl = new URLClassLoader(new URL[] { new URL(jarFilename) });
			Driver driver = (Driver) Class.forName(driverClass, true, ucl).newInstance();
			DriverShim driverShim = new DriverShim(driver);
			DriverManager.registerDriver(driverShim);
			try {
				databaseConnection = DriverManager.getConnection(connectionString);
			} finally {
				DriverManager.deregisterDriver(driverShim);
			}
		} catch (Exception e) {
			errorLogMessage(scriptFilename, "Failed to connect to database: " + e.getMessage(), lineNo);
			return null;
		}
		if (databaseConnection == null) {
			errorLogMessage(scriptFilename, "Failed to connect to database", lineNo);
			return null;
		}
		try {
			PreparedStatement ps;
			ps = databaseConnection.prepareStatement(sql);
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				ResultSetMetaData meta = rs.getMetaData();
				int noCols = meta.getColumnCount();
				String titleStr = "";
				String rowStr;
				String textStr;
				for (int col = 1; col <= noCols; col++) {
					String colName = meta.getColumnName(col);
					if (!"".equals(titleStr)) {
						titleStr += ",";
					}
					titleStr += colName;
				}
				textStr = titleStr;
				while (rs.next()) {
					rowStr = "";
					for (int col = 1; col <= noCols; col++) {
						int colType = meta.getColumnType(col);
						String value = "";
						// INTEGER is read with getInt and BIGINT with getLong, FLOAT and DOUBLE are
						// formatted with at most two decimals, and everything else is read as text
						// with line breaks removed; NULL text becomes empty.
						switch (colType) {
						case Types.INTEGER:
							value = int2String(rs.getInt(col));
							break;
						case Types.BIGINT:
							value = Long.toString(rs.getLong(col));
							break;
						case Types.FLOAT:
							value = double2String(rs.getFloat(col));
							break;
						case Types.DOUBLE:
							value = double2String(rs.getDouble(col));
							break;
						default:
							value = removeCarrigeReturnsLineFeeds(rs.getString(col));
							break;
						}
						if (col > 1) {
							rowStr += ",";
						}
						// A value with a double quote has it replaced by an apostrophe and is
						// quoted, and a value with a comma is quoted: a"b becomes "a'b" and 1,5
						// becomes "1,5".
						if (value.indexOf('"') >= 0) {
							rowStr += "\"" + value.replace('"', '\'') + "\"";
						} else if (value.indexOf(',') >= 0) {
							rowStr += "\"" + value + "\"";
						} else {
							rowStr += value;
						}
					}
					textStr += "\r\n" + rowStr;
				}
				return textStr;
			}
		} catch (Exception e) {
			errorLogMessage(scriptFilename, "SQL Exception: " + e.getMessage(), lineNo);
			return null;
		} finally {
			try {
				databaseConnection.close();
			} catch (SQLException e) {
			}
		}
		return null;
	}

	private static String int2String(int i) {
		try {
			return Integer.toString(i);
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * Drops every CR and LF so a cell value cannot break the CSV line it is written into.
	 */
	private static String removeCarrigeReturnsLineFeeds(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		int c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			switch (c) {
			case 0x0D: // Carrige return
				break;
			case 0x0A: // Line feed
				break;
			default:
				buf.append((char) c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Evaluates conditions such as "{N} > 3 & ({S} = ok | {S} = fine)". A leading ! negates
	 * everything after it, so "!a=1 & b=2" means not (a=1 and b=2), and outer parentheses are
	 * stripped. Then & splits outside parentheses and each part is an OR of units split on |, so |
	 * binds tighter: "a=1 | b=2 & c=3" means (a=1 or b=2) and c=3. An empty condition is true.
	 */
	public boolean evaluate(String expr) {
		String trimmedExpr = expr.trim();
		if (trimmedExpr.startsWith("!")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length());
			return !evaluate(within);
		} else if (trimmedExpr.startsWith("(") && trimmedExpr.endsWith(")")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length() - 1);
			return evaluate(within);
		}
		return evaluateAnd(expr);
	}

	private boolean evaluateAnd(String expr) {
		List<String> params = splitString(expr, '&', '(', ')', false, true);
		for (String param : params) {
			if (!evaluateOr(param)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries each |-separated unit and stops at the first true one.
	 */
	private boolean evaluateOr(String expr) {
		String trimmedExpr = expr.trim();
		if (trimmedExpr.startsWith("!")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length());
			return !evaluate(within);
		} else if (trimmedExpr.startsWith("(") && trimmedExpr.endsWith(")")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length() - 1);
			return evaluate(within);
		}
		List<String> units = splitString(expr, '|', '(', ')', false, true);
		for (String unit : units) {
			if (evaluateUnit(unit)) {
				return true;
			}
		}
		return false;
	}

	private boolean evaluateUnit(String expr) {
		String trimmedExpr = expr.trim();
		if (trimmedExpr.startsWith("!")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length());
			return !evaluate(within);
		} else if (trimmedExpr.startsWith("(") && trimmedExpr.endsWith(")")) {
			String within = trimmedExpr.substring(1, trimmedExpr.length() - 1);
			return evaluate(within);
		}
		if (isValid(trimmedExpr)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Splits at the first occurrence of delimiter only, giving two parts even when one is empty,
	 * or the whole string as one part when it is absent: "a!=b" on "!=" gives a and b.
	 */
	private static List<String> splitString(String s, String delimiter) {
		List<String> v = new ArrayList<String>();
		int pos;
		for (int i = 0; i < s.length(); i++) {
			pos = s.indexOf(delimiter);
			if (pos > -1) {
				v.add(s.substring(0, pos));
				if (pos + delimiter.length() >= s.length()) {
					v.add("");
				} else {
					v.add(s.substring(pos + delimiter.length()));
				}
				return v;
			}
		}
		// Upload last substring
		v.add(s);
		return v;
	}

	/**
	 * A blank statement is true and one without a comparator is false; both sides are resolved by
	 * evaluateParameter and compared by compare.
	 */
	private boolean isValid(String statement) {
		if (statement == null || "".equals(statement.trim())) {
			return true;
		} else {
			for (int i = 0; i < comparatorStrings.length; i++) {
				List<String> params = splitString(statement, comparatorStrings[i]);
				if (params.size() == 2) {
					int comparator = comparators[i];
					String leftParam = evaluateParameter(params.get(0).trim());
					String rightParam = evaluateParameter(params.get(1).trim());
					return compare(comparator, leftParam, rightParam);
				}
			}
			return false;
		}
	}

	/**
	 * Compares as numbers when both sides look numeric, otherwise as strings in case-sensitive
	 * lexicographic order. So "10" > "9" is true numerically, and "b" > "abc" is true as text.
	 * Because isFloatString accepts the empty string and string2Double turns it into 0, an empty
	 * side equals 0.
	 */
	private boolean compare(int comparator, String left, String right) {
		if (isFloatString(left) && isFloatString(right)) {
			double leftDouble = string2Double(left);
			double rightDouble = string2Double(right);
			switch (comparator) {
			case COMP_EQ:
				if (leftDouble == rightDouble) {
					return true;
				} else {
					return false;
				}
			case COMP_NOT_EQ:
				if (leftDouble != rightDouble) {
					return true;
				} else {
					return false;
				}
			case COMP_GREATER:
				if (leftDouble > rightDouble) {
					return true;
				} else {
					return false;
				}
			case COMP_GREATER_EQ:
				if (leftDouble >= rightDouble) {
					return true;
				} else {
					return false;
				}
			case COMP_LESS:
				if (leftDouble < rightDouble) {
					return true;
				} else {
					return false;
				}
			case COMP_LESS_EQ:
				if (leftDouble <= rightDouble) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
			}
		} else {
			switch (comparator) {
			case COMP_EQ:
				return (left.equals(right));
			case COMP_NOT_EQ:
				return (!left.equals(right));
			case COMP_GREATER:
				if (left.compareTo(right) > 0) {
					return true;
				} else {
					return false;
				}
			case COMP_GREATER_EQ:
				if (left.compareTo(right) >= 0) {
					return true;
				} else {
					return false;
				}
			case COMP_LESS:
				if (left.compareTo(right) < 0) {
					return true;
				} else {
					return false;
				}
			case COMP_LESS_EQ:
				if (left.compareTo(right) <= 0) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
			}
		}
	}

	/**
	 * A side written exactly as {Name} is looked up in the parameters; an unknown name stays as
	 * written, braces included.
	 */
	private String evaluateParameter(String param) {
		if (param.startsWith("{") && param.endsWith("}")) {
			String within = param.substring(1, param.length() - 1);
			String value = parameters.getProperty(within);
			if (value != null) {
				return value;
			} else {
				return param;
			}
		} else {
			return param;
		}
	}

	/**
	 * Accepts an optional sign followed only by digits and dots: "1.5", "-2" and "" pass, "1e3"
	 * fails. Text with several dots also passes, and string2Double then returns 0.
	 */
	private static boolean isFloatString(String s) {
		String text = s.trim();
		int startIndex = 0;
		if (text.length() > 0) {
			if (text.charAt(0) == '-' || text.charAt(0) == '+') {
				startIndex = 1;
			}
		}
		char c;
		for (int i = startIndex; i < text.length(); i++) {
			c = text.charAt(i);
			if (!(Character.isDigit(c) || c == '.')) {
				return false;
			}
		}
		return true;
	}

	private static double string2Double(String s) {
		return string2Double(s, 0.0);
	}

	private static double string2Double(String s, double otherwise) {
		if (s == null || "".equals(s)) {
			return otherwise;
		}
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return otherwise;
		}
	}

	@SuppressWarnings("unused")
	private boolean writeLine(String filename, String text, boolean append) {
		String logMessage = text + "\r\n";
		File file = new File(filename);
		try {
			FileOutputStream out = new FileOutputStream(file, append);
			out.write(logMessage.getBytes());
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Null keys or values are ignored, since Properties, being a Hashtable, rejects them.
	 */
	public void setParameter(String key, Object value) {
		if (key != null && value != null) {
			this.parameters.put(key, value);
		}
	}

	/**
	 * Merges params over the current values into a new object, so a Properties instance passed in
	 * or returned earlier by getParameters is not changed by the merge.
	 */
	public void setParameters(Properties params) {
		Properties newParameters = new Properties();
		newParameters.putAll(this.parameters);
		newParameters.putAll(params);
		this.parameters = newParameters;
	}

	/**
	 * Returns the live object: callers, including custom commands that receive it in callCommand,
	 * change this runner's parameters through it until the next merge replaces it.
	 */
	public Properties getParameters() {
		return this.parameters;
	}

	/**
	 * Sets a value only when the key is absent, so a default never overrides a value already set.
	 */
	public void setUnassignedParameter(String key, Object value) {
		if (key != null && value != null && this.parameters.get(key) == null) {
			this.parameters.put(key, value);
		}
	}

	public Object getParameter(String key) {
		if (key != null) {
			return this.parameters.get(key);
		} else {
			return null;
		}
	}

	public Object getParameter(String key, String defaultValue) {
		if (key != null) {
			Object value = this.parameters.get(key);
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}

	public String getImageFolder() {
		return (String) getParameter("ImageFolder", defaultImageFolder);
	}

	/**
	 * Image file names are read from disk below the root folder, giving null when missing or
	 * unreadable; any other text is rendered into an image by the engine and stored as its loaded
	 * text. Loading a file clears the loaded text so an earlier text is not reused.
	 */
	public BufferedImage loadImage(String filename) {
		if (isImage(filename)) {
			vizionEngine.setLoadedText(null);
			try {
				File file = new File(addRootFolder(filename));
				if (!file.exists()) {
					return null;
				}
				return ImageIO.read(file);
			} catch (Exception e) {
				return null;
			}
		} else {
			vizionEngine.setLoadedText(filename);
			return vizionEngine.imageFromText(filename);
		}
	}

	/**
	 * Clamps the origin into the image and the size to what remains. Example on 1920x1080 with x
	 * 1800, y -50, width 400 and height 200: origin 1800,0 and size 120x200.
	 */
	public static BufferedImage getSubimage(BufferedImage capture, int x, int y, int width,
			int height) {
		int startX = Math.min(Math.max(0, x), capture.getWidth() - 1);
		int startY = Math.min(Math.max(0, y), capture.getHeight() - 1);
		int w = Math.min(width, capture.getWidth() - startX);
		int h = Math.min(height, capture.getHeight() - startY);
		return capture.getSubimage(startX, startY, w, h);
	}

	/**
	 * File type tests look only at the extension, after trimming, lowercasing and removing quotes,
	 * so a quoted Logo.PNG counts as an image.
	 */
	public static boolean isImage(String text) {
		String unquotedText = unquote(text.trim().toLowerCase());
		if (unquotedText.endsWith(".png") || unquotedText.endsWith(".gif")
				|| unquotedText.endsWith(".jpg")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isScript(String text) {
		String unquotedText = unquote(text.trim().toLowerCase());
		if (unquotedText.endsWith(".txt")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isWidget(String text) {
		String unquotedText = unquote(text.trim().toLowerCase());
		if (unquotedText.endsWith(".wid")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A .csv name marks a data file, which switches runScriptInternal to row mode.
	 */
	public static boolean isData(String text) {
		String unquotedText = unquote(text.trim().toLowerCase());
		if (unquotedText.endsWith(".csv")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A .eye name marks a bundle archive for importBundle.
	 */
	public static boolean isBundle(String text) {
		String unquotedText = unquote(text.trim().toLowerCase());
		if (unquotedText.endsWith(".eye")) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unused")
	private boolean containsImage(String text) {
		for (int i = 0; i < imageExtensionStrings.length; i++) {
			if (text.indexOf(imageExtensionStrings[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any comparator text occurs, so any text containing =, < or > counts as an
	 * expression.
	 */
	public boolean isExpression(String text) {
		if (!containsComparator(text)) {
			return false;
		}
		return true;
	}

	private boolean containsComparator(String text) {
		for (int i = 0; i < comparatorStrings.length; i++) {
			if (text.indexOf(comparatorStrings[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	public int getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public int getMouseClickDelay() {
		return mouseClickDelay;
	}

	public void setMouseClickDelay(int mouseClickDelay) {
		this.mouseClickDelay = mouseClickDelay;
	}

	/**
	 * Folder part of a path, relative to the current folder when inside it, or "" for a bare file
	 * name.
	 */
	private String getPath(String filepath) {
		if (filepath == null || filepath.length() == 0)
			return "";
		File file = new File(filepath);
		String path = file.getParent();
		if (path == null) {
			return "";
		}
		return getRelativeFilePath(path);
	}

	/**
	 * Makes a path relative to getCurrentDir when it lies inside it, with forward slashes.
	 * Path.startsWith compares whole name elements, so a folder named work2 is not taken to be
	 * inside work. Example: current /data/work and file /data/work/scripts/a.txt give
	 * scripts/a.txt; paths outside come back unchanged.
	 */
	public static String getRelativeFilePath(String filepath) {
		String currentDir = getCurrentDir();
		if (currentDir == null) {
			return filepath;
		}
		File currentFile = new File(currentDir);
		File filepathFile = new File(filepath);
		try {
			String currentFileCan = currentFile.getCanonicalPath();
			String filepathFileCan = filepathFile.getCanonicalPath();
			if (new File(filepathFileCan).toPath().startsWith(currentFileCan)) {
				String relativePath = filepathFileCan.substring(currentFileCan.length());
				relativePath = forwardSlash(removeTrailingSlash(relativePath));
				return relativePath;
			} else {
				return filepath;
			}
		} catch (Exception e) {
			return filepath;
		}
	}

	/**
	 * The RootFolder property wins over the JVM's user.dir; parameterProperties must have been
	 * loaded by loadProperties first.
	 */
	public static String getCurrentDir() {
		String rootFolder = parameterProperties.getProperty("RootFolder");
		if (rootFolder != null) {
			return rootFolder;
		}
		String curDir = System.getProperty("user.dir");
		if (curDir == null) {
			return null;
		} else {
			return curDir;
		}
	}

	private static String forwardSlash(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Removes one leading separator, as left after cutting a parent path off the front.
	 */
	private static String removeTrailingSlash(String substring) {
		String trimmed = substring.trim();
		if (trimmed.startsWith("\\") || trimmed.startsWith("/")) {
			return trimmed.substring(1);
		} else {
			return substring;
		}
	}

	public static String getRemoteReport() {
		return remoteReport;
	}

	public static void setRemoteReport(String remoteReport) {
		ScriptRunner.remoteReport = remoteReport;
	}

	/**
	 * Creates a fresh instance of the command class through the system class loader for every
	 * call, hands it this runner when it has setScriptRunner(ScriptRunner), then prefers
	 * executeCommand(raw params, substituted params, Properties) and falls back to
	 * executeCommand(substituted params, Properties). Any throwable, including a null Boolean
	 * result, gives false; an exception thrown inside the three-argument version also leads to the
	 * fallback lookup.
	 */
	public boolean callCommand(String classNameToBeLoaded, String[] commandParameters,
			String[] commandParametersNonReplaced, Properties parameters) {
		try {
			ClassLoader myClassLoader = ClassLoader.getSystemClassLoader();
			Class<?> loadedClass = myClassLoader.loadClass(classNameToBeLoaded);
			Object newInstance = loadedClass.newInstance();
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method setScriptRunnerMethod = loadedClass.getMethod("setScriptRunner",
						ScriptRunner.class);
				setScriptRunnerMethod.invoke(newInstance, this);
			} catch (Throwable e) {
			}
			Boolean result = false;
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method executeCommandMethod = loadedClass.getMethod("executeCommand", String[].class,
						String[].class, Properties.class);
				result = (Boolean) executeCommandMethod.invoke(newInstance,
						commandParametersNonReplaced, commandParameters, parameters);
			} catch (Throwable e) {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method executeCommandMethod = loadedClass.getMethod("executeCommand", String[].class,
						Properties.class);
				result = (Boolean) executeCommandMethod.invoke(newInstance, commandParameters,
						parameters);
			}
			return result;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Each custom class gets a fresh instance for its optional startScript hook; classes without
	 * one are passed over silently.
	 */
	private void callAllStartScript() {
		for (String classPath : customClasses) {
			callStartScript(classPath);
		}
	}

	private boolean callStartScript(String classNameToBeLoaded) {
		try {
			ClassLoader myClassLoader = ClassLoader.getSystemClassLoader();
			Class<?> loadedClass = myClassLoader.loadClass(classNameToBeLoaded);
			Object newInstance = loadedClass.newInstance();
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method setScriptRunnerMethod = loadedClass.getMethod("setScriptRunner",
						ScriptRunner.class);
				setScriptRunnerMethod.invoke(newInstance, this);
			} catch (Throwable e) {
			}
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method startScriptMethod = loadedClass.getMethod("startScript");
				startScriptMethod.invoke(newInstance);
			} catch (Throwable e) {
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Same for stopScript, reached from setStop when a stop is requested.
	 */
	private void callAllStopScript() {
		for (String classPath : customClasses) {
			callStopScript(classPath);
		}
	}

	private boolean callStopScript(String classNameToBeLoaded) {
		try {
			ClassLoader myClassLoader = ClassLoader.getSystemClassLoader();
			Class<?> loadedClass = myClassLoader.loadClass(classNameToBeLoaded);
			Object newInstance = loadedClass.newInstance();
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method setScriptRunnerMethod = loadedClass.getMethod("setScriptRunner",
						ScriptRunner.class);
				setScriptRunnerMethod.invoke(newInstance, this);
			} catch (Throwable e) {
			}
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method stopScriptMethod = loadedClass.getMethod("stopScript");
				stopScriptMethod.invoke(newInstance);
			} catch (Throwable e) {
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean isManualRecovery() {
		return manualRecovery;
	}

	public void setManualRecovery(boolean manualRecovery) {
		this.manualRecovery = manualRecovery;
	}

	public boolean isStopIfFailed() {
		return stopIfFailed;
	}

	public void setStopIfFailed(boolean stopIfFailed) {
		this.stopIfFailed = stopIfFailed;
	}

	public int getStepDelay() {
		return stepDelay;
	}

	public void setStepDelay(int stepDelay) {
		this.stepDelay = stepDelay;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * Propagates over a copy of the child list, since children are removed from the list as their
	 * runs end. Stopping also calls every custom class's stopScript; clearing the flag does not.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
		for (ScriptRunner sr : new ArrayList<ScriptRunner>(childScriptRunners)) {
			sr.setStop(stop);
		}
		vizionEngine.setStop(stop);
		if (this.stop) {
			callAllStopScript();
		}
	}

	/**
	 * Unlike saveImage, writes without a permission check and prints any error to standard output.
	 */
	public boolean savePngImage(BufferedImage image, String filepath) {
		try {
			ImageIO.write(image, "png", new File(filepath));
			return true;
		} catch (Exception e) {
			System.out.println("Failed to save image: " + e.toString());
			return false;
		}
	}

	/**
	 * At most two decimals with trailing zeros dropped: 3.14159 gives 3.14 and 2.0 gives 2. A
	 * comma from locales that use it as the decimal separator is turned into a dot.
	 */
	private static String double2String(double d) {
		DecimalFormat format = new DecimalFormat("0.##");
		String str = format.format(d);
		str = str.replace(',', '.');
		return str;
	}

	/**
	 * Called by the dialog; setting the static result ends the polling in manualTest within a
	 * second.
	 */
	public void handleFailResponse(String response) {
		manualTestResult = MANUAL_TEST_RESULT_FAILED;
		manualTestDialog.hideDialog();
	}

	public void handlePassResponse(String response) {
		manualTestResult = MANUAL_TEST_RESULT_PASSED;
		manualTestDialog.hideDialog();
	}

	/**
	 * Also sets manualTestFailAll, so every later manual test in this run fails without showing
	 * the dialog.
	 */
	public void handleFailAllResponse(String response) {
		manualTestResult = MANUAL_TEST_RESULT_FAILED;
		manualTestDialog.hideDialog();
		manualTestFailAll = true;
	}

	/**
	 * Closing the dialog counts as a failure and drops it, so the next manual test creates a new
	 * dialog.
	 */
	public void disposeManualTestDialog() {
		manualTestResult = MANUAL_TEST_RESULT_FAILED;
		manualTestDialog.disposeDialog();
		manualTestDialog = null;
	}

	/**
	 * Shows the instruction in the shared dialog and waits for an answer; a stop returns false at
	 * once. A pass or fail answer may carry result text, which is logged, stored as
	 * ManualTestResult and shown with the step. No answer in time is a failure that sets
	 * ManualTestResult to empty and hides the dialog.
	 */
	public boolean manualTest(String instruction, String scriptFilename, int lineNo) {
		if (manualTestFailAll) {
			errorLogMessage(scriptFilename, "Manual test \"" + instruction + "\" failed", lineNo);
			manualTestResult = MANUAL_TEST_RESULT_NONE;
			return false;
		}
		if (manualTestDialog == null) {
			manualTestDialog = new ManualTestDialog(this, false);
		}
		if (!manualTestDialog.isVisible()) {
			manualTestDialog.showDialog();
		}
		manualTestDialog.setInstruction(instruction);
		// Closing the dialog clears the static field, and the answer is then read from this one.
		ManualTestDialog dialog = manualTestDialog;
		manualTestResult = MANUAL_TEST_RESULT_NONE;
		// 10 * 60 polls of one second each give a limit of ten minutes.
		for (int i = 0; i < 10 * 60 && manualTestResult == MANUAL_TEST_RESULT_NONE; i++) {
			if (stop) {
				return false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		if (manualTestResult == MANUAL_TEST_RESULT_PASSED) {
			executionLogMessage(scriptFilename, "Manual test \"" + instruction + "\" passed", lineNo);
			manualTestResult = MANUAL_TEST_RESULT_NONE;
			String result = dialog.getResult();
			if (result != null && result.trim().length() > 0) {
				executionLogMessage(scriptFilename, "ManualTestResult = \"" + result + "\"", lineNo);
				parameters.put("ManualTestResult", result);
				this.commandResultText = result;
			}
			return true;
		} else if (manualTestResult == MANUAL_TEST_RESULT_FAILED) {
			errorLogMessage(scriptFilename, "Manual test \"" + instruction + "\" failed", lineNo);
			manualTestResult = MANUAL_TEST_RESULT_NONE;
			String result = dialog.getResult();
			if (result != null && result.trim().length() > 0) {
				executionLogMessage(scriptFilename, "ManualTestResult = \"" + result + "\"", lineNo);
				parameters.put("ManualTestResult", result);
				this.commandResultText = result;
			}
			return false;
		} else {
			errorLogMessage(scriptFilename, "No response from manual test", lineNo);
			manualTestResult = MANUAL_TEST_RESULT_NONE;
			executionLogMessage(scriptFilename, "ManualTestResult = \"\"", lineNo);
			parameters.put("ManualTestResult", "");
			manualTestDialog.hideDialog();
			return false;
		}
	}

	public boolean isManualRun() {
		return manualRun;
	}

	public void setManualRun(boolean manualRun) {
		this.manualRun = manualRun;
	}

	/**
	 * The commands a manual run leaves alone: manualtest, begin and end, ignoring case.
	 */
	private boolean isManualCommand(String command) {
		if (!("manualtest".equalsIgnoreCase(command) || "begin".equalsIgnoreCase(command)
				|| "end".equalsIgnoreCase(command))) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isCallCommand(String command) {
		if ("call".equalsIgnoreCase(command) || "callrandom".equalsIgnoreCase(command)) {
			return true;
		} else {
			return false;
		}
	}

	public ScriptRunner createChildScriptRunner() {
		return createChildScriptRunner(0);
	}

	/**
	 * Creates a child that reports to this runner and inherits run mode, delays, engine settings
	 * and a merged copy of the parameters; it is registered for setStop, and callers remove it
	 * when done. Settings are copied once, so later changes on either runner are not shared, apart
	 * from static state.
	 */
	private ScriptRunner createChildScriptRunner(int lineNo) {
		ScriptRunner sr = new ScriptRunner(this);
		childScriptRunners.add(sr);
		sr.setManualRun(isManualRun());
		sr.setManualRecovery(isManualRecovery());
		sr.getVizionEngine().setMultithread(getVizionEngine().isMultithread());
		sr.getVizionEngine().setAnimateCursor(getVizionEngine().isAnimateCursor());
		sr.getVizionEngine().setDoubleCheck(getVizionEngine().isDoubleCheck());
		sr.getVizionEngine().setIndexPosition(getVizionEngine().getIndexPosition());
		sr.setIterations(getIterations());
		sr.getVizionEngine().setMode(getVizionEngine().getMode());
		sr.getVizionEngine().setReadSensitivity(getVizionEngine().getReadSensitivity());
		sr.getVizionEngine().setSensitivity(getVizionEngine().getSensitivity());
		sr.getVizionEngine().setStableScreenDelay(getVizionEngine().getStableScreenDelay());
		sr.getVizionEngine().setStableScreenTimeout(getVizionEngine().getStableScreenTimeout());
		sr.setStepDelay(getStepDelay());
		sr.getVizionEngine().setTimeout(getVizionEngine().getTimeout());
		sr.setWorkingDirectory(getWorkingDirectory());
		sr.getVizionEngine().setWriteDelay(getVizionEngine().getWriteDelay());
		sr.getVizionEngine().setRegion(getVizionEngine().getRegion());
		sr.setParameters(getParameters());
		sr.getVizionEngine().setCurrentFontName(getVizionEngine().getCurrentFontName());
		sr.getVizionEngine().setCurrentFontStyle(getVizionEngine().getCurrentFontStyle());
		sr.getVizionEngine().setCurrentFontSize(getVizionEngine().getCurrentFontSize());
		sr.getVizionEngine().setCurrentFontUnderline(getVizionEngine().isCurrentFontUnderline());
		sr.getVizionEngine().setCurrentFontKerning(getVizionEngine().isCurrentFontKerning());
		sr.getVizionEngine().setMinimumDerivative(getVizionEngine().getMinimumDerivative());
		sr.getVizionEngine().setConfirmationLevel(getVizionEngine().getConfirmationLevel());
		sr.getVizionEngine().setVerifyReadText(getVizionEngine().isVerifyReadText());
		sr.setStartLineNo(lineNo);
		sr.getVizionEngine().setCpuUsage(getVizionEngine().getCpuUsage());
		sr.getVizionEngine().setFreedomLevel(getVizionEngine().getFreedomLevel());
		sr.getVizionEngine().setFreedomMax(getVizionEngine().getFreedomMax());
		sr.getVizionEngine().setFreedomMin(getVizionEngine().getFreedomMin());
		sr.getVizionEngine().setSearchItems(getVizionEngine().getSearchItems());
		sr.getVizionEngine().setSearch2d(getVizionEngine().isSearch2d());
		sr.getVizionEngine().setPreventDoubleMatches(getVizionEngine().isPreventDoubleMatches());
		sr.getVizionEngine().setCharacters(getVizionEngine().getCharacters());
		sr.getVizionEngine().setCharacterImages(getVizionEngine().getCharacterImages());
		sr.getVizionEngine().setReadCharacters(getVizionEngine().getReadCharacters());
		sr.getVizionEngine().setRecognition(getVizionEngine().getRecognition());
		sr.setBeginCommands(getBeginCommands());
		sr.setEndCommands(getEndCommands());
		return sr;
	}

	public int getMouseDoubleClickDelay() {
		return mouseDoubleClickDelay;
	}

	public void setMouseDoubleClickDelay(int mouseDoubleClickDelay) {
		this.mouseDoubleClickDelay = mouseDoubleClickDelay;
	}

	public int getMousePressReleaseDelay() {
		return mousePressReleaseDelay;
	}

	public void setMousePressReleaseDelay(int mousePressReleaseDelay) {
		this.mousePressReleaseDelay = mousePressReleaseDelay;
	}

	@SuppressWarnings("unused")
	private int parseFontStyle(String fontStyle) {
		if (fontStyle.equalsIgnoreCase("plain")) {
			return java.awt.Font.PLAIN;
		} else if (fontStyle.equalsIgnoreCase("bold")) {
			return java.awt.Font.BOLD;
		} else if (fontStyle.equalsIgnoreCase("italic")) {
			return java.awt.Font.ITALIC;
		} else if (fontStyle.equalsIgnoreCase("bolditalic")) {
			return java.awt.Font.BOLD + java.awt.Font.ITALIC;
		} else {
			return -1;
		}
	}

	/**
	 * Interruptions are ignored, so a sleep may end early without notice.
	 */
	private void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * CR is removed and LF becomes <br>, so CRLF text gives one break per line.
	 */
	private static String convertLinefeedsToHtmlBreaks(String s) {
		StringBuffer buf = new StringBuffer();
		int c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			switch (c) {
			case 0x0D: // Carrige return
				break;
			case 0x0A: // Line feed
				buf.append("<br>");
				break;
			default:
				buf.append((char) c);
				break;
			}
		}
		return buf.toString();
	}

	private static String link2Tag(String s) {
		int index;
		int endIndex;
		StringBuffer buf = new StringBuffer();
		// Check for link
		index = s.indexOf("<a href=");
		if (index != -1) {
			return s;
		}
		// Concatenate any http links on the line with a hyperlink
		index = s.indexOf("http:");
		if (index == -1) {
			index = s.indexOf("www.");
		}
		if (index != -1) {
			endIndex = s.length();
			int endIndexSpace = s.indexOf(' ', index);
			if (endIndexSpace != -1) {
				endIndex = endIndexSpace;
			}
			int endIndexNewLine = s.indexOf("<br>", index);
			if (endIndexNewLine != -1 && endIndexNewLine < endIndex) {
				endIndex = endIndexNewLine;
			}
			String link = s.substring(index, endIndex);
			buf.append(s.substring(0, index));
			buf.append("<a href='" + addProtocol(link) + "'>" + link + "</a>");
			buf.append(s.substring(endIndex));
			return buf.toString();
		}
		return s;
	}

	private static String addProtocol(String text) {
		if (text.startsWith("www.")) {
			return "http://" + text;
		} else {
			return text;
		}
	}

	@SuppressWarnings("unused")
	private static boolean saveTextFile(String filename, String text) {
		if (text == null) {
			return false;
		}
		File file = new File(filename);
		if (file != null && file.exists() && !file.canWrite()) {
			return false;
		}
		FileOutputStream o = null;
		try {
			o = new FileOutputStream(filename, false);
			FileDescriptor fd = o.getFD();
			o.write(addCarrigeReturns(text).getBytes("UTF-8"));
			o.flush();
			fd.sync();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (o != null) {
					o.close();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	private static String addCarrigeReturns(String s) {
		StringBuffer buf = new StringBuffer();
		int c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			switch (c) {
			case 0x0D: // Carrige return
				break;
			case 0x0A: // Line feed
				buf.append("\r\n");
				break;
			default:
				buf.append((char) c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Full stack trace as text, for error messages.
	 */
	private String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Loads custom classes once per process, for callers that need them before any script runs.
	 */
	public void loadCustom() {
		if (customClasses == null) {
			customClasses = loadCustomClasses();
		}
	}

	/**
	 * Adds the jars of the first library folder (not recorded as used), of the custom folder and
	 * of the custom folder under RootFolder to the class path, then rebuilds the begin and end
	 * command lists and collects command class names from the custom folders.
	 */
	private List<String> loadCustomClasses() {
		loadedLibraries = new ArrayList<File>();
		File seleniumFolderFile = new File(seleniumFolder);
		loadCustomLibraries(seleniumFolderFile, false);
		File customFolderFile = new File(customFolder);
		loadCustomLibraries(customFolderFile, true);
		String customRootFolder = addRootFolder(customFolder);
		File customRootFolderFile = new File(customRootFolder);
		loadCustomLibraries(customRootFolderFile, true);
		// Start with empty command lists
		beginCommands = new CommandList();
		endCommands = new CommandList();
		List<String> customClasses = new ArrayList<String>();
		loadCustomClasses(customClasses, customFolderFile, customFolderFile.getName());
		// Without a RootFolder both are the same folder, whose classes would be listed twice.
		if (!customRootFolderFile.equals(customFolderFile)) {
			loadCustomClasses(customClasses, customRootFolderFile, customRootFolderFile.getName());
		}
		return customClasses;
	}

	/**
	 * Puts the folder's parent on the system class path so its classes load under names starting
	 * with the folder name, e.g. custom/web/Open.class as custom.web.Open. A class counts as a
	 * command if it has either executeCommand signature, and its optional getBeginCommand and
	 * getEndCommand names extend the shared block command lists. Subfolders are scanned
	 * recursively with the dotted prefix extended.
	 */
	private void loadCustomClasses(List<String> customClasses, File folder, String folderClassPath) {
		if (folder == null) {
			return;
		}
		ClassLoader myClassLoader = ClassLoader.getSystemClassLoader();
		// Add .. folder to class loader path
		try {
			// Relies on the system class loader being a URLClassLoader, as it is up to Java 8;
			// otherwise the reflective call fails and is ignored.
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			if (folder.getParentFile() != null) {
				method.invoke(myClassLoader, folder.getParentFile().toURI().toURL());
			}
		} catch (Exception e) {
		}
		// Load libraries
		loadCustomLibraries(folder, true);
		try {
			// listFiles gives null for a missing folder; the resulting exception is caught below,
			// so such a folder adds nothing.
			File[] listOfFiles = folder.listFiles();
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {
					String filename = listOfFiles[i].getName();
					if (filename.toLowerCase().endsWith(".class")) {
						// Removes the six characters of ".class".
						String filenameWithoutExtension = filename.substring(0, filename.length() - 6);
						String className;
						Object newInstance;
						Class<?> loadedClass;
						try {
							className = folderClassPath + "." + filenameWithoutExtension;
							loadedClass = myClassLoader.loadClass(className);
							try {
								loadedClass.getMethod("executeCommand", String[].class, String[].class,
										Properties.class);
								customClasses.add(className);
							} catch (Throwable e) {
								loadedClass.getMethod("executeCommand", String[].class, Properties.class);
								customClasses.add(className);
							}
							// Get custom Begin command
							newInstance = loadedClass.newInstance();
							try {
								@SuppressWarnings({ "rawtypes", "unchecked" })
								Method getBeginCommandMethod = loadedClass.getMethod("getBeginCommand");
								String beginCommand = (String) getBeginCommandMethod.invoke(newInstance);
								beginCommands.addCommand(beginCommand);
							} catch (Throwable e) {
							}
							// Get custom End command
							try {
								@SuppressWarnings({ "rawtypes", "unchecked" })
								Method getEndCommandMethod = loadedClass.getMethod("getEndCommand");
								String endCommand = (String) getEndCommandMethod.invoke(newInstance);
								endCommands.addCommand(endCommand);
							} catch (Throwable e) {
							}
						} catch (Throwable e) {
							filenameWithoutExtension = filenameWithoutExtension;
						}
					}
				} else {
					String foldername = listOfFiles[i].getName();
					String newFolderClassPath = folderClassPath + "." + foldername;
					loadCustomClasses(customClasses, listOfFiles[i], newFolderClassPath);
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Adds every .jar directly in the folder, not in subfolders, to the system class path and
	 * optionally records it for getUsedLibraries; a missing folder is ignored.
	 */
	private void loadCustomLibraries(File folder, boolean addToLoadedLibraries) {
		try {
			File[] listOfFiles = folder.listFiles();
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {
					String filename = listOfFiles[i].getName();
					if (filename.toLowerCase().endsWith(".jar")) {
						addFile(listOfFiles[i]);
						if (addToLoadedLibraries) {
							loadedLibraries.add(listOfFiles[i]);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private static void addFile(File f) throws IOException {
		addURL(f.toURI().toURL());
	}

	/**
	 * Calls the protected URLClassLoader.addURL reflectively on the system loader; a reflective
	 * failure is rethrown as IOException.
	 */
	private static void addURL(URL u) throws IOException {
		// pickup URLClassLoader's addURL method
		URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> sysclass = URLClassLoader.class;
		try {
			Class<?>[] parameters = new Class[] { URL.class };
			@SuppressWarnings("rawtypes")
			Method method = sysclass.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);
			method.invoke(sysloader, new Object[] { u });
		} catch (Throwable t) {
			throw new IOException("Error, could not add URL to system classloader");
		}
	}

	public static String getCustomFolder() {
		return customFolder;
	}

	public static void setCustomFolder(String customFolder) {
		ScriptRunner.customFolder = customFolder;
	}

	public static List<String> getCustomClasses() {
		return customClasses;
	}

	public int getStartLineNo() {
		return startLineNo;
	}

	public void setStartLineNo(int startLineNo) {
		this.startLineNo = startLineNo;
	}

	@SuppressWarnings("unused")
	private int countLines(String str) {
		String[] lines = str.split("\n", -1);
		return lines.length;
	}

	/**
	 * Relative paths are placed under the RootFolder property when one is set; absolute paths, and
	 * any path before properties are loaded, come back unchanged.
	 */
	public String addRootFolder(String filepath) {
		if (new File(filepath).isAbsolute() || parameterProperties == null) {
			return filepath;
		}
		String rootFolder = parameterProperties.getProperty("RootFolder");
		if (rootFolder == null) {
			return filepath;
		}
		File file = new File(rootFolder, filepath);
		return file.getPath();
	}

	public String getCommandResultText() {
		return commandResultText;
	}

	public void setCommandResultText(String commandResultText) {
		this.commandResultText = commandResultText;
	}

	/**
	 * Finds changed areas between two same-sized screenshots: 10-pixel blocks that differ are
	 * grouped with their edge neighbours, each group's bounding box is trimmed to the pixels that
	 * actually differ, boxes under 8 pixels in either direction are dropped, and boxes inside
	 * others are removed. A null input gives null.
	 */
	public static List<Rectangle> getDiffs(BufferedImage screenshot1, BufferedImage screenshot2) {
		if (screenshot1 == null || screenshot2 == null) {
			return null;
		}
		List<GridRectangle> individualDiffs = new ArrayList<GridRectangle>();
		GridRectangle[][] rectangleGrid = getIndividualDiffs(screenshot1, screenshot2, individualDiffs);
		List<Rectangle> combinedDiffs = getCombinedDiffs(individualDiffs, rectangleGrid);
		List<Rectangle> trimmedDiffs = trimRectangles(combinedDiffs, screenshot1, screenshot2);
		return getNonContainedDiffs(trimmedDiffs);
	}

	/**
	 * Only whole blocks are compared, so a strip narrower than 10 pixels at the right or bottom
	 * edge is ignored; a 1925-wide image uses 192 columns covering x 0 to 1919. Grid cells stay
	 * null where blocks match, which the neighbour search relies on.
	 */
	private static GridRectangle[][] getIndividualDiffs(BufferedImage screenshot1,
			BufferedImage screenshot2, List<GridRectangle> individualDiffs) {
		int size = 10;
		int noX = screenshot1.getWidth() / size;
		int noY = screenshot1.getHeight() / size;
		GridRectangle[][] rectangleGrid = new GridRectangle[noY][noX];
		GridRectangle diff;
		int y = 0, x;
		int yc = 0, xc;
		while (y <= screenshot1.getHeight() - size) {
			x = 0;
			xc = 0;
			while (x <= screenshot1.getWidth() - size) {
				diff = new GridRectangle(x, y, size, size, xc, yc);
				if (!isIdentical(screenshot1, screenshot2, x, y, size, size)) {
					individualDiffs.add(diff);
					rectangleGrid[yc][xc] = diff;
				}
				x += size;
				xc++;
			}
			y += size;
			yc++;
		}
		return rectangleGrid;
	}

	/**
	 * Each pass takes the first remaining block, removes its whole connected group and turns the
	 * group into one bounding rectangle.
	 */
	private static List<Rectangle> getCombinedDiffs(List<GridRectangle> individualDiffs,
			GridRectangle[][] rectangleGrid) {
		List<Rectangle> combinedDiffs = new ArrayList<Rectangle>();
		while (individualDiffs.size() > 0) {
			List<Rectangle> group = new ArrayList<Rectangle>();
			GridRectangle groupMember = individualDiffs.get(0);
			group.add(groupMember);
			individualDiffs.remove(groupMember);
			moveNeighbors(group, individualDiffs, rectangleGrid, groupMember);
			Rectangle combinedRect = calculateRectangle(group);
			combinedDiffs.add(combinedRect);
		}
		return combinedDiffs;
	}

	/**
	 * Depth-first flood fill over the four edge neighbours using an explicit stack. Added blocks
	 * are cleared from the grid so they are not found again, and removed from the list so
	 * getCombinedDiffs does not start a new group with them.
	 */
	private static void moveNeighbors(List<Rectangle> group, List<GridRectangle> individualDiffs,
			GridRectangle[][] rectangleGrid, GridRectangle groupMember) {
		Stack<GridRectangle> stack = new Stack<GridRectangle>();
		stack.push(groupMember);
		while (stack.size() > 0) {
			groupMember = stack.pop();
			List<GridRectangle> addToGroup = new ArrayList<GridRectangle>();
			GridRectangle individual;
			// Look to the left
			if (groupMember.getXc() > 0) {
				individual = rectangleGrid[groupMember.getYc()][groupMember.getXc() - 1];
				if (individual != null) {
					addToGroup.add(individual);
				}
			}
			// Look to the right
			if (groupMember.getXc() < rectangleGrid[0].length - 1) {
				individual = rectangleGrid[groupMember.getYc()][groupMember.getXc() + 1];
				if (individual != null) {
					addToGroup.add(individual);
				}
			}
			// Look up
			if (groupMember.getYc() > 0) {
				individual = rectangleGrid[groupMember.getYc() - 1][groupMember.getXc()];
				if (individual != null) {
					addToGroup.add(individual);
				}
			}
			// Look down
			if (groupMember.getYc() < rectangleGrid.length - 1) {
				individual = rectangleGrid[groupMember.getYc() + 1][groupMember.getXc()];
				if (individual != null) {
					addToGroup.add(individual);
				}
			}
			for (GridRectangle newGroupMember : addToGroup) {
				group.add(newGroupMember);
				stack.push(newGroupMember);
				rectangleGrid[newGroupMember.getYc()][newGroupMember.getXc()] = null;
				individualDiffs.remove(newGroupMember);
			}
		}
	}

	/**
	 * Bounding box of the group: blocks at 10,20 and 20,20, both 10 by 10, give x 10, y 20, width
	 * 20 and height 10. The starting minimum of 1000000 assumes coordinates below that.
	 */
	private static Rectangle calculateRectangle(List<Rectangle> group) {
		int minX = 1000000;
		int maxX = 0;
		int minY = 1000000;
		int maxY = 0;
		Rectangle groupMember;
		for (int i = 0; i < group.size(); i++) {
			groupMember = group.get(i);
			if ((int) groupMember.getX() < minX) {
				minX = (int) groupMember.getX();
			}
			if ((int) groupMember.getX() + (int) groupMember.getWidth() > maxX) {
				maxX = (int) groupMember.getX() + (int) groupMember.getWidth();
			}
			if ((int) groupMember.getY() < minY) {
				minY = (int) groupMember.getY();
			}
			if ((int) groupMember.getY() + (int) groupMember.getHeight() > maxY) {
				maxY = (int) groupMember.getY() + (int) groupMember.getHeight();
			}
		}
		int width = maxX - minX;
		int height = maxY - minY;
		return new Rectangle(minX, minY, width, height);
	}

	private static List<Rectangle> trimRectangles(List<Rectangle> rects, BufferedImage image1,
			BufferedImage image2) {
		List<Rectangle> trimmedRects = new ArrayList<Rectangle>();
		Rectangle trimmedRect;
		for (Rectangle rect : rects) {
			trimmedRect = trimRectangle(rect, image1, image2);
			// Boxes under 8 pixels wide or high are dropped as noise.
			if (trimmedRect != null && trimmedRect.getWidth() >= 8 && trimmedRect.getHeight() >= 8) {
				trimmedRects.add(trimmedRect);
			}
		}
		return trimmedRects;
	}

	/**
	 * Shrinks the box by the rows and columns on each side whose pixels are exactly equal, with no
	 * tolerance. A box in which no pixel differs would give negative sizes and is returned
	 * unchanged, as it is on any error.
	 */
	private static Rectangle trimRectangle(Rectangle rect, BufferedImage image1, BufferedImage image2) {
		if (image1 == null || image2 == null || image1.getWidth() != image2.getWidth()
				|| image1.getHeight() != image2.getHeight()) {
			return null;
		}
		try {
			// Example: a 20x10 box whose differing pixels lie only in columns 5 to 14 gets left 5
			// and right 20 - 1 - 14 = 5, leaving width 10.
			int top = noIdenticalTop(rect, image1, image2);
			int bottom = noIdenticalBottom(rect, image1, image2);
			int left = noIdenticalLeft(rect, image1, image2);
			int right = noIdenticalRight(rect, image1, image2);
			int width = (int) rect.getWidth() - left - right;
			int height = (int) rect.getHeight() - top - bottom;
			if (width < 0 || height < 0) {
				return rect;
			}
			return new Rectangle((int) rect.getX() + left, (int) rect.getY() + top, width, height);
		} catch (Exception e) {
			return rect;
		}
	}

	private static int noIdenticalTop(Rectangle rect, BufferedImage image1, BufferedImage image2) {
		for (int y = 0; y < rect.getHeight(); y++) {
			for (int x = 0; x < rect.getWidth(); x++) {
				if (image1.getRGB((int) rect.getX() + x,
						(int) rect.getY() + y) != image2.getRGB((int) rect.getX() + x,
								(int) rect.getY() + y)) {
					return y;
				}
			}
		}
		return (int) rect.getHeight();
	}

	private static int noIdenticalBottom(Rectangle rect, BufferedImage image1, BufferedImage image2) {
		for (int y = (int) rect.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < (int) rect.getWidth(); x++) {
				if (image1.getRGB((int) rect.getX() + x,
						(int) rect.getY() + y) != image2.getRGB((int) rect.getX() + x,
								(int) rect.getY() + y)) {
					return (int) rect.getHeight() - 1 - y;
				}
			}
		}
		return (int) rect.getHeight();
	}

	private static int noIdenticalLeft(Rectangle rect, BufferedImage image1, BufferedImage image2) {
		for (int x = 0; x < (int) rect.getWidth(); x++) {
			for (int y = 0; y < (int) rect.getHeight(); y++) {
				if (image1.getRGB((int) rect.getX() + x,
						(int) rect.getY() + y) != image2.getRGB((int) rect.getX() + x,
								(int) rect.getY() + y)) {
					return x;
				}
			}
		}
		return (int) rect.getWidth();
	}

	private static int noIdenticalRight(Rectangle rect, BufferedImage image1, BufferedImage image2) {
		for (int x = (int) rect.getWidth() - 1; x >= 0; x--) {
			for (int y = 0; y < (int) rect.getHeight(); y++) {
				if (image1.getRGB((int) rect.getX() + x,
						(int) rect.getY() + y) != image2.getRGB((int) rect.getX() + x,
								(int) rect.getY() + y)) {
					return (int) rect.getWidth() - 1 - x;
				}
			}
		}
		return (int) rect.getWidth();
	}

	/**
	 * Keeps only the boxes that do not lie entirely inside another box.
	 */
	private static List<Rectangle> getNonContainedDiffs(List<Rectangle> diffs) {
		List<Rectangle> nonContainedDiffs = new ArrayList<Rectangle>();
		for (Rectangle diff : diffs) {
			if (!isContained(diff, diffs)) {
				nonContainedDiffs.add(diff);
			}
		}
		return nonContainedDiffs;
	}

	private static boolean isContained(Rectangle rect, List<Rectangle> diffs) {
		for (Rectangle diff : diffs) {
			if (diff != rect) {
				if (diff.contains(rect)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Colours match when red, green and blue each differ by less than 4; alpha is ignored.
	 * Example: 0x102030 and 0x132233 match, 0x102030 and 0x142030 do not.
	 */
	private static boolean compareRGB(int a, int b) {
		final int aRed = (a >> 16) & 0xFF;
		final int aGreen = (a >> 8) & 0xFF;
		final int aBlue = (a >> 0) & 0xFF;
		final int bRed = (b >> 16) & 0xFF;
		final int bGreen = (b >> 8) & 0xFF;
		final int bBlue = (b >> 0) & 0xFF;
		if (Math.abs(aRed - bRed) < 4 && Math.abs(aBlue - bBlue) < 4
				&& Math.abs(aGreen - bGreen) < 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Samples half of the block, first the pixels where x and y are both even and then where both
	 * are odd, and stops at the first mismatch. A pixel outside the image throws, and the block
	 * then counts as identical.
	 */
	private static boolean isIdentical(BufferedImage screenshot1, BufferedImage screenshot2, int xc,
			int yc, int width, int height) {
		try {
			for (int y = 0; y < height; y += 2) {
				for (int x = 0; x < width; x += 2) {
					if (!compareRGB(screenshot1.getRGB(x + xc, y + yc),
							screenshot2.getRGB(x + xc, y + yc))) {
						return false;
					}
				}
			}
			for (int y = 1; y < height; y += 2) {
				for (int x = 1; x < width; x += 2) {
					if (!compareRGB(screenshot1.getRGB(x + xc, y + yc),
							screenshot2.getRGB(x + xc, y + yc))) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	public Object getWebDriver() {
		return webDriver;
	}

	public void setWebDriver(Object webDriver) {
		ScriptRunner.webDriver = webDriver;
	}

	/**
	 * True when both sides are multiples of 100, e.g. 300x200 but not 300x250.
	 */
	public static boolean isAiImage(BufferedImage image) {
		if (image.getWidth() % 100 == 0 && image.getHeight() % 100 == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static String getDefaultImageFolder() {
		return defaultImageFolder;
	}

	public static void setDefaultImageFolder(String default_image_folder) {
		defaultImageFolder = default_image_folder;
	}

	public static String getLicensePropertiesFile() {
		return licensePropertiesFile;
	}

	public static void setLicensePropertiesFile(String license_properties_file) {
		licensePropertiesFile = license_properties_file;
	}

	public static String getParameterPropertiesFile() {
		return parameterPropertiesFile;
	}

	public static void setParameterPropertiesFile(String parameter_properties_file) {
		parameterPropertiesFile = parameter_properties_file;
	}

	public static String getManualTestPropertiesFile() {
		return manualTestPropertiesFile;
	}

	public static void setManualTestPropertiesFile(String manual_test_properties_file) {
		manualTestPropertiesFile = manual_test_properties_file;
	}

	public static String getLockFile() {
		return lockFile;
	}

	public static void setLockFile(String lock_file) {
		lockFile = lock_file;
	}

	public static String getSeleniumFolder() {
		return seleniumFolder;
	}

	public static void setSeleniumFolder(String seleniumFolder) {
		ScriptRunner.seleniumFolder = seleniumFolder;
	}

	public VizionEngine getVizionEngine() {
		return vizionEngine;
	}

	public Command getBlockCommand() {
		return blockCommand;
	}

	public void setBlockCommand(Command blockCommand) {
		this.blockCommand = blockCommand;
	}

	public CommandList getBeginCommands() {
		return beginCommands;
	}

	public CommandList getEndCommands() {
		return endCommands;
	}

	public void increaseCommandLevel() {
		commandLevel++;
	}

	/**
	 * Dropping to zero or below resets the level and ends block collection by clearing
	 * blockCommand; the decrement inside shouldProcessNextLine does not clear it.
	 */
	public void decreaseCommandLevel() {
		commandLevel--;
		if (commandLevel <= 0) {
			commandLevel = 0;
			blockCommand = null;
		}
	}

	public int getCommandLevel() {
		return commandLevel;
	}

	public BufferedImage getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(BufferedImage screenshot) {
		this.screenshot = screenshot;
	}

	public Locations getLocations() {
		return locations;
	}

	/**
	 * Replaces the static Locations shared by all runners.
	 */
	public void clearLocations() {
		locations = new Locations();
	}

	/**
	 * Runs a widget script in a child after clearing the shared locations; the child is removed
	 * from the list whatever the result.
	 */
	public boolean runWidgetScript(String path) {
		ScriptRunner sr = createChildScriptRunner();
		String[] params = new String[1];
		params[0] = path;
		clearLocations();
		if (!sr.runScriptInternal(params)) {
			childScriptRunners.remove(sr);
			return false;
		} else {
			childScriptRunners.remove(sr);
			return true;
		}
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKeyString) {
		licenseKey = licenseKeyString;
	}

	public static boolean isLastScriptFailed() {
		return lastScriptFailed;
	}

	/**
	 * Cuts a 400x200 area centred on the point from the engine's last screen capture, clamped by
	 * getSubimage; null when nothing has been captured yet.
	 */
	public BufferedImage captureCurrentLocation() {
		return captureLocation(VizionEngine.getLastX(), VizionEngine.getLastY());
	}

	public BufferedImage captureLocation(int x, int y) {
		BufferedImage lastScreenCapture = getVizionEngine().getLastScreenCapture();
		if (lastScreenCapture != null) {
			return getSubimage(lastScreenCapture, x - 200, y - 100, 400, 200);
		} else {
			return null;
		}
	}

	public BufferedImage getLatestScreenCapture() {
		return getVizionEngine().getLastScreenCapture();
	}

	public int getCurrentLineNo() {
		return currentLineNo;
	}

	public void setBeginCommands(CommandList beginCommands) {
		ScriptRunner.beginCommands = beginCommands;
	}

	public void setEndCommands(CommandList endCommands) {
		ScriptRunner.endCommands = endCommands;
	}

	public Object getRecognitionEngine() {
		return recognitionEngine;
	}

	public void setRecognitionEngine(Object recognitionEngine) {
		ScriptRunner.recognitionEngine = recognitionEngine;
	}

	/**
	 * Paths made relative with duplicates removed, in order of first use.
	 */
	public List<String> getUsedFilenames() {
		List<String> usedFilenameList = new ArrayList<String>();
		Set<String> usedFilenameSet = new HashSet<String>();
		for (String filename : usedFilenames) {
			String relativeFilename = getRelativeFilePath(filename);
			if (!usedFilenameSet.contains(relativeFilename)) {
				usedFilenameSet.add(relativeFilename);
				usedFilenameList.add(relativeFilename);
			}
		}
		return usedFilenameList;
	}

	/**
	 * Class names turned into .class paths, e.g. custom.web.Open into custom/web/Open.class, with
	 * duplicates removed and sorted.
	 */
	public List<String> getUsedClasspaths() {
		List<String> usedFilenameList = new ArrayList<String>();
		Set<String> usedFilenameSet = new HashSet<String>();
		for (String filename : usedClasspaths) {
			String relativeFilename = classPathToPath(filename);
			if (!usedFilenameSet.contains(relativeFilename)) {
				usedFilenameSet.add(relativeFilename);
				usedFilenameList.add(relativeFilename);
			}
		}
		Collections.sort(usedFilenameList);
		return usedFilenameList;
	}

	/**
	 * Jars recorded by loadCustomLibraries, made relative, with duplicates removed and sorted.
	 */
	public List<String> getUsedLibraries() {
		List<String> usedFilenameList = new ArrayList<String>();
		Set<String> usedFilenameSet = new HashSet<String>();
		for (File file : loadedLibraries) {
			String relativeFilename = getRelativeFilePath(file.getPath());
			if (!usedFilenameSet.contains(relativeFilename)) {
				usedFilenameSet.add(relativeFilename);
				usedFilenameList.add(relativeFilename);
			}
		}
		Collections.sort(usedFilenameList);
		return usedFilenameList;
	}

	private String classPathToPath(String classPath) {
		return classPath.replace('.', '/') + ".class";
	}

	/**
	 * Extracts the archive into getCurrentDir and returns the first .txt entry in archive order,
	 * as named inside it, or null when there is none or anything fails. Existing read-only files
	 * and existing .properties files are left untouched, so local settings survive an import, and
	 * such entries are not chosen as the main script either.
	 */
	private String importBundle(File file) {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
			final int BUFFER = 20000;
			String firstScript = null;
			ZipEntry entry;
			FileOutputStream fos;
			BufferedOutputStream dest = null;
			int count;
			byte[] data;
			while ((entry = zis.getNextEntry()) != null) {
				// A fresh buffer per entry; each entry is copied in chunks of up to 20000 bytes
				// until the stream reports its end.
				data = new byte[BUFFER];
				if (!entry.isDirectory()) {
					String entryName = entry.getName();
					String currentDir = getCurrentDir();
					File entryFile = new File(currentDir, entryName);
					// Skip entries that would be written outside the target folder
					File baseDir = new File(currentDir != null ? currentDir : ".");
					if (!entryFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
						continue;
					}
					if (entryFile.exists() && !entryFile.canWrite()) {
						continue;
					} else {
						File parentDir = entryFile.getParentFile();
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
						if (entryName.endsWith(".properties") && entryFile.exists()) {
							continue;
						} else {
							if (firstScript == null && isScript(entryName)) {
								firstScript = entryName;
							}
							fos = new FileOutputStream(entryFile);
							dest = new BufferedOutputStream(fos, BUFFER);
							try {
								while ((count = zis.read(data, 0, BUFFER)) != -1) {
									dest.write(data, 0, count);
								}
								dest.flush();
							} finally {
								dest.close();
								fos.close();
							}
						}
					}
				}
			}
			return firstScript;
		} catch (Exception e) {
			return null;
		}
	}
}
