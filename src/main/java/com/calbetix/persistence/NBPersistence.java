/*
 * Stores string key-value pairs as one JSON object in a file under external storage. Every method
 * rebuilds the path from filePath at call time and reads the whole file through Data(), so each
 * Write or Delete reads, changes and rewrites the entire file. Writers treat a missing or
 * unparsable file as empty, and readers treat it as absent.
 */
package com.calbetix.persistence;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NBPersistence {
	
	// Relative to the external storage directory
	public static String filePath = ".nb/p";
	
	public static void Test(){
		Log.d("NBPersistence", Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	public static void Write(String key, String val){
	    Log.d("NBPersistence","Write - Key: " + key + " Value:" + val );

        // If the existing file cannot be parsed, the rewrite below replaces it with an object
        // holding only this key.
        JSONObject persistence = Data();

        if(persistence == null)
            persistence = new JSONObject();
		
		persistence.put(key, val);
	
        File file = new File(android.os.Environment.getExternalStorageDirectory(), filePath);

        try{
            if(!file.exists()){
                // The parent directory is created first so that createNewFile can succeed when the
                // directory does not exist yet.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            try(FileWriter fileWriter = new FileWriter(file)){
                fileWriter.write(persistence.toJSONString());
                fileWriter.flush();
            }
            
        }catch(IOException ex){
        	Log.d("NBPersistence","Error writing file");
        	Log.d("NBPersistence","Error: ", ex);
        }
	}
	

	public static String Read(String key){
		
		Log.d("NBPersistence", "State: " + Environment.getExternalStorageState() );
		
		Log.d("NBPersistence","Read - Key: " + key );
		
		JSONObject persistence = Data();
		
		if(persistence == null)
			return null;
		
		// Returns null both when the key is absent and when its stored value is null.
		return (String)persistence.get(key);

	}
	
	public static void DeleteAll(){
		Log.d("NBPersistence","DeleteAll" );
		Log.d("NBPersistence", "State: " + Environment.getExternalStorageState() );
		
		File file = new File(android.os.Environment.getExternalStorageDirectory(), filePath);
		
		// After deletion Data() returns null, so Read gives null and Exists false until the next
		// Write.
		if(file.delete()){
			Log.d("NBPersistence","File deleted");
		}else{
			Log.d("NBPersistence","Unable to delete file");
		}
	}
	
	public static void Delete(String key){
		Log.d("NBPersistence","Delete Key: " + key );
		
		JSONObject persistence = Data();
		if(persistence == null)
			persistence = new JSONObject();
		
		// An absent key returns before any file access, so a missing file is never created here.
		if(persistence.get(key) == null)
			return;
		
		persistence.remove(key);
		
		try {
			File file = new File(android.os.Environment.getExternalStorageDirectory(), filePath);
			try (FileWriter fileWriter =  new FileWriter(file.getAbsolutePath())) {
				fileWriter.write(persistence.toJSONString());
				fileWriter.flush();
			}
		} catch (FileNotFoundException ex){
			Log.d("NBPersistence","File Not Found ");
		} catch (IOException ex){
			Log.d("NBPersistence","Error writing file");
		}
		
	}
	
	public static boolean Exists(String key){
		Log.d("NBPersistence","Exists Key: " + key );
		
		JSONObject persistence = Data();
		
		if(persistence == null)
			return false;
		
		// A key stored with a null value reports false, the same as a missing key.
		if(persistence.get(key) != null)
			return true;

		return false;
	}
	
	// Returns null when the file is missing or cannot be parsed
	public static JSONObject Data(){
		
		JSONParser parser = new JSONParser();
		JSONObject persistence = null;
		
		try
		{
			File file = new File(android.os.Environment.getExternalStorageDirectory(), filePath);
			
			try (FileReader reader = new FileReader(file.getAbsolutePath()))
			{
				persistence = (JSONObject) parser.parse(reader);
			}
		}
		catch (FileNotFoundException ex)
		{
			Log.d("NBPersistence","File Not Found ");
		}
		catch (Exception ex){
			Log.d("NBPersistence","Unknown Error ");
		}
		
		return persistence;

	}
	
	public static boolean FileExist(){
		// Unlike Data(), this also requires mounted storage, so a file on unmounted storage
		// reports false.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			File file = new File(android.os.Environment.getExternalStorageDirectory(), filePath);
			if(file.exists())
				return true;
		}
		
		return false;
	}
}
