/*
 * Tests Tmpfs against real kernel mounts inside a JUnit temporary folder, always mounting at
 * temp/disk. Results are checked by reading /proc/self/mounts and by counting action runs across
 * timed sleeps, so the tests need Linux and permission to mount. The @After hook unmounts in a
 * loop so that mounts left by a failing test never leak into later ones.
 */
package com.belriza.tmpfs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

public class TmpfsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File disk() throws Exception {return new File(temp.getRoot().getCanonicalFile(), "disk");}

	private List<String> mounts() throws Exception {
		// Padding with spaces matches the mount-point field exactly, so a path like disk2 is not
		// counted.
		String dir = " " + disk() + " ";
		return Files.readAllLines(Paths.get("/proc/self/mounts")).stream().filter(l -> l.contains(dir)).collect(Collectors.toList());
	}

	private void sh(String command) throws Exception {new ProcessBuilder("/bin/sh", "-c", command).inheritIO().start().waitFor();}

	/**
	 * Looping removes stacked mounts one layer at a time until mountpoint reports none.
	 */
	@After
	public void unmount() throws Exception {sh("while mountpoint -q " + disk() + "; do umount " + disk() + "; done");}

	private Tmpfs create(String size) throws Exception {
		Tmpfs tmpfs = new Tmpfs(temp.getRoot().getPath(), "disk", size);
		tmpfs.createTmpfs();
		return tmpfs;
	}

	/**
	 * Checks the exact exception message, not only that something was thrown.
	 */
	private static void assertFails(String message, ThrowingRunnable call) {assertEquals(message, assertThrows(Exception.class, call).getMessage());}

	@Test
	public void nameCheck() throws Exception {
		// A hyphen, an empty name and a trailing newline are all rejected in the constructor,
		// while letters with digits are accepted without mounting anything.
		for (String name : new String[]{"my-disk", "", "disk\n"}) assertFails("Incorrect name of mount point", () -> new Tmpfs("/tmp", name, "1m"));
		new Tmpfs("/tmp", "Disk01", "1m");
	}

	@Test
	public void createMountsTmpfsOfSize() throws Exception {
		Tmpfs tmpfs = create("1m");
		assertEquals(disk(), tmpfs.getRootFolder());
		assertEquals(1, mounts().size());
		// The kernel reports a size of 1m as 1024k.
		assertTrue(mounts().get(0).matches("\\S+ \\S+ tmpfs .*size=1024k.*"));
		assertFails("Before recreate, remove exist tmpfs", tmpfs::createTmpfs);
		tmpfs.removeTmpfs();
	}

	@Test
	public void createErrors() throws Exception {
		assertFails("Path doesn't exist", () -> new Tmpfs(temp.getRoot() + "/none", "disk", "1m").createTmpfs());
		assertFails("Access required", () -> create("lots"));
		assertTrue(mounts().isEmpty());
		// The delete only succeeds if the failed create left the directory behind; it is then
		// replaced by a plain file.
		assertTrue(disk().delete() && disk().createNewFile());
		assertFails("Already exist and not a directory", () -> create("1m"));
	}

	@Test
	public void existingMountIsReplaced() throws Exception {
		assertTrue(disk().mkdir());
		sh("mount -t tmpfs none " + disk());
		assertTrue(new File(disk(), "old").createNewFile());
		Tmpfs tmpfs = create("1m");
		assertEquals(1, mounts().size());
		// The old file is gone and only one mount is listed, so the existing mount was replaced
		// rather than stacked over.
		assertFalse(new File(disk(), "old").exists());
		tmpfs.removeTmpfs();
	}

	@Test
	public void actionsRepeatUntilRemovedByPosition() throws Exception {
		Tmpfs tmpfs = create("1m");
		AtomicInteger[] runs = {new AtomicInteger(), new AtomicInteger(), new AtomicInteger()};
		AtomicInteger otherFolder = new AtomicInteger();
		File root = disk();
		for (AtomicInteger count : runs) tmpfs.addAction(f -> {
			if (!root.equals(f)) otherFolder.incrementAndGet();
			count.incrementAndGet();
		}, 5);
		Thread.sleep(200);
		// Removing index 0 shifts the list, so index 1 now names the third action and the second
		// one keeps running.
		tmpfs.removeAction(0);
		tmpfs.removeAction(1);
		Thread.sleep(50);
		// The 50 ms pause lets runs already in progress finish before the counts are taken.
		int first = runs[0].get(), second = runs[1].get(), third = runs[2].get();
		Thread.sleep(200);
		assertTrue(first > 2);
		assertEquals(first, runs[0].get());
		assertTrue(runs[1].get() > second);
		assertEquals(third, runs[2].get());
		assertEquals(0, otherFolder.get());
		tmpfs.removeTmpfs();
	}

	@Test
	public void removeStopsActionsAndUnmounts() throws Exception {
		Tmpfs tmpfs = create("1m");
		AtomicInteger runs = new AtomicInteger(), nulls = new AtomicInteger();
		tmpfs.addAction(f -> {
			if (f == null) nulls.incrementAndGet();
			runs.incrementAndGet();
		}, 0);
		Thread.sleep(100);
		tmpfs.removeTmpfs();
		Thread.sleep(50);
		int after = runs.get();
		Thread.sleep(100);
		assertEquals(after, runs.get());
		// The action must never see a null folder while the mount is being removed.
		assertEquals(0, nulls.get());
		assertTrue(mounts().isEmpty());
		assertNull(tmpfs.getRootFolder());
		assertFails("Nothing to remove", tmpfs::removeTmpfs);
		// The same object can mount again after removal.
		tmpfs.createTmpfs();
		assertEquals(1, mounts().size());
		tmpfs.removeTmpfs();
	}
}
