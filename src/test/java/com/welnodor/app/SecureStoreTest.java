package com.welnodor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welnodor.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private SecureStore store;
    private File folder;

    @Before public void deviceKeystore() {
        AndroidKeyStoreStandIn.install();
        store = new SecureStore(RuntimeEnvironment.getApplication());
        folder = store.directoryForTest();
    }

    @Test public void recordIsReadBackByAnotherStoreOverTheSameFolder() throws Exception {
        store.write("record", "{\"active\":\"a\"}");
        assertFalse(new String(Files.readAllBytes(new File(folder, "record.enc").toPath()))
                .contains("active"));
        assertEquals("{\"active\":\"a\"}",
                new SecureStore(RuntimeEnvironment.getApplication()).read("record"));
        store.write("empty", "");
        assertEquals("", store.read("empty"));
    }

    @Test public void corruptPrimaryFallsBackToItsBackup() throws Exception {
        store.write("record", "old");
        File primary = new File(folder, "record.enc");
        Files.copy(primary.toPath(), new File(folder, "record.enc.bak").toPath());
        Files.write(primary.toPath(), new byte[40]);
        assertEquals("old", store.read("record"));
        assertArrayEquals(new String[]{"record.enc"}, folder.list());
    }

    @Test public void recordCopiedUnderAnotherNameDoesNotOpen() throws Exception {
        store.write("catalog_a", "entries");
        Files.copy(new File(folder, "catalog_a.enc").toPath(), new File(folder, "catalog_b.enc").toPath());
        try { store.read("catalog_b"); fail(); } catch (javax.crypto.AEADBadTagException expected) { }
    }

    @Test public void loneNewFileIsDroppedAndClearLeavesNothing() throws Exception {
        Files.write(new File(folder, "record.enc.new").toPath(), new byte[40]);
        assertNull(store.read("record"));
        assertFalse(new File(folder, "record.enc.new").exists());
        store.write("a", "1"); store.write("b", "2");
        store.clear();
        assertEquals(0, folder.list().length);
        assertNull(store.read("a"));
    }
}
