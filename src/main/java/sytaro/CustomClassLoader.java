package sytaro;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader that the start names with -Djava.system.class.loader. Since Java 9 the
 * built-in one is no URLClassLoader, so ScriptRunner could not add the custom folders and jars to
 * it. This one holds the class path itself and hands only the platform classes to its parent, so
 * the program, the custom classes and the jars added later are all seen by one loader.
 */
public class CustomClassLoader extends URLClassLoader
{
	public CustomClassLoader(ClassLoader parent) throws MalformedURLException
	{
		super(new URL[0], parent.getParent());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			addURL(new File(entry).toURI().toURL());
		}
	}
}
