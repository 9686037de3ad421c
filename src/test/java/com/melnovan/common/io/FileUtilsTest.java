/*
 * Exercises FileUtils on a JUnit temporary folder: copyFile with and without replace and with a
 * missing parent folder, cleanDirectory keeping the folder, recursive deleteFile, and makeDirs
 * refusing a path taken by a file.
 */
package com.melnovan.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyReplacesOnlyWhenAskedAndMakesTheFolder() throws IOException {
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The "avatar" folder does not exist yet, so the first copy must create it.
        File avatar = new File(tmp.getRoot(), "avatar/AB12");

        FileUtils.copyFile(photo, avatar, true);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(avatar.toPath()));

        Files.write(photo.toPath(), new byte[]{4});
        try {
            // With replace false and the target present, copyFile throws IOException and the
            // target keeps its old bytes.
            FileUtils.copyFile(photo, avatar, false);
            fail("copied over an existing file");
        } catch (IOException expected) {
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(avatar.toPath()));
        }
        FileUtils.copyFile(photo, avatar, true);
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(avatar.toPath()));
    }

    @Test
    public void cleanEmptiesTheFolderAndDeleteTakesTrees() throws IOException {
        File temp = tmp.newFolder("temp");
        new File(temp, "a.txt").createNewFile();
        FileUtils.makeDirs(new File(temp, "sub/deeper"));
        new File(temp, "sub/deeper/b.txt").createNewFile();

        // Nested folders are removed along with plain files, while the folder itself stays.
        FileUtils.cleanDirectory(temp);
        assertTrue(temp.isDirectory());
        assertEquals(0, temp.list().length);

        File plugin = tmp.newFolder("plugin", "lang");
        new File(plugin, "version").createNewFile();
        // Deleting the parent takes its whole subtree; deleting the already gone child afterwards
        // must not throw.
        FileUtils.deleteFile(plugin.getParentFile());
        assertFalse(plugin.getParentFile().exists());
        // A file already gone is no error.
        FileUtils.deleteFile(plugin);

        try {
            // newFile creates a regular file named "taken", so makeDirs on that path throws
            // IOException.
            FileUtils.makeDirs(tmp.newFile("taken"));
            fail("made a folder over a file");
        } catch (IOException expected) {
        }
    }
}
