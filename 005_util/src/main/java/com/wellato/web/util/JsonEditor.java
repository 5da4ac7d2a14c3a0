/*
 * Sets the "appconfig" entry of a JSON file on disk, for use as a command-line step. The file is
 * read whole, parsed into a map, given the second argument's JSON under "appconfig", and written
 * back over itself in UTF-8. Any parse or I/O failure is printed and ends the process with status
 * 1.
 */
package com.wellato.web.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class JsonEditor {
	public static void main(String args[]) {
		// The first argument is the JSON file to rewrite in place, and the second is the JSON text
		// to store.
		generateMetaJSON(args[0], args[1]);
	}

	private static void generateMetaJSON(String file, String appConfigJsonStr) {
		try {
			String filestr = "";
			Map existingJsonMap;
			Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
			InputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf8"), 8192);
			String str;
			while ((str = br.readLine()) != null) {
				// readLine drops the line breaks, so the lines are joined with nothing between
				// them.
				filestr += str;
			}
			br.close();
			existingJsonMap = gsonObj.fromJson(filestr, Map.class);
			Map appConfigJson = gsonObj.fromJson(appConfigJsonStr, Map.class);
			// Any existing "appconfig" value is replaced, and every other top-level key is kept.
			existingJsonMap.put("appconfig", appConfigJson);
			String resultStr = gsonObj.toJson(existingJsonMap);
			// Opening a FileOutputStream truncates the file, so it happens only after the new text
			// is built. An earlier failure leaves the file as it was.
			Writer out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
			out.write(resultStr);
			out.close();
			is.close();
			br.close();
			// Returning here skips the exit below, so a successful run ends with status 0.
			return;
		} catch (JsonSyntaxException e) {

			System.out.println("JSON syntax error :: metajson file");
			e.printStackTrace();

		} catch (JsonIOException e) {
			System.out.println("JSON reading error ::  metajson file");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.out.println("File not found");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Error while creating metajson file");
			e.printStackTrace();
		}
		// Each error above ends the run with status 1, so a build step that calls this sees it.
		System.exit(1);
	}
}
