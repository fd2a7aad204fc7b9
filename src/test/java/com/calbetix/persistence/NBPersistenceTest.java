/*
 * Robolectric tests of NBPersistence, a key-value store that keeps string values as one JSON
 * object in a file under external storage. Each test writes, reads or deletes keys, then checks
 * the values returned, the file on disk, or messages logged under the NBPersistence tag.
 */
package com.calbetix.persistence;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NBPersistenceTest {

	File file(){
		// Tests expect the store to use this path: after a Write it is a regular file.
		return new File(Environment.getExternalStorageDirectory(), NBPersistence.filePath);
	}

	boolean logged(String msg){
		// Matches the whole message exactly, not a substring.
		return ShadowLog.getLogsForTag("NBPersistence").stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void noFileYet(){
		assertNull(NBPersistence.Read("a"));
		assertFalse(NBPersistence.Exists("a"));
		assertNull(NBPersistence.Data());
		// With no file present, DeleteAll is expected to log a failure rather than throw.
		NBPersistence.DeleteAll();
		assertTrue(logged("Unable to delete file"));
	}

	@Test
	public void writeReplacesAndKeepsOthers(){
		NBPersistence.Write("a", "1");
		NBPersistence.Write("b", "2");
		// Rewriting a replaces its value while b is kept.
		NBPersistence.Write("a", "3");
		assertTrue(file().isFile());
		assertEquals("3", NBPersistence.Read("a"));
		assertEquals("2", NBPersistence.Read("b"));
		assertNull(NBPersistence.Read("c"));
		assertTrue(NBPersistence.Exists("b"));
		assertFalse(NBPersistence.Exists("c"));
	}

	@Test
	public void deleteOneKey(){
		NBPersistence.Write("a", "1");
		NBPersistence.Write("b", "2");
		NBPersistence.Delete("a");
		// Deleting an absent key must not fail or disturb other entries.
		NBPersistence.Delete("c");
		assertFalse(NBPersistence.Exists("a"));
		JSONObject data = NBPersistence.Data();
		assertEquals(1, data.size());
		assertEquals("2", data.get("b"));
	}

	@Test
	public void closesItsFiles(){
		// Twenty write/delete rounds may add at most nine descriptors; one leaked handle per call
		// would add about forty.
		int open = new File("/proc/self/fd").list().length;
		for(int i = 0; i < 20; i++){
			NBPersistence.Write("a", "1");
			NBPersistence.Delete("a");
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void deleteAll(){
		NBPersistence.Write("a", "1");
		NBPersistence.DeleteAll();
		assertFalse(file().exists());
		assertNull(NBPersistence.Data());
		assertTrue(logged("File deleted"));
	}

	@Test
	public void notJsonStartsAfresh() throws Exception {
		file().getParentFile().mkdirs();
		try(FileWriter w = new FileWriter(file())){
			w.write("{oops");
		}
		// Malformed JSON reads as null, and the next Write starts a new object holding only a.
		assertNull(NBPersistence.Data());
		NBPersistence.Write("a", "1");
		assertEquals("{\"a\":\"1\"}", NBPersistence.Data().toJSONString());
	}

	@Test
	public void fileExistOnlyWhenMounted(){
		NBPersistence.Write("a", "1");
		// Reports false while storage is not mounted, even though the file was written.
		assertFalse(NBPersistence.FileExist());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(NBPersistence.FileExist());
		NBPersistence.DeleteAll();
		assertFalse(NBPersistence.FileExist());
	}

	@Test
	public void testLogsStoragePath(){
		NBPersistence.Test();
		assertTrue(logged(Environment.getExternalStorageDirectory().getAbsolutePath()));
	}
}
