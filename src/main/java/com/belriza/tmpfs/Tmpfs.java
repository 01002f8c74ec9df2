package com.belriza.tmpfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Tmpfs {
	/*Исходные данные*/
	private final String path;
	private final String MountPointName;
	private final String size;

	private File RootFolder = null;

	private interface CheckStreams{
		void check(InputStream is, InputStream er) throws Exception;
	}

	private class ActionHandler{

		private final List<Thread> actionList = new ArrayList<>();

		void add(Action action, long repeatEvery){
			// Each action gets its own daemon thread that reads RootFolder again on every run and
			// stops after an interrupt, at its next sleep or before its next run (a sleep of 0 ms may miss it).
			Thread actionThread = new Thread(() -> {
				try{
					while (!Thread.currentThread().isInterrupted()){
						action.execute(RootFolder);
						Thread.sleep(repeatEvery);
					}
				}catch (InterruptedException ignore){}
			});
			actionThread.setDaemon(true);
			actionList.add(actionThread);
			actionThread.start();

		}

		/**
		 * pos is the order in which actions were added; removing one shifts later positions down.
		 */
		void remove(int pos){
			actionList.get(pos).interrupt();
			actionList.remove(pos);
		}

		void removeActionHandler(){
			actionList.forEach(Thread::interrupt);
			// A null handler marks this instance as having no tmpfs, which lets createTmpfs run
			// again.
			actionHandler = null;
		}
	}

	private ActionHandler actionHandler = null;

	public Tmpfs(String path, String mtpn, String size) throws Exception{
		// The name goes into shell commands without quoting, so only ASCII letters and digits are
		// accepted.
		if(!Pattern.compile("^[A-Za-z0-9]{1,}$").matcher(mtpn).matches()) throw new Exception("Incorrect name of mount point"); //Check name of mount point for characters beyond the a-z A-Z 0-9
		this.path = path;
		MountPointName = mtpn;
		this.size = size;
	}

	public synchronized void createTmpfs() throws Exception {
		if (actionHandler != null) throw new Exception("Before recreate, remove exist tmpfs");

		File tmpfsMntPoint = new File(path + (!path.endsWith(File.separator) ? File.separator : "") + MountPointName);

		if(!new File(path).exists()) throw new IOException("Path doesn't exist"); //Checking the existence of the path
		if (!tmpfsMntPoint.isDirectory()){ //Checking the existence of the folder designated as tmpfs
			if (!tmpfsMntPoint.mkdir()) throw new IOException("Already exist and not a directory");
		}

		//Size is single-quoted for the shell so it cannot inject commands
		String quotedSize = "'" + String.valueOf(size).replace("'", "'\\''") + "'";

		// The shell runs in path, so the relative name resolves to the folder made above; an
		// existing mount there is unmounted first.
		executeCommand((in, err) -> {
				if(err.available() != 0) throw new Exception("Access required"); //If you do not have sufficient permissions to perform the procedure, an exception is thrown
		}, "/bin/sh", "-c", "if($(mountpoint " + MountPointName + " | grep -q 'is a')); then umount " + MountPointName + "; fi && mount -o size=" + quotedSize + " -t tmpfs none " + MountPointName);

		RootFolder = new File(path + File.separator + MountPointName);
		actionHandler = new ActionHandler();
	}

	public synchronized void removeTmpfs() throws Exception{
		if (actionHandler == null) throw new Exception("Nothing to remove");
		actionHandler.removeActionHandler();
		// The actions are interrupted before the folder is cleared, so they are not handed null.
		RootFolder = null;

		executeCommand((in, err) -> {
			if(in.available() != 0 || err.available() != 0) throw new Exception("Error occurred when removing tmpfs.");
		}, "/bin/sh", "-c", "umount " + MountPointName);

	}

	public File getRootFolder() {return RootFolder;}

	private void executeCommand(CheckStreams checkStreams, String... command) throws Exception{
		final ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(new File(path));
		final Process p = pb.start();
		p.waitFor(5000, TimeUnit.MILLISECONDS); //Wait 5000 MS
		// Output is checked only after exit, and available() counts only bytes already buffered.
		if (!p.isAlive()) {
			if (checkStreams != null) checkStreams.check(p.getInputStream(), p.getErrorStream());
		}
		else{
			p.destroyForcibly(); // Do not leave a hung command and its pipes behind
			throw new Exception("Error occurred. Process doesn't exit");
		}
	}

	public synchronized void addAction(Action action, long repeatEvery){
		actionHandler.add(action, repeatEvery);
	}

	public synchronized void removeAction(int pos){
		actionHandler.remove(pos);
	}

}
