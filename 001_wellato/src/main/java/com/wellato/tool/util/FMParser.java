/*
 * Reads a functional-modules XML file, validates it against an XSD loaded from the classpath, and
 * unmarshals it through JAXB into FunctionalModules. It then turns each FunctionalModule into two
 * texts built side by side: a JavaScript statement assigning an object literal to
 * $KG["functionalModules"], and properties lines keyed fm.<name>.* that end with fm.moduleslist.
 * execute() loads the file named by mXmlFile and writes both texts into mDestDir only when loading
 * set filePresent. Each load replaces both builders, so their setters only matter after loading.
 */
package com.wellato.tool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class FMParser {
	
	/**
	 * Read by execute(). If mDestDir is left as "", the output paths become
	 * "/voltmxFunctionalModules.js" and "/voltmxFunctionalModules.properties".
	 */
	public String mXmlFile = "";
	public String mDestDir = "";

	public void setXmlFile(String xmlFile) {
		mXmlFile = xmlFile;
	}

	public void setDestDir(String destDir) {
		mDestDir = destDir;
	}
	
	private StringBuilder jsBuilder; 

	private StringBuilder propBuilder;

	public void setPropBuilder(StringBuilder propBuilder) {
		this.propBuilder = propBuilder;
	}

	public StringBuilder getPropBuilder() {
		return propBuilder;
	}

	public void setJsBuilder(StringBuilder jsBuilder) {
		this.jsBuilder = jsBuilder;
	}

	public StringBuilder getJsBuilder() {
		return jsBuilder;
	}

	public void setModuleNames(ArrayList<String> moduleNames) {
		this.moduleNames = moduleNames;
	}

	public ArrayList<String> getModuleNames() {
		return moduleNames;
	}

	/**
	 * Set to true once a module reaches the JavaScript output. Loading never resets it to false,
	 * so an earlier true survives a second load on the same instance.
	 */
	private boolean filePresent;

	public static FMParser getFmParser(String dir) throws Exception {
		FMParser fmParser = new FMParser();
		fmParser.loadFunctionalModules(dir);
		return fmParser;
	}

	/**
	 * Schema, parse and I/O failures propagate unchanged to the caller. A path that is not a
	 * regular file is only logged, and both builders stay empty.
	 */
	public void loadFunctionalModules(String xmlfile) throws Exception {
		this.jsBuilder = new StringBuilder();
		this.propBuilder = new StringBuilder();
		InputStream xmlStream = null;
		try {
			log("Functional modules file location : " + xmlfile);
			File f = new File(xmlfile);
			if (!f.isFile()) {
				log("Invalid Functional modules file: " + xmlfile);
				return;
			}
			SchemaFactory sf = SchemaFactory
					.newInstance("http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$
			URL url = this.getClass().getClassLoader()
					.getResource("com/wellato/tool/util/functionalModules.xsd"); //$NON-NLS-1$
			Schema schema = sf.newSchema(url);
			xmlStream = new FileInputStream(xmlfile);
			JAXBContext context = JAXBContext
					.newInstance(FunctionalModules.class);
			Unmarshaller um = context.createUnmarshaller();
			// With the schema set, a file that breaks the XSD makes unmarshal throw rather than
			// return a partial object.
			um.setSchema(schema);
			// read the modules file without resolving DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(xmlStream);
			FunctionalModules appObject = (FunctionalModules) um
					.unmarshal(xsr);
			ArrayList<FunctionalModule> list = appObject.getModules();
			// A root with no functionalModule children gives a null list. Returning here leaves
			// both builders empty and moduleNames as it was.
			if (list == null) {
				return;
			}
			this.moduleNames = new ArrayList<String>();
			String forms = null;
			String modules = null;
			String depends = null;
			String loadOnStartUp = null;
			String init = null;
			// Each emitted module appends name:{...}, and the last comma is kept. For example,
			// module a with some forms, depending on b and c, with loadOnStartUp true, gives
			// $KG["functionalModules"] = {a:{depends: ["b","c"],loadOnStartUp:true},};
			this.jsBuilder.append("$KG[\"functionalModules\"] = {"); //$NON-NLS-1$
			String modName = null;
			StringBuilder modulesList = new StringBuilder();
			for (FunctionalModule fm : list) {
				modName = fm.getName();
				this.moduleNames.add(modName);
				loadOnStartUp = fm.getLoadOnStartUp();
				if (loadOnStartUp == null) {
					loadOnStartUp = fm.getCache();
				}
				init = fm.getInit();
				depends = fm.getDependentModules();
				// Example: " b , c " becomes b,c after removeSpaces, then b","c after the replace,
				// and "b","c" once wrapped, ready for the array brackets below.
				if (depends != null && !depends.equals("")) { //$NON-NLS-1$
					depends = removeSpaces(depends);
					depends = depends.replace(",", "\",\""); //$NON-NLS-1$ //$NON-NLS-2$
					depends = "\"" + depends + "\""; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					depends = ""; //$NON-NLS-1$
				}
				// This line, like the views and modules lines below, is written for any module
				// that has the value, even one that later stays out of the JavaScript object and
				// moduleslist.
				if(loadOnStartUp != null) {
					this.propBuilder.append("fm.").append(modName) //$NON-NLS-1$
					.append(".loadOnStartUp=").append(loadOnStartUp) //$NON-NLS-1$
					.append("\n"); //$NON-NLS-1$
				}
				forms = fm.getForms();
				// The test runs before cleaning, so a value of only blanks and commas such as " ,
				// " still writes fm.<name>.views= with nothing after it. The test further down
				// then sees the cleaned "" and leaves the module out.
				if (forms != null && !forms.equals("")) {  //$NON-NLS-1$ 
					forms = removeSpaces(forms);
					this.propBuilder.append("fm.").append(modName).append(".views=") //$NON-NLS-1$ //$NON-NLS-2$
					.append(forms).append("\n");  //$NON-NLS-1$
				}
				modules = fm.getJsModules();
				if (modules != null && !modules.equals("")) {  //$NON-NLS-1$
					modules = removeSpaces(modules);
					this.propBuilder.append("fm.").append(modName).append(".modules=") //$NON-NLS-1$ //$NON-NLS-2$
					.append(modules).append("\n");  //$NON-NLS-1$
				}				
				if((forms != null && !forms.equals("")) || (modules != null && !modules.equals(""))) { //$NON-NLS-1$ //$NON-NLS-2$
					modulesList.append(modName).append(","); //$NON-NLS-1$
					this.jsBuilder.append(modName + ":{"); //$NON-NLS-1$
					this.jsBuilder.append("depends: [").append(depends).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
					if(loadOnStartUp != null) {
						// Appended unquoted, so a value such as true lands as a JavaScript
						// literal, while init below is wrapped in double quotes as given.
						this.jsBuilder.append(",loadOnStartUp:").append(loadOnStartUp); //$NON-NLS-1$
					}
					if (init != null) {
						this.jsBuilder.append(",init:") //$NON-NLS-1$
						.append("\"").append(init).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
					}
					this.jsBuilder.append("},"); //$NON-NLS-1$
					setFilePresent(true);
				}
			}
			// Drops the trailing comma, so "a,b," becomes "a,b". With no listed modules, the line
			// below is just fm.moduleslist= with no trailing newline.
			if (modulesList.indexOf(",") > 0) { //$NON-NLS-1$
				modulesList.setLength(modulesList.length() - 1);
			}
			this.propBuilder.append("fm.moduleslist=") //$NON-NLS-1$
					.append(modulesList. toString());
			this.jsBuilder.append("};");
		}  catch (Exception exception) {
			throw exception;
		} finally {
			if (xmlStream != null) {
				xmlStream.close();
			}
		}

	}

	private void log(String message) {
		System.out.println(message);
	}

	/**
	 * @return the filePresent
	 */
	public boolean isFilePresent() {
		return filePresent;
	}

	/**
	 * @param filePresent
	 */
	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}
	
	private ArrayList<String> moduleNames;

	/**
	 * Nothing is written when no module reached the JavaScript object, and the boolean results of
	 * write are not checked.
	 */
	public void execute() throws Exception {
		loadFunctionalModules(mXmlFile);
		if(isFilePresent()) {
			write(mDestDir +"/voltmxFunctionalModules.js", getJsBuilder().toString()); //$NON-NLS-1$
			write(mDestDir +"/voltmxFunctionalModules.properties", getPropBuilder().toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Expects exactly two arguments, the XML file path then the destination directory. Exceptions
	 * are printed, not rethrown.
	 */
	public static void main(String[] args) {
		try {
			FMParser fmParser = new FMParser();
			if (args != null && args.length == 2) {
				fmParser.setXmlFile(args[0]);
				fmParser.setDestDir(args[1]);
				fmParser.execute();
			} else {
				System.out.println("Invalid arguments passed"); //$NON-NLS-1$
			}
		} catch (Exception exception) {
			System.out.println("Exception occures"); //$NON-NLS-1$
			exception.printStackTrace();
		}
	}

	/**
	 * Drops all whitespace, collapses comma runs and trims one leading and one trailing comma: " a
	 * ,\n b,,c, " becomes "a,b,,c," then "a,b,c," then "a,b,c".
	 */
	private String removeSpaces(String value) {
		return value.replaceAll("[\\n\\t\\s\\r]", "").replaceAll("[,]+", ",").replaceAll("^,", "").replaceAll(",$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
	
	/**
	 * Returns false for a null or blank location without touching the disk, and false on any
	 * IOException. Otherwise the file is created or overwritten with data in the platform default
	 * charset.
	 */
	public boolean write(String location, String data) {
		if (location == null || location.trim().equals("")) { //$NON-NLS-1$
			return false;
		}
		boolean writtenfile = false;
		FileWriter fw = null;
		try {
			File file = new File(location);
			fw = new FileWriter(file);
			fw.write(data);
			
			fw.flush();
			fw.close();
			writtenfile = true;
		} catch (IOException ioe) {
			writtenfile = false;

		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return writtenfile;
	}
}
